package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass over the playlist that reconciles each item's cache state with network and
 * playback state. The result is a Boolean that is true when any cache entry was changed, so the
 * list needs redrawing.
 */
final class CacheSyncTaskAlt3 extends AsyncTask {

    Radio28695 radio;

    // perform background processing here
    @Override
    protected final Object doInBackground(Object... args) {

        // make sure that the required info is available
        if (radio.playlist == null || radio.audioCacheService == null) {
            if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // Without a playlist or a cache service there is nothing to reconcile, so the task
            // reports no change.
            return new Boolean(false);
        }

        // Network state is read once up front, so every item in this pass is judged against the
        // same snapshot.
        boolean online = NetworkUtil.isConnected();
        boolean wifi = NetworkUtil.isWifiConnected();
        boolean resave = false;
        AudioItem item;
        AudioItem current = null;

        // playback in progress
        if (radio.audioService != null) {
            // Items only count as current when the service is playing this very playlist;
            // otherwise an empty item is used, so no entry matches.
            boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());

            // get the current item
            if (samePlaylist) {
                current = radio.audioService.getCurrentItem();
            } else {
                current = AudioItem.empty();
            }

            CacheState state;
            String itemName;

            // update the states of all items
            int playlistSize = radio.playlist.size();
            // The size is read once, so items added during the pass are not visited.
            for (int i = 0; i < playlistSize; i++) {
                // break?
                if (isCancelled()) {
                    // Cancellation is checked per item, so a cancelled pass may leave later items
                    // unreconciled.
                    break;
                }

                // update this item's state
                if ((item = radio.playlist.getItem(i)) != null) {
                    itemName = item.getUri();

                    // does this item match the current item?
                    boolean active = item.isSameAs(current);

                    // is the item in the cache?
                    if (radio.audioCacheService.hasItem(itemName)) {
                        CacheItem cacheItem = radio.audioCacheService.getItem(itemName);

                        // has it expired?
                        if (cacheItem.isDownloading()) {
                            // An expired entry is marked off unless the device is online and the
                            // refresh call for it returns true.
                            if (!(online && radio.isCachedFile(itemName))) {
                                radio.audioCacheService.putBoolean(itemName, false);
                                resave = true;
                            }
                        }

                        // get the state of this item
                        state = cacheItem.getState();

                        // queued download with wifi available?
                        if (wifi && state == CacheState.QUEUED) {
                            // can this item be downloaded to the cache?
                            if (item.isDownloadable() && !item.getSource().isLocal()) {
                                // download the item to the cache
                                radio.audioCacheService.download(item.getUri(), false, false);
                            }
                        }
                        else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                            // this isn't the current item of the current playlist, so change the state back
                            if (!samePlaylist || !active) {
                                // Only the active item of the playing playlist may stay PLAYING or
                                // STREAMING; any other such entry is reset to STOPPED.
                                radio.audioCacheService.putItem(itemName, CacheState.STOPPED);
                                resave = true;
                            }
                        }
                    }

                    // is this the currently playing item?
                    if (samePlaylist && active) {
                        // get the playback state
                        boolean playing = radio.audioService.isPlaying();

                        // The active item is overwritten last, so its live state wins over the
                        // reset just above. When it is neither playing nor paused, it is left as
                        // is.
                        if (playing) {
                            // streaming?
                            if (radio.audioService.isStreaming()) {
                                radio.audioCacheService.putItem(itemName, CacheState.STREAMING);
                                resave = true;
                            }

                            else {
                                radio.audioCacheService.putItem(itemName, CacheState.PLAYING);
                                resave = true;
                            }
                        }

                        else if (radio.audioService.isPaused()) {
                            radio.audioCacheService.putItem(itemName, CacheState.PAUSED);
                            resave = true;
                        }
                    }
                }
            }
        }

        // no playback in progress
        else {
            // update the states of all items
            int playlistSize = radio.playlist.size();
            // With no player bound, only expiry is handled; playback states are left untouched.
            for (int i = 0; i < playlistSize; i++) {
                // break?
                if (isCancelled()) {
                    break;
                }

                // update this item's state
                if ((item = radio.playlist.getItem(i)) != null) {
                    String itemName = item.getUri();

                    // is the item in the cache?
                    if (radio.audioCacheService.hasItem(itemName)) {
                        CacheItem cacheItem = radio.audioCacheService.getItem(itemName);

                        // has it expired?
                        if (cacheItem.isDownloading()) {
                            if (!(online && radio.isCachedFile(itemName))) {
                                radio.audioCacheService.putBoolean(itemName, false);
                                resave = true;
                            }
                        }
                    }
                }
            }
        }

        return new Boolean(resave);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // This unboxes without a null check; doInBackground always returns a non-null Boolean.
        Boolean resave = (Boolean)result;

        // refresh the list if the task wasn't cancelled
        if (!isCancelled()) {
            // refresh the list if changed
            if (resave) {
                // The adapter is redrawn only when a cache entry changed and the task was not
                // cancelled.
                BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
};
