/*
 * Shows the service's playback position in radio's seek bar and time text, and posts
 * positionUpdater again after 1000 ms while playing, so updates stop once playback does.
 */
package quavonix.croatia.radio.playback;

final class ProgressUpdateRunnable5 implements Runnable {
    final Radio28694 radio;

    ProgressUpdateRunnable5(final Radio28694 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        String timeText;
        // With no service bound, nothing is updated and nothing is reposted.
        if (this.radio.audioService != null) {
            int position;
            if (this.radio.seekBar != null) {
                position = this.radio.audioService.getPosition();
                // A position of -1 shows as 0:00, while the seek bar still receives -1.
                if (position != -1) {
                    this.radio.seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    this.radio.seekBar.setProgress(position);
                    timeText = "0:00";
                }
                this.radio.setTimeText(timeText);
                if (this.radio.audioService.isPlaying()) {
                    this.radio.seekBar.postDelayed(this.radio.positionUpdater, 1000);
                    return;
                }
                return;
            }
            // Without a seek bar, the service state is refreshed first and the repost goes through
            // timeCurrentView instead.
            Radio28694.refreshServiceState();
            position = this.radio.audioService.getPosition();
            if (position != -1) {
                timeText = TimeFormatter.format(position);
            } else {
                timeText = "0:00";
            }
            this.radio.setTimeText(timeText);
            if (this.radio.audioService.isPlaying()) {
                this.radio.timeCurrentView.postDelayed(this.radio.positionUpdater, 1000);
            }
        }
    }
}
