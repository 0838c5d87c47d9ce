/*
 * Blinks the Radio28695 time view: each run shows or hides timeCurrentView according to
 * featureEnabled, then flips that flag.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class BlinkRunnable4 implements Runnable {
    final private Radio28695 radio;

    BlinkRunnable4(Radio28695 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // update the timer
        if (radio.timeCurrentView != null) {
            // blink the view
            if (radio.featureEnabled) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            }
            else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            // Flipping after the change makes consecutive runs alternate; with a null view nothing
            // changes.
            radio.featureEnabled = !radio.featureEnabled;
        }
    }
}
