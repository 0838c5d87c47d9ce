/*
 * Position tick for Radio28678. Each run reads the playback position from the service, writes it
 * to the progress bar when one exists and always to the time text, then reposts
 * activity.positionUpdater one second later only while the service reports playing. The loop
 * therefore stops on pause or stop and must be posted again to resume. Nothing happens while
 * audioService is null.
 */
package quavonix.croatia.radio.playback;

final class AltProgressUpdater implements Runnable {
    final Radio28678 activity;
    
    AltProgressUpdater(Radio28678 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        if (activity.audioService != null) {
            int pos;

            if (activity.progressBar != null) {
                pos = activity.audioService.getPosition();

                // A position of -1 is shown as 0:00 instead of being formatted, while the bar
                // still receives the raw value.
                if (pos != -1) {
                    activity.progressBar.setProgress(pos);
                    activity.setTimeText(TimeFormatter.format(pos));
                }
                else {
                    activity.progressBar.setProgress(pos);
                    activity.setTimeText("0:00");
                }
                // Only reschedule if we're actually playing.
                if (activity.audioService.isPlaying()) {
                    // The 1000 ms delay gives one update per second through the bar's handler.
                    activity.progressBar.postDelayed(activity.positionUpdater, 1000);
                }
            }
            else {
                // With no progress bar the repost goes through timeView, so timeView must be
                // non-null on this path whenever the service is playing.
                Radio28678.refreshPlayerState();
                pos = activity.audioService.getPosition();

                if (pos != -1) {
                    activity.setTimeText(TimeFormatter.format(pos));
                }
                else {
                    activity.setTimeText("0:00");
                }
                // Only reschedule if we're actually playing.
                if (activity.audioService.isPlaying()) {
                    activity.timeView.postDelayed(activity.positionUpdater, 1000);
                }
            }
        }
    }
}
