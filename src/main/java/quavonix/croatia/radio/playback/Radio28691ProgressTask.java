/*
 * Updates the elapsed-time display from the player position and reposts itself every second while
 * playback goes on. With a seek bar it moves the bar as well and reposts on the bar. Without one
 * it calls resetPendingState, updates only the text and reposts on timeCurrentView.
 */
package quavonix.croatia.radio.playback;

final class Radio28691ProgressTask implements Runnable {

	Radio28691ProgressTask(Radio28691 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if(radio.audioService != null) {
			if(radio.seekBar != null) {
				int currentPosition = radio.audioService.getPosition();

				// The position -1 is shown as 0:00 instead of a formatted time.
				if(currentPosition != -1) {
					radio.seekBar.setProgress(currentPosition);

					radio.setTimeText(TimeFormatter.format(currentPosition));
				} else {
					radio.seekBar.setProgress(currentPosition);

					radio.setTimeText("0:00");
				}
				
				// The task reposts only while the player is playing, so the cycle ends once
				// playback stops or pauses. Another post of timeUpdater is needed to start it
				// again.
				if(radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.timeUpdater, 1000);
				}
			} else {
        Radio28691.resetPendingState();

				int currentPosition = radio.audioService.getPosition();

				if(currentPosition != -1) {
					radio.setTimeText(TimeFormatter.format(currentPosition));
				} else {
					radio.setTimeText("0:00");
				}

				if(radio.audioService.isPlaying()) {
					radio.timeCurrentView.postDelayed(radio.timeUpdater, 1000);
				}
			} 
		}
	}

  private final Radio28691 radio;
}
