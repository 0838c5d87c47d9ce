/*
 * Background pass that reconciles the cache service's per-item records with the screen's playlist
 * and the player, then refreshes the list if any record was written. Work happens only when both
 * the playlist and the cache service exist. With a player bound, the pass also starts queued Wi-Fi
 * downloads and moves playback states; without one, it only stops downloads. isCancelled is
 * checked before each item, so a cancel ends the pass early. The Boolean result reaches
 * onPostExecute on the UI thread, which decides whether to notify the adapter.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask28673 extends AsyncTask {
    /**
     * Must be assigned before execute, because doInBackground dereferences it with no null check.
     */
    Radio28673 activity;

    @Override
    protected final Object doInBackground(final Object[] args) {
        // This becomes true whenever putItem or putBoolean writes a record; starting a download
        // alone leaves it false.
        boolean changed = false;
        if (activity.playlist != null && activity.audioCacheService != null) {
            final boolean online = NetworkUtil.isConnected();
            final boolean connected = NetworkUtil.isWifiConnected();
            if (activity.audioService != null) {
                // When the player holds another playlist, currentList is false and currentItem is
                // AudioItem.empty(). The STOPPED reset below then applies to every cached PLAYING
                // or STREAMING item.
                final boolean currentList = activity.playlist.matches(activity.audioService.getPlaylist());
                final AudioItem currentItem = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                final int ilen = activity.playlist.size();
                for (int i = 0; i < ilen; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        final String key = item.getUri();
                        final boolean current = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(key)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(key);

                            // A running download is switched off by writing false unless the
                            // device is online and stayHereConnected accepts this key. For
                            // example, while offline, every downloading item is flipped.
                            if (cacheItem.isDownloading() && !(online && activity.stayHereConnected(key))) {
                                activity.audioCacheService.putBoolean(key, false);
                                changed = true;
                            }

                            final CacheState cacheState = cacheItem.getState();

                            // Queued items start downloading only on Wi-Fi, and only when
                            // cacheable and not already local.
                            if (connected && cacheState == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.getSource().isLocal()) {
                                    activity.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!currentList || !current)) {
                                activity.audioCacheService.putItem(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's record is then overwritten from live player state:
                        // STREAMING or PLAYING while playing, PAUSED when paused, and untouched
                        // otherwise. This happens even when hasItem returned false for the key.
                        if (currentList && current) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.putItem(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.putItem(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.putItem(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no player bound, only the download-stop rule runs and playback states are
                // never touched.
                final int ilen = activity.playlist.size();
                for (int i = 0; i < ilen; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        final String key = item.getUri();
                        if (activity.audioCacheService.hasItem(key)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if (cacheItem.isDownloading() && !(online && activity.stayHereConnected(key))) {
                                activity.audioCacheService.putBoolean(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        } else if (activity.playlist != null) {
            final AudioCacheService cacheService = activity.audioCacheService;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
        // A cancelled task never notifies the adapter, even when records were written.
        final boolean changed = (Boolean) result;
        if (!isCancelled() && changed) {

            final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
