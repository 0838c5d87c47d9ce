/*
 * Updates Radio28710's playback position display. It reads the service position into the seek bar
 * and time text, or only the time text when there is no seek bar. While the service is playing it
 * reposts the activity's positionUpdater after 1000 ms, which repeats the update once a second
 * until playback stops. Nothing happens without a service.
 */
package quavonix.croatia.radio.playback;

final class ProgressRunnable implements Runnable {
        final Radio28710 radio;

        ProgressRunnable(Radio28710 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            if (radio.audioService != null) {
                if (radio.seekBar != null) {
                    int elapsed = radio.audioService.getPosition();
                    // A position of -1 still goes to the seek bar, but the time text shows "0:00"
                    // instead of a formatted value.
                    if (elapsed != -1) {
                        radio.seekBar.setProgress(elapsed);
                        radio.setTimeText(TimeFormatter.format(elapsed));
                    } else {
                        radio.seekBar.setProgress(elapsed);
                        radio.setTimeText("0:00");
                    }
                    if (radio.audioService.isPlaying()) {
                        // The repost goes on the seek bar here and on currentTimeView below; the
                        // view used must be non-null for the post call.
                        radio.seekBar.postDelayed(radio.positionUpdater, 1000);
                        return;
                    }
                    return;
                }
                // The seek-bar-less path syncs playback state first, then reads the position, so
                // the time text reflects the synced state.
                Radio28710.syncPlaybackState();
                int elapsed = radio.audioService.getPosition();
                if (elapsed != -1) {
                    radio.setTimeText(TimeFormatter.format(elapsed));
                } else {
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.currentTimeView.postDelayed(radio.positionUpdater, 1000);
                }
            }
        }
    }
