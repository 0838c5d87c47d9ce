/*
 * Receives audio cache service broadcasts for Radio28683 and reaches the activity through its
 * package-visible field.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for audio cache service broadcasts.
 */
public class Radio28683$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio28683 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio28683 activity = this.activity;
	}

}
