/*
 * When the dialog it is set on is cancelled, calls cancel(true) on the screen's current task, then
 * updates the track info dialog, resets the track info and removes dialog 3. With no current task
 * it does nothing.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class Radio28709_ProgressCancelListener implements DialogInterface.OnCancelListener {
        final Radio28709 radio;

        Radio28709_ProgressCancelListener(Radio28709 radio) {
            this.radio = radio;
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            if (radio.currentTask != null) {
                radio.currentTask.cancel(true);
                Radio28709.updateTrackInfoDialog(radio);
                Radio28709.resetTrackInfo(radio);
                radio.removeDialog(3);
            }
        }
    }
