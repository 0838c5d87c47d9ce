/*
 * Shows Radio28709's elapsed time from audioService.getPosition(), and while audio is playing
 * posts activity.positionUpdater again after 1000 ms, so updates repeat about once a second until
 * playback stops. A position of -1 shows "0:00".
 */
package quavonix.croatia.radio.playback;

final class PositionUpdateRunnable28709 implements Runnable {
    final Radio28709 activity;

    PositionUpdateRunnable28709(Radio28709 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // With no audioService nothing is updated or posted again, so the repeating updates stop
        // here.
        if (activity.audioService == null) {
            return;
        }

        // The seek bar, when there is one, also carries the repost.
        if (activity.seekBar != null) {
            final int position = activity.audioService.getPosition();
            if (position != -1) {
                activity.seekBar.setProgress(position);
                activity.setTimeText(TimeFormatter.format(position));
            } else {
                activity.seekBar.setProgress(position);
                activity.setTimeText("0:00");
            }
            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(activity.positionUpdater, 1000);
            }
        } else {
            // Without a seek bar the time view carries the repost, so timeCurrentView must be
            // non-null on this path.
            Radio28709.loadSavedState();
            final int position = activity.audioService.getPosition();
            if (position != -1) {
                activity.setTimeText(TimeFormatter.format(position));
            } else {
                activity.setTimeText("0:00");
            }
            if (activity.audioService.isPlaying()) {
                activity.timeCurrentView.postDelayed(activity.positionUpdater, 1000);
            }
        }
    }
}
