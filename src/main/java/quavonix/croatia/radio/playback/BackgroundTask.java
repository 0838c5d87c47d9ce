/*
 * Runs off the UI thread to bring the cache entries of each item in a Radio28685 playlist in line
 * with network and player state, then asks the list to redraw if any entry changed. doInBackground
 * walks the playlist once and returns a Boolean. onPostExecute, on the UI thread, calls
 * notifyDataSetChanged only when that Boolean is true and the task is not cancelled. The radio
 * field is not set by the constructor and must be assigned before execute, since both methods read
 * it.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class BackgroundTask extends AsyncTask
{

   BackgroundTask()
   {
   }

   // Brings the cache states of the playlist items in line with the player; returns whether anything changed.
   @Override
   protected final Object doInBackground(Object params[])
   {
      boolean changed;
      // With no playlist or no cache service there is nothing to reconcile, and the result is
      // false.
      if(radio.playlist != null && radio.cacheService != null)
      {
         // Both network checks are read once before the loop, so a connection change during the
         // walk is seen only by the next run.
         boolean networkAvailable = NetworkUtil.isConnected();
         boolean downloadAllowed = NetworkUtil.isWifiConnected();
         if(radio.audioService != null)
         {
            // If the player holds another playlist, currentItem is AudioItem.empty(). isCurrent is
            // only ever used together with samePlaylist, so no entry is then treated as current.
            boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
            AudioItem currentItem;
            if(samePlaylist)
               currentItem = radio.audioService.getCurrentItem();
            else
               currentItem = AudioItem.empty();
            int count = radio.playlist.size();
            changed = false;
            // isCancelled is checked before each item, so a cancel stops the walk early; cache
            // writes already made stay in place.
            for(int i = 0; i < count && !isCancelled(); i++)
            {
               AudioItem audioitem = radio.playlist.getItem(i);
               if(audioitem != null)
               {
                  String key = audioitem.getUri();
                  boolean isCurrent = audioitem.isSameAs(currentItem);
                  if(radio.cacheService.hasItem(key))
                  {
                     CacheItem cacheitem = radio.cacheService.getItem(key);
                     // The download flag is dropped when there is no network or when isCached is
                     // false for the key. Example: offline with a downloading entry gives
                     // putBoolean(key, false) and changed = true.
                     if(cacheitem.isDownloading() && !(networkAvailable && Radio28685.isCached(radio, key)))
                     {
                        radio.cacheService.putBoolean(key, false);
                        changed = true;
                     }
                     CacheState state = cacheitem.getState();
                     // A queued entry starts a download only when downloadAllowed is true and the
                     // item is downloadable and not local. This branch never sets changed.
                     if(downloadAllowed && state == CacheState.QUEUED)
                     {
                        if(audioitem.isDownloadable() && !audioitem.getSource().isLocal())
                           radio.cacheService.download(audioitem.getUri(), false, false);
                     } else
                     if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                     {
                        // A PLAYING or STREAMING mark on any entry that is not the player's
                        // current item in this playlist becomes STOPPED.
                        radio.cacheService.putItem(key, CacheState.STOPPED);
                        changed = true;
                     }
                  }
                  // The current item is marked from the player: STREAMING or PLAYING while
                  // playing, PAUSED while paused, and untouched otherwise. Each write sets changed
                  // even when the state was already the same, so a playing item makes every run
                  // report a change.
                  if(samePlaylist && isCurrent)
                  {
                     if(radio.audioService.isPlaying())
                     {
                        if(radio.audioService.isStreaming())
                        {
                           radio.cacheService.putItem(key, CacheState.STREAMING);
                           changed = true;
                        } else
                        {
                           radio.cacheService.putItem(key, CacheState.PLAYING);
                           changed = true;
                        }
                     } else
                     if(radio.audioService.isPaused())
                     {
                        radio.cacheService.putItem(key, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }

         } else
         {
            // Without a player, only stale download flags are cleared; play states are not
            // touched.
            int count = radio.playlist.size();
            changed = false;
            for(int i = 0; i < count && !isCancelled(); i++)
            {
               AudioItem audioitem = radio.playlist.getItem(i);
               if(audioitem != null)
               {
                  String key = audioitem.getUri();
                  if(radio.cacheService.hasItem(key) && radio.cacheService.getItem(key).isDownloading() && !(networkAvailable && Radio28685.isCached(radio, key)))
                  {
                     radio.cacheService.putBoolean(key, false);
                     changed = true;
                  }
               }
            }

         }
      } else
      {
         changed = false;
      }
      // Boxed because the untyped AsyncTask passes results as Object to onPostExecute.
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
         // The adapter is cast to BaseAdapter, so the screen's list adapter must extend it.
         if(listadapter != null)
            ((BaseAdapter)listadapter).notifyDataSetChanged();
      }
   }

   /**
    * Must be assigned before execute; a null here makes doInBackground throw NullPointerException.
    */
   Radio28685 radio;

}
