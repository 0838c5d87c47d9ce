/*
 * Background pass that brings the cache service's per-item records for a Radio28707 playlist in
 * line with the player, and returns whether any record changed. For each item with a cache entry
 * it clears a stale downloading flag and starts eligible queued downloads while Wi-Fi is reported.
 * It stops PLAYING or STREAMING entries that are not the service's current item in the same
 * playlist, then writes STREAMING, PLAYING or PAUSED for that current item. Without a bound audio
 * service only the downloading flag is checked. onPostExecute redraws the list on the UI thread
 * when something changed.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask {
    
    /**
     * Must be assigned before execute, since doInBackground dereferences it at once.
     */
    Radio28707 radio;
    
    @Override
    protected final Object doInBackground(Object[] parameters)
    {
        boolean updateList = false;
        
        // Nothing to reconcile without a playlist or a cache service; false makes onPostExecute
        // leave the adapter alone.
        if (radio.playlist == null || radio.audioCacheService == null)
        {
            return new Boolean(updateList);
        }
        
        // Both network checks are taken once per pass, so every item is judged against the same
        // readings.
        boolean networkAvailable = NetworkUtil.isConnected();
        boolean onOtherNetwork = NetworkUtil.isWifiConnected();
        
        if (radio.audioService != null)
        {
            // When the service plays another playlist, the tests below check samePlaylist first,
            // so every PLAYING or STREAMING entry is stopped whatever isCurrentItem says.
            boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
            AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
            int itemCount = radio.playlist.size();
            
            // isCancelled is checked before each item, so a cancelled task stops between items;
            // AsyncTask then calls onCancelled instead of onPostExecute.
            for (int i = 0; i < itemCount && !isCancelled(); i++)
            {
                AudioItem item = radio.playlist.getItem(i);
                
                // Null slots in the playlist are skipped.
                if (item != null)
                {
                    String key = item.getUri();
                    boolean isCurrentItem = item.isSameAs(currentItem);
                    
                    if (radio.audioCacheService.hasItem(key))
                    {
                        CacheItem cacheItem = radio.audioCacheService.getItem(key);
                        
                        if (cacheItem.isDownloading())
                        {
                            // release the lock unless the network is available and the item is in use
                            if (!networkAvailable || !radio.isItemInUse(key))
                            {
                                radio.audioCacheService.putBoolean(key, false);
                                updateList = true;
                            }
                        }
                        
                        CacheState status = cacheItem.getState();
                        
                        // Without Wi-Fi, QUEUED entries are left untouched in this pass; items
                        // whose source reports isLocal are never downloaded here.
                        if (onOtherNetwork && status == CacheState.QUEUED)
                        {
                            // start downloading queued items that are not complete yet
                            if (item.isDownloadable() && !item.getSource().isLocal())
                            {
                                radio.audioCacheService.download(item.getUri(), false, false);
                            }
                        }
                        else if (status == CacheState.PLAYING || status == CacheState.STREAMING)
                        {
                            // check if playlist item is playing or streaming incorrectly; stop if so
                            if (!samePlaylist || !isCurrentItem)
                            {
                                radio.audioCacheService.putItem(key, CacheState.STOPPED);
                                updateList = true;
                            }
                        }
                    }
                    
                    // This step does not depend on hasItem above, so the current item's state is
                    // written even when the cache had no entry for its key; if the player is
                    // neither playing nor paused the record stays as it was.
                    if (samePlaylist && isCurrentItem)
                    {
                        // set the current item's state from the player
                        if (radio.audioService.isPlaying())
                        {
                            if (radio.audioService.isStreaming())
                            {
                                radio.audioCacheService.putItem(key, CacheState.STREAMING);
                                updateList = true;
                            }
                            else
                            {
                                radio.audioCacheService.putItem(key, CacheState.PLAYING);
                                updateList = true;
                            }
                        }
                        else if (radio.audioService.isPaused())
                        {
                            radio.audioCacheService.putItem(key, CacheState.PAUSED);
                            updateList = true;
                        }
                    }
                }
            }
        }
        else
        {
            // With no audio service there is no current item to compare, so play states are left
            // unchanged and only downloading flags are released.
            int itemCount = radio.playlist.size();
            
            for (int i = 0; i < itemCount && !isCancelled(); i++)
            {
                AudioItem item = radio.playlist.getItem(i);
                
                if (item != null)
                {
                    String key = item.getUri();
                    
                    if (radio.audioCacheService.hasItem(key))
                    {
                        CacheItem cacheItem = radio.audioCacheService.getItem(key);
                        
                        if (cacheItem.isDownloading())
                        {
                            // release the lock unless the network is available and the item is in use
                            if (!networkAvailable || !radio.isItemInUse(key))
                            {
                                radio.audioCacheService.putBoolean(key, false);
                                updateList = true;
                            }
                        }
                    }
                }
            }
        }
        
        return new Boolean(updateList);
    }

    /**
     * Cancelling needs no cleanup and does not redraw the list.
     */
    @Override
    protected final void onCancelled()
    {
        
    }
    
    @Override
    protected final void onPostExecute(Object result)
    {
        Boolean updateList = (Boolean) result;
        
        // The list is redrawn only when some record changed, so a pass with no changes costs no
        // adapter refresh.
        if (!isCancelled() && updateList)
        {
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            
            // With no adapter set, nothing is redrawn.
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
}
