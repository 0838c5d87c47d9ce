/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; it must run on a
 * Looper thread such as the UI thread.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable {

    final private Radio28695 radio;

    ShowTrackErrorRunnable(Radio28695 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // remove the progress dialog
        radio.removeDialog(3);

        // notify the user
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
};
