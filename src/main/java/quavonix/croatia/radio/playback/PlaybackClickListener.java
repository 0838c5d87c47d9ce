/*
 * Clears Radio28675's showingTrackInfo flag when any dialog button is clicked, whatever button
 * index arrives, matching what the cancel listener does.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class PlaybackClickListener
    implements android.content.DialogInterface.OnClickListener
{

    PlaybackClickListener(Radio28675 radio28675)
    {
        radio = radio28675;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        radio.showingTrackInfo = false;
    }

    final Radio28675 radio;
}
