/*
 * Runs off the UI thread to reconcile the cache entries of a Radio28684 playlist with network
 * state and the player, then redraws the list when anything changed. doInBackground returns a
 * Boolean saying whether any cache entry was written. onPostExecute, back on the UI thread, calls
 * notifyDataSetChanged only if that is true and the task was not cancelled. The constructor leaves
 * radio unset, so it must be assigned before execute.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class BackgroundTask2 extends AsyncTask
{

   BackgroundTask2()
   {
   }

   // Brings the cache states of the playlist items in line with the player; returns whether anything changed.
   @Override
   protected final Object doInBackground(Object params[])
   {
      boolean changed;
      // Without a playlist or an audioCacheService, the task reports no change.
      if(radio.playlist != null && radio.audioCacheService != null)
      {
         boolean networkAvailable = NetworkUtil.isConnected();
         // Both network states are sampled once per run, not per item.
         boolean downloadAllowed = NetworkUtil.isWifiConnected();
         if(radio.audioService != null)
         {
            // When the player's playlist differs, currentItem is AudioItem.empty(). isCurrent only
            // counts when samePlaylist is also true, so no entry is current then.
            boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
            AudioItem currentItem;
            if(samePlaylist)
               currentItem = radio.audioService.getCurrentItem();
            else
               currentItem = AudioItem.empty();
            int count = radio.playlist.size();
            changed = false;
            // The walk checks isCancelled on every step and stops early on cancel, keeping any
            // writes already done.
            for(int i = 0; i < count && !isCancelled(); i++)
            {
               AudioItem audioitem = radio.playlist.getItem(i);
               if(audioitem != null)
               {
                  String key = audioitem.getUri();
                  boolean isCurrent = audioitem.isSameAs(currentItem);
                  if(radio.audioCacheService.hasItem(key))
                  {
                     CacheItem cacheitem = radio.audioCacheService.getItem(key);
                     // Clears the downloading flag when offline or when radio.isCached(key) is
                     // false. Example: an entry still downloading with the network down gives
                     // putBoolean(key, false) and changed = true.
                     if(cacheitem.isDownloading() && !(networkAvailable && radio.isCached(key)))
                     {
                        radio.audioCacheService.putBoolean(key, false);
                        changed = true;
                     }
                     CacheState state = cacheitem.getState();
                     // A QUEUED entry downloads only if downloadAllowed is true and the item is
                     // downloadable with a non-local source. No change is reported for it.
                     if(downloadAllowed && state == CacheState.QUEUED)
                     {
                        if(audioitem.isDownloadable() && !audioitem.getSource().isLocal())
                           radio.audioCacheService.download(audioitem.getUri(), false, false);
                     } else
                     if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                     {
                        // PLAYING or STREAMING on an entry other than the player's current one in
                        // this list is reset to STOPPED.
                        radio.audioCacheService.putItem(key, CacheState.STOPPED);
                        changed = true;
                     }
                  }
                  // The player's current item gets STREAMING, PLAYING or PAUSED from the player's
                  // state. Any of these writes sets changed, even if unchanged, so a run during
                  // playback always redraws.
                  if(samePlaylist && isCurrent)
                  {
                     if(radio.audioService.isPlaying())
                     {
                        if(radio.audioService.isStreaming())
                        {
                           radio.audioCacheService.putItem(key, CacheState.STREAMING);
                           changed = true;
                        } else
                        {
                           radio.audioCacheService.putItem(key, CacheState.PLAYING);
                           changed = true;
                        }
                     } else
                     if(radio.audioService.isPaused())
                     {
                        radio.audioCacheService.putItem(key, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }

         } else
         {
            // With no player bound, only the downloading flags are checked; play marks stay as
            // they are.
            int count = radio.playlist.size();
            changed = false;
            for(int i = 0; i < count && !isCancelled(); i++)
            {
               AudioItem audioitem = radio.playlist.getItem(i);
               if(audioitem != null)
               {
                  String key = audioitem.getUri();
                  if(radio.audioCacheService.hasItem(key) && radio.audioCacheService.getItem(key).isDownloading() && !(networkAvailable && radio.isCached(key)))
                  {
                     radio.audioCacheService.putBoolean(key, false);
                     changed = true;
                  }
               }
            }

         }
      } else
      {
         changed = false;
      }
      // Wrapped as Boolean because the raw AsyncTask types its result as Object.
      return new Boolean(changed);
   }

   @Override
   protected final void onCancelled()
   {
   }

   @Override
   protected final void onPostExecute(Object result)
   {
      boolean changed = ((Boolean)result).booleanValue();
      if(!isCancelled() && changed)
      {
         ListAdapter listadapter = radio.getListAdapter();
         // Cast to BaseAdapter, so whatever adapter the screen uses must extend it.
         if(listadapter != null)
            ((BaseAdapter)listadapter).notifyDataSetChanged();
      }
   }

   /**
    * Left null by the constructor; if it is not set before execute, doInBackground throws
    * NullPointerException.
    */
   Radio28684 radio;

}
