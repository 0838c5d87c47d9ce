/*
 * Toggles the visibility of Radio28701's time view on each run, so repeated runs make it blink;
 * pendingFlag holds the state the next run applies, and nothing happens while the view is null.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class BlinkTask28701 implements Runnable {

    final Radio28701 radio;

    BlinkTask28701(final Radio28701 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.timeView != null) {
            if (radio.pendingFlag) {
                radio.timeView.setVisibility(View.VISIBLE);
            }
            else {
                radio.timeView.setVisibility(View.INVISIBLE);
            }
            radio.pendingFlag = !radio.pendingFlag;
        }
    }
}
