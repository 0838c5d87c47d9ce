/*
 * Handles a broadcast by calling Radio28706.shouldRefreshCache(), whose false result is discarded,
 * so nothing else changes.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28706$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio28706 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio28706.shouldRefreshCache();
    }

}
