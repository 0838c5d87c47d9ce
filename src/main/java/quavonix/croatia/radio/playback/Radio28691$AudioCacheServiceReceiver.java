package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives audio cache service broadcasts; they are currently ignored.
 */
public class Radio28691$AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * Never assigned here, so onReceive reads null; broadcasts are ignored.
	 */
	Radio28691 activity;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Radio28691 activity = this.activity;
	}
}
