/*
 * Receives the set-ringtone service's result broadcasts, registered in the activity's onStart, and
 * tells the success action from the error action by comparing the intent action with each name.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * We have to respond to the set_ringtone broadcast.
 */
public class Radio28677$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio28677 activity;

    public Radio28677$SetRingtoneReceiver(Radio28677 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean noError = "quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action);
        boolean error = "quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action);
    }
}
