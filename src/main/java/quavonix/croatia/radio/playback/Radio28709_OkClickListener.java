/*
 * Clears the radio screen's showingTrackInfo flag on any button click, whatever `which` is; the
 * cancel listener does the same on cancel.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class Radio28709_OkClickListener implements DialogInterface.OnClickListener {
        final Radio28709 radio;

        Radio28709_OkClickListener(Radio28709 radio) {
            this.radio = radio;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            radio.showingTrackInfo = false;
        }
    }
