/*
 * Clears Radio28684's showingTrackInfo flag when its dialog is cancelled; the info callbacks set
 * it true just before showing dialog 2.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class TrackInfoCancelListener28684
    implements android.content.DialogInterface.OnCancelListener
{

   TrackInfoCancelListener28684(Radio28684 radio28684)
   {
      radio = radio28684;
   }

   @Override
   public final void onCancel(DialogInterface dialogInterface)
   {
      radio.showingTrackInfo = false;
   }

   final Radio28684 radio;
}
