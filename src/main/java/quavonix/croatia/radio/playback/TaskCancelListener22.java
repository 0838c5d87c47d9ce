/*
 * Cancelling the dialog on the Radio28682 screen calls cancel(true) on trackInfoTask, then
 * refreshes now playing, hides the refresh progress and removes dialog 3. When no task is set,
 * nothing happens.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class TaskCancelListener22 implements android.content.DialogInterface.OnCancelListener {

    final Radio28682 activity;

    TaskCancelListener22(Radio28682 radio28682) {
        activity = radio28682;
    }

    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.updateNowPlaying();
            activity.hideRefreshProgress();
            activity.removeDialog(3);
        }
    }
}
