/*
 * Restores the track-info scroll position: when run, it scrolls the given ScrollView to x = 0, y =
 * trackInfoScrollY.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollRunnable28673 implements Runnable {
    final Radio28673 radio;
    final ScrollView scrollView;

    ScrollRunnable28673(final Radio28673 radio, final ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
