/*
 * Runnable that flips the current-time view of a Radio28686 screen between shown and hidden on
 * each run, keeping the phase in radio.unusedFlag.
 */
package quavonix.croatia.radio.playback;

final class BlinkTask
    implements Runnable
{

   BlinkTask(Radio28686 radio28686)
   {
      radio = radio28686;
   }

   // Toggles the time view's visibility on each run.
   @Override
   public final void run()
   {
      if(radio.currentTimeView != null)
      {
         boolean next;
         // 0 is View.VISIBLE and 4 is View.INVISIBLE. A true flag shows the view and is then set
         // false.
         if(radio.unusedFlag)
            radio.currentTimeView.setVisibility(0);
         else
            radio.currentTimeView.setVisibility(4);
         if(radio.unusedFlag)
            next = false;
         else
            next = true;
         radio.unusedFlag = next;
      }
   }

   final Radio28686 radio;
}
