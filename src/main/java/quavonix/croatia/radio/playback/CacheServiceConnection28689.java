/*
 * Binds a Radio28689 screen to the audio cache service. On connect it stores the service, sets
 * cacheEnabled and switches the cache to this screen's own file. On disconnect it clears the flag
 * and calls clearCacheJob.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection28689 implements ServiceConnection {
   final Radio28689 radio;

   CacheServiceConnection28689(Radio28689 radio) {
      this.radio = radio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
      // throw ClassCastException.
      radio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      radio.cacheEnabled = true;
      radio.audioCacheService.switchCache("Radio28689_cache.dat");
      Radio28689 activity = radio;
      Radio28689.showsCacheState();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      radio.cacheEnabled = false;
      Radio28689.clearCacheJob(radio);
      Radio28689 activity = radio;
      Radio28689.showsCacheState();
   }
}
