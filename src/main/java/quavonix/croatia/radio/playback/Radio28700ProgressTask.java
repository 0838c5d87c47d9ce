/*
 * Shows the current playback position once, then posts progressUpdater again after 1000 ms only
 * while the player is playing. Nothing happens without a bound service.
 */
package quavonix.croatia.radio.playback;

final class Radio28700ProgressTask
  implements Runnable
{
  final Radio28700 radio;
  
  Radio28700ProgressTask(Radio28700 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    if (this.radio.audioService != null) {
      if (this.radio.seekBar != null)
      {
        int i = this.radio.audioService.getPosition();
        // For example, a position of -1 sets the seek bar to -1 and shows 0:00.
        if (i != -1)
        {
          this.radio.seekBar.setProgress(i);
          this.radio.setTimeText(TimeFormatter.format(i));
        }
        else
        {
          this.radio.seekBar.setProgress(i);
          this.radio.setTimeText("0:00");
        }
        if (this.radio.audioService.isPlaying()) {
          this.radio.seekBar.postDelayed(this.radio.progressUpdater, 1000L);
        }
      }
      else
      {
        // With no seek bar, state is synced first and the time view carries the next delayed post.
        Radio28700.syncPlaybackState();
        int i = this.radio.audioService.getPosition();
        if (i != -1) {
          this.radio.setTimeText(TimeFormatter.format(i));
        } else {
          this.radio.setTimeText("0:00");
        }
        if (this.radio.audioService.isPlaying()) {
          this.radio.timeView.postDelayed(this.radio.progressUpdater, 1000L);
        }
      }
    }
  }
}
