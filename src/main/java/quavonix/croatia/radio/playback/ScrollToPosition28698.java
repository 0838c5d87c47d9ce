/*
 * Scrolls the given ScrollView to the activity's saved vertical track-info offset; the horizontal
 * offset is always zero.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollToPosition28698 implements Runnable {
    final Radio28698 radio;
    final ScrollView view;

    ScrollToPosition28698(Radio28698 r, ScrollView v) {
        radio = r;
        view = v;
    }

    @Override
    public void run() {
        // Restore the saved scroll position
        view.scrollTo(0, radio.trackInfoScrollY);
    }
}
