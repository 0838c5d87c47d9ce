/*
 * Clears the radio screen's showingTrackInfo flag when the dialog it is set on is cancelled, as
 * the OK listener does on a click.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class Radio28709_DialogCancelListener implements DialogInterface.OnCancelListener {
        final Radio28709 radio;

        Radio28709_DialogCancelListener(Radio28709 radio) {
            this.radio = radio;
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            radio.showingTrackInfo = false;
        }
    }
