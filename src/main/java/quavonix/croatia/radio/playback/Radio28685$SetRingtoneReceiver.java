package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver that listens for "set ringtone" broadcasts, such as when a ringtone error occurs.
 *
 */
public class Radio28685$SetRingtoneReceiver extends BroadcastReceiver
{
  //
  // Private context
  //
  final Radio28685 activity;

  //
  // Construction
  //

  public Radio28685$SetRingtoneReceiver(Radio28685 activity)
  {
    super();
    this.activity = activity;
  }

  //
  // Public methods
  //

  @Override
  public void onReceive(Context context, Intent intent)
  {
    boolean error;

    // The outcome is only computed; nothing is shown.
    error = false;
    String action = intent.getAction();
    if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
    } else error = "quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action);
  }
}
