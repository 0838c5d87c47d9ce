/*
 * Listens for the ringtone service's success and error broadcasts while the activity is started,
 * and takes no action on either result.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28707$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio28707 radio;

	public Radio28707$SetRingtoneReceiver(Radio28707 audioActivity) {
		super();
		this.radio = audioActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Neither result is shown to the user
		if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
