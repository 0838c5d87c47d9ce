/*
 * Flips the time view between visible (0) and invisible (4) on each run, using playlistLoading as
 * the toggle; nothing happens while timeView is null.
 */
package quavonix.croatia.radio.playback;

final class Radio28700BlinkTask
  implements Runnable
{
  final Radio28700 radio;
  
  Radio28700BlinkTask(Radio28700 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    if (this.radio.timeView != null)
    {
      if (this.radio.playlistLoading) {
        this.radio.timeView.setVisibility(0);
      } else {
        this.radio.timeView.setVisibility(4);
      }
      this.radio.playlistLoading = !this.radio.playlistLoading;
    }
  }
}
