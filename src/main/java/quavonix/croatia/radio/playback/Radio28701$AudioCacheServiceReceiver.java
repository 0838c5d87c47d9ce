package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds a reference to the activity without using it.
 */
public class Radio28701$AudioCacheServiceReceiver extends BroadcastReceiver {
  Radio28701 activity;

  @Override
  public void onReceive(Context context, Intent intent) {
    // Cache broadcasts need no handling in this activity.
  }
}
