/*
 * When the dialog is cancelled, it calls cancel(true) on radio.currentTask, resets track-info
 * state, clears the task and closes dialog 3. With no current task it does nothing, and dialog 3
 * is not removed here.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Radio28680 radio;

    TaskCancelListener(Radio28680 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.currentTask != null) {
            radio.currentTask.cancel(true);

            Radio28680.resetTrackInfoState(radio);
            Radio28680.clearTrackInfoTask(radio);

            radio.removeDialog(3);
        }
    }
}
