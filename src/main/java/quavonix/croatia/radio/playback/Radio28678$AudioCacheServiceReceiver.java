/*
 * Broadcast receiver attached to the Radio28678 activity; its onReceive accepts any broadcast and
 * does nothing with it.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver for AudioCacheService broadcasts; currently ignores them
 */
public class Radio28678$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio28678 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
