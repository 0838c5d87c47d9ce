/*
 * Reconciles the cache service's per-item records with the network state and with what the audio
 * service is playing, then redraws the list if a record changed. doInBackground walks the
 * Radio28682 playlist on a worker thread and resets download flags that cannot complete. It also
 * starts queued downloads on Wi-Fi, stops stale playing entries and writes the current item's live
 * state. It returns whether a record was written. onPostExecute, on the UI thread, notifies the
 * adapter only for true and only when the task was not cancelled. The activity field has to be
 * assigned before execute, because doInBackground dereferences it.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask22 extends AsyncTask {

    Radio28682 activity;

    protected final Object doInBackground(Object params[]) {
        boolean update;
        // Without a playlist or a cache service there is nothing to reconcile, and the task
        // returns false.
        if (activity.playlist != null && activity.audioCacheService != null) {
            boolean connected = NetworkUtil.isConnected();
            boolean wifi = NetworkUtil.isWifiConnected();
            if (activity.audioService != null) {
                // playingPlaylist is true only when the service plays a playlist matching this
                // screen's. Otherwise playing is the empty item, so no entry is treated as
                // current.
                boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem playing = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                update = false;
                // isCancelled in the loop condition ends the walk early, and records already
                // written stay written.
                for (int j = 0; j < size && !isCancelled(); j++) {
                    AudioItem audio = activity.playlist.getItem(j);
                    if (audio != null) {
                        String key = audio.getUri();
                        boolean currentItem = audio.isSameAs(playing);
                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem item = activity.audioCacheService.getItem(key);
                            // A downloading entry is reset unless the device is connected and the
                            // screen reports the key as cached. For example, offline makes
                            // connected false, so every downloading entry is reset.
                            if (item.isDownloading() && !(connected && activity.isCached(key))) {
                                activity.audioCacheService.putBoolean(key, false);
                                update = true;
                            }
                            CacheState state = item.getState();
                            // Queued entries are downloaded only on Wi-Fi and only for
                            // downloadable, non-local sources. Starting a download does not set
                            // update.
                            if (wifi && state == CacheState.QUEUED) {
                                if (audio.isDownloadable() && !audio.getSource().isLocal()) {
                                    activity.audioCacheService.download(audio.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingPlaylist || !currentItem)) {
                                activity.audioCacheService.putItem(key, CacheState.STOPPED);
                                update = true;
                            }
                        }
                        // The current item gets STREAMING or PLAYING while the service plays, or
                        // PAUSED while it is paused. This is written even if the cache had no
                        // record for the key. In any other service state nothing is written.
                        if (playingPlaylist && currentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.putItem(key, CacheState.STREAMING);
                                    update = true;
                                } else {
                                    activity.audioCacheService.putItem(key, CacheState.PLAYING);
                                    update = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.putItem(key, CacheState.PAUSED);
                                update = true;
                            }
                        }
                    }
                }

            } else {
                // With no audio service only the download reset applies, and playback states are
                // left alone.
                int size = activity.playlist.size();
                update = false;
                int i = 0;
                while (i < size && !isCancelled()) {
                    AudioItem audio = activity.playlist.getItem(i);
                    if (audio != null) {
                        String key = audio.getUri();
                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem item = activity.audioCacheService.getItem(key);
                            if (item.isDownloading() && !(connected && activity.isCached(key))) {
                                activity.audioCacheService.putBoolean(key, false);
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
        // Cancellation after the background work finished still suppresses the redraw.
        if (!isCancelled() && refresh) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
