/*
 * Connects the screen to the audio cache service, marking it bound and switching the service to
 * this screen's own cache file.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio28700CacheConnection
  implements ServiceConnection
{
  final Radio28700 radio;
  
  Radio28700CacheConnection(Radio28700 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    this.radio.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).getService());
    this.radio.audioCacheServiceBound = true;
    // The file name differs from the one Radio28699 uses, so the two screens keep separate
    // records.
    this.radio.audioCacheService.switchCache("Radio28700_cache.dat");
    Radio28700.getSelectedIndex();
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    // Clears the bound flag and drops cached state when the service goes away.
    this.radio.audioCacheServiceBound = false;
    Radio28700.clearCacheState(this.radio);
    Radio28700.getSelectedIndex();
  }
}
