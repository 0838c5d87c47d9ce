/*
 * Runnable that scrolls the given ScrollView to the vertical offset held in
 * radio.trackInfoScrollY, with x kept at 0.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollToBottom
    implements Runnable
{

   ScrollToBottom(Radio28685 radio28685, ScrollView scrollview)
   {
      radio = radio28685;
      scrollView = scrollview;
   }

   @Override
   public final void run()
   {
      scrollView.scrollTo(0, radio.trackInfoScrollY);
   }

   final Radio28685 radio;
   final ScrollView scrollView;
}
