/*
 * Clears Radio28710's showingTrackInfo flag when the dialog it listens on is cancelled.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelFlagListener implements DialogInterface.OnCancelListener {
        final Radio28710 radio;

        CancelFlagListener(Radio28710 radio) {
            this.radio = radio;
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            radio.showingTrackInfo = false;
        }
    }
