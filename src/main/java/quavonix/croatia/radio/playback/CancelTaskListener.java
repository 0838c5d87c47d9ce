/*
 * When its dialog is cancelled and a track-info task exists, cancels the task with interruption
 * allowed, then updates and resets the activity's track-info state and removes dialog 3; with no
 * task it does nothing.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
        final Radio28710 radio;

        CancelTaskListener(Radio28710 radio) {
            this.radio = radio;
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            if (radio.trackInfoTask != null) {
                radio.trackInfoTask.cancel(true);
                Radio28710.updateTrackInfoDialog(radio);
                Radio28710.resetTrackInfo(radio);
                radio.removeDialog(3);
            }
        }
    }
