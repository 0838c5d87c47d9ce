/*
 * Broadcast receiver that holds a reference to the radio activity, but its onReceive does nothing
 * with any intent it gets.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28704$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio28704 radio;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
