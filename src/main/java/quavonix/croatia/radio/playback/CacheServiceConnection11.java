/*
 * Connects Radio28701 to the cache service. On connect it stores the service, marks it connected
 * and switches it to the activity's cache data file. On disconnect it clears the flag and unbinds.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection11 implements ServiceConnection {

    final Radio28701 radio;

    CacheServiceConnection11(final Radio28701 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService; any other
        // binder makes these casts throw ClassCastException.
        radio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.serviceConnected = true;

        // Load the cache data file
        radio.cacheService.switchCache("Radio28701_cache.dat");

        Radio28701.getPlaylistName();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        radio.serviceConnected = false;
        // The cache-side object is dropped when the service disconnects unexpectedly.
        radio.unbindCacheService();
        Radio28701.getPlaylistName();
    }
}
