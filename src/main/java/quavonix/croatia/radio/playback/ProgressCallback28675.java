/*
 * Toggles timeCurrentView on Radio28675: visible when pendingRefresh is true and invisible when it
 * is false. It then inverts pendingRefresh, so successive runs blink the label. A null view leaves
 * the flag unchanged.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class ProgressCallback28675 implements Runnable {
    final Radio28675 activity;

    ProgressCallback28675(Radio28675 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.timeCurrentView != null) {
            if (activity.pendingRefresh) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            activity.pendingRefresh = !activity.pendingRefresh;
        }
    }
}
