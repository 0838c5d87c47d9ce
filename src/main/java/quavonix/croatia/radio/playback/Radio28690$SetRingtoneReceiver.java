/*
 * Listens for the ringtone service's two outcome broadcasts on behalf of a Radio28690 activity,
 * telling RINGTONE_SET apart from ERROR; neither branch touches the activity or shows anything.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SetRingtoneReceiver extends BroadcastReceiver {
    final Radio28690 activity;

    public SetRingtoneReceiver(Radio28690 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
