/*
 * When its dialog is cancelled, cancels Radio28683's trackInfoTask with cancel(true), refreshes
 * the playback UI, hides the refreshing indicator and removes dialog 3.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class TrackInfoLoadCancelListener28683 implements android.content.DialogInterface.OnCancelListener {

    final Radio28683 activity;

    TrackInfoLoadCancelListener28683(Radio28683 radio28683) {
        activity = radio28683;
    }

    public final void onCancel(DialogInterface dialog) {
        // With no task, nothing happens, dialog 3 included.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.refreshPlaybackUi();
            activity.hideRefreshing();
            activity.removeDialog(3);
        }
    }
}
