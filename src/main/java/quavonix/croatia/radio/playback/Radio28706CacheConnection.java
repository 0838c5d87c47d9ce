/*
 * Binds the cache service for the activity. On connect it stores the service, marks it bound,
 * switches it to the Radio28706_cache.dat cache and requests a cache refresh. On disconnect it
 * clears the bound flag, clears the playlist load task and requests a refresh again.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio28706CacheConnection implements ServiceConnection {
    
	final Radio28706 radio;
	
    Radio28706CacheConnection(final Radio28706 radio) {
      this.radio = radio;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
      radio.audioCacheService = ((ServiceBinder<AudioCacheService>) service).getService();
      radio.serviceBound = true;
      radio.audioCacheService.switchCache("Radio28706_cache.dat");
      Radio28706.shouldRefreshCache();
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      radio.serviceBound = false;
      Radio28706.clearPlaylistLoadTask(radio);
      Radio28706.shouldRefreshCache();
    }
    
  }
