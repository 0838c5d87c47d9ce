/*
 * Handles cancellation of a Radio28676 dialog. If trackInfoTask exists, it is cancelled with
 * interruption allowed, the track-info state is updated and reset, and dialog 3 is removed; if the
 * task is null, nothing happens.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class LoadingCancelListenerAlt
    implements android.content.DialogInterface.OnCancelListener
{

    LoadingCancelListenerAlt(Radio28676 radio28676)
    {
        radio = radio28676;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(radio.trackInfoTask != null)
        {
            radio.trackInfoTask.cancel(true);
            Radio28676.updateTrackInfoState(radio);
            Radio28676.resetTrackInfo(radio);
            radio.removeDialog(3);
        }
    }

    final Radio28676 radio;
}
