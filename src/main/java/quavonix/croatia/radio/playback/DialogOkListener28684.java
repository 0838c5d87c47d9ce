/*
 * Click listener for a Radio28684 dialog button that clears showingTrackInfo, whichever button
 * index it receives.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DialogOkListener28684
    implements android.content.DialogInterface.OnClickListener
{

   DialogOkListener28684(Radio28684 radio28684)
   {
      radio = radio28684;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int i)
   {
      radio.showingTrackInfo = false;
   }

   final Radio28684 radio;
}
