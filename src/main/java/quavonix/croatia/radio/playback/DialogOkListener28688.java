/*
 * Sets the radio's showingTrackInfo flag to false when any button of the attached dialog is
 * clicked, whichever button it is.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DialogOkListener28688 implements DialogInterface.OnClickListener {
   final Radio28688 radio;

   DialogOkListener28688(Radio28688 radio) {
      this.radio = radio;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      radio.showingTrackInfo = false;
   }
}
