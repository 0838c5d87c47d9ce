/*
 * Closes dialog 3 on Radio28683 and shows the unable_to_get_track_info toast; the duration 1 is
 * Toast.LENGTH_LONG.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class NoTrackRunnable28683 implements Runnable {

    final Radio28683 activity;

    NoTrackRunnable28683(Radio28683 radio28683) {
        activity = radio28683;
    }

    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
