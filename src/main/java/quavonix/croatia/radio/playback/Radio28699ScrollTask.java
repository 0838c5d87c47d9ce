/*
 * Scrolls the given ScrollView to the vertical offset held in trackInfoScrollY, with the
 * horizontal offset kept at 0.
 */
package quavonix.croatia.radio.playback;

import android.widget.ScrollView;

final class Radio28699ScrollTask
  implements Runnable
{
  final Radio28699 radio;
  final ScrollView scrollView;
  
  Radio28699ScrollTask(Radio28699 radio, ScrollView scrollView)
  {
    this.radio = radio;
    this.scrollView = scrollView;
  }
  
  @Override
  public final void run()
  {
    this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
  }
}
