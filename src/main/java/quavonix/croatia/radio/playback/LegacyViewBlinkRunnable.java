/*
 * Toggles the time view between visible and invisible on each run, and flips radio.sHasOptions to
 * hold the next state. With no time view neither the view nor the flag changes. It does not post
 * itself again.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class LegacyViewBlinkRunnable implements Runnable {
    final Radio28681 radio;

    LegacyViewBlinkRunnable(Radio28681 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.timeView != null) {
            if (radio.sHasOptions) {
                radio.timeView.setVisibility(View.VISIBLE);
            } else {
                radio.timeView.setVisibility(View.INVISIBLE);
            }
            radio.sHasOptions = !radio.sHasOptions;
        }
    }
}
