/*
 * Cancel listener for the Radio28685 progress dialog. If an info task exists, it calls
 * cancel(true), clears the task and the pending item, and removes dialog 3.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ProgressCancelListener2
    implements android.content.DialogInterface.OnCancelListener
{

   ProgressCancelListener2(Radio28685 radio28685)
   {
      radio = radio28685;
   }

   @Override
   public final void onCancel(DialogInterface dialogInterface)
   {
      // With no info task, cancelling does nothing, and dialog 3 is left as it is.
      if(radio.infoTask != null)
      {
         radio.infoTask.cancel(true);
         Radio28685.clearInfoTask(radio);
         Radio28685.clearPendingItem(radio);
         radio.removeDialog(3);
      }
   }

   final Radio28685 radio;
}
