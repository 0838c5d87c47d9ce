/*
 * Shows the playback position on a Radio28704 activity and schedules activity.mNowUpdater 1000 ms
 * later, but only while the service is playing, so updates stop once playback stops.
 */
package quavonix.croatia.radio.playback;

final class ProgressUpdateRunnable7 implements Runnable {

	final Radio28704 activity;

	ProgressUpdateRunnable7(Radio28704 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.mAudioService != null) {
			if (activity.mSeekBar != null) {
				final int position = activity.mAudioService.getPosition();
				// A position of -1 shows 0:00 as the time, yet the seek bar is still given -1.
				if (position != -1) {
					activity.mSeekBar.setProgress(position);
					activity.setTimeText(TimeFormatter.format(position));
				} else {
					activity.mSeekBar.setProgress(position);
					activity.setTimeText("0:00");
				}

				if (activity.mAudioService.isPlaying()) {
					activity.mSeekBar.postDelayed(
							activity.mNowUpdater, 1000l);
				}
			} else {
				// With no seek bar, initUi is called and the time view carries the delayed post
				// instead.
				Radio28704.initUi();
				final int position = activity.mAudioService
						.getPosition();
				if (position != -1) {
					activity.setTimeText(TimeFormatter.format(position));
				} else {
					activity.setTimeText("0:00");
				}
				if (activity.mAudioService.isPlaying()) {
					activity.mTimeTextView.postDelayed(
							activity.mNowUpdater, 1000l);
				}
			}
		}
	}

}
