package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Does nothing with the broadcasts it receives.
 */
public class Radio28679$AudioCacheServiceReceiver extends BroadcastReceiver {
   Radio28679 activity;

   @Override
   public void onReceive(Context context, Intent intent) {
      // Audio cache broadcasts need no handling here.
   }
}
