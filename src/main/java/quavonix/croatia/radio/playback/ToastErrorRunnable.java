/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained. The 1 is
 * Toast.LENGTH_LONG.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class ToastErrorRunnable
    implements Runnable
{

    ToastErrorRunnable(Radio28708 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio28708 radio;
}
