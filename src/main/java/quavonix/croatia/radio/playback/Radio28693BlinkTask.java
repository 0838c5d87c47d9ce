package quavonix.croatia.radio.playback;

import android.widget.TextView;

/**
 * Toggles the current-time text on each run; every call flips the state once.
 */
final class Radio28693BlinkTask implements Runnable {

	Radio28693BlinkTask(Radio28693 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Without the view, unusedFlag is left unchanged, so the phase does not drift.
		if( radio.timeCurrentView != null ) {
			if( radio.unusedFlag ) {
				radio.timeCurrentView.setVisibility(TextView.VISIBLE);
			} else {
				radio.timeCurrentView.setVisibility(TextView.INVISIBLE);
			}
			
			radio.unusedFlag = !radio.unusedFlag;
		}
	}

  private final Radio28693 radio;
}
