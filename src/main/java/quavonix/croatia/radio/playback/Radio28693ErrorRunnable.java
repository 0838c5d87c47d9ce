/*
 * Removes dialog 3 on radio and shows the unable_to_get_track_info message as a long toast
 * (duration 1 is Toast.LENGTH_LONG).
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class Radio28693ErrorRunnable implements Runnable {
    final Radio28693 radio;

    Radio28693ErrorRunnable(final Radio28693 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
