package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and opens this screen's own cache file.
 */
final class CacheServiceConnection12 implements ServiceConnection {
    
    final Radio28707 radio;
    
    CacheServiceConnection12(Radio28707 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.ready = true;
        // Each screen uses its own file name, so their cache entries stay apart.
        radio.audioCacheService.switchCache("Radio28707_cache.dat");
        radio.getPlaylistOrder();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
        radio.ready = false;
        // Marked not ready before the binding is reset, so code checking ready stops using the
        // cache.
        radio.resetCacheBinding();
        radio.getPlaylistOrder();
    }
    
}
