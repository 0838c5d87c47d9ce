/*
 * Sets Radio28679's time label, and the seek bar when there is one, from the audio service's
 * position, and while playing posts timeTicker again after 1000 ms.
 */
package quavonix.croatia.radio.playback;

final class TimeTickRunnable28679 implements Runnable {

	final Radio28679 radio;

	TimeTickRunnable28679(Radio28679 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				int elapsed = radio.audioService.getPosition();
				// A position of -1 shows as 0:00 instead of being formatted; 75000 ms formats as
				// 1:15.
				if (elapsed != -1) {
					radio.seekBar.setProgress(elapsed);
					radio.setTimeText(TimeFormatter.format(elapsed));
				} else {
					radio.seekBar.setProgress(elapsed);
					radio.setTimeText("0:00");
				}
				// Reschedule every second while playing
				if (radio.audioService.isPlaying()) {
					// Once the service stops playing nothing is posted, so the ticking stops until
					// timeTicker is posted again.
					radio.seekBar.postDelayed(radio.timeTicker, 1000);
				}
			} else {
				int elapsed = radio.audioService.getPosition();
				if (elapsed != -1) {
					radio.setTimeText(TimeFormatter.format(elapsed));
				} else {
					radio.setTimeText("0:00");
				}
				if (radio.audioService.isPlaying()) {
					// Without a seek bar, timeCurrentView must be non-null here or the post throws.
					radio.timeCurrentView.postDelayed(radio.timeTicker, 1000);
				}
			}
		}
	}
	
}
