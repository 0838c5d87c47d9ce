/*
 * Broadcast receiver that keeps a reference to the activity, but its onReceive takes no action for
 * any broadcast it gets.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28680$AudioCacheServiceReceiver extends BroadcastReceiver {

    Radio28680 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling here.
    }
}
