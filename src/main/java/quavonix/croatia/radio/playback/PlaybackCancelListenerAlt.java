/*
 * Clears Radio28676's showingTrackInfo flag on dialog cancel; the track-info callbacks set that
 * flag to true right before calling showDialog(2).
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class PlaybackCancelListenerAlt
    implements android.content.DialogInterface.OnCancelListener
{

    PlaybackCancelListenerAlt(Radio28676 radio28676)
    {
        radio = radio28676;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        radio.showingTrackInfo = false;
    }

    final Radio28676 radio;
}
