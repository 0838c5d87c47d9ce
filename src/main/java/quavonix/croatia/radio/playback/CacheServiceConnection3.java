/*
 * Binds the cache service for the Radio28680 screen. On connect it stores the service, sets
 * cacheBound and switches the service to this screen's own cache file. On disconnect it clears
 * cacheBound and calls Radio28680.onCacheDisconnected.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
    final Radio28680 radio;

    CacheServiceConnection3(Radio28680 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast to ServiceBinder, so a service that returns any other binder type
        // throws ClassCastException here.
        radio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheBound = true;
        radio.cacheService.switchCache("Radio28680_cache.dat");
        Radio28680.getSavedIndex();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        radio.cacheBound = false;
        Radio28680.onCacheDisconnected(radio);
        Radio28680.getSavedIndex();
    }
}
