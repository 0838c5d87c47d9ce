package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the result of setting a ringtone, notification sound or alarm sound.
 */
public class Radio28691$SetRingtoneReceiver extends BroadcastReceiver 
{
	final Radio28691 activity;
	
	public Radio28691$SetRingtoneReceiver(Radio28691 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// Both outcomes are received but produce no feedback in the activity.
		if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action))  // if action succeeded
		{	
			// Do nothing at this time.
		}
		else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action))  // if action failed
		{	
			// Do nothing at this time.
		}
	}
}
