/*
 * Position tick for Radio28677. Each run reads the playback position from the service, writes it
 * to the seek bar when one exists and always to the time text, then reposts
 * activity.positionUpdater one second later only while the service reports playing. A pause or
 * stop ends the loop, so it must be posted again to resume. Nothing happens while audioService is
 * null.
 */
package quavonix.croatia.radio.playback;

final class ProgressUpdater implements Runnable {
    final Radio28677 activity;
    
    ProgressUpdater(Radio28677 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        if (activity.audioService != null) {
            int pos;

            if (activity.seekBar != null) {
                pos = activity.audioService.getPosition();

                // A position of -1 is shown as 0:00 instead of being formatted, while the seek bar
                // still gets the raw value.
                if (pos != -1) {
                    activity.seekBar.setProgress(pos);
                    Radio28677.showTimeText(activity, Radio28677.formatPosition(pos));
                }
                else {
                    activity.seekBar.setProgress(pos);
                    Radio28677.showTimeText(activity, "0:00");
                }
                // Only reschedule if we're actually playing.
                if (activity.audioService.isPlaying()) {
                    // The 1000 ms delay gives one update per second through the seek bar's
                    // handler.
                    activity.seekBar.postDelayed(activity.positionUpdater, 1000);
                }
            }
            else {
                // With no seek bar the repost goes through timeCurrentView, so that view must be
                // non-null on this path whenever the service is playing.
                Radio28677.showsElapsedTime();
                pos = activity.audioService.getPosition();

                if (pos != -1) {
                    Radio28677.showTimeText(activity, Radio28677.formatPosition(pos));
                }
                else {
                    Radio28677.showTimeText(activity, "0:00");
                }
                // Only reschedule if we're actually playing.
                if (activity.audioService.isPlaying()) {
                    activity.timeCurrentView.postDelayed(activity.positionUpdater, 1000);
                }
            }
        }
    }
}
