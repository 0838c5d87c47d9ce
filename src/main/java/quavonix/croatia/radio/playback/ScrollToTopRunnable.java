package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

/**
 * Scrolls the given ScrollView to x 0 and the Radio28709 screen's trackInfoScrollY as it stands
 * when run, the same scroll the other screens' runnables perform.
 */
final class ScrollToTopRunnable implements Runnable {
        final Radio28709 radio;
        final ScrollView scrollView;

        ScrollToTopRunnable(Radio28709 radio, ScrollView scrollView) {
            this.radio = radio;
            this.scrollView = scrollView;
        }

        @Override
        public final void run() {
            scrollView.scrollTo(0, radio.trackInfoScrollY);
        }
    }
