/*
 * Updates the elapsed-time display from the bound audio service. While the service is playing, it
 * posts radio.positionUpdater again after 1000 ms. With a seek bar it moves the bar and the time
 * text. Without one it syncs playback state, updates only the text and posts through timeView.
 * Once playback stops nothing more is posted.
 */
package quavonix.croatia.radio.playback;

final class LegacyProgressUpdateRunnable implements Runnable {
    final Radio28681 radio;

    LegacyProgressUpdateRunnable(Radio28681 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Before the service is bound there is no position to read, and nothing is posted again.
        if (radio.audioService == null) {
            return;
        }
        if (radio.seekBar != null) {
            int progress = radio.audioService.getPosition();
            // A position of -1 shows 0:00 as the time text, while the bar still receives -1.
            if (progress != -1) {
                radio.seekBar.setProgress(progress);
                Radio28681.setTimeText(radio, TimeFormatter.format(progress));
            } else {
                radio.seekBar.setProgress(progress);
                Radio28681.setTimeText(radio, "0:00");
            }

            if (radio.audioService.isPlaying()) {
                radio.seekBar.postDelayed(radio.positionUpdater, 1000);
            }
        } else {
            Radio28681.syncPlaybackState();
            int progress2 = radio.audioService.getPosition();
            if (progress2 != -1) {
                Radio28681.setTimeText(radio, TimeFormatter.format(progress2));
            } else {
                Radio28681.setTimeText(radio, "0:00");
            }
            if (radio.audioService.isPlaying()) {
                // This branch relies on timeView being non-null whenever seekBar is null.
                radio.timeView.postDelayed(radio.positionUpdater, 1000);
            }
        }

    }
}
