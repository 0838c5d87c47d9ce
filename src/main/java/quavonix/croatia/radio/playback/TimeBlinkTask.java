package quavonix.croatia.radio.playback;

import android.view.View;

/**
 * Toggles the time view so that it blinks while playback is paused.
 */
final class TimeBlinkTask implements Runnable {

	final Radio28679 radio;

	TimeBlinkTask(Radio28679 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		// With no time view nothing changes, and the flag keeps its value, so blinking resumes
		// from the same state.
		if (radio.timeCurrentView != null) {
			// The view is shown when the flag is set, then the flag is inverted for the next run.
			if (radio.updateFlag) {
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				radio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			radio.updateFlag = !radio.updateFlag;
		}
	}
}
