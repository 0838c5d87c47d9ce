/*
 * Binds a Radio28688 screen to the audio cache service. On connect it stores the service, sets
 * stateRestored and switches the cache to this screen's own file. On disconnect it clears the flag
 * and calls clearCacheJob.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection28688 implements ServiceConnection {
   final Radio28688 radio;

   CacheServiceConnection28688(Radio28688 radio) {
      this.radio = radio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
      // throw ClassCastException.
      radio.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      radio.stateRestored = true;
      radio.cacheService.switchCache("Radio28688_cache.dat");
      Radio28688 activity = radio;
      Radio28688.showsCacheState();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      radio.stateRestored = false;
      Radio28688.clearCacheJob(radio);
      Radio28688 activity = radio;
      Radio28688.showsCacheState();
   }
}
