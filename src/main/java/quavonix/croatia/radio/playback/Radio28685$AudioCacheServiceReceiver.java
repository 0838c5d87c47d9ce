package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver that listens for audio cache broadcasts.
 *
 */
public class Radio28685$AudioCacheServiceReceiver extends BroadcastReceiver
{
  //
  // Private context
  //
  Radio28685 activity;

  //
  // Public methods
  //

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Reads the activity but changes nothing on receipt.
    Radio28685 activity = this.activity;
    Radio28685.isCacheShown();
  }
}
