/*
 * Brings the cache service's per-track state in line with the playback and network state, in the
 * background, for each track of radio's playlist. With an audio service bound it clears stale
 * download flags, starts queued downloads on Wi-Fi, stops tracks marked playing or streaming that
 * are no longer current, and marks the current track; without one it only clears stale download
 * flags. doInBackground returns whether anything was written, and onPostExecute then refreshes the
 * list adapter on the UI thread. radio is not a constructor argument, so it must be assigned
 * before execute.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
    Radio28693 radio;

    @Override
    protected final Object doInBackground(final Object... params) {
        boolean result = false;
        // A missing playlist or cache service returns false with no work done.
        if (!(this.radio.playlist == null || this.radio.audioCacheService == null)) {
            boolean isNetworkConnected = NetworkUtil.isConnected();
            boolean isWifiConnected = NetworkUtil.isWifiConnected();
            if (this.radio.audioService != null) {
                boolean isCurrentPlaylist = this.radio.playlist.matches(this.radio.audioService.getPlaylist());
                // When the service plays another playlist, current is AudioItem.empty(), and
                // isCurrent is gated by isCurrentPlaylist below as well.
                AudioItem current = isCurrentPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = this.radio.playlist.size();
                int i = 0;
                boolean updated = false;
                // Cancellation is checked before each track, so cancel stops the loop between
                // tracks.
                while (i < trackCount && !this.isCancelled()) {
                    AudioItem track = this.radio.playlist.getItem(i);
                    if (track != null) {
                        String key = track.getUri();
                        boolean isCurrent = track.isSameAs(current);
                        if (this.radio.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = this.radio.audioCacheService.getItem(key);
                            // A downloading flag is cleared when there is no network or radio
                            // reports the key as not cached.
                            if (cacheItem.isDownloading() && (!isNetworkConnected || !this.radio.isCached(key))) {
                                this.radio.audioCacheService.putBoolean(key, false);
                                updated = true;
                            }
                            CacheState state = cacheItem.getState();
                            // Because of the else-if, a queued item on Wi-Fi never reaches the
                            // stop check in the same pass.
                            if (isWifiConnected && state == CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.getSource().isLocal()) {
                                    this.radio.audioCacheService.download(track.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                this.radio.audioCacheService.putItem(key, CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // updated becomes true on every pass while the current track plays or is
                        // paused, even if the stored state was already the same, so the adapter
                        // refreshes on each such run.
                        if (isCurrentPlaylist && isCurrent) {
                            if (this.radio.audioService.isPlaying()) {
                                if (this.radio.audioService.isStreaming()) {
                                    this.radio.audioCacheService.putItem(key, CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    this.radio.audioCacheService.putItem(key, CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if (this.radio.audioService.isPaused()) {
                                this.radio.audioCacheService.putItem(key, CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                    i++;
                }
                result = updated;
            } else {
                int trackCount = this.radio.playlist.size();
                boolean updated = false;
                for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                    AudioItem track = this.radio.playlist.getItem(i);
                    if (track != null) {
                        String key = track.getUri();
                        if (this.radio.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = this.radio.audioCacheService.getItem(key);
                            if (cacheItem.isDownloading() && (!isNetworkConnected || !this.radio.isCached(key))) {
                                this.radio.audioCacheService.putBoolean(key, false);
                                updated = true;
                            }
                        }
                    }
                }
                result = updated;
            }
        }
        return new Boolean(result);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object obj) {
        // Unboxes the result of doInBackground; the adapter is refreshed only if something changed
        // and the task was not cancelled.
        Boolean updated = (Boolean) obj;
        if (!this.isCancelled() && updated) {
            BaseAdapter adapter = (BaseAdapter) this.radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
