/*
 * Connects a Radio28685 screen to the audio cache service. On connect it stores the service, sets
 * ready and switches the service to this screen's cache file. On disconnect it clears ready and
 * calls clearRetainedState. Both paths end by calling Radio28685.isCacheShown().
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5
    implements ServiceConnection
{

   CacheServiceConnection5(Radio28685 radio28685)
   {
      radio = radio28685;
   }

   @Override
   public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
   {
      radio.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
      radio.ready = true;
      // The file name is specific to this screen, so Radio28685 and Radio28686 use separate cache
      // files.
      radio.cacheService.switchCache("Radio28685_cache.dat");
      Radio28685.isCacheShown();
   }

   @Override
   public final void onServiceDisconnected(ComponentName componentname)
   {
      radio.ready = false;
      Radio28685.clearRetainedState(radio);
      Radio28685.isCacheShown();
   }

   final Radio28685 radio;
}
