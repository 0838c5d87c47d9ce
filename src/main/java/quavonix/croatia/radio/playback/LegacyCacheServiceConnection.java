/*
 * Binds the cache service for the Radio28681 screen. On connect it stores the service, sets
 * connected and switches the service to this screen's own cache file. On disconnect it clears
 * connected and calls Radio28681.onCacheDisconnected.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class LegacyCacheServiceConnection implements ServiceConnection {
    final Radio28681 radio;

    LegacyCacheServiceConnection(Radio28681 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast to ServiceBinder, so a service that returns another binder type
        // throws ClassCastException.
        radio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.connected = true;
        radio.cacheService.switchCache("Radio28681_cache.dat");
        Radio28681.getSavedIndex();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        radio.connected = false;
        Radio28681.onCacheDisconnected(radio);
        Radio28681.getSavedIndex();
    }
}
