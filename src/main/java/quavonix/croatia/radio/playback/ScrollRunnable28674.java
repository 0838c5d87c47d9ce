/*
 * When run, moves the held ScrollView to the left edge at the vertical offset saved in
 * trackInfoScrollY.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollRunnable28674 implements Runnable {
    final Radio28674 radio;
    final ScrollView scrollView;

    ScrollRunnable28674(final Radio28674 radio, final ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
