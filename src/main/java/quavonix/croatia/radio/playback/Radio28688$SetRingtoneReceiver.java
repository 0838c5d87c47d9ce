/*
 * Listens for the ringtone service's success and error broadcasts on behalf of the Radio28688
 * activity; it tells the two actions apart, but neither branch changes the activity or shows
 * anything.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives messages from the set ringtone service.
 */
public class Radio28688$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio28688 activity;
	
	public Radio28688$SetRingtoneReceiver(Radio28688 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {
		}
	}

}
