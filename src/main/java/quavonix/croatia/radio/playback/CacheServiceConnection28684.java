/*
 * Ties a Radio28684 screen to the audio cache service. On connect it stores the service, marks it
 * bound and switches the service to this screen's cache file; on disconnect it clears the flag and
 * the pending job.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection28684
    implements ServiceConnection
{

   CacheServiceConnection28684(Radio28684 radio28684)
   {
      radio = radio28684;
   }

   @Override
   public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
   {
      radio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
      radio.cacheServiceBound = true;
      // The flag is set first, so the screen sees the service as bound by the time the cache is
      // switched.
      radio.audioCacheService.switchCache("Radio28684_cache.dat");
   }

   @Override
   public final void onServiceDisconnected(ComponentName componentname)
   {
      // The cache-side job this screen held goes with the service.
      radio.cacheServiceBound = false;
      radio.pendingTask = null;
   }

   final Radio28684 radio;
}
