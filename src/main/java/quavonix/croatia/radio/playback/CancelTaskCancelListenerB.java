/*
 * On dialog cancel with mInfoTask present, the task is cancelled with interruption allowed, the
 * activity's task and pending item are cleared, and dialog 3 is removed. Otherwise nothing
 * happens.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelTaskCancelListenerB implements DialogInterface.OnCancelListener {

	final Radio28704 activity;

	CancelTaskCancelListenerB(Radio28704 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity.mInfoTask != null) {
			activity.mInfoTask.cancel(true);
			Radio28704.clearTrackInfoTask(activity);
			Radio28704.clearPendingTrackItem(activity);
			activity.removeDialog(3);
		}
	}

}
