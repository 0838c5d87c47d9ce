/*
 * Broadcast receiver tied to a Radio28696 activity; its onReceive ignores every intent it
 * receives.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28696$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio28696 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
