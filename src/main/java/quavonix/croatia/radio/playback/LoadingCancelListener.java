/*
 * Handles cancellation of a Radio28675 dialog. If a loadTask exists, it is cancelled with
 * interruption allowed, the track-info state is updated and reset, and dialog 3 is removed; with
 * no task the call does nothing.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class LoadingCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    LoadingCancelListener(Radio28675 radio28675)
    {
        radio = radio28675;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(radio.loadTask != null)
        {
            radio.loadTask.cancel(true);
            Radio28675.updateTrackInfoState(radio);
            Radio28675.resetTrackInfo(radio);
            radio.removeDialog(3);
        }
    }

    final Radio28675 radio;
}
