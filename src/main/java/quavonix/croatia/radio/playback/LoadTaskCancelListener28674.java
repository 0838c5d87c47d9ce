/*
 * When the dialog it is attached to is cancelled, cancels loadTask with interruption,
 * re-initialises the track-info dialog, updates the cache status and removes dialog 3. With no
 * task, it does nothing.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

/**
 * Cancel listener for the track info load task.
 * 
 * 
 */
final class LoadTaskCancelListener28674 implements DialogInterface.OnCancelListener {
    final Radio28674 activity;

    LoadTaskCancelListener28674(Radio28674 activity) {
        this.activity = activity;
    }

    public final void onCancel(final DialogInterface dialog) {
        if (activity.loadTask != null) {
            activity.loadTask.cancel(true);

            activity.initTrackInfoDialog();
            activity.updateCacheStatus();
            activity.removeDialog(3);
        }
    }
}
