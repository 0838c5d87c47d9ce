/*
 * Blinks Radio28678's time view: each run shows the view when listUpdateNeeded is true and hides
 * it when false, then flips the flag, so repeated runs alternate.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class AltBlinkRunnable implements Runnable {

    final Radio28678 activity;
    
    AltBlinkRunnable(Radio28678 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // While timeView is null the run does nothing and the flag keeps its value.
        if (activity.timeView != null) {
            if (activity.listUpdateNeeded) {
                activity.timeView.setVisibility(View.VISIBLE);
            }
            else {
                activity.timeView.setVisibility(View.INVISIBLE);
            }
            activity.listUpdateNeeded = !activity.listUpdateNeeded;
        }
    }
}
