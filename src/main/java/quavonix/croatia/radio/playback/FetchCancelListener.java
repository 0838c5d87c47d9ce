/*
 * Cancelling the loading dialog of a Radio28711 cancels its pending task, refreshes and resets the
 * track info through the screen's static helpers, and removes dialog 3.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class FetchCancelListener implements DialogInterface.OnCancelListener {
        final Radio28711 radio;

        FetchCancelListener(Radio28711 radio) {
            this.radio = radio;
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            // With no pending task, cancelling does nothing here.
            if (radio.pendingTask != null) {
                radio.pendingTask.cancel(true);
                Radio28711.updateTrackInfoDialog(radio);
                Radio28711.resetTrackInfo(radio);
                radio.removeDialog(3);
            }
        }
    }
