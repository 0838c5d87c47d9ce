/*
 * Updates Radio28701's playback position display and reschedules itself through progressUpdater
 * every 1000 ms while the service is playing. It writes both the seek bar and the time text when a
 * seek bar exists, and otherwise only the time text. Without an audio service it does nothing.
 */
package quavonix.croatia.radio.playback;

final class ProgressUpdateTask implements Runnable {

    final Radio28701 radio;

    ProgressUpdateTask(final Radio28701 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                // Check position
                int position = radio.audioService.getPosition();
                // A position of -1 shows 0:00 as text, but the seek bar is still given -1.
                if (position != -1) {
                    radio.seekBar.setProgress(position);
                    radio.setTimeText(TimeFormatter.format(position));
                }
                else {
                    radio.seekBar.setProgress(position);
                    radio.setTimeText("0:00");
                }

                // Refresh
                if (radio.audioService.isPlaying()) {
                    // Once playback stops, no further run is posted, so the loop ends.
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000);
                }
            }
            else {
                Radio28701.refreshViews();

                // Check position
                int position = radio.audioService.getPosition();
                if (position != -1) {
                    radio.setTimeText(TimeFormatter.format(position));
                }
                else {
                    radio.setTimeText("0:00");
                }

                // Refresh
                if (radio.audioService.isPlaying()) {
                    radio.timeView.postDelayed(radio.progressUpdater, 1000);
                }
            }
        }
    }
}
