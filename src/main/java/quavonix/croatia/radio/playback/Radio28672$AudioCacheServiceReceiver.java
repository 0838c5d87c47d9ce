/*
 * Receives audio cache broadcasts and answers each one by calling Radio28672.showsCacheState,
 * ignoring its fixed result.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28672$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio28672 activity;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Radio28672.showsCacheState();
    }
}
