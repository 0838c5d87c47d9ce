/*
 * Receives broadcasts for the Radio28709 held in owner; onReceive copies that owner into a local
 * and stops there.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28709$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio28709 owner;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio28709 parent = owner;
	}

}
