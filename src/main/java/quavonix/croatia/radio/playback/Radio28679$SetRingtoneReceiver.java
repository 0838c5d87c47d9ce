package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Does nothing with the ringtone set and error broadcasts it receives.
 */
public class Radio28679$SetRingtoneReceiver extends BroadcastReceiver {
   final Radio28679 activity;

   public Radio28679$SetRingtoneReceiver(Radio28679 radio) {
      this.activity = radio;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // Ringtone set and error broadcasts need no handling here.
   }
}
