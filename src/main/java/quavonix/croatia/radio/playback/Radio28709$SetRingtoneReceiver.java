/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts for a Radio28709 screen,
 * which registers it in onStart and unregisters it in onStop; both actions are matched and nothing
 * else happens.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28709$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio28709 owner;
	
	public Radio28709$SetRingtoneReceiver(Radio28709 outer) {
		super();
		this.owner = outer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {
		}
	}

}
