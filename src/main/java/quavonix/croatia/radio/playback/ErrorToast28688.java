/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info string.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class ErrorToast28688 implements Runnable {
   final Radio28688 radio;

   ErrorToast28688(Radio28688 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
