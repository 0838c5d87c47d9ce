/*
 * Worker task that brings the playlist's cache records in line with connectivity and the bound
 * player. It drops downloading flags that are no longer justified, queues real downloads only on
 * Wi-Fi, stops stale PLAYING or STREAMING records and mirrors the player onto the current item.
 * onPostExecute refreshes the list adapter only when a record was written.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio28699CacheSyncTask
  extends AsyncTask
{
  /**
   * Set by the caller before execute. It has no constructor and is dereferenced unchecked on the
   * worker thread.
   */
  Radio28699 radio;
  
  @Override
  protected final Object doInBackground(Object... params)
  {
    boolean changed;
    // A missing playlist or cache service yields false, so no adapter refresh follows.
    if ((this.radio.playlist != null) && (this.radio.cacheService != null))
    {
      boolean networkAvailable = NetworkUtil.isConnected();
      // Any connection is enough to keep a downloading flag whose item isCached reports, but
      // starting a download needs Wi-Fi.
      boolean downloadAllowed = NetworkUtil.isWifiConnected();
      if (this.radio.audioService != null)
      {
        boolean samePlaylist = this.radio.playlist.matches(this.radio.audioService.getPlaylist());
        // If the player's playlist does not match, the current item is the empty one, and the
        // mirror step below is skipped.
        AudioItem currentItem = samePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
        int count = this.radio.playlist.size();
        changed = false;
        // The loop stops early once the task is cancelled; records already written stay written.
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem audioItem = this.radio.playlist.getItem(i);
          if (audioItem != null)
          {
            String url = audioItem.getUri();
            boolean isCurrent = audioItem.isSameAs(currentItem);
            if (this.radio.cacheService.hasItem(url))
            {
              CacheItem cacheItem = this.radio.cacheService.getItem(url);
              // Clear the flag unless the item is still in use while online
              if ((cacheItem.isDownloading()) && (!((networkAvailable) && (this.radio.isCached(url)))))
              {
                this.radio.cacheService.putBoolean(url, false);
                changed = true;
              }
              CacheState state = cacheItem.getState();
              // A QUEUED record on Wi-Fi starts a download for non-local downloadable items
              // without counting as a change; otherwise the else branch is tried.
              if ((downloadAllowed) && (state == CacheState.QUEUED))
              {
                if ((audioItem.isDownloadable()) && (!audioItem.getSource().isLocal())) {
                  this.radio.cacheService.download(audioItem.getUri(), false, false);
                }
              }
              else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
              {
                // A record still marked PLAYING or STREAMING becomes STOPPED when the player is on
                // another playlist or another item.
                this.radio.cacheService.putItem(url, CacheState.STOPPED);
                changed = true;
              }
            }
            // Mirror the player's state onto the current item
            if ((samePlaylist) && (isCurrent))
            {
              // The current item's record is written whether or not it existed. A playing item is
              // written on every run, which marks changed each time.
              if (this.radio.audioService.isPlaying())
              {
                if (this.radio.audioService.isStreaming())
                {
                  this.radio.cacheService.putItem(url, CacheState.STREAMING);
                  changed = true;
                }
                else
                {
                  this.radio.cacheService.putItem(url, CacheState.PLAYING);
                  changed = true;
                }
              }
              else if (this.radio.audioService.isPaused())
              {
                this.radio.cacheService.putItem(url, CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        // No player is bound, so only the downloading-flag cleanup runs.
        int count = this.radio.playlist.size();
        changed = false;
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem audioItem = this.radio.playlist.getItem(i);
          if (audioItem != null)
          {
            String url = audioItem.getUri();
            if ((this.radio.cacheService.hasItem(url)) && (this.radio.cacheService.getItem(url).isDownloading()) && (!((networkAvailable) && (this.radio.isCached(url)))))
            {
              this.radio.cacheService.putBoolean(url, false);
              changed = true;
            }
          }
        }
      }
    }
    else
    {
      if (this.radio.playlist != null) {
        AudioCacheService service = this.radio.cacheService;
      }
      changed = false;
    }
    return new Boolean(changed);
  }
  
  @Override
  protected final void onCancelled() {}
  
  @Override
  protected final void onPostExecute(Object result)
  {
    Boolean changed = (Boolean)result;
    // A cancelled run, or one that wrote nothing, leaves the list as is. The adapter is notified
    // on the UI thread.
    if ((!isCancelled()) && (changed.booleanValue()))
    {
      BaseAdapter listAdapter = (BaseAdapter)this.radio.getListAdapter();
      if (listAdapter != null) {
        listAdapter.notifyDataSetChanged();
      }
    }
  }
}
