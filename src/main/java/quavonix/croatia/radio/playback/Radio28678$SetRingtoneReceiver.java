package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver for receiving SetRingtoneService results; currently takes no action on them
 */
public class Radio28678$SetRingtoneReceiver extends BroadcastReceiver
{
	/** Parent Activity containing this Receiver */
	final Radio28678 activity;

	/**
	 * Creates a SetRingtoneReceiver object
	 * @param a The Activity referencing this Receiver
	 */
	public Radio28678$SetRingtoneReceiver(Radio28678 a)
	{
		activity = a;
	}

	/**
	 * Handles results from SetRingtoneService
	 * @param context Context
	 * @param intent The broadcast Intent that our Service sent via sendBroadcast()
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Both result actions are recognised but nothing is done with them.
		String action = intent.getAction();

		if ( "quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action) )
		{
		}
		else if ( "quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action) )
		{
		}
	}
}
