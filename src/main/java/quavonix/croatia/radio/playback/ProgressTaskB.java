/*
 * Runnable that copies the player's position to the seek bar, if there is one, and to the
 * current-time text. It reposts itself after 1000 ms while the player is playing, so the display
 * refreshes about once a second until playback stops.
 */
package quavonix.croatia.radio.playback;

final class ProgressTaskB implements Runnable {

	final Radio28673 radio;

	ProgressTaskB(Radio28673 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				int elapsed = radio.audioService.getPosition();
				// A position of -1 is shown as 0:00 in the text.
				if (elapsed != -1) {
					radio.seekBar.setProgress(elapsed);
					Radio28673.updateTimeText(radio, Radio28673.formatTime(elapsed));
				} else {
					radio.seekBar.setProgress(elapsed);
					Radio28673.updateTimeText(radio, "0:00");
				}
				// Reschedule every second while playing
				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.positionRunnable, 1000);
				}
			} else {
				// Without a seek bar the current-time text carries the repost, so it must not be
				// null when the player is playing.
				Radio28673.showsElapsedTime();
				int elapsed = radio.audioService.getPosition();
				if (elapsed != -1) {
					Radio28673.updateTimeText(radio, Radio28673.formatTime(elapsed));
				} else {
					Radio28673.updateTimeText(radio, "0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.timeCurrentText.postDelayed(radio.positionRunnable, 1000);
				}
			}
		}
	}
	
}
