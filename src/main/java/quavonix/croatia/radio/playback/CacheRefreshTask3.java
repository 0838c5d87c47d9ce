/*
 * Reconciles the cache state of every playlist entry with connectivity and with what the playback
 * service is doing, off the UI thread, then refreshes the list if anything changed. doInBackground
 * walks the playlist, writes corrections through audioCacheService and records whether any write
 * happened. onPostExecute receives that Boolean on the UI thread and calls notifyDataSetChanged on
 * the list adapter. Both methods dereference the radio field, so it must be set before execute is
 * called.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask3 extends AsyncTask
{

    CacheRefreshTask3()
    {
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        // Becomes true as soon as any cache entry is rewritten. It stays false when the playlist
        // or the cache service is missing, or when nothing needed correcting.
        boolean flag;
        if (radio.playlist != null && radio.audioCacheService != null)
        {
            boolean connected = NetworkUtil.isConnected();
            boolean downloadAllowed = NetworkUtil.isWifiConnected();
            if (radio.audioService != null)
            {
                // When the service holds a different playlist, samePlaylist alone marks every
                // playing or streaming entry as stopped below. It also skips the current-item
                // update, whatever currentItem turns out to be.
                boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int count = radio.playlist.size();
                flag = false;
                // The loop checks isCancelled on each pass, so a cancelled task stops early and
                // reports only the changes made so far.
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = radio.playlist.getItem(i);
                    if (audioitem == null)
                        continue;
                    String s = audioitem.getUri();
                    boolean isCurrent = audioitem.isSameAs(currentItem);
                    if (radio.audioCacheService.hasItem(s))
                    {
                        CacheItem cacheitem = radio.audioCacheService.getItem(s);
                        // A downloading entry is left alone only when the device is connected and
                        // the URI is already cached. For example, with connected false, every
                        // downloading entry gets false written through putBoolean.
                        if (cacheitem.isDownloading() && !(connected && radio.isCached(s)))
                        {
                            radio.audioCacheService.putBoolean(s, false);
                            flag = true;
                        }
                        CacheState status = cacheitem.getState();
                        // On Wi-Fi, queued remote downloadable items start downloading
                        // instead of having their play status checked.
                        if (downloadAllowed && status == CacheState.QUEUED)
                        {
                            // start queued items that need the network
                            if (audioitem.isDownloadable() && !audioitem.getSource().isLocal())
                                radio.audioCacheService.download(audioitem.getUri(), false, false);
                        } else
                        if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                        {
                            radio.audioCacheService.putItem(s, CacheState.STOPPED);
                            flag = true;
                        }
                    }
                    // The current item's state follows the service. Playing while streaming gives
                    // STREAMING, other playing gives PLAYING, and paused gives PAUSED. Any other
                    // player state leaves the entry untouched.
                    if (samePlaylist && isCurrent)
                    {
                        if (radio.audioService.isPlaying())
                        {
                            if (radio.audioService.isStreaming())
                            {
                                radio.audioCacheService.putItem(s, CacheState.STREAMING);
                                flag = true;
                            } else
                            {
                                radio.audioCacheService.putItem(s, CacheState.PLAYING);
                                flag = true;
                            }
                        } else
                        if (radio.audioService.isPaused())
                        {
                            radio.audioCacheService.putItem(s, CacheState.PAUSED);
                            flag = true;
                        }
                    }
                }
            } else
            {
                // With no playback service bound, only the download check runs, and play states
                // are not touched.
                int count = radio.playlist.size();
                flag = false;
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = radio.playlist.getItem(i);
                    if (audioitem == null)
                        continue;
                    String s = audioitem.getUri();
                    if (radio.audioCacheService.hasItem(s) && radio.audioCacheService.getItem(s).isDownloading() && !(connected && radio.isCached(s)))
                    {
                        radio.audioCacheService.putBoolean(s, false);
                        flag = true;
                    }
                }
            }
        } else
        {
            if (radio.playlist != null)
            {
                AudioCacheService service = radio.audioCacheService;
            }
            flag = false;
        }
        // The result is always a Boolean, which onPostExecute casts without checking.
        return new Boolean(flag);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        // Skips the refresh when the task was cancelled, even if changes were written. It also
        // skips it when nothing changed, which avoids a needless redraw.
        if (!isCancelled() && ((Boolean)obj).booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)radio.getListAdapter();
            if (baseadapter != null)
            {
                baseadapter.notifyDataSetChanged();
            }
        }
    }

    Radio28708 radio;
}
