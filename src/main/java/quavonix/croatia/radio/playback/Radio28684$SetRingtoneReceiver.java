/*
 * Receives the ringtone service's result broadcasts for Radio28684: it reads the action and
 * compares it with the set and error actions, but changes nothing in the activity it holds.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28684$SetRingtoneReceiver extends BroadcastReceiver
{

    final Radio28684 activity;

    public Radio28684$SetRingtoneReceiver(Radio28684 radio)
    {
        super();
        activity = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if(!"quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(s))
        {
            "quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(s);
        }
    }

}
