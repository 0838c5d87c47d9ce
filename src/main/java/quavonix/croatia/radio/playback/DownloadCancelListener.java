/*
 * When its dialog is cancelled while the activity has a currentTask, cancels that task with
 * interruption, clears the track-info task and the pending track item, and removes dialog 3. With
 * no currentTask it does nothing.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

class DownloadCancelListener implements DialogInterface.OnCancelListener {
    final Radio28702 activity;

    DownloadCancelListener(Radio28702 radio) {
        this.activity = radio;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialogInterface) {
        if (this.activity.currentTask != null) {
            this.activity.currentTask.cancel(true);
            Radio28702.clearTrackInfoTask(this.activity);
            Radio28702.clearPendingTrackItem(this.activity);
            this.activity.removeDialog(3);
        }
    }
}
