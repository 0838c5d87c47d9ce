/*
 * Scrolls the given view vertically to the activity's saved track-info offset, with the horizontal
 * offset always zero.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollToPosition implements Runnable {
	final Radio28696 radio;
	final ScrollView view;

	ScrollToPosition(Radio28696 r, ScrollView v) {
		radio = r;
		view = v;
	}

	@Override
	public void run() {
		// Restore the saved scroll position
		view.scrollTo(0, radio.trackInfoScrollY);
	}
}
