/*
 * Keeps the cache records for the Radio28681 playlist in step with connectivity and playback, off
 * the UI thread. For each item it resets a download flag that cannot complete and starts queued
 * downloads on Wi-Fi. It also marks playing or streaming entries other than the current one as
 * STOPPED and records the current item's live state. The boolean result tells onPostExecute
 * whether to call notifyDataSetChanged, which happens only when the task was not cancelled.
 * activity has to be set before execute, since doInBackground reads it without a check.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask5 extends AsyncTask {

    Radio28681 activity;

    protected final Object doInBackground(Object params[]) {
        boolean update;
        // If either the playlist or the cache service is missing, the result is false and no
        // record is touched.
        if (activity.playlist != null && activity.cacheService != null) {
            boolean connected = NetworkUtil.isConnected();
            boolean wifi = NetworkUtil.isWifiConnected();
            if (activity.audioService != null) {
                boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                // When the service plays a different playlist, playing is the empty item and
                // isSameAs matches nothing, so every live entry is stopped.
                AudioItem playing = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                update = false;
                // The loop stops as soon as the task is cancelled. Partial changes are kept, but
                // the list is not redrawn.
                for (int j = 0; j < size && !isCancelled(); j++) {
                    AudioItem audio = activity.playlist.getItem(j);
                    if (audio != null) {
                        String key = audio.getUri();
                        boolean currentItem = audio.isSameAs(playing);
                        if (activity.cacheService.hasItem(key)) {
                            CacheItem item = activity.cacheService.getItem(key);
                            // Example: connected is true but isTrackCached(key) is false, so the
                            // downloading entry is reset and update becomes true.
                            if (item.isDownloading() && !(connected && activity.isTrackCached(key))) {
                                activity.cacheService.putBoolean(key, false);
                                update = true;
                            }
                            CacheState state = item.getState();
                            // Queued items start downloading only on Wi-Fi, and only if they are
                            // downloadable and not local. This does not count as a change.
                            if (wifi && state == CacheState.QUEUED) {
                                if (audio.isDownloadable() && !audio.getSource().isLocal()) {
                                    activity.cacheService.download(audio.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingPlaylist || !currentItem)) {
                                activity.cacheService.putItem(key, CacheState.STOPPED);
                                update = true;
                            }
                        }
                        // The service decides the current item's state: STREAMING or PLAYING while
                        // playing, PAUSED while paused. The write happens even without an existing
                        // record.
                        if (playingPlaylist && currentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.putItem(key, CacheState.STREAMING);
                                    update = true;
                                } else {
                                    activity.cacheService.putItem(key, CacheState.PLAYING);
                                    update = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.putItem(key, CacheState.PAUSED);
                                update = true;
                            }
                        }
                    }
                }

            } else {
                // With no audio service there is no current item, so only the download flags are
                // checked.
                int size = activity.playlist.size();
                update = false;
                int i = 0;
                while (i < size && !isCancelled()) {
                    AudioItem audio = activity.playlist.getItem(i);
                    if (audio != null) {
                        String key = audio.getUri();
                        if (activity.cacheService.hasItem(key)) {
                            CacheItem item = activity.cacheService.getItem(key);
                            if (item.isDownloading() && !(connected && activity.isTrackCached(key))) {
                                activity.cacheService.putBoolean(key, false);
                                update = true;
                            }
                        }
                    }
                    i++;
                }
            }
        } else {
            update = false;
        }

        return new Boolean(update);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object obj) {
        Boolean refresh = (Boolean) obj;
        // refresh is unboxed here and is never null, because doInBackground returns a Boolean on
        // every path.
        if (!isCancelled() && refresh) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
