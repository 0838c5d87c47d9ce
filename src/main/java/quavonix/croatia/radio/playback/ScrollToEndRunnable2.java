/*
 * Scrolls the given view to the vertical offset stored in trackInfoScrollY, with a horizontal
 * offset of 0. The field is read when run, not when the runnable is built.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollToEndRunnable2 implements Runnable {

    final Radio28681 activity;
    final ScrollView view;

    ScrollToEndRunnable2(Radio28681 radio, ScrollView scrollview) {
        activity = radio;
        view = scrollview;
    }

    public final void run() {
        view.scrollTo(0, activity.trackInfoScrollY);
    }
}
