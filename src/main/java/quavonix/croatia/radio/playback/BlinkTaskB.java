/*
 * Runnable that flips the current-time text's visibility on each run, and does nothing while that
 * text view is null.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class BlinkTaskB implements Runnable {

	final Radio28673 radio;

	BlinkTaskB(Radio28673 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		// Toggles the time view so that it blinks
		if (radio.timeCurrentText != null) {
			if (radio.playerActive) {
				radio.timeCurrentText.setVisibility(View.VISIBLE);
			} else {
				radio.timeCurrentText.setVisibility(View.INVISIBLE);
			}
			// When the flag is true the text is shown and the flag turns false, so the next run
			// hides it.
			radio.playerActive = !radio.playerActive;
		}
	}
	
}
