package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6 implements ServiceConnection {

    private final Radio28687 parentActivity;

    CacheServiceConnection6(final Radio28687 activity) {
        this.parentActivity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder boundService) {
        // The cache is loaded from its file right after binding, before any refresh can query it.
        parentActivity.cacheService = (AudioCacheService) ((ServiceBinder) boundService).getService();
        parentActivity.cacheServiceBound = true;
        parentActivity.cacheService.loadCache("Radio28687_cache.dat");
        Radio28687.getStoredMode();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        parentActivity.cacheServiceBound = false;
        // Losing the cache service also resets the cached state.
        parentActivity.resetCacheState();
        Radio28687.getStoredMode();
    }

}
