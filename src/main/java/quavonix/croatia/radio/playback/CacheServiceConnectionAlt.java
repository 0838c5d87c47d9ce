/*
 * Connects Radio28696 to the audio cache service. Connecting stores the service, sets
 * serviceAttached, switches to Radio28696_cache.dat and refreshes the cache display; disconnecting
 * clears the flag and the cache job.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt implements ServiceConnection {
    final private Radio28696 radio;

    CacheServiceConnectionAlt(Radio28696 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // Throws ClassCastException if the binder is not a ServiceBinder or its service is not an
        // AudioCacheService.
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.serviceAttached = true;
        radio.audioCacheService.switchCache("Radio28696_cache.dat");
        Radio28696.showsCacheState();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        radio.serviceAttached = false;
        Radio28696.clearCacheJob(radio);
        Radio28696.showsCacheState();
    }
}
