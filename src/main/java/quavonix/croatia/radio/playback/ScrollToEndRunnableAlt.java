/*
 * Scrolls the given ScrollView to Radio28676's trackInfoScrollY, always at horizontal position 0.
 * The offset is read at run time, so changes made after construction still apply.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollToEndRunnableAlt
    implements Runnable
{

    ScrollToEndRunnableAlt(Radio28676 radio28676, ScrollView scrollview)
    {
        radio = radio28676;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }

    final Radio28676 radio;
    final ScrollView scrollView;
}
