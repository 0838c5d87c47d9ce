/*
 * Moves the scroll view to x 0 and to the trackInfoScrollY held on the Radio28690 activity,
 * reading that value at run time rather than at post time.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollToBottomRunnable28690 implements Runnable {
    final Radio28690 radio_loc;
    final ScrollView scrollView_loc;
    
    ScrollToBottomRunnable28690( Radio28690 radio, ScrollView scrollView ) {
        radio_loc = radio;
        scrollView_loc = scrollView;
    }

    @Override
    public final void run() {
        scrollView_loc.scrollTo( 0, radio_loc.trackInfoScrollY );
    }
}
