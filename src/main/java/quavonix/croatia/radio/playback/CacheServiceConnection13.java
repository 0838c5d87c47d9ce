/*
 * Binds the activity to the cache service. On connect it stores the service, sets restoring and
 * loads the saved cache file. On disconnect it clears restoring and resets the activity's cache
 * state. Both paths finish by calling getPlaylistMode.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection13
    implements ServiceConnection
{

    CacheServiceConnection13(Radio28709 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        radio.restoring = true;
        radio.cacheService.loadCache("Radio28709_cache.dat");
        radio.getPlaylistMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.restoring = false;
        Radio28709.resetCacheState(radio);
        radio.getPlaylistMode();
    }

    final Radio28709 radio;
}
