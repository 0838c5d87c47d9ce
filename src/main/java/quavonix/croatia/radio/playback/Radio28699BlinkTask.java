/*
 * Toggles the time view between visible (0) and invisible (4) on each run by flipping reserved;
 * nothing happens while timeView is null.
 */
package quavonix.croatia.radio.playback;

final class Radio28699BlinkTask
  implements Runnable
{
  final Radio28699 radio;
  
  Radio28699BlinkTask(Radio28699 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    if (this.radio.timeView != null)
    {
      if (this.radio.reserved) {
        this.radio.timeView.setVisibility(0);
      } else {
        this.radio.timeView.setVisibility(4);
      }
      this.radio.reserved = !this.radio.reserved;
    }
  }
}
