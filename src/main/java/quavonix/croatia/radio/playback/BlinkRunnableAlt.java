/*
 * Blinks the Radio28696 time view: each run sets timeView visible or invisible from pendingFlag,
 * then inverts the flag.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class BlinkRunnableAlt implements Runnable {
    final private Radio28696 radio;

    BlinkRunnableAlt(Radio28696 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // update the timer
        if (radio.timeView != null) {
            // blink the view
            if (radio.pendingFlag) {
                radio.timeView.setVisibility(View.VISIBLE);
            }
            else {
                radio.timeView.setVisibility(View.INVISIBLE);
            }

            // Inverting after the change makes consecutive runs alternate; with a null view the
            // flag is left as is.
            radio.pendingFlag = !radio.pendingFlag;
        }
    }
}
