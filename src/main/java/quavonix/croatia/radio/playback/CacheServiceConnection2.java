/*
 * Receives the cache service binding for Radio28677. On connect it stores the service, sets
 * playerReady and switches to that activity's own cache file; on disconnect it clears playerReady
 * and calls clearActiveRequest. Both paths end with showsCacheState, and cacheService keeps its
 * last reference after disconnect.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
    final Radio28677 activity;
    
    CacheServiceConnection2(Radio28677 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Bound to the cache service; get the service instance.
        activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.playerReady = true;

        // Make sure the correct cache file is active.
        activity.cacheService.switchCache("Radio28677_cache.dat");
        Radio28677.showsCacheState();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.playerReady = false;

        Radio28677.clearActiveRequest(activity);
        Radio28677.showsCacheState();
    }
}
