/*
 * Scrolls the given ScrollView to x 0 and the Radio28683 screen's trackInfoScrollY, read at run
 * time rather than at construction.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollRestoreRunnable28683 implements Runnable {

    final ScrollView view;
    final Radio28683 activity;

    ScrollRestoreRunnable28683(Radio28683 radio28683, ScrollView scrollview) {
        activity = radio28683;
        view = scrollview;
    }

    public final void run() {
        view.scrollTo(0, activity.trackInfoScrollY);
    }
}
