/*
 * Updates the position display once and reposts itself every second while the service reports
 * playing. With a seek bar it moves the bar and sets the time text. Without one it saves list
 * state and updates only the text, posting on the time view. A position of -1 shows 0:00.
 */
package quavonix.croatia.radio.playback;

final class ProgressTicker implements Runnable {
	final Radio28696 radio;

	ProgressTicker(Radio28696 r) {
		radio = r;
	}

	@Override
	public void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				int position = radio.audioService.getPosition();
				if (position != -1) {
					radio.seekBar.setProgress(position);
					radio.setTimeText(TimeFormatter.format(position));
				} else {
					radio.seekBar.setProgress(position);
					radio.setTimeText("0:00");
				}
				// Schedule new run after one second
				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.positionRunnable, 1000);
				}
			} else {
				radio.saveListState();

				int position = radio.audioService.getPosition();
				if (position != -1) {
					radio.setTimeText(TimeFormatter.format(position));
				} else {
					radio.setTimeText("0:00");
				}

				// Schedule new run after one second
				if (radio.audioService.isPlaying()) {
					radio.timeView.postDelayed(radio.positionRunnable, 1000);
				}
			}
		}
	}
}
