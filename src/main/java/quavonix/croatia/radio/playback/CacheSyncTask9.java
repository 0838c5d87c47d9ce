/*
 * Reconciles the cache service's per-item entries with the playlist and the live player on a
 * background thread, then redraws the list if anything changed. For each playlist item it clears
 * the download flag of entries that cannot continue, starts queued downloads on wifi, demotes
 * stale playing or streaming entries to STOPPED and writes the current item's live state. Without
 * a playback service only the download-flag step runs. The activity field is not set by the
 * constructor and must be assigned before execute, because doInBackground dereferences it at once.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

class CacheSyncTask9 extends AsyncTask {
    Radio28702 activity;

    CacheSyncTask9() {
    }

    @Override // android.os.AsyncTask
    protected Object doInBackground(Object[] objArr) {
        boolean changed = false;
        // With no playlist or no cache service there is nothing to reconcile, so the result is
        // false and the list is not redrawn.
        if (!(this.activity.playlist == null || this.activity.audioCacheService == null)) {
            // Connectivity is sampled once per run, so a network change during the loop only takes
            // effect on the next run.
            boolean connected = NetworkUtil.isConnected();
            boolean wifiConnected = NetworkUtil.isWifiConnected();
            if (this.activity.audioService != null) {
                boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                // When the screen's playlist is not the one the service holds, the
                // isCurrentPlaylist checks below keep every item from counting as current.
                AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.activity.playlist.size();
                // isCancelled is checked before each item, so a cancelled run stops between items;
                // changes already written stay in the cache service.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (this.activity.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                            // A downloading entry keeps its flag only while the device is
                            // connected and Radio28702.isCached reports the key; otherwise
                            // putBoolean sets the flag to false. Example: with connected false,
                            // every downloading entry is cleared.
                            if (cacheItem.isDownloading() && !(connected && Radio28702.isCached(this.activity, key))) {
                                this.activity.audioCacheService.putBoolean(key, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // Queued items are downloaded only on wifi, and never for local sources
                            // or items that cannot be cached.
                            if (wifiConnected && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.getSource().isLocal()) {
                                    this.activity.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                // A playing or streaming mark on anything other than the current
                                // item of the service's playlist is left over from earlier
                                // playback, so it is reset to STOPPED.
                                this.activity.audioCacheService.putItem(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's live state is written after the demotion step, so it
                        // ends the pass as STREAMING, PLAYING or PAUSED; a stopped player leaves
                        // its entry as it was.
                        if (isCurrentPlaylist && isCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.putItem(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.audioCacheService.putItem(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.putItem(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playback service no item can be current, so only the stale download
                // flags are cleared.
                int count = this.activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        if (this.activity.audioCacheService.hasItem(key) && this.activity.audioCacheService.getItem(key).isDownloading() && !(connected && Radio28702.isCached(this.activity, key))) {
                            this.activity.audioCacheService.putBoolean(key, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        // The flag tells onPostExecute whether the list needs redrawing.
        return new Boolean(changed);
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(Object obj) {
        Boolean bool = (Boolean) obj;
        // Runs on the main thread, where the adapter may be touched; an unchanged pass skips the
        // redraw.
        if (!isCancelled() && bool) {
            BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override // android.os.AsyncTask
    protected void onCancelled() {
    }
}
