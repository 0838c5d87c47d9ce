/*
 * Updates the elapsed-time display from the bound audio service. While the service is playing, it
 * posts radio.positionUpdater again after 1000 ms. With a seek bar it moves the bar and the time
 * text. Without one it syncs playback state and updates only the text through timeView. When
 * playback stops, posting ends.
 */
package quavonix.croatia.radio.playback;

final class ProgressUpdateRunnable2 implements Runnable {
    final Radio28680 radio;

    ProgressUpdateRunnable2(Radio28680 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Before the service is bound nothing is read or posted.
        if (radio.audioService == null) {
            return;
        }
        if (radio.seekBar != null) {
            int progress = radio.audioService.getPosition();
            // A position of -1 shows 0:00 as the time text; the bar is still given -1.
            if (progress != -1) {
                radio.seekBar.setProgress(progress);
                radio.setTimeText(TimeFormatter.format(progress));
            } else {
                radio.seekBar.setProgress(progress);
                radio.setTimeText("0:00");
            }

            if (radio.audioService.isPlaying()) {
                radio.seekBar.postDelayed(radio.positionUpdater, 1000);
            }
        } else {
            Radio28680.syncPlaybackState();
            int progress2 = radio.audioService.getPosition();
            if (progress2 != -1) {
                radio.setTimeText(TimeFormatter.format(progress2));
            } else {
                radio.setTimeText("0:00");
            }
            if (radio.audioService.isPlaying()) {
                // This branch needs timeView to be non-null whenever seekBar is null.
                radio.timeView.postDelayed(radio.positionUpdater, 1000);
            }
        }

    }
}
