/*
 * Binds Radio28687 to its cache service. On connect it takes the service from the ServiceBinder,
 * marks it bound and switches it to this activity's cache file. On disconnect it clears the flag
 * and resets the activity's cache state.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection28687 implements ServiceConnection {

    private final Radio28687 parentActivity;

    CacheServiceConnection28687(final Radio28687 activity) {
        this.parentActivity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder boundService) {
        // The cast expects a ServiceBinder wrapping an AudioCacheService; any other binder throws
        // ClassCastException here.
        parentActivity.audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).getService();
        parentActivity.playerBound = true;
        parentActivity.audioCacheService.switchCache("Radio28687_cache.dat");
        Radio28687.getStoredMode();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        parentActivity.playerBound = false;
        parentActivity.resetCacheState();
        Radio28687.getStoredMode();
    }

}
