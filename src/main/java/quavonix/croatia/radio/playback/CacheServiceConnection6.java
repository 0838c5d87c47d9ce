/*
 * Connects a Radio28686 screen to the audio cache service. On connect it stores the service, sets
 * audioReady and switches to this screen's own cache file. On disconnect it clears audioReady and
 * calls onCacheLost. Both paths end with Radio28686.getCurrentIndex().
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6
    implements ServiceConnection
{

   CacheServiceConnection6(Radio28686 radio28686)
   {
      radio = radio28686;
   }

   @Override
   public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
   {
      radio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
      radio.audioReady = true;
      // audioReady is set before switchCache runs, and the file name is specific to this screen.
      radio.audioCacheService.switchCache("Radio28686_cache.dat");
      Radio28686.getCurrentIndex();
   }

   @Override
   public final void onServiceDisconnected(ComponentName componentname)
   {
      radio.audioReady = false;
      Radio28686.onCacheLost(radio);
      Radio28686.getCurrentIndex();
   }

   final Radio28686 radio;
}
