package quavonix.croatia.radio.playback;

import android.widget.TextView;

/**
 * Toggles the current-time text on each run; every call flips the state once.
 */
final class Radio28691BlinkTask implements Runnable {

	Radio28691BlinkTask(Radio28691 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Without the view, initialized is left unchanged, so the phase does not drift.
		if( radio.timeCurrentView != null ) {
			if( radio.initialized ) {
				radio.timeCurrentView.setVisibility(TextView.VISIBLE);
			} else {
				radio.timeCurrentView.setVisibility(TextView.INVISIBLE);
			}
			
			radio.initialized = !radio.initialized;
		}
	}

  private final Radio28691 radio;
}
