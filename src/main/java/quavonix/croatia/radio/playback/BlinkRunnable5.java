/*
 * Toggles the activity's current-time view between visible and invisible on each run, flipping the
 * shared flag so successive runs alternate and the time appears to blink.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class BlinkRunnable5 implements Runnable {
    final Radio28698 radio;

    BlinkRunnable5(Radio28698 r) {
        radio = r;
    }

    @Override
    public void run() {
        if (radio.timeCurrentView != null) {
            if (radio.extraFlag) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            radio.extraFlag = !radio.extraFlag;
        }
    }
}
