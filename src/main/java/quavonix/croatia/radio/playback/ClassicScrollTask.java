/*
 * When run, restores the given ScrollView's vertical offset to Radio28700's stored
 * trackInfoScrollY and keeps the horizontal offset at zero.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ClassicScrollTask implements Runnable {

    final Radio28700 radio;
    final ScrollView scrollView;

    ClassicScrollTask(final Radio28700 radio, final ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
