/*
 * Receives audio cache broadcasts and does nothing with them, because onReceive has an empty body,
 * so registering it has no effect on the activity.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28699$AudioCacheServiceReceiver 
extends BroadcastReceiver
{
	Radio28699 activity;
	
	public Radio28699$AudioCacheServiceReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// cache broadcasts are not acted upon
	}

}
