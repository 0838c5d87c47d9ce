/*
 * On dialog cancel with a track info task present, the task is cancelled with interruption
 * allowed, the activity's task and pending item are cleared, and dialog 3 is removed. With no
 * task, nothing happens.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelTaskCancelListener implements DialogInterface.OnCancelListener {

	final Radio28703 activity;

	CancelTaskCancelListener(Radio28703 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			Radio28703.clearTrackInfoTask(activity);
			Radio28703.clearPendingTrackItem(activity);
			activity.removeDialog(3);
		}
	}

}
