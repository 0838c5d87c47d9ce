/*
 * Scrolls the given ScrollView to the radio's trackInfoScrollY, reading that field when run rather
 * than when built, with horizontal offset 0.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {

    final private Radio28695 radio;
    final private ScrollView scrollView;

    ScrollToPositionRunnable(Radio28695 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
};
