/*
 * Scrolls the given ScrollView to the vertical offset in trackInfoScrollY; the field is read when
 * run, not when constructed, so later changes count.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollToPositionRunnable3 implements Runnable {
    
    final Radio28707 radio;
    final ScrollView scrollView;

    ScrollToPositionRunnable3(Radio28707 radio, ScrollView scrollView)
    {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
    
}
