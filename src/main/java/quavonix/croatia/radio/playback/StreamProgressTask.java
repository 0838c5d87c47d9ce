/*
 * Updates Radio28703's playback position display once per run and reposts updateTimeRunnable every
 * second while the service is playing. With a seek bar it sets both the bar's progress and the
 * time text. Without one it calls showsElapsedTime and writes only the time text. Nothing happens
 * while no playback service is set.
 */
package quavonix.croatia.radio.playback;

class StreamProgressTask implements Runnable {
    final Radio28703 activity;

    StreamProgressTask(Radio28703 radio) {
        this.activity = radio;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int position = this.activity.audioService.getPosition();
                // A position of -1 is shown as "0:00"; any other value is passed through
                // formatPosition.
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    Radio28703.showTimeText(this.activity, Radio28703.formatPosition(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    Radio28703.showTimeText(this.activity, "0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    // Each run schedules the next after 1000 ms only while playing, so the updates
                    // stop once playback pauses or stops, until updateTimeRunnable is posted
                    // again.
                    this.activity.seekBar.postDelayed(this.activity.updateTimeRunnable, 1000L);
                }
            } else {
                Radio28703 radio = this.activity;
                Radio28703.showsElapsedTime();
                int position2 = this.activity.audioService.getPosition();
                if (position2 != -1) {
                    Radio28703.showTimeText(this.activity, Radio28703.formatPosition(position2));
                } else {
                    Radio28703.showTimeText(this.activity, "0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    // In this branch the repost is made through timeCurrentView instead of the
                    // seek bar.
                    this.activity.timeCurrentView.postDelayed(this.activity.updateTimeRunnable, 1000L);
                }
            }
        }
    }
}
