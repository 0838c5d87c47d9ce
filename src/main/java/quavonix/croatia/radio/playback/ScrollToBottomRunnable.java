/*
 * Scrolls the given view to horizontal 0 and the vertical offset stored in radio.trackInfoScrollY.
 * The field is read when the runnable runs, not when it is built, so a later value wins.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollToBottomRunnable implements Runnable {
    final Radio28680 radio;
    final ScrollView scrollView;

    ScrollToBottomRunnable(Radio28680 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
