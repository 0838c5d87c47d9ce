/*
 * When the dialog is cancelled and trackInfoTask exists, it calls cancel(true) on it, resets and
 * clears the track info state, and removes dialog 3. With no task it does nothing.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class Radio28699TaskCancelListener
  implements DialogInterface.OnCancelListener
{
  final Radio28699 radio;
  
  Radio28699TaskCancelListener(Radio28699 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void onCancel(DialogInterface dialog)
  {
    if (this.radio.trackInfoTask != null)
    {
      this.radio.trackInfoTask.cancel(true);
      Radio28699.resetTrackInfoState(this.radio);
      Radio28699.clearTrackInfo(this.radio);
      this.radio.removeDialog(3);
    }
  }
}
