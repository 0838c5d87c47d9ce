/*
 * Listens for the ringtone service's success and error broadcasts on behalf of Radio28683, which
 * registers it in onStart and unregisters it in onStop.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for concluding ringtone operation.
 */
public class Radio28683$SetRingtoneReceiver extends BroadcastReceiver {

    /**
     * The activity passed in by onStart, kept for the receiver's lifetime.
     */
    final Radio28683 activity;

    public Radio28683$SetRingtoneReceiver(Radio28683 activity) {
        this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // No feedback is shown for either result
        if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
    	} else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {
		}
	}

}
