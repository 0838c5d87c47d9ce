/*
 * Clears Radio28675's showingTrackInfo flag when the dialog is cancelled; the track-info callbacks
 * set that flag to true just before showDialog(2).
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class PlaybackCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    PlaybackCancelListener(Radio28675 radio28675)
    {
        radio = radio28675;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        radio.showingTrackInfo = false;
    }

    final Radio28675 radio;
}
