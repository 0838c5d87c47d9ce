/*
 * Tracks the binding to the audio cache service. On connect it stores the service, switches it to
 * this screen's cache file and refreshes the cache display. On disconnect it clears the bound
 * flag, runs clearCacheJob and refreshes the display again.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection7 implements ServiceConnection {
    final Radio28690 radio_loc;

    CacheServiceConnection7( Radio28690 radio ) {
        this.radio_loc = radio;
    }

    @Override
    public final void onServiceConnected( ComponentName comp, IBinder bind ) {
        // The cast throws ClassCastException if the binder is not a ServiceBinder.
        ServiceBinder binder = (ServiceBinder) bind;
        radio_loc.audioCacheService = (AudioCacheService) binder.getService();
        radio_loc.cacheServiceBound = true;
        radio_loc.audioCacheService.switchCache( "Radio28690_cache.dat" );
        Radio28690.showsCacheState();
    }

    @Override
    public final void onServiceDisconnected( ComponentName comp ) {
        // Cleared first so that nothing uses the cache while clearCacheJob runs.
        radio_loc.cacheServiceBound = false;
        Radio28690.clearCacheJob( radio_loc );
        Radio28690.showsCacheState();
    }
}
