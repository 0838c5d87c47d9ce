/*
 * On dialog cancel, stops the Radio28681 track info task with cancel(true). It then updates the
 * playback UI, hides the progress and removes dialog 3. When trackInfoTask is null, none of these
 * steps run.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class TaskCancelListener2 implements android.content.DialogInterface.OnCancelListener {

    final Radio28681 activity;

    TaskCancelListener2(Radio28681 radio) {
        activity = radio;
    }

    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.updatePlaybackUi();
            activity.hideProgress();
            activity.removeDialog(3);
        }
    }
}
