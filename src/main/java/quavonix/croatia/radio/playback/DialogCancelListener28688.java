/*
 * Sets the radio's showingTrackInfo flag to false when the dialog this listener is attached to is
 * cancelled.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DialogCancelListener28688 implements DialogInterface.OnCancelListener {
   final Radio28688 radio;

   DialogCancelListener28688(Radio28688 radio) {
      this.radio = radio;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      radio.showingTrackInfo = false;
   }
}
