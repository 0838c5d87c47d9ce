/*
 * Receives the ringtone service's success and error broadcasts for the activity that registers it
 * in onStart; both actions are matched and neither one leads to any action.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28698$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio28698 activity;

    public Radio28698$SetRingtoneReceiver(Radio28698 audioactivity) {
    	activity = audioactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // nothing at present
        } else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {
            // nothing at present
        }
    } // onReceive
}
