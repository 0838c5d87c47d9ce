/*
 * Receiver built around the playlist activity that tells apart the ringtone-set and ringtone-error
 * actions registered for it in onStart.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28676$SetRingtoneReceiver extends BroadcastReceiver {
  /**
   * Final and set once in the constructor.
   */
  final Radio28676    activity;

  public Radio28676$SetRingtoneReceiver(
    Radio28676   activity)
  {
    super();
    this.activity = activity;
  }

  @Override
  public void onReceive(
    Context  context,
    Intent   intent)
  {
    String action = intent.getAction();
    // The action is compared against the two constants the activity's ringtone filter registers.
    if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
    } else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {
    }
  }
}
