/*
 * Background task that brings the cache entries of Radio28686's playlist in line with network and
 * playback state. For each item with a cache entry, it clears the downloading flag when the
 * network is down or the item is not in use. With an AudioService present, it also starts wifi
 * downloads of QUEUED items, stops stale PLAYING/STREAMING entries and writes the current track's
 * live state. doInBackground reports whether any entry changed, and onPostExecute then redraws the
 * list. The activity field must be set before execute.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Task used to refresh the playlist in the background.
 */
final class PlaylistRefreshTask extends AsyncTask {

    /**
     * The activity whose playlist is refreshed.
     */
    Radio28686 activity;

    @Override
    protected final Object doInBackground(final Object[] o) {
        // Stays false unless some cache entry is rewritten, so the list is redrawn only when
        // needed.
        boolean refreshList = false;
        if ((activity.playlist != null) && (activity.audioCacheService != null)) {
            // Network state is read once per run, so every item is judged against the same
            // snapshot.
            final boolean networkAvailable = NetworkUtil.isConnected();
            final boolean wifiAvailable = NetworkUtil.isWifiConnected();
            if (activity.audioService != null) {
                // If the service plays a different playlist, currentTrack becomes
                // AudioItem.empty() and the current-track branch below is skipped for every item.
                final boolean playlistOrCurrentTrackChanged = !activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentTrack;
                if (!playlistOrCurrentTrackChanged) {
                    currentTrack = activity.audioService.getCurrentItem();
                } else {
                    currentTrack = AudioItem.empty();
                }
                final int itemCount = activity.playlist.size();
                // isCancelled() is checked on each pass, so a cancel stops the loop between items.
                for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        final String itemHandle = item.getUri();
                        final boolean isCurrentTrack = item.isSameAs(currentTrack);
                        if (activity.audioCacheService.hasItem(itemHandle)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(itemHandle);
                            if (cacheItem.isDownloading()) {
                                // Example: when offline, every downloading entry is reset; when
                                // online, only entries the activity reports as not in use are
                                // reset.
                                if (!networkAvailable || !activity.isItemInUse(itemHandle)) {
                                    activity.audioCacheService.putBoolean(itemHandle, false);
                                    refreshList = true;
                                }
                            }
                            final CacheState cacheState = cacheItem.getState();
                            // Downloads start only on wifi, and only for QUEUED items that are
                            // downloadable and not local.
                            if (wifiAvailable && (cacheState == CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.getSource().isLocal()) {
                                    activity.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) && (playlistOrCurrentTrackChanged || !isCurrentTrack)) {
                                activity.audioCacheService.putItem(itemHandle, CacheState.STOPPED);
                                refreshList = true;
                            }
                        }
                        // The current track's entry is rewritten each run from the live service
                        // state; a track neither playing nor paused keeps its entry.
                        if (!playlistOrCurrentTrackChanged && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.putItem(itemHandle, CacheState.STREAMING);
                                    refreshList = true;
                                } else {
                                    activity.audioCacheService.putItem(itemHandle, CacheState.PLAYING);
                                    refreshList = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.putItem(itemHandle, CacheState.PAUSED);
                                refreshList = true;
                            }
                        }
                    }
                }
            } else {
                // Without an AudioService, only the downloading flags are reconciled; no cache
                // states change.
                final int itemCount = activity.playlist.size();
                for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        final String itemHandle = item.getUri();
                        if (activity.audioCacheService.hasItem(itemHandle)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(itemHandle);
                            if (cacheItem.isDownloading()) {
                                if (!networkAvailable || !activity.isItemInUse(itemHandle)) {
                                    activity.audioCacheService.putBoolean(itemHandle, false);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(refreshList);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object res) {
        final Boolean result = (Boolean) res;
        // Redraws only when a change was reported and the list already has an adapter.
        if (!isCancelled() && result.booleanValue()) {
            final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
