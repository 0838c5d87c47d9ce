/*
 * Toggles the activity's current-time view between visible (0) and invisible (4) on each run. The
 * shared dialogShown flag picks which one, then flips, so successive runs alternate; with no time
 * view nothing changes.
 */
package quavonix.croatia.radio.playback;

class BlinkTask2 implements Runnable {
    final Radio28702 activity;

    BlinkTask2(Radio28702 radio) {
        this.activity = radio;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (this.activity.timeCurrentView != null) {
            if (this.activity.dialogShown) {
                this.activity.timeCurrentView.setVisibility(0);
            } else {
                this.activity.timeCurrentView.setVisibility(4);
            }
            this.activity.dialogShown = !this.activity.dialogShown;
        }
    }
}
