/*
 * Scrolls the given ScrollView to the vertical offset in Radio28675's trackInfoScrollY, always at
 * horizontal position 0. The field is read when the runnable runs, not when it is built.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollToEndRunnable
    implements Runnable
{

    ScrollToEndRunnable(Radio28675 radio28675, ScrollView scrollview)
    {
        radio = radio28675;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }

    final Radio28675 radio;
    final ScrollView scrollView;
}
