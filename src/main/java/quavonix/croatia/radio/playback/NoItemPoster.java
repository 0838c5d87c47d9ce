/*
 * Runnable that closes dialog 3 on Radio28685 and shows a long toast saying the track info could
 * not be fetched.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class NoItemPoster
    implements Runnable
{

   NoItemPoster(Radio28685 radio28685)
   {
      radio = radio28685;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
   }

   final Radio28685 radio;
}
