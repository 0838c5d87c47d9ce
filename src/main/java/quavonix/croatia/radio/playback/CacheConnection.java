/*
 * Binds the audio cache service to the Radio28676 screen. On connect it stores the service, marks
 * it bound and points it at the screen's own cache file. On disconnect it clears the bound flag
 * and the cache state. Both paths end by calling currentPlaylistMode and ignore its result.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection
    implements ServiceConnection
{

    CacheConnection(Radio28676 radio28676)
    {
        radio = radio28676;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        radio.audioBound = true;
        radio.cacheService.switchCache("Radio28676_cache.dat");
        radio.currentPlaylistMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.audioBound = false;
        Radio28676.clearCacheState(radio);
        radio.currentPlaylistMode();
    }

    final Radio28676 radio;
}
