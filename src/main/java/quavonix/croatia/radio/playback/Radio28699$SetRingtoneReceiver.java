/*
 * Listens for the ringtone service's result broadcasts but reports nothing to the user. Neither
 * the success action nor the error action changes any state in the activity.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28699$SetRingtoneReceiver
extends BroadcastReceiver {
	
	final Radio28699 activity;
	
	public Radio28699$SetRingtoneReceiver(Radio28699 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// results of the ringtone service are not reported to the user
		if (!"quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action);
		}
	}

}
