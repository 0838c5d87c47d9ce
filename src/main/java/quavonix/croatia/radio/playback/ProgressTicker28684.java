package quavonix.croatia.radio.playback;

/**
 * Blink step: each run shows or hides the time view, then inverts unusedFlag.
 */
final class ProgressTicker28684
    implements Runnable
{

   ProgressTicker28684(Radio28684 radio28684)
   {
      radio = radio28684;
   }

   // Toggles the time view's visibility on each run.
   @Override
   public final void run()
   {
      if(radio.currentTimeView != null)
      {
         boolean next;
         if(radio.unusedFlag)
            radio.currentTimeView.setVisibility(0);
         else
            radio.currentTimeView.setVisibility(4);
         // These branches only invert the flag. next is always the opposite of the value read at
         // the start of the run.
         if(radio.unusedFlag)
            next = false;
         else
            next = true;
         radio.unusedFlag = next;
      }
   }

   final Radio28684 radio;
}
