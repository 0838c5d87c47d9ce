/*
 * Scrolls the given scroll view to the activity's saved trackInfoScrollY with a horizontal offset
 * of 0. The offset is read when the task runs, not when it is built.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

class ScrollToPositionTask2 implements Runnable {
    final Radio28702 activity;
    final ScrollView scrollView;

    ScrollToPositionTask2(Radio28702 radio, ScrollView scrollView) {
        this.activity = radio;
        this.scrollView = scrollView;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
