/*
 * Mirrors the file downloader's progress into the service's cache. A broadcast is acted on only
 * when its source URI is non-empty and is already an item in service.cache, so downloads the cache
 * does not track are ignored. DOWNLOADING and DOWNLOADED update the item's state and are
 * re-broadcast with the target path. CANCELLED only records the state, and ERROR records it and
 * then reports either the downloader's message or a generic error.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
  final AudioCacheService service;

  public AudioCacheService$FileDownloaderReceiver(final AudioCacheService serv)
  {
    service = serv;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    final String action = intent.getAction();
    if ("quavonix.croatia.radio.ws.FileDownloader.broadcast.DOWNLOADING".equals(action))
    {
      String fromUri = intent.getStringExtra("quavonix.croatia.radio.ws.extra.FROM_URI");
      if ((fromUri != null) && (fromUri.length() > 0) && (service.cache.hasItem(fromUri)))
      {
        String toPath = intent.getStringExtra("quavonix.croatia.radio.ws.extra.TO_PATH");
        service.cache.putItem(fromUri, CacheState.DOWNLOADING);

        service.broadcastDownloading(fromUri, toPath);
      }
    }
    // This starts a new if chain instead of continuing with else-if, so a DOWNLOADING action is
    // also tested here; because the action strings differ, only one branch runs.
    if ("quavonix.croatia.radio.ws.FileDownloader.broadcast.DOWNLOADED".equals(action))
    {
      String fromUri = intent.getStringExtra("quavonix.croatia.radio.ws.extra.FROM_URI");
      if ((fromUri != null) && (fromUri.length() > 0) && (service.cache.hasItem(fromUri)))
      {
        String toPath = intent.getStringExtra("quavonix.croatia.radio.ws.extra.TO_PATH");
        // The boolean is set to true before the item is marked DOWNLOADED; the service's
        // deleteItem sets it back to false when the file is already gone.
        service.cache.putBoolean(fromUri, true);
        service.cache.putItem(fromUri, CacheState.DOWNLOADED);
        boolean autoplay = intent.getBooleanExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);

        service.broadcastDownloaded(fromUri, toPath, autoplay);
      }
    }
    else if ("quavonix.croatia.radio.ws.FileDownloader.broadcast.CANCELLED".equals(action))
    {
    	String fromUri = intent.getStringExtra("quavonix.croatia.radio.ws.extra.FROM_URI");
      if ((fromUri != null) && (fromUri.length() > 0) && (service.cache.hasItem(fromUri)))
        service.cache.putItem(fromUri, CacheState.CANCELLED);
    }
    else if ("quavonix.croatia.radio.ws.FileDownloader.broadcast.ERROR".equals(action))
    {
      String fromUri = intent.getStringExtra("quavonix.croatia.radio.ws.extra.FROM_URI");
      if ((fromUri != null) && (fromUri.length() > 0) && (service.cache.hasItem(fromUri)))
      {
        service.cache.putItem(fromUri, CacheState.ERROR);
        String errorMessage = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
        // A missing or empty message falls back to the generic ERROR broadcast, whose FILE extra
        // is an empty string.
        if ((errorMessage != null) && (errorMessage.length() > 0))
          service.broadcastFileError(errorMessage);
        else
          service.broadcastError();
      }
    }
  }
}
