/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying that track info
 * could not be fetched.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

class TrackInfoErrorTask implements Runnable {
    final Radio28702 activity;

    TrackInfoErrorTask(Radio28702 radio) {
        this.activity = radio;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
