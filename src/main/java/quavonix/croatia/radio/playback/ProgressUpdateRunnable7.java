package quavonix.croatia.radio.playback;

final class ProgressUpdateRunnable7 implements Runnable {

	final Radio28704 activity;

	ProgressUpdateRunnable7(Radio28704 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				final int position = activity.audioService.getPosition();
				// A position of -1 still goes to the seek bar but shows as 0:00.
				if (position != -1) {
					activity.seekBar.setProgress(position);
					Radio28704.setTimeText(activity, Radio28704.formatTime(position));
				} else {
					activity.seekBar.setProgress(position);
					Radio28704.setTimeText(activity, "0:00");
				}

				if (activity.audioService.isPlaying()) {
					// Reposts itself every 1000 ms only while playing; pausing or stopping ends
					// the updates.
					activity.seekBar.postDelayed(
							activity.positionUpdater, 1000l);
				}
			} else {
				// Without a seek bar, the time text view carries the repost, so it must exist
				// after the UI is set up.
				Radio28704.initUi();
				final int position = activity.audioService
						.getPosition();
				if (position != -1) {
					Radio28704.setTimeText(activity, Radio28704.formatTime(position));
				} else {
					Radio28704.setTimeText(activity, "0:00");
				}
				if (activity.audioService.isPlaying()) {
					activity.timeTextView.postDelayed(
							activity.positionUpdater, 1000l);
				}
			}
		}
	}

}
