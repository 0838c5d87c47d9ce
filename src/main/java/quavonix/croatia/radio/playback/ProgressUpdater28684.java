/*
 * Once-a-second position refresh for Radio28684. With a bound service it reads the position,
 * updates the seek bar and the time text, and reposts radio.progressRunnable while the service
 * reports playing. A null audioService skips the whole run, so no further run is scheduled.
 */
package quavonix.croatia.radio.playback;

final class ProgressUpdater28684
    implements Runnable
{

   ProgressUpdater28684(Radio28684 radio28684)
   {
      radio = radio28684;
   }

   @Override
   public final void run()
   {
      if(radio.audioService != null)
         if(radio.seekBar != null)
         {
            int j = radio.audioService.getPosition();
            // -1 is passed to the seek bar unchanged, while the text shows 0:00 instead of a
            // formatted time.
            if(j != -1)
            {
               radio.seekBar.setProgress(j);
               radio.setTimeText(TimeFormatter.format(j));
            } else
            {
               radio.seekBar.setProgress(j);
               radio.setTimeText("0:00");
            }
            if(radio.audioService.isPlaying())
               radio.seekBar.postDelayed(radio.progressRunnable, 1000L);
         } else
         {
            // Without a seek bar only the text is updated, and currentTimeView is used to post the
            // next run.
            int i = radio.audioService.getPosition();
            if(i != -1)
               radio.setTimeText(TimeFormatter.format(i));
            else
               radio.setTimeText("0:00");
            if(radio.audioService.isPlaying())
               radio.currentTimeView.postDelayed(radio.progressRunnable, 1000L);
         }
   }

   final Radio28684 radio;
}
