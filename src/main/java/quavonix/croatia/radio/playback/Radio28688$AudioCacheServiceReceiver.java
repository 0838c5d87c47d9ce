package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives notifications from the AudioCacheService.
 */
public class Radio28688$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio28688 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		//
		// Cache broadcasts need no handling here.
		//
	}

}
