/*
 * Runnable that scrolls the given ScrollView to the offset held in the trackInfoScrollY field of
 * Radio28684, with x fixed at 0.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollToBottom2
    implements Runnable
{

   ScrollToBottom2(Radio28684 radio28684, ScrollView scrollview)
   {
      radio = radio28684;
      scrollView = scrollview;
   }

   @Override
   public final void run()
   {
      scrollView.scrollTo(0, radio.trackInfoScrollY);
   }

   final Radio28684 radio;
   final ScrollView scrollView;
}
