/*
 * Broadcast receiver holding a package-visible reference to a Radio28700 activity, which onReceive
 * copies into a local variable.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28700$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio28700 radio;
	
	@Override
	public void onReceive(Context context, Intent intent){
		Radio28700 radio = this.radio;
	}
}
