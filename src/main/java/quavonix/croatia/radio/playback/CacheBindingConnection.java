/*
 * Tracks the binding of a Radio28708 screen to the audio cache service. On connect it stores the
 * service, sets cacheServiceBound and switches the service to this screen's cache file; on
 * disconnect it clears the flag and calls resetCacheBinding.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheBindingConnection implements ServiceConnection {
    
    final Radio28708 radio;
    
    CacheBindingConnection(Radio28708 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheServiceBound = true;
        // Radio28707's connection passes a different file name here.
        radio.audioCacheService.switchCache("Radio28708_cache.dat");
        radio.getPlaylistMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
        radio.cacheServiceBound = false;
        radio.resetCacheBinding();
        radio.getPlaylistMode();
    }
    
}
