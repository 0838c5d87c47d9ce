/*
 * Clears Radio28710's showingTrackInfo flag when any button of its dialog is clicked, whatever the
 * which value.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ClickFlagListener implements DialogInterface.OnClickListener {
        final Radio28710 radio;

        ClickFlagListener(Radio28710 radio) {
            this.radio = radio;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            radio.showingTrackInfo = false;
        }
    }
