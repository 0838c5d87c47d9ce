/*
 * Matches each playlist entry's cache record against live playback on a background thread, and
 * refreshes the list when any record was written. doInBackground walks radio.playlist against
 * radio.cacheService, and reads radio.audioService only when it is bound. It returns a Boolean
 * that says whether anything changed, and onPostExecute turns that into notifyDataSetChanged on
 * the list adapter. The radio field must be set before execute, because doInBackground
 * dereferences it at once.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask4 extends AsyncTask<Object, Object, Object> {
    Radio28680 radio;

    @Override
    protected final Object doInBackground(Object... params) {
        // With no playlist or no cache service there is nothing to match; the returned expression
        // is then false, so onPostExecute does no refresh.
        if (radio.playlist == null || radio.cacheService == null) {
            return new Boolean(
                    (radio.playlist != null) && (radio.cacheService != null));
        }

        boolean dataChanged = false;
        // Connectivity is read once before the loop, so every item in one pass is judged against
        // the same online and Wi-Fi state.
        boolean isOnline = NetworkUtil.isConnected();
        boolean isWifi = NetworkUtil.isWifiConnected();

        if (radio.audioService != null) {
            // When the service is playing a different playlist, currentItem is the empty item. No
            // entry then counts as current, and every PLAYING or STREAMING record below is set to
            // STOPPED.
            boolean playlistMatches = radio.playlist
                    .matches(radio.audioService.getPlaylist());
            AudioItem currentItem = playlistMatches ? radio.audioService
                    .getCurrentItem() : AudioItem.empty();

            int count = radio.playlist.size();

            for (int i = 0; i < count; ++i) {
                // Cancellation is checked once per item and returns the changes made so far; after
                // cancel, AsyncTask calls onCancelled rather than onPostExecute, so the list is
                // not refreshed.
                if (isCancelled()) {
                    return new Boolean(dataChanged);
                }

                AudioItem item = radio.playlist.getItem(i);

                if (item == null) {
                    continue;
                }

                String itemId = item.getUri();
                boolean isCurrentItem = item.isSameAs(currentItem);

                // We do this first to check if a pinned song can be unpinned.
                if (radio.cacheService.hasItem(itemId)) {
                    CacheItem cacheItem = radio.cacheService.getItem(itemId);

                    // A downloading record has its flag cleared unless the device is online and
                    // radio.isCached reports the item; offline, for example, it is always cleared.
                    if (cacheItem.isDownloading()) {
                        boolean isProtected = (isOnline && radio
                                .isCached(itemId));

                        if (!isProtected) {
                            radio.cacheService.putBoolean(itemId, false);
                            dataChanged = true;
                        }
                    }

                    CacheState cacheState = cacheItem.getState();

                    // A QUEUED record starts a download only on Wi-Fi, and only for a downloadable
                    // item whose source is not local.
                    if (isWifi && cacheState == CacheState.QUEUED) {
                        if (item.isDownloadable()
                                && (!item.getSource().isLocal())) {
                            radio.cacheService.download(item.getUri(),
                                    false, false);
                        }
                    } else {
                        // Any other record still marked PLAYING or STREAMING that is not the
                        // service's current item is set to STOPPED. The current item is skipped
                        // here so the block below can write its live state.
                        if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                && (!playlistMatches || !isCurrentItem)) {
                            radio.cacheService.putItem(itemId,
                                    CacheState.STOPPED);
                            dataChanged = true;
                        }
                    }
                }

                // We then check if the audio player is currently playing a song
                // and mark it as so.
                if (playlistMatches && isCurrentItem) {
                    // The current item is written even when it has no cache record yet. A player
                    // that is neither playing nor paused leaves the record as it was.
                    if (radio.audioService.isPlaying()) {

                        if (radio.audioService.isStreaming()) {
                            radio.cacheService.putItem(itemId,
                                    CacheState.STREAMING);
                            dataChanged = true;

                        } else {
                            radio.cacheService.putItem(itemId,
                                    CacheState.PLAYING);
                            dataChanged = true;
                        }
                    } else if (radio.audioService.isPaused()) {
                        radio.cacheService.putItem(itemId, CacheState.PAUSED);
                        dataChanged = true;
                    }
                }
            }
        } else {
            // Without a bound audio service only the download flags are matched; playback states
            // are left alone because no current item is known.
            int count = radio.playlist.size();

            for (int i = 0; i < count; ++i) {
                if (isCancelled()) {
                    return new Boolean(dataChanged);
                }

                AudioItem item = radio.playlist.getItem(i);

                if (item == null) {
                    continue;
                }

                String itemId = item.getUri();

                if (radio.cacheService.hasItem(itemId)) {
                    CacheItem cacheItem = radio.cacheService.getItem(itemId);

                    if (cacheItem.isDownloading()) {
                        boolean isProtected = (isOnline && radio
                                .isCached(itemId));

                        if (!isProtected) {
                            radio.cacheService.putBoolean(itemId, false);
                            dataChanged = true;
                        }
                    }
                }
            }
        }

        return new Boolean(dataChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Every return path gives a non-null Boolean, so unboxing it in the condition below cannot
        // fail.
        Boolean dataChanged = (Boolean) result;

        if (!isCancelled() && dataChanged) {
            @SuppressWarnings("deprecation")
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();

            // With no adapter the refresh is skipped.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
