/*
 * Scrolls the given view to trackInfoScrollY, read when the runnable runs rather than when it is
 * created, so the latest stored offset is used.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
        final Radio28710 radio;
        final ScrollView scrollView;

        ScrollRunnable(Radio28710 radio, ScrollView scrollView) {
            this.radio = radio;
            this.scrollView = scrollView;
        }

        @Override
        public final void run() {
            scrollView.scrollTo(0, radio.trackInfoScrollY);
        }
    }
