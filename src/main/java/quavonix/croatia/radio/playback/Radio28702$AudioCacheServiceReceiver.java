/*
 * Broadcast receiver that keeps a package-visible reference to the radio list activity; onReceive
 * only copies that reference into a local.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28702$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio28702 activity;

	/** {@inheritDoc} */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Radio28702 activity = this.activity;
	}
}
