package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Same reconciliation as CacheSyncTask, but against audioCacheService of Radio28711.
 */
final class PlaylistTask2 extends AsyncTask<Object, Void, Boolean> {
        Radio28711 radio;

        @Override
        protected final Boolean doInBackground(Object[] args) {
            Boolean refreshListNeeded = false;
            // Without a playlist or a cache service there is nothing to reconcile, so the result
            // is false.
            if (radio.playlist == null || radio.audioCacheService == null) {
                return refreshListNeeded;
            }
            boolean connected = NetworkUtil.isConnected();
            boolean allowPreloading = NetworkUtil.isWifiConnected();
            if (radio.audioService != null) {
                // If the player holds another playlist, no item here can match the current track.
                boolean thisPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                AudioItem currentTrack = thisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int length = radio.playlist.size();
                for (int i = 0; i < length; i++) {
                    // Checked on every item so a cancelled pass stops early; earlier changes stay
                    // in place.
                    if (isCancelled()) {
                        return refreshListNeeded;
                    }
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean curTrack = item.isSameAs(currentTrack);
                        if (radio.audioCacheService.hasItem(key)) {
                            CacheItem cacheEntry = radio.audioCacheService.getItem(key);
                            // A flag is cleared unless the device is online and the entry is still
                            // in use.
                            if (cacheEntry.isDownloading() && !(connected && radio.isCached(key))) {
                                radio.audioCacheService.putBoolean(key, false);
                                refreshListNeeded = true;
                            }
                            CacheState state = cacheEntry.getState();
                            // Queued entries start a download only when preloading is allowed, and
                            // only for cacheable items that are not local.
                            if (allowPreloading && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.getSource().isLocal()) {
                                    radio.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // Rows marked playing or streaming that are not the current track
                                // are reset to stopped.
                                if (!thisPlaylist || !curTrack) {
                                    radio.audioCacheService.putItem(key, CacheState.STOPPED);
                                    refreshListNeeded = true;
                                }
                            }
                        }
                        // Runs after the reset so the current track ends with its live state.
                        if (thisPlaylist && curTrack) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.putItem(key, CacheState.STREAMING);
                                    refreshListNeeded = true;
                                } else {
                                    radio.audioCacheService.putItem(key, CacheState.PLAYING);
                                    refreshListNeeded = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.putItem(key, CacheState.PAUSED);
                                refreshListNeeded = true;
                            }
                        }
                    }
                }
                return refreshListNeeded;
            }
            // With no player bound, only the flags are reconciled.
            int length = radio.playlist.size();
            for (int i = 0; i < length; i++) {
                if (isCancelled()) {
                    return refreshListNeeded;
                }
                AudioItem item = radio.playlist.getItem(i);
                if (item != null) {
                    String key = item.getUri();
                    if (radio.audioCacheService.hasItem(key) && radio.audioCacheService.getItem(key).isDownloading() && !(connected && radio.isCached(key))) {
                        radio.audioCacheService.putBoolean(key, false);
                        refreshListNeeded = true;
                    }
                }
            }
            return refreshListNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean refreshListNeeded) {
            // A cancelled task must not refresh the list.
            if (!isCancelled() && refreshListNeeded) {
                BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
