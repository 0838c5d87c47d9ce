/*
 * Reconciles the cache records of the screen's playlist with the network and the bound player on a
 * worker thread. It clears stale downloading flags, starts queued downloads over Wi-Fi, sets
 * non-current PLAYING or STREAMING records to STOPPED, and copies the player's state onto the
 * current item. The returned flag tells onPostExecute whether to refresh the list.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio28698CacheSyncTask
  extends AsyncTask
{
  /**
   * The owning screen, assigned by the caller rather than by a constructor. It must be set before
   * execute, because doInBackground reads it without a null check.
   */
  Radio28698 radio;
  
  @Override
  protected final Object doInBackground(Object... params)
  {
    boolean changed;
    // Without both a playlist and a cache service nothing is reconciled, and the result is false.
    if ((this.radio.playlist != null) && (this.radio.audioCacheService != null))
    {
      boolean networkAvailable = NetworkUtil.isConnected();
      boolean downloadAllowed = NetworkUtil.isWifiConnected();
      if (this.radio.audioService != null)
      {
        boolean samePlaylist = this.radio.playlist.matches(this.radio.audioService.getPlaylist());
        // When the player holds another playlist, items are compared against AudioItem.empty(), so
        // the playlist match decides which item counts as current.
        AudioItem currentItem = samePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
        int count = this.radio.playlist.size();
        changed = false;
        // isCancelled is checked before each item, so a cancel stops the loop midway and keeps the
        // writes already made.
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem audioItem = this.radio.playlist.getItem(i);
          if (audioItem != null)
          {
            String url = audioItem.getUri();
            boolean isCurrent = audioItem.isSameAs(currentItem);
            if (this.radio.audioCacheService.hasItem(url))
            {
              CacheItem cacheItem = this.radio.audioCacheService.getItem(url);
              // Clear the flag unless the item is still in use while online
              if ((cacheItem.isDownloading()) && (!((networkAvailable) && (this.radio.isDownloaded(url)))))
              {
                this.radio.audioCacheService.putBoolean(url, false);
                changed = true;
              }
              CacheState state = cacheItem.getState();
              // On Wi-Fi, a QUEUED record only starts a download and does not mark changed. Items
              // that are not downloadable, or that come from a local source, are skipped.
              if ((downloadAllowed) && (state == CacheState.QUEUED))
              {
                if ((audioItem.isDownloadable()) && (!audioItem.getSource().isLocal())) {
                  this.radio.audioCacheService.download(audioItem.getUri(), false, false);
                }
              }
              else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
              {
                // For example, a PLAYING record is set to STOPPED while the player holds a
                // different playlist or has moved to another item.
                this.radio.audioCacheService.putItem(url, CacheState.STOPPED);
                changed = true;
              }
            }
            // Mirror the player's state onto the current item
            if ((samePlaylist) && (isCurrent))
            {
              // This runs even when the cache had no record for the URL. Every write sets changed,
              // so a playing current item triggers a list refresh on each run.
              if (this.radio.audioService.isPlaying())
              {
                if (this.radio.audioService.isStreaming())
                {
                  this.radio.audioCacheService.putItem(url, CacheState.STREAMING);
                  changed = true;
                }
                else
                {
                  this.radio.audioCacheService.putItem(url, CacheState.PLAYING);
                  changed = true;
                }
              }
              else if (this.radio.audioService.isPaused())
              {
                this.radio.audioCacheService.putItem(url, CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        // With no player bound, only stale downloading flags are cleared and states are left
        // untouched.
        int count = this.radio.playlist.size();
        changed = false;
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem audioItem = this.radio.playlist.getItem(i);
          if (audioItem != null)
          {
            String url = audioItem.getUri();
            if ((this.radio.audioCacheService.hasItem(url)) && (this.radio.audioCacheService.getItem(url).isDownloading()) && (!((networkAvailable) && (this.radio.isDownloaded(url)))))
            {
              this.radio.audioCacheService.putBoolean(url, false);
              changed = true;
            }
          }
        }
      }
    }
    else
    {
      if (this.radio.playlist != null) {
        AudioCacheService service = this.radio.audioCacheService;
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
    // AsyncTask calls onCancelled instead of this after a cancel, and the check here adds a guard.
    // notifyDataSetChanged runs here on the UI thread.
    if ((!isCancelled()) && (changed.booleanValue()))
    {
      BaseAdapter listAdapter = (BaseAdapter)this.radio.getListAdapter();
      if (listAdapter != null) {
        listAdapter.notifyDataSetChanged();
      }
    }
  }
}
