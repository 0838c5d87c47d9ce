/*
 * Binds the screen to the audio cache service. On connect it stores the service, enables resume
 * and points the service at this screen's own cache file; on disconnect it disables resume and
 * clears cached state.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio28699CacheConnection
  implements ServiceConnection
{
  final Radio28699 radio;
  
  Radio28699CacheConnection(Radio28699 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    this.radio.cacheService = ((AudioCacheService)((ServiceBinder)binder).getService());
    this.radio.resumeEnabled = true;
    this.radio.cacheService.switchCache("Radio28699_cache.dat");
    Radio28699.getSelectedIndex();
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.radio.resumeEnabled = false;
    Radio28699.clearCacheState(this.radio);
    Radio28699.getSelectedIndex();
  }
}
