/*
 * Broadcast receiver holding a Radio28711 activity reference; onReceive reads that reference and
 * otherwise leaves the intent unhandled.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28711$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio28711 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Radio28711 activity = this.activity;
	}
}
