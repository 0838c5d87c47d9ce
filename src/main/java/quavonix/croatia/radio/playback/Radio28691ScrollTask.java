package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

/**
 * Scrolls the given ScrollView to the vertical offset saved in radio.trackInfoScrollY, with the
 * horizontal offset fixed at 0.
 */
final class Radio28691ScrollTask implements Runnable {

	Radio28691ScrollTask(Radio28691 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}

  private final Radio28691 radio;
  private final ScrollView scrollView;
}
