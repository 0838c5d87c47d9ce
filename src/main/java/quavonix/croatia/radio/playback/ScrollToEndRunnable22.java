/*
 * Moves the scroll view to x 0 and the Radio28682 screen's trackInfoScrollY, using the value the
 * field holds at the moment run executes.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollToEndRunnable22 implements Runnable {

    final ScrollView view;
    final Radio28682 activity;

    ScrollToEndRunnable22(Radio28682 radio28682, ScrollView scrollview) {
        activity = radio28682;
        view = scrollview;
    }

    public final void run() {
        view.scrollTo(0, activity.trackInfoScrollY);
    }
}
