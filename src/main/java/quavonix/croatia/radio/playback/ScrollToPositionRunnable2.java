/*
 * Scrolls the given view to the vertical offset saved in the activity's trackInfoScrollY, with x
 * fixed at 0.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {

	final Radio28703 activity;
	final ScrollView scrollView;

	ScrollToPositionRunnable2(Radio28703 activity, ScrollView scrollView) {
		super();
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}

}
