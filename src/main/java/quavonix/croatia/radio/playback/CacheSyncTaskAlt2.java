/*
 * Brings the per-track cache entries of Radio28676's playlist into line with network and player
 * state on a background thread, and redraws the list only when an entry changed. doInBackground
 * walks the playlist once: it clears stale download flags, starts queued downloads on Wi-Fi and
 * records each track's playing, streaming, paused or stopped state. It returns a Boolean that
 * onPostExecute checks before calling notifyDataSetChanged. The radio field must be set after
 * construction and before execute.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTaskAlt2 extends AsyncTask
{

    CacheSyncTaskAlt2()
    {
        // Starts as null, and doInBackground dereferences radio without a check, so the caller has
        // to assign it before the task runs.
        radio = null;
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        boolean changed;
        // A missing playlist or missing cache service gives a false result with no work done.
        if(radio.playlist != null && radio.cacheService != null)
        {
            boolean connected = NetworkUtil.isConnected();
            // Wi-Fi alone allows starting queued downloads, while keeping a download flag needs
            // any connection plus isTrackCached.
            boolean downloadAllowed = NetworkUtil.isWifiConnected();
            if(radio.audioService != null)
            {
                boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                // isCurrent counts only when samePlaylist is true, so when the player holds a
                // different playlist no item here is treated as current.
                AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int count = radio.playlist.size();
                changed = false;
                // Cancellation is checked before each item, so the loop can stop partway through;
                // AsyncTask then runs the empty onCancelled rather than onPostExecute, and the
                // partial result is discarded.
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = radio.playlist.getItem(i);
                    if(audioitem != null)
                    {
                        String url = audioitem.getUri();
                        boolean isCurrent = audioitem.isSameAs(currentItem);
                        if(radio.cacheService.hasItem(url))
                        {
                            CacheItem cacheitem = radio.cacheService.getItem(url);
                            // Clear the flag on items that cannot be reached right now
                            if(cacheitem.isDownloading() && !(connected && radio.isTrackCached(url)))
                            {
                                radio.cacheService.putBoolean(url, false);
                                changed = true;
                            }
                            CacheState cachestate = cacheitem.getState();
                            if(downloadAllowed && cachestate == CacheState.QUEUED)
                            {
                                // Starting a download leaves changed untouched; only state writes
                                // and flag clears lead to a redraw.
                                if(audioitem.isDownloadable() && !audioitem.getSource().isLocal())
                                    radio.cacheService.download(audioitem.getUri(), false, false);
                            } else
                            if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                // An entry left playing or streaming whose track is no longer
                                // current becomes STOPPED. For example, when playback moves from
                                // track 2 to track 3, track 2's PLAYING entry is reset here and
                                // track 3 is written below.
                                radio.cacheService.putItem(url, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This write does not require an existing cache entry. A current track
                        // that is neither playing nor paused keeps its previous state.
                        if(samePlaylist && isCurrent)
                        {
                            if(radio.audioService.isPlaying())
                            {
                                if(radio.audioService.isStreaming())
                                {
                                    radio.cacheService.putItem(url, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    radio.cacheService.putItem(url, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(radio.audioService.isPaused())
                            {
                                radio.cacheService.putItem(url, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // Without a bound player only stale download flags are cleared, and playback
                // states are left as they are.
                int count = radio.playlist.size();
                changed = false;
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = radio.playlist.getItem(i);
                    if(audioitem != null)
                    {
                        String url = audioitem.getUri();
                        if(radio.cacheService.hasItem(url) && radio.cacheService.getItem(url).isDownloading() && !(connected && radio.isTrackCached(url)))
                        {
                            radio.cacheService.putBoolean(url, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        // Nothing was rewritten when the result is false, so the adapter is left alone.
        if(!isCancelled() && boolean1.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)radio.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }

    Radio28676 radio;
}
