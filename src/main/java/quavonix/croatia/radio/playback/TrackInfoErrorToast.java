/*
 * Removes dialog 3 from Radio28675 and shows a long toast saying track info is unavailable,
 * leaving the info fields unchanged.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class TrackInfoErrorToast
    implements Runnable
{

    TrackInfoErrorToast(Radio28675 radio28675)
    {
        radio = radio28675;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio28675 radio;
}
