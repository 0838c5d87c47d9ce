/*
 * Receiver built with the activity; it matches the ringtone service's success and error actions
 * but takes no action for either of them or for any other action.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28680$SetRingtoneReceiver extends BroadcastReceiver {

    final Radio28680 activity;

    public Radio28680$SetRingtoneReceiver(Radio28680 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
