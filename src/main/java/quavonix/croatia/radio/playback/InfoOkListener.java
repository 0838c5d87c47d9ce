/*
 * Click listener for a Radio28685 dialog button that clears showingTrackInfo, whichever button
 * index it receives.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class InfoOkListener
    implements android.content.DialogInterface.OnClickListener
{

   InfoOkListener(Radio28685 radio28685)
   {
      radio = radio28685;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int i)
   {
      radio.showingTrackInfo = false;
   }

   final Radio28685 radio;
}
