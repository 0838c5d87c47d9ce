/*
 * Clears showingTrackInfo whenever the dialog it is attached to is cancelled, such as by the back
 * key.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class Radio28699CancelListener
  implements DialogInterface.OnCancelListener
{
  final Radio28699 radio;
  
  Radio28699CancelListener(Radio28699 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.radio.showingTrackInfo = false;
  }
}
