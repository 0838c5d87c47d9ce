/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class Radio28699TrackInfoErrorTask
  implements Runnable
{
  final Radio28699 radio;
  
  Radio28699TrackInfoErrorTask(Radio28699 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
