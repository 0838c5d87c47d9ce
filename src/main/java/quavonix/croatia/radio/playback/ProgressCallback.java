/*
 * Runnable that flips the Radio28685 time view between visible (0) and invisible (4) on each run,
 * keeping the phase in radio.loadPending.
 */
package quavonix.croatia.radio.playback;

final class ProgressCallback
    implements Runnable
{

   ProgressCallback(Radio28685 radio28685)
   {
      radio = radio28685;
   }

   // Toggles the time view's visibility on each run.
   @Override
   public final void run()
   {
      if(radio.timeView != null)
      {
         boolean next;
         // A true flag shows the view and is then set false, so successive runs go show, hide,
         // show.
         if(radio.loadPending)
            radio.timeView.setVisibility(0);
         else
            radio.timeView.setVisibility(4);
         if(radio.loadPending)
            next = false;
         else
            next = true;
         radio.loadPending = next;
      }
   }

   final Radio28685 radio;
}
