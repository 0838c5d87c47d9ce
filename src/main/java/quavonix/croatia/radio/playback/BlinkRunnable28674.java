/*
 * Blinks the current-time label: each run shows or hides timeCurrentView according to readyFlag,
 * then flips the flag, so repeated posts alternate the two. A null view leaves the flag alone.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class BlinkRunnable28674 implements Runnable {
    final Radio28674 activity;

    BlinkRunnable28674(final Radio28674 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.timeCurrentView != null) {
            if (activity.readyFlag) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            activity.readyFlag = !activity.readyFlag;
        }
    }
}
