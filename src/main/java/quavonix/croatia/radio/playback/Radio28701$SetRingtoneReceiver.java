/*
 * Listens for the ringtone service's set and error results on the activity's behalf; neither
 * result changes any activity state or shows anything to the user.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28701$SetRingtoneReceiver extends BroadcastReceiver {
  final Radio28701 activity;

  public Radio28701$SetRingtoneReceiver(Radio28701 radio) {
    this.activity = radio;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (!"quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
      "quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action);
    }
  }
}
