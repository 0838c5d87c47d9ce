/*
 * Handles the RINGTONE_SET and ERROR broadcasts that Radio28673 registers in onStart. onReceive
 * only compares the action with these two names.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28673$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio28673 activity;
    
    public Radio28673$SetRingtoneReceiver(Radio28673 activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action);
        }
    }
}
