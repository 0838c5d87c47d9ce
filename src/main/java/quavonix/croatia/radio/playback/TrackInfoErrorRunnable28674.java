/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string. Both calls
 * need the UI thread.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class TrackInfoErrorRunnable28674 implements Runnable {
    final Radio28674 activity;

    TrackInfoErrorRunnable28674(final Radio28674 activity) {
        this.activity = activity;
    }

    public final void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
