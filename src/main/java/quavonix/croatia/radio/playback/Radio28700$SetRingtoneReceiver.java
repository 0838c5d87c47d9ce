/*
 * Broadcast receiver that Radio28700 registers in onStart for the set-ringtone service's
 * RINGTONE_SET and ERROR actions; onReceive compares the incoming action with both names.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28700$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio28700 radio;
	
	public Radio28700$SetRingtoneReceiver(Radio28700 activity){
		this.radio = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent){
		String action = intent.getAction();
		if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)){
			
		} else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)){
			
		}
	}
}
