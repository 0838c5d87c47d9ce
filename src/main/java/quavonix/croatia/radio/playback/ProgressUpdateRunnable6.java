/*
 * Refreshes the playback position once per run and posts radio.positionUpdater again after 1000 ms
 * while playing, so updates stop once playback is no longer running. The seek bar is updated when
 * one exists; otherwise only the time text is.
 */
package quavonix.croatia.radio.playback;

final class ProgressUpdateRunnable6 implements Runnable {

    final private Radio28695 radio;

    ProgressUpdateRunnable6(Radio28695 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // audio service available?
        if (radio.audioService != null) {
            int position;

            // seek bar in use?
            if (radio.seekBar != null) {
                // A position of -1 means unknown, and the time text then falls back to "0:00".
                position = radio.audioService.getPosition();

                // position known?
                if (position != -1) {
                    radio.seekBar.setProgress(position);

                    radio.setTimeText(
                            TimeFormatter.format(position));
                }
                else {
                    radio.seekBar.setProgress(position);

                    radio.setTimeText( "0:00");
                }

                // The next update is posted only while playing, so a pause or stop ends the cycle
                // after this run.
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(
                            radio.positionUpdater, 1000L);
                }
            }

            // timer view?
            else {
                // Only the branch without a seek bar calls showsElapsedTime before writing the
                // text.
                Radio28695.showsElapsedTime();

                // get the position
                position = radio.audioService.getPosition();

                // position known?
                if (position != -1) {
                    radio.setTimeText(
                            TimeFormatter.format(position));
                }
                else {
                    radio.setTimeText( "0:00");
                }

                if (radio.audioService.isPlaying()) {
                    // Without a seek bar the repost goes through timeCurrentView, which must then
                    // be non-null.
                    radio.timeCurrentView.postDelayed(
                            radio.positionUpdater, 1000L);
                }
            }
        }
    }
};
