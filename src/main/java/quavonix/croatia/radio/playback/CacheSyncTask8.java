/*
 * Runs in the background to bring the cache service's per-item markers in line with the playlist
 * and the playback service, then has the list adapter redraw if any marker changed. With no
 * playback service, only the download markers of items that are not audible are cleared. With one,
 * Wi-Fi preloads also start for queued items, stale PLAYING or STREAMING markers drop to STOPPED,
 * and the service's live state sets the marker of its current item. The radio field is
 * dereferenced without a null check, so it must be set before the task executes.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask8 extends AsyncTask {
    Radio28696 radio;

    @Override
    protected Object doInBackground(Object... params) {
        // Any marker change sets this, so the adapter redraws only when something actually
        // changed.
        boolean refresh = false;

        if (radio.playlist != null && radio.audioCacheService != null) {
            // Network state is read once per run, so a change during the loop shows up only on the
            // next run.
            final boolean connected = NetworkUtil.isConnected();
            final boolean preloading = NetworkUtil.isWifiConnected();
            // With no playback service, no item can be current, so only stale download markers are
            // checked.
            if (radio.audioService == null) {
                int count = radio.playlist.size();
                for (int position = 0; position < count; position++) {
                    // Checked before each item, so cancel() stops the walk between items.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = radio.playlist.getItem(position);
                    if (item != null) {
                        String key = item.getUri();
                        if (radio.audioCacheService.hasItem(key)) {
                            CacheItem cache = radio.audioCacheService.getItem(key);
                            if (cache.isDownloading()) {
                                // A download marker stays only while the device is online and the
                                // item is cached; offline, for example, it is reset to false.
                                boolean audible = connected && radio.isCached(key);
                                if (!audible) {
                                    radio.audioCacheService.putBoolean(key, false);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            } else {
                Playlist check = radio.audioService.getPlaylist();
                // If the service holds a different playlist, current becomes the empty item, so no
                // local item counts as selected.
                boolean compare = radio.playlist.matches(check);
                AudioItem current = compare ? radio.audioService.getCurrentItem()
                        : AudioItem.empty();

                int count = radio.playlist.size();
                for (int position = 0; position < count; position++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = radio.playlist.getItem(position);
                    if (item != null) {
                        String key = item.getUri();
                        boolean selected = item.isSameAs(current);
                        if (radio.audioCacheService.hasItem(key)) {
                            CacheItem cache = radio.audioCacheService.getItem(key);
                            if (cache.isDownloading()) {
                                boolean audible = connected && radio.isCached(key);
                                if (!audible) {
                                    radio.audioCacheService.putBoolean(key, false);
                                    refresh = true;
                                }
                            }
                            CacheState state = cache.getState();
                            // Queued items preload only on Wi-Fi, and only when downloadable and
                            // not from a local source.
                            if (preloading && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.getSource().isLocal()) {
                                    radio.audioCacheService.download(item.getUri(), false,
                                            false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // A PLAYING or STREAMING marker on any item other than the
                                // service's current one is stale and is reset to STOPPED.
                                if (!compare || !selected) {
                                    radio.audioCacheService.putItem(key, CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                        }
                        // Runs after the cache checks, so the service's live state overrides the
                        // current item's marker; a current item that is neither playing nor paused
                        // keeps its marker.
                        if (compare && selected) {
                            // Allow playback service to override cache state
                            boolean playing = radio.audioService.isPlaying();
                            if (playing) {
                                boolean stream = radio.audioService.isStreaming();
                                if (stream) {
                                    radio.audioCacheService.putItem(key, CacheState.STREAMING);
                                    refresh = true;
                                } else {
                                    radio.audioCacheService.putItem(key, CacheState.PLAYING);
                                    refresh = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.putItem(key, CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                }
            }
        }

        // Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it.
        return new Boolean(refresh);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean update = (Boolean) result;
        // Redraws only when a marker changed and the task was not cancelled.
        if (!isCancelled() && update) {
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
