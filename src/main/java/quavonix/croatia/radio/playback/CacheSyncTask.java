/*
 * Background pass that brings each playlist item's cache entry into line with network and player
 * state, and refreshes the list when anything changed. Without a playlist or cache service it
 * returns false at once. With an audio service it clears stale download flags, starts Wi-Fi
 * preloads for queued remote items, stops entries left marked as playing, and marks the current
 * track as streaming, playing or paused. Without an audio service only the download-flag pass
 * runs. onPostExecute redraws the adapter only when the result is true and the task was not
 * cancelled.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio28709 radio;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            Boolean refreshListNeeded = false;
            if (radio.playlist == null || radio.cacheService == null) {
                return refreshListNeeded;
            }
            // Both network checks are taken once before the loop, so every item is judged against
            // the same connectivity snapshot.
            boolean connected = NetworkUtil.isConnected();
            boolean allowPreloading = NetworkUtil.isWifiConnected();
            if (radio.audioService != null) {
                // currentTrack is AudioItem.empty() when the service plays another playlist, so
                // curTrack is false for every item and no item is marked as current.
                boolean thisPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                AudioItem currentTrack = thisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int length = radio.playlist.size();
                for (int i = 0; i < length; i++) {
                    // Checked before each item so a cancel stops the pass early; changes already
                    // written stay, but the partial result is discarded by onPostExecute.
                    if (isCancelled()) {
                        return refreshListNeeded;
                    }
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean curTrack = item.isSameAs(currentTrack);
                        if (radio.cacheService.hasItem(key)) {
                            CacheItem cacheEntry = radio.cacheService.getItem(key);
                            // A download flag stays only when there is a connection and the track
                            // counts as cached; otherwise it is cleared, e.g. offline with a
                            // downloading entry gives putBoolean(key, false).
                            if (cacheEntry.isDownloading() && !(connected && radio.isTrackCached(key))) {
                                radio.cacheService.putBoolean(key, false);
                                refreshListNeeded = true;
                            }
                            CacheState state = cacheEntry.getState();
                            // Preloading only starts a download and does not set
                            // refreshListNeeded. It needs Wi-Fi, a QUEUED entry, and a
                            // downloadable item whose source is not local.
                            if (allowPreloading && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.getSource().isLocal()) {
                                    radio.cacheService.download(item.getUri(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // An entry marked PLAYING or STREAMING that is not the service's
                                // current track in this playlist is reset to STOPPED, so at most
                                // the current item keeps a playing mark.
                                if (!thisPlaylist || !curTrack) {
                                    radio.cacheService.putItem(key, CacheState.STOPPED);
                                    refreshListNeeded = true;
                                }
                            }
                        }
                        // The current track's state is written from the player even if the item
                        // had no cache entry yet. A stream that is playing gives STREAMING, other
                        // playback gives PLAYING, paused gives PAUSED, and a stopped player leaves
                        // the entry as it is.
                        if (thisPlaylist && curTrack) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.cacheService.putItem(key, CacheState.STREAMING);
                                    refreshListNeeded = true;
                                } else {
                                    radio.cacheService.putItem(key, CacheState.PLAYING);
                                    refreshListNeeded = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.cacheService.putItem(key, CacheState.PAUSED);
                                refreshListNeeded = true;
                            }
                        }
                    }
                }
                return refreshListNeeded;
            }
            int length = radio.playlist.size();
            for (int i = 0; i < length; i++) {
                if (isCancelled()) {
                    return refreshListNeeded;
                }
                AudioItem item = radio.playlist.getItem(i);
                if (item != null) {
                    String key = item.getUri();
                    // The download-flag check from the first pass is repeated here, because
                    // without an audio service there is no current track to compare against.
                    if (radio.cacheService.hasItem(key) && radio.cacheService.getItem(key).isDownloading() && !(connected && radio.isTrackCached(key))) {
                        radio.cacheService.putBoolean(key, false);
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
            // The cancel check is repeated here because the adapter must not be touched after
            // cancellation even if the pass already produced a result.
            if (!isCancelled() && refreshListNeeded) {
                BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
