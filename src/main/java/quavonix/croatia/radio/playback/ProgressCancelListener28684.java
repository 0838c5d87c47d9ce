/*
 * Cancel listener for the Radio28684 progress dialog. If an info task exists, it calls
 * cancel(true), then refreshInfoDialog and resetInfoState, and removes dialog 3.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ProgressCancelListener28684
    implements android.content.DialogInterface.OnCancelListener
{

   ProgressCancelListener28684(Radio28684 radio28684)
   {
      radio = radio28684;
   }

   @Override
   public final void onCancel(DialogInterface dialogInterface)
   {
      // Without an info task the listener does nothing, so dialog 3 is not removed.
      if(radio.infoTask != null)
      {
         radio.infoTask.cancel(true);
         Radio28684.refreshInfoDialog(radio);
         Radio28684.resetInfoState(radio);
         radio.removeDialog(3);
      }
   }

   final Radio28684 radio;
}
