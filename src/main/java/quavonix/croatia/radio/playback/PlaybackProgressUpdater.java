package quavonix.croatia.radio.playback;

/**
 * Handler used to maintain the playback progress seek bar
 */
final class PlaybackProgressUpdater implements Runnable {

    /**
     * Parent activity
     */
    private final Radio28686 activity;

    PlaybackProgressUpdater(final Radio28686 a) {
        activity = a;
    }

    /**
     * Runs on the UI thread through View.postDelayed. It does nothing when no audio service is
     * bound.
     */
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
                    activity.setCurrentTime(TimeFormatter.format(currentpos));
                } else {
                    activity.seekBar.setProgress(currentpos);
                    activity.setCurrentTime("0:00");
                }
                // The loop keeps itself alive only while playing. Once paused or stopped,
                // something else must post this runnable again to resume updates.
                if (activity.audioService.isPlaying()) {
                    // Run again in 1s to update the
                    // playback position again
                    activity.seekBar.postDelayed(activity.timeUpdater, 1000);
                }
            } else {
                // No progress bar exists here, so only the elapsed-time text is kept current; the
                // view state is synced first.
                Radio28686.syncUiState();
                final int currentpos = activity.audioService.getPosition();
                if (currentpos != -1) {
                    activity.setCurrentTime(TimeFormatter.format(currentpos));
                } else {
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    // Reposts through the indicator view because the progress bar is null on this
                    // path. This also assumes currentTimeView is non-null.
                    activity.currentTimeView.postDelayed(activity.timeUpdater, 1000);
                }
            }
        }
    }
}
