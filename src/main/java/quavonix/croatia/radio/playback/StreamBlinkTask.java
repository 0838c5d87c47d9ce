/*
 * Toggles Radio28703's current-time view between visible (0) and invisible (4) on each run. The
 * forceReload flag picks which one, then flips, so successive runs alternate; with no time view
 * nothing changes.
 */
package quavonix.croatia.radio.playback;

class StreamBlinkTask implements Runnable {
    final Radio28703 activity;

    StreamBlinkTask(Radio28703 radio) {
        this.activity = radio;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (this.activity.timeCurrentView != null) {
            if (this.activity.forceReload) {
                this.activity.timeCurrentView.setVisibility(0);
            } else {
                this.activity.timeCurrentView.setVisibility(4);
            }
            this.activity.forceReload = !this.activity.forceReload;
        }
    }
}
