/*
 * Broadcast receiver that Radio28711.onStart registers for the ringtone service's RINGTONE_SET and
 * ERROR actions; onReceive matches the action against both names and takes no further step for
 * either.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28711$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio28711 activity;
	
	public Radio28711$SetRingtoneReceiver(Radio28711 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
