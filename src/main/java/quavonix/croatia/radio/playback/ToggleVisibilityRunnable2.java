/*
 * Each run flips timeCurrentView between VISIBLE (0) and INVISIBLE (4), which keeps its layout
 * space, and stores in radio.unusedFlag whether the next run shows it; with no view, nothing
 * happens.
 */
package quavonix.croatia.radio.playback;

final class ToggleVisibilityRunnable2 implements Runnable {
    final Radio28694 radio;

    ToggleVisibilityRunnable2(final Radio28694 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        boolean flag = false;
        if (this.radio.timeCurrentView != null) {
            if (this.radio.unusedFlag) {
                this.radio.timeCurrentView.setVisibility(0);
            } else {
                this.radio.timeCurrentView.setVisibility(4);
            }
            if (!this.radio.unusedFlag) {
                flag = true;
            }
            this.radio.unusedFlag = flag;
        }
    }
}
