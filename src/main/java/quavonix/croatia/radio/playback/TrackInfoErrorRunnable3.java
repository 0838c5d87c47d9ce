/*
 * Removes dialog 3 from the Radio28681 screen and shows a long toast with the
 * unable_to_get_track_info message. Because it touches the UI, it needs the main thread.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class TrackInfoErrorRunnable3 implements Runnable {

    final Radio28681 activity;

    TrackInfoErrorRunnable3(Radio28681 radio) {
        activity = radio;
    }

    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
