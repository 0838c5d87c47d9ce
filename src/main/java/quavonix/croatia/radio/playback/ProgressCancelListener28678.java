/*
 * When dialog 3 is cancelled while a track info load is running, calls cancel(true) on that task,
 * clears the task and the track info, then removes dialog 3.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ProgressCancelListener28678 implements DialogInterface.OnCancelListener {
    final Radio28678 activity;
    
    ProgressCancelListener28678(Radio28678 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task running, the cancel does nothing here and dialog 3 is left as it is.
        if (activity.currentLoadTask != null) {
            activity.currentLoadTask.cancel(true);
            Radio28678.clearTrackInfoTask(activity);
            Radio28678.resetTrackInfo(activity);
            activity.removeDialog(3);
        }
    }    
}
