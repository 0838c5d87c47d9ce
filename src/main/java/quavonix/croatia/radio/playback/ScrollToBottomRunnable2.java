/*
 * Scrolls the given view to the vertical offset saved in trackInfoScrollY, with x kept at 0; the
 * offset is read when the runnable runs, not when it is posted.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollToBottomRunnable2 implements Runnable {
    final Radio28689 radio_loc;
    final ScrollView scrollView_loc;
    
    ScrollToBottomRunnable2( Radio28689 radio, ScrollView scrollView ) {
        radio_loc = radio;
        scrollView_loc = scrollView;
    }

    @Override
    public final void run() {
        scrollView_loc.scrollTo( 0, radio_loc.trackInfoScrollY );
    }
}
