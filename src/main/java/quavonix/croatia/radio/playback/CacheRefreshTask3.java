package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles each playlist item's cache flags with network and playback state; it returns true
 * when anything changed so the list redraws.
 */
final class CacheRefreshTask3 extends AsyncTask
{

    CacheRefreshTask3()
    {
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        boolean flag;
        // With no playlist or cache service it does nothing and reports no change.
        if (radio.playlist != null && radio.audioCacheService != null)
        {
            boolean connected = NetworkUtil.isConnected();
            boolean metered = NetworkUtil.isMetered();
            if (radio.audioService != null)
            {
                // Items only count as current when the service plays this very playlist; otherwise
                // an empty item matches nothing.
                boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int count = radio.playlist.getCount();
                flag = false;
                // Checked between items so a cancel stops work promptly; null items are skipped.
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = radio.playlist.getItem(i);
                    if (audioitem == null)
                        continue;
                    String s = audioitem.getKey();
                    boolean isCurrent = audioitem.isSameItem(currentItem);
                    if (radio.audioCacheService.hasItem(s))
                    {
                        CacheItem cacheitem = radio.audioCacheService.getItem(s);
                        // A download flag survives only while connected and the track is locked;
                        // otherwise it is cleared.
                        if (cacheitem.isDownloading() && !(connected && Radio28708.isTrackLocked(radio, s)))
                        {
                            radio.audioCacheService.setDownloading(s, false);
                            flag = true;
                        }
                        CacheStatus status = cacheitem.getStatus();
                        // On a metered network, queued remote downloadable items are dequeued
                        // instead of having their play status checked.
                        if (metered && status == CacheStatus.QUEUED)
                        {
                            // drop queued items that would need the network
                            if (audioitem.isDownloadable() && !audioitem.getSource().isLocal())
                                radio.audioCacheService.setQueued(audioitem.getKey(), false, false);
                        } else
                        if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && (!samePlaylist || !isCurrent))
                        {
                            radio.audioCacheService.setStatus(s, CacheStatus.STOPPED);
                            flag = true;
                        }
                    }
                    // The current item then gets its live status; if it is neither playing nor
                    // paused, it is left as it is.
                    if (samePlaylist && isCurrent)
                    {
                        if (radio.audioService.isPlaying())
                        {
                            if (radio.audioService.isStreaming())
                            {
                                radio.audioCacheService.setStatus(s, CacheStatus.STREAMING);
                                flag = true;
                            } else
                            {
                                radio.audioCacheService.setStatus(s, CacheStatus.PLAYING);
                                flag = true;
                            }
                        } else
                        if (radio.audioService.isPaused())
                        {
                            radio.audioCacheService.setStatus(s, CacheStatus.PAUSED);
                            flag = true;
                        }
                    }
                }
            } else
            {
                // Without a playback service, only stale download flags are cleared.
                int count = radio.playlist.getCount();
                flag = false;
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = radio.playlist.getItem(i);
                    if (audioitem == null)
                        continue;
                    String s = audioitem.getKey();
                    if (radio.audioCacheService.hasItem(s) && radio.audioCacheService.getItem(s).isDownloading() && !(connected && Radio28708.isTrackLocked(radio, s)))
                    {
                        radio.audioCacheService.setDownloading(s, false);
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
        return new Boolean(flag);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        // Results of a cancelled run are dropped; the adapter is only notified when something
        // changed.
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
