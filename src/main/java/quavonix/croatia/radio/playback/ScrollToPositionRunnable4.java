/*
 * Scrolls the given ScrollView to x 0 and y trackInfoScrollY. The offset is read when the runnable
 * runs, not when it is constructed.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollToPositionRunnable4
    implements Runnable
{

    ScrollToPositionRunnable4(Radio28708 radio1, ScrollView scrollview)
    {
        radio = radio1;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }

    final Radio28708 radio;
    final ScrollView scrollView;
}
