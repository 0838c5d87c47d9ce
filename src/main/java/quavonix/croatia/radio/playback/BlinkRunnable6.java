/*
 * Each run flips the time view between visible and invisible, and mStopping records which phase
 * comes next; nothing happens while the view is null.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class BlinkRunnable6 implements Runnable {

	final Radio28704 activity;

	BlinkRunnable6(Radio28704 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.mTimeTextView != null) {
			if (activity.mStopping) {
				activity.mTimeTextView.setVisibility(View.VISIBLE);
			} else {
				activity.mTimeTextView.setVisibility(View.INVISIBLE);
			}
			activity.mStopping = !activity.mStopping;
		}
	}

}
