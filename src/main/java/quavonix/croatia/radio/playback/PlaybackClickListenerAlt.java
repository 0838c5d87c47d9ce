/*
 * Clears Radio28676's showingTrackInfo flag on any dialog button click, ignoring which button
 * index arrives, the same as on cancel.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class PlaybackClickListenerAlt
    implements android.content.DialogInterface.OnClickListener
{

    PlaybackClickListenerAlt(Radio28676 radio28676)
    {
        radio = radio28676;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        radio.showingTrackInfo = false;
    }

    final Radio28676 radio;
}
