/*
 * Receiver created with the radio activity. It tells the ringtone service's success and error
 * broadcasts apart by action, but does nothing for either one.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28704$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio28704 radio;
	
	public Radio28704$SetRingtoneReceiver(Radio28704 r) {
		super();
		
		radio = r;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
