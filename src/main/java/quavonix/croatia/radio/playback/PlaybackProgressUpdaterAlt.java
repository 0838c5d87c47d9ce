package quavonix.croatia.radio.playback;

/**
 * Handler used to maintain the playback progress seek bar
 */
final class PlaybackProgressUpdaterAlt implements Runnable {

    /**
     * Parent activity
     */
    private final Radio28687 activity;

    PlaybackProgressUpdaterAlt(final Radio28687 a) {
        activity = a;
    }

    @Override
    public final void run() {
        // Only probe if we have an active media service
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                // Get the current playback position
                final int currentpos = activity.audioService.getPosition();
                // A position of -1 means no position is available. The bar is still set to -1 and
                // the time shows "0:00".
                if (currentpos != -1) {
                    activity.seekBar.setProgress(currentpos);
                    activity.setElapsedTime(TimeFormatter.format(currentpos));
                } else {
                    activity.seekBar.setProgress(currentpos);
                    activity.setElapsedTime("0:00");
                }
                // The loop keeps itself alive only while playing. Once paused or stopped,
                // something else must post this runnable again.
                if (activity.audioService.isPlaying()) {
                    // Run again in 1s to update the
                    // playback position again
                    activity.seekBar.postDelayed(activity.positionUpdater, 1000);
                }
            } else {
                // No progress bar exists here, so only the elapsed-time text is kept current; the
                // views are refreshed first.
                Radio28687.refreshViews();
                final int currentpos = activity.audioService.getPosition();
                if (currentpos != -1) {
                    activity.setElapsedTime(TimeFormatter.format(currentpos));
                } else {
                    activity.setElapsedTime("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    // Reposts through the indicator view because the progress bar is null on this
                    // path. This also assumes timeCurrentView is non-null.
                    activity.timeCurrentView.postDelayed(activity.positionUpdater, 1000);
                }
            }
        }
    }
}
