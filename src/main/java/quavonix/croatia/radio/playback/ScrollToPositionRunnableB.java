/*
 * Scrolls the given view to the vertical offset saved in the activity's mScrollY, with x kept at
 * 0.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollToPositionRunnableB implements Runnable {

	final Radio28704 activity;
	final ScrollView scrollView;

	ScrollToPositionRunnableB(Radio28704 activity, ScrollView scrollView) {
		super();
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		scrollView.scrollTo(0, activity.mScrollY);
	}

}
