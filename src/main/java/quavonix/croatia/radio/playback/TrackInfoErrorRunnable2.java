/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast, using the radio
 * screen as the context.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
    final Radio28680 radio;

    TrackInfoErrorRunnable2(Radio28680 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
