/*
 * Toggles the time view between visible and invisible on each run, and flips radio.skipAnimation
 * to hold the next state. With no time view, neither the view nor the flag changes. It never posts
 * itself again.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class ViewBlinkRunnable implements Runnable {
    final Radio28680 radio;

    ViewBlinkRunnable(Radio28680 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.timeView != null) {
            if (radio.skipAnimation) {
                radio.timeView.setVisibility(View.VISIBLE);
            } else {
                radio.timeView.setVisibility(View.INVISIBLE);
            }
            radio.skipAnimation = !radio.skipAnimation;
        }
    }
}
