/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for a Radio28696 activity; it
 * matches both actions, but neither changes any state.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28696$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio28696 activity;

	public Radio28696$SetRingtoneReceiver(Radio28696 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {

			// Do nothing here.

		} else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {

			// Do nothing here.

		}
	}
}
