/*
 * Updates the shown playback position once, and while the player is playing it posts
 * positionUpdater again after 1000 ms. Without a bound service nothing is updated or posted.
 */
package quavonix.croatia.radio.playback;

final class Radio28699ProgressTask
  implements Runnable
{
  final Radio28699 radio;
  
  Radio28699ProgressTask(Radio28699 radio)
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
        // A position of -1 is still passed to the seek bar, but the time text shows 0:00.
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
          this.radio.seekBar.postDelayed(this.radio.positionUpdater, 1000L);
        }
      }
      else
      {
        // Without a seek bar, playback state is synced first, and the time view both shows the
        // time and posts the next update.
        Radio28699.syncPlaybackState();
        int i = this.radio.audioService.getPosition();
        if (i != -1) {
          this.radio.setTimeText(TimeFormatter.format(i));
        } else {
          this.radio.setTimeText("0:00");
        }
        if (this.radio.audioService.isPlaying()) {
          this.radio.timeView.postDelayed(this.radio.positionUpdater, 1000L);
        }
      }
    }
  }
}
