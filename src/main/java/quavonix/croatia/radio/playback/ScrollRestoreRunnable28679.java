package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

/**
 * Restores the track info dialog's saved vertical scroll offset.
 */
final class ScrollRestoreRunnable28679 implements Runnable {

	final Radio28679 radio;
	final ScrollView view;

	ScrollRestoreRunnable28679(Radio28679 radio, ScrollView view) {
		this.radio = radio;
		this.view = view;
	}

	@Override
	public void run() {
		// The offset is read when this runs, not when it is built, so a later save is used.
		view.scrollTo(0, radio.trackInfoScrollY);
	}
	
}
