/*
 * Blinks Radio28677's current-time view: each run shows it when debugFlag is true, hides it when
 * false, then flips the flag; with no view, nothing changes.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class BlinkRunnable2 implements Runnable {

    final Radio28677 activity;
    
    BlinkRunnable2(Radio28677 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.timeCurrentView != null) {
            if (activity.debugFlag) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            }
            else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            activity.debugFlag = !activity.debugFlag;
        }
    }
}
