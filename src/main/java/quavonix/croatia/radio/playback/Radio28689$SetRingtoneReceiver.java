package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28689$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio28689 activity;
	
	public Radio28689$SetRingtoneReceiver(Radio28689 radio28689) {
		super();
		activity = radio28689;
	}

	/** This method is called when the SetRingtoneReceiver
	 * receives a new broadcast. It checks the action but shows no feedback.
	 * 
	 * @param context The application context of the activity.
	 * @param intent Additional information about this broadcast message.
	 */
	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Both actions are checked but produce no effect or feedback.
		if (!"quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action);
		}
    }
}
