/*
 * On dialog cancel it stops any running track-info task, with interruption allowed, clears the
 * activity's task and pending-item references and removes dialog 3; when no task exists it does
 * nothing.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
    final Radio28677 activity;
    
    CancelTaskListener2(Radio28677 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            Radio28677.clearTrackInfoTask(activity);
            Radio28677.clearPendingTrackItem(activity);
            activity.removeDialog(3);
        }
    }    
}
