/*
 * Finishes a cache save that the service started, acting on a SAVED, CANCELLED or ERROR broadcast
 * only when its filename equals the service's pendingSaveName. A match re-broadcasts the outcome
 * and clears the saving flag and pendingSaveName. It then starts loading any cache that
 * switchCache queued in pendingName, so a switch goes ahead whether or not the save succeeded.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
  final AudioCacheService service;

  public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService serv)
  {
    service = serv;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
	  final String action = intent.getAction();
    if ("quavonix.croatia.radio.ws.AudioCacheSaver.broadcast.SAVED".equals(action))
    {
      final String filename = intent.getStringExtra("quavonix.croatia.radio.ws.extra.FILENAME");
      if ((filename != null) && (filename.equals(service.pendingSaveName)))
      {
        service.broadcastSaved(filename);

        service.saving = false;
        // While pendingSaveName holds this name, saveCache ignores requests for the same file, so
        // emptying it allows the file to be saved again.
        service.pendingSaveName = "";

        if ((service.pendingName != null) && (service.pendingName.length() > 0))
        {
          service.loadCache(service.pendingName);
          // loadCache already empties pendingName when it starts a load. This line also clears it
          // when loadCache skipped the load because the same file was already pending.
          service.pendingName = "";
        }
      }
    }
    else if ("quavonix.croatia.radio.ws.AudioCacheSaver.broadcast.CANCELLED".equals(action))
    {
      final String filename = intent.getStringExtra("quavonix.croatia.radio.ws.extra.FILENAME");
      if ((filename != null) && (filename.equals(service.pendingSaveName)))
      {
        service.broadcastCancelled(filename);
        service.saving = false;
        service.pendingSaveName = "";
        if ((service.pendingName != null) && (service.pendingName.length() > 0))
        {
          service.loadCache(service.pendingName);
          service.pendingName = "";
        }
      }
    }
    else if ("quavonix.croatia.radio.ws.AudioCacheSaver.broadcast.ERROR".equals(action))
    {
      final String filename = intent.getStringExtra("quavonix.croatia.radio.ws.extra.FILENAME");
      if ((filename != null) && (filename.equals(service.pendingSaveName)))
      {
        service.broadcastError();

        service.saving = false;
        service.pendingSaveName = "";

        if ((service.pendingName != null) && (service.pendingName.length() > 0))
        {
          service.loadCache(service.pendingName);
          service.pendingName = "";
        }
      }
    }
  }
}
