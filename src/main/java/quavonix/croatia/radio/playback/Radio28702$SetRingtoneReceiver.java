/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts on behalf of the radio
 * activity; both actions are matched and neither branch performs any work.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28702$SetRingtoneReceiver extends BroadcastReceiver
{
	final Radio28702	activity;

	public Radio28702$SetRingtoneReceiver(final Radio28702 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		} else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
