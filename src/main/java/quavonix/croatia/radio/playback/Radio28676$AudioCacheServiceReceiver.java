/*
 * Broadcast receiver type that keeps a reference to the playlist activity in its package-visible
 * activity field.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28676$AudioCacheServiceReceiver extends BroadcastReceiver {
  Radio28676 activity;

  @Override
  public void onReceive(
    Context  context,
    Intent   intent)
  {
  }
}
