/*
 * Receives the set-ringtone service's result actions, RINGTONE_SET and ERROR. The activity
 * registers it in onStart and removes it in onStop, and it keeps the activity passed to its
 * constructor.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28682$SetRingtoneReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if(!"quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(s))
        {
            "quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(s);
        }
    }

    final Radio28682 activity;

    public Radio28682$SetRingtoneReceiver(Radio28682 radio)
    {
        super();
        activity = radio;
    }
}
