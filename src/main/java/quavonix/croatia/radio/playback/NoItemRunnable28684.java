/*
 * Closes dialog 3 on Radio28684 and shows the unable_to_get_track_info toast; the duration 1 is
 * Toast.LENGTH_LONG.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class NoItemRunnable28684
    implements Runnable
{

   NoItemRunnable28684(Radio28684 radio28684)
   {
      radio = radio28684;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
   }

   final Radio28684 radio;
}
