/*
 * Cancel listener that clears showingTrackInfo on a Radio28685 screen when its dialog is
 * cancelled, for example with the back key.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class InfoCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

   InfoCancelListener(Radio28685 radio28685)
   {
      radio = radio28685;
   }

   @Override
   public final void onCancel(DialogInterface dialogInterface)
   {
      radio.showingTrackInfo = false;
   }

   final Radio28685 radio;
}
