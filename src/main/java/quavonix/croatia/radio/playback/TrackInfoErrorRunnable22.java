/*
 * Removes dialog 3 and shows a long toast (duration 1) saying that the track info could not be
 * fetched. It creates UI, so it has to run on the main thread.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class TrackInfoErrorRunnable22 implements Runnable {

    final Radio28682 activity;

    TrackInfoErrorRunnable22(Radio28682 radio28682) {
        activity = radio28682;
    }

    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
