/*
 * Background pass that reconciles the cache entry of each Radio28677 playlist item with network
 * and player state and returns whether any entry changed. With a playback service it resets the
 * boolean flag of downloading entries where needed, starts queued downloads on Wi-Fi, sets stale
 * PLAYING or STREAMING entries to STOPPED, and marks the service's current item as STREAMING,
 * PLAYING or PAUSED. Without a service it only resets the flags. On the UI thread a true result
 * makes the list adapter redraw.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
    /**
     * Must be assigned before execute; doInBackground dereferences it without a null check.
     */
    Radio28677 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        // A missing playlist or cache service yields false, so onPostExecute skips the redraw.
        if (activity.playlist == null || activity.cacheService == null) {
            return new Boolean(false);
        }
        boolean changed = false;
        // Network state is sampled once per run, so every item is judged against the same
        // snapshot.
        boolean online = NetworkUtil.isConnected();
        boolean unmetered = NetworkUtil.isWifiConnected();

        if (activity.audioService != null) {
            boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
            // Every use of isStreamItem below is combined with isThisPlaylist, so a match against
            // the empty item has no effect.
            AudioItem streamItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
            int sz = activity.playlist.size();

            // isCancelled is checked between items, so a cancel stops after the current item and
            // the changes made so far are still returned.
            for (int i = 0; i < sz && !isCancelled(); i++) {
                AudioItem item = activity.playlist.getItem(i);

                if (item != null) {
                    String listFileName = item.getUri();
                    boolean isStreamItem = item.isSameAs(streamItem);

                    if (activity.cacheService.hasItem(listFileName)) {
                        CacheItem cacheItem = activity.cacheService.getItem(listFileName);

                        // Unprotect the item unless we are online and it is still protected.
                        
                        if (cacheItem.isDownloading() && !(online && Radio28677.isCached(activity, listFileName))) {
                            // For example, offline a downloading entry always gets false; online
                            // only one for which isCached returns false does.
                            activity.cacheService.putBoolean(listFileName, false);
                            changed = true;
                        }

                        CacheState cacheState = cacheItem.getState();
                        // QUEUED entries start downloading only when isWifiConnected was true; on
                        // other connections they stay queued.
                        if (unmetered && cacheState == CacheState.QUEUED) {
                            // Local and non-downloadable items are skipped, and starting a
                            // download does not set changed, so on its own it triggers no redraw.
                            if (item.isDownloadable() && item.getSource().isLocal() == false) {
                                activity.cacheService.download(item.getUri(), false, false); // Force background cache.
                            }
                        }
                        else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                            // Clear the playing state of items that are not currently playing.

                            if (!isThisPlaylist || !isStreamItem) {
                                activity.cacheService.putItem(listFileName, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // Runs for the service's current item even when hasItem returned false for it.
                    if (isThisPlaylist && isStreamItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.putItem(listFileName, CacheState.STREAMING);
                                changed = true;
                            }
                            else {
                                activity.cacheService.putItem(listFileName, CacheState.PLAYING);
                                changed = true;
                            }
                        }
                        else {
                            // A current item that is neither playing nor paused keeps its state.
                            if (activity.audioService.isPaused()) {
                                activity.cacheService.putItem(listFileName, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        else {
            // No audio service: only update the protection of cached items.

            int sz = activity.playlist.size();

            // Same reset rule as in the service branch, but no states are touched since there is
            // no current item to compare.
            for (int i = 0; i < sz && !isCancelled(); i++) {
                AudioItem item = activity.playlist.getItem(i);

                if (item != null) {
                    String listFileName = item.getUri();

                    if (activity.cacheService.hasItem(listFileName)) {
                        CacheItem cacheItem = activity.cacheService.getItem(listFileName);

                        if (cacheItem.isDownloading() && !(online && Radio28677.isCached(activity, listFileName))) {
                            activity.cacheService.putBoolean(listFileName, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        return new Boolean(changed);
    }

    /**
     * Left empty: every change is written straight to the cache service as the loop runs, so there
     * is nothing to undo.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean isChanged = (Boolean) result;

        // Changes already written to the cache service stay in place even when this redraw is
        // skipped.
        if (!isCancelled() && isChanged.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
