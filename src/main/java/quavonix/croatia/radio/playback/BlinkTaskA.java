/*
 * Runnable that flips the time view's visibility on each run, and does nothing while that view is
 * null.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class BlinkTaskA implements Runnable {

	final Radio28672 radio;

	BlinkTaskA(Radio28672 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		// Toggles the time view so that it blinks
		if (radio.timeView != null) {
			if (radio.loadingFlag) {
				radio.timeView.setVisibility(View.VISIBLE);
			} else {
				radio.timeView.setVisibility(View.INVISIBLE);
			}
			// When the flag is true the view is shown and the flag turns false, so the next run
			// hides it.
			radio.loadingFlag = !radio.loadingFlag;
		}
	}
	
}
