/*
 * Runnable that scrolls the given view to the screen's saved track-info vertical offset, with the
 * horizontal position kept at 0.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollTask implements Runnable {

	final Radio28672 radio;
	final ScrollView view;

	ScrollTask(Radio28672 radio, ScrollView view) {
		this.radio = radio;
		this.view = view;
	}

	@Override
	public void run() {
		view.scrollTo(0, radio.trackInfoScrollY);
	}
	
}
