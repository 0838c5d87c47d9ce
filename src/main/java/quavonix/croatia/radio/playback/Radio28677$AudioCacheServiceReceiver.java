/*
 * Reacts to any broadcast by reading its activity field and calling Radio28677.showsCacheState,
 * which returns false and changes no view.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28677$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio28677 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        final Radio28677 ui = activity;
        Radio28677.showsCacheState();
    }
}
