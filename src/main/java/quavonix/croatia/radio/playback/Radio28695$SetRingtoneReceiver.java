package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listen for events to know when a ringtone error occurs or when a ringtone is set.
 */
public class Radio28695$SetRingtoneReceiver extends BroadcastReceiver {

    final Radio28695 activity;

    public Radio28695$SetRingtoneReceiver(Radio28695 activity) {
        this.activity = activity;
    } // end constructor

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {
		}

	} // end onReceive

}
