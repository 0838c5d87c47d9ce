package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Updates the cache and playback state of each playlist item on a background thread (modern UI).
 * Refreshes the list adapter when anything changed.
 */
final class ModernCacheRefreshTask extends AsyncTask<Object, Void, Object> {

    /**
     * The radio must be set before execute, or the background phase fails on its first access.
     */
    Radio28701 radio;

    /**
     * Background phase: evaluate the cache state of every playlist item.
     */
    @Override
    protected final Object doInBackground(final Object[] args) {
        // Without a playlist or cache service there is nothing to update, so the result is false.
        if (radio.playlist == null || radio.cacheService == null) {
            return new Boolean(false);
        }

        // Both network checks are read once, so every item sees the same values during one pass.
        boolean wakeUp = NetworkUtil.isConnected();
        boolean downloadAllowed = NetworkUtil.isWifiConnected();

        // With no audio service no item can be current, so only cached flags are cleared.
        if (radio.audioService == null) {
            // No AudioService connected; only clear cached flags
            boolean changed = false;
            int count = radio.playlist.size();
            for (int i = 0; i < count; i++) {
                // Cancellation is checked per item; items already changed stay changed.
                if (isCancelled()) {
                    break;
                }
                AudioItem audioItem = radio.playlist.getItem(i);
                // Null playlist entries are skipped, not treated as errors.
                if (audioItem == null) {
                    continue;
                }
                String audioFilename = audioItem.getUri();

                // Cannot be removed if the device is online and the item is protected
                if (radio.cacheService.hasItem(audioFilename) && radio.cacheService.getItem(audioFilename).isDownloading()
                        && (wakeUp && radio.isCached(audioFilename)) == false) {
                    radio.cacheService.putBoolean(audioFilename, false);
                    changed = true;
                }
            }
            // The result is true when at least one item lost its cached flag.
            return new Boolean(changed);
        }

        // AudioService connected — full cache logic
        boolean isActivePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
        // For another playlist the empty item is used, so no entry matches as current.
        AudioItem playerItem = (isActivePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());

        boolean changed = false;
        CacheItem cacheItem;
        CacheState cacheState;
        AudioItem audioItem;
        // The count is read once; items added during the pass are not visited.
        for (int i = 0, count = radio.playlist.size(); i < count; i++) {
            if (isCancelled()) {
                break;
            }

            audioItem = radio.playlist.getItem(i);
            if (audioItem == null) {
                continue;
            }

            final String audioFilename = audioItem.getUri();
            final boolean isCurrentItem = audioItem.isSameAs(playerItem);

            if (radio.cacheService.hasItem(audioFilename)) {
                cacheItem = radio.cacheService.getItem(audioFilename);

                // Cached
                if (cacheItem.isDownloading()) {
                    // Cannot be removed if the device is online and the item is protected
                    if ((wakeUp && radio.isCached(audioFilename)) == false) {
                        radio.cacheService.putBoolean(audioFilename, false);
                        changed = true;
                    }
                }

                // The state is read from the item fetched before the cached flag was cleared.
                cacheState = cacheItem.getState();

                // Queued items are downloaded when downloads are allowed
                if (downloadAllowed && cacheState == CacheState.QUEUED) {
                    // Queued local or non-downloadable items are left queued.
                    if (audioItem.isDownloadable() && audioItem.getSource().isLocal() == false) {
                        // Starting a download does not set changed, so the list is not refreshed
                        // for it.
                        radio.cacheService.download(audioItem.getUri(), false, false);
                    }
                }
                // Active non-current items reverted to stopped
                else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (isActivePlaylist == false || isCurrentItem == false)) {
                    radio.cacheService.putItem(audioFilename, CacheState.STOPPED);
                    changed = true;
                }
            }

            // Update cache states to display active item status properly
            if (isActivePlaylist && isCurrentItem) {
                // A stopped item that is neither playing nor paused is left as is.
                if (radio.audioService.isPlaying()) {
                    if (radio.audioService.isStreaming()) {
                        radio.cacheService.putItem(audioFilename, CacheState.STREAMING);
                        changed = true;
                    }
                    else {
                        radio.cacheService.putItem(audioFilename, CacheState.PLAYING);
                        changed = true;
                    }

                }
                else if (radio.audioService.isPaused()) {
                    radio.cacheService.putItem(audioFilename, CacheState.PAUSED);
                    changed = true;
                }
            }
        }
        return new Boolean(changed);
    }

    /**
     * UI phase: refresh list adapter if cache state changed.
     */
    @Override
    protected final void onPostExecute(final Object result) {
        // The result is always a Boolean from the background phase.
        final Boolean changed = (Boolean) result;
        // A cancelled task never touches the adapter, even if the background phase changed state.
        if (isCancelled() == false && changed) {
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called when task is cancelled before completing.
     */
    @Override
    protected final void onCancelled() {
    }
}
