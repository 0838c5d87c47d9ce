/*
 * Listens for the ringtone service's result broadcasts; the success and error actions are told
 * apart, but neither changes the activity.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28693$SetRingtoneReceiver
    extends BroadcastReceiver {
    /**
     * Activity that registered this receiver in onStart; onReceive does not read it.
     */
    final Radio28693 activity;

    public Radio28693$SetRingtoneReceiver(Radio28693 radio) {
        activity = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) { //$NON-NLS-1$
        } else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) { //$NON-NLS-1$
        }
    }
}
