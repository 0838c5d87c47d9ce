/*
 * Updates the playback position once and reposts itself every second while the service reports
 * playing. The seek bar and time text change together when the bar exists. Otherwise the playback
 * state is saved and only the time text changes, posted on the current-time view.
 */
package quavonix.croatia.radio.playback;

final class ProgressTicker28698 implements Runnable {
    final Radio28698 radio;

    ProgressTicker28698(Radio28698 r) {
        radio = r;
    }

    @Override
    public void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int position = radio.audioService.getPosition();
                // A position of -1 means none is known: the bar still receives -1 while the text
                // shows 0:00.
                if (position != -1) {
                    radio.seekBar.setProgress(position);
                    radio.setTimeText(TimeFormatter.format(position));
                } else {
                    radio.seekBar.setProgress(position);
                    radio.setTimeText("0:00");
                }
                // Schedule new run after one second
                if (radio.audioService.isPlaying()) {
                    // Ticks stop once playback stops, so the updater must be posted again from
                    // elsewhere to restart them.
                    radio.seekBar.postDelayed(radio.positionUpdater,
                            1000L);
                }
            } else {
                radio.savePlaybackState();

                int position = radio.audioService.getPosition();
                if (position != -1) {
                    radio.setTimeText(TimeFormatter.format(position));
                } else {
                    radio.setTimeText("0:00");
                }

                // Schedule new run after one second
                if (radio.audioService.isPlaying()) {
                    radio.timeCurrentView.postDelayed(radio.positionUpdater,
                            1000L);
                }
            }
        }
    }
}
