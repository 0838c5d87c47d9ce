/*
 * Runnable that shows the player's position on a Radio28685 screen and posts itself again every
 * 1000 ms while the player is playing.
 */
package quavonix.croatia.radio.playback;

final class PositionUpdater
    implements Runnable
{

   PositionUpdater(Radio28685 radio28685)
   {
      radio = radio28685;
   }

   @Override
   public final void run()
   {
      // With no player nothing is shown or rescheduled. With a seek bar, both progress and text
      // are set and the next run is posted on the seek bar. Without one, only the text is set and
      // the next run is posted on timeView.
      if(radio.audioService != null)
         if(radio.seekBar != null)
         {
            int j = radio.audioService.getPosition();
            // A position of -1 shows "0:00" instead of formatTime, while the seek bar still
            // receives -1.
            if(j != -1)
            {
               radio.seekBar.setProgress(j);
               String time = Radio28685.formatTime(j);
               Radio28685.setTimeText(radio, time);
            } else
            {
               radio.seekBar.setProgress(j);
               Radio28685.setTimeText(radio, "0:00");
            }
            // The next run is posted only while playing, so a pause or stop ends the loop until
            // this runnable is posted again.
            if(radio.audioService.isPlaying())
               radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
         } else
         {
            Radio28685.isProgressShown();
            int i = radio.audioService.getPosition();
            if(i != -1)
            {
               String time = Radio28685.formatTime(i);
               Radio28685.setTimeText(radio, time);
            } else
            {
               Radio28685.setTimeText(radio, "0:00");
            }
            if(radio.audioService.isPlaying())
               radio.timeView.postDelayed(radio.positionUpdater, 1000L);
         }
   }

   final Radio28685 radio;
}
