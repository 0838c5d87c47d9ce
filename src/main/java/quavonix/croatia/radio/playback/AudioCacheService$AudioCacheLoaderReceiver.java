/*
 * Reacts to the cache loader's broadcasts for the service it was built with, acting only when the
 * broadcast's filename equals the service's pendingLoadName, so a stale or unrelated result is
 * dropped. A matching LOADED result installs the loaded cache map as the current cache. Each
 * matching outcome is re-broadcast, then the loading flag and pendingLoadName are cleared, which
 * lets loadCache start that same file again.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
  final AudioCacheService service;

  public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService serv)
  {
    service = serv;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    final String action = intent.getAction();
    if ("quavonix.croatia.radio.ws.AudioCacheLoader.broadcast.LOADED".equals(action))
    {
      final String filename = intent.getStringExtra("quavonix.croatia.radio.ws.extra.FILENAME");
      if ((filename != null) && (filename.equals(service.pendingLoadName)))
      {
        service.currentName = filename;
        service.cache = ((AudioCacheMap)intent.getParcelableExtra("quavonix.croatia.radio.ws.extra.AUDIO_CACHE"));
        // If the loaded file was also the queued switch target, pendingName is cleared so that a
        // later save completion does not load it a second time.
        if (filename.equals(service.pendingName))
          service.pendingName = "";
        service.cache.addListener(new ReceiverCacheListener(this));

        service.broadcastLoaded(filename);
        service.loading = false;
        service.pendingLoadName = "";
      }
    }
    else if ("quavonix.croatia.radio.ws.AudioCacheLoader.broadcast.CANCELLED".equals(action))
    {
      final String filename = intent.getStringExtra("quavonix.croatia.radio.ws.extra.FILENAME");
      if ((filename != null) && (filename.equals(service.pendingLoadName)))
      {
        service.broadcastCancelled(filename);
        service.loading = false;
        service.pendingLoadName = "";
      }
    }
    else if ("quavonix.croatia.radio.ws.AudioCacheLoader.broadcast.ERROR".equals(action))
    {
      String filename = intent.getStringExtra("quavonix.croatia.radio.ws.extra.FILENAME");
      if ((filename != null) && (filename.equals(service.pendingLoadName)))
      {
        service.broadcastError();
        service.loading = false;
        service.pendingLoadName = "";
      }
    }
  }
}
