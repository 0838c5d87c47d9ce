/*
 * Broadcast receiver that holds a reference to the radio activity but leaves every broadcast it
 * receives unhandled.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28708$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio28708 radio;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here
	}
}
