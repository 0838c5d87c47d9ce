/*
 * Scrolls the given view to radio.trackInfoScrollY at x 0; the offset is read when the runnable
 * runs, not when it is created.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class Radio28693ScrollRunnable implements Runnable {
    final Radio28693 radio;
    final ScrollView scrollView;

    Radio28693ScrollRunnable(final Radio28693 radio, final ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
