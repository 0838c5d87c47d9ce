/*
 * Refreshes the Radio28682 playback position and reposts positionUpdater every 1000 ms while the
 * service is playing. With a seek bar, the bar and the time text are both set. Without one, the
 * screen's state is synced and only the time text is set.
 */
package quavonix.croatia.radio.playback;

final class ProgressUpdateRunnable3 implements Runnable {

    final Radio28682 activity;

    ProgressUpdateRunnable3(Radio28682 radio28682) {
        activity = radio28682;
    }

    public final void run() {
        // With no audio service, nothing is updated and nothing is rescheduled, so the loop ends.
        if (activity.audioService == null) {
            return;
        }
        if (activity.seekBar != null) {
            int i = activity.audioService.getPosition();
            // A position of -1 still goes to the seek bar unchanged, but the text shows "0:00"
            // instead of a formatted time.
            if (i != -1) {
                activity.seekBar.setProgress(i);
                activity.setTimeText(TimeFormatter.format(i));
            } else {
                activity.seekBar.setProgress(i);
                activity.setTimeText("0:00");
            }
            // Once playback stops or pauses no repost happens, so updates stop until something
            // posts positionUpdater again.
            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
            }
        } else {
            activity.syncState();
            int i = activity.audioService.getPosition();
            if (i != -1) {
                activity.setTimeText(TimeFormatter.format(i));
            } else {
                activity.setTimeText("0:00");
            }
            if (activity.audioService.isPlaying()) {
                activity.timeCurrentView.postDelayed(activity.positionUpdater, 1000L);
                return;
            }
        }
    }
}
