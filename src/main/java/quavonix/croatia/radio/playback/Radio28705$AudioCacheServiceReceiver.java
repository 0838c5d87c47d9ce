/*
 * A broadcast receiver with a package-visible link to the activity; its onReceive ignores every
 * broadcast it gets.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28705$AudioCacheServiceReceiver
		extends BroadcastReceiver
{
	Radio28705 radio; 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// cache broadcasts are ignored
	}

}
