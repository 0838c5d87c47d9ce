/*
 * Closes dialog 3 and shows a long toast telling the user the track info could not be fetched.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class ToastOnTrackError28698 implements Runnable {
    final Radio28698 radio;

    ToastOnTrackError28698(Radio28698 r) {
        radio = r;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
