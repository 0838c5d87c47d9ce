/*
 * Broadcast receiver with a field for the activity; its onReceive does nothing, so every broadcast
 * it gets is ignored.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28698$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio28698 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
        // cache broadcasts need no handling here
	}
}
