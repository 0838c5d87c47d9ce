/*
 * Listens for the ringtone service's success and error actions, which onStart registers. Both
 * branches are empty, so neither result changes the screen.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28687$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio28687 activity;

	public Radio28687$SetRingtoneReceiver(Radio28687 activity) {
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
