/*
 * Clears showingTrackInfo when any button of the dialog it is attached to is clicked; the button
 * id is ignored.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class Radio28699OkListener
  implements DialogInterface.OnClickListener
{
  final Radio28699 radio;
  
  Radio28699OkListener(Radio28699 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.radio.showingTrackInfo = false;
  }
}
