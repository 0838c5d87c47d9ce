/*
 * Scrolls the given ScrollView back to the vertical offset stored in the radio's trackInfoScrollY,
 * keeping the horizontal offset at 0.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class ScrollRunnable28688 implements Runnable {
   final Radio28688 radio;
   final ScrollView scrollView;

   ScrollRunnable28688(Radio28688 radio, ScrollView scrollView) {
      this.radio = radio;
      this.scrollView = scrollView;
   }

   @Override
   public final void run() {
      scrollView.scrollTo(0, radio.trackInfoScrollY);
   }
}
