package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28684$AudioCacheServiceReceiver extends BroadcastReceiver
{

    Radio28684 activity;

    /**
     * The body is empty; nothing in the activity reacts to these broadcasts.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Cache broadcasts need no update of the activity.
    }
}
