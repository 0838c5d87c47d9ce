/*
 * Closes dialog 3 on the Radio28711 screen and shows a long toast that track info could not be
 * got; no info dialog opens.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class ShowNoItemRunnable implements Runnable {
        final Radio28711 radio;

        ShowNoItemRunnable(Radio28711 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
