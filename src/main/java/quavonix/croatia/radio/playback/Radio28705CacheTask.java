/*
 * Brings the cache service's per-item records in line with the activity's playlist and the
 * playback service, working off the main thread. For each playlist entry it clears download flags,
 * may start Wi-Fi downloads of queued items, and rewrites playing states. onPostExecute then
 * refreshes the list adapter, but only if something was written. The loop stops when the task is
 * cancelled, and a cancelled task never touches the adapter.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio28705CacheTask extends AsyncTask<Object, Void, Boolean> {
    
    Radio28705CacheTask() {
    }
    
    /**
     * The caller must set this before execute, because the constructor leaves it null and both
     * callbacks dereference it.
     */
    Radio28705 radio;
    
    @Override
    protected final Boolean doInBackground(final Object... params) {
      boolean changed = false;
      // Without both a playlist and a cache service, no record is written and the task returns
      // false.
      if (radio.playlist == null || radio.audioCacheService == null) {
        if (radio.playlist != null) {
          AudioCacheService cacheService = radio.audioCacheService;
        }
      } else {
        // Network state is read once, so every item in one pass sees the same connected and Wi-Fi
        // values.
        boolean connected = NetworkUtil.isConnected();
        boolean wifi = NetworkUtil.isWifiConnected();
        if (radio.audioService != null) {
          // When the service holds a different playlist, no entry counts as current, so every
          // PLAYING or STREAMING record becomes STOPPED.
          boolean equalLists = radio.playlist.matches(radio.audioService.getPlaylist());
          AudioItem item = equalLists ? radio.audioService.getCurrentItem() : AudioItem.empty();
          int size = radio.playlist.size();
          for(int x=0; x<size && !isCancelled(); x++) {
            AudioItem zItem = radio.playlist.getItem(x);
            if (zItem != null) {
              String key = zItem.getUri();
              boolean isPlaying = zItem.isSameAs(item);
              if (radio.audioCacheService.hasItem(key)) {
                CacheItem cItem = radio.audioCacheService.getItem(key);
                // Complete items have their flag cleared, except protected items while connected.
                if (cItem.isDownloading()) {
                  // While connected, only items that isCached reports as not cached lose the flag;
                  // while offline, every downloading item loses it.
                  if (connected) {
                    if (!radio.isCached(key)) {
                      radio.audioCacheService.putBoolean(key, false);
                      changed = true;
                    }
                  } else {
                    radio.audioCacheService.putBoolean(key, false);
                    changed = true;
                  }
                }
                CacheState state = cItem.getState();
                // On Wi-Fi, queued cacheable items that are not local get a download
                // call.
                if (wifi && state == CacheState.QUEUED) {
                  if (zItem.isDownloadable() && !zItem.getSource().isLocal()) {
                    radio.audioCacheService.download(zItem.getUri(), false, false);
                  }
                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                  if (!equalLists || !isPlaying) {
                    radio.audioCacheService.putItem(key, CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // This runs even without a cache record: STREAMING or PLAYING while playing, PAUSED
              // while paused, nothing otherwise.
              if (equalLists && isPlaying) {
                if (radio.audioService.isPlaying()) {
                  if (radio.audioService.isStreaming()) {
                    radio.audioCacheService.putItem(key, CacheState.STREAMING);
                    changed = true;
                  } else {
                    radio.audioCacheService.putItem(key, CacheState.PLAYING);
                    changed = true;
                  }
                } else if (radio.audioService.isPaused()) {
                  radio.audioCacheService.putItem(key, CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // With no playback service, only download flags are cleared.
          int size = radio.playlist.size();
          for(int x=0; x<size && !isCancelled(); x++) {
            AudioItem zItem = radio.playlist.getItem(x);
            if (zItem != null) {
              String key = zItem.getUri();
              if (radio.audioCacheService.hasItem(key)) {
                CacheItem cItem = radio.audioCacheService.getItem(key);
                if (cItem.isDownloading()) {
                  if (connected) {
                    if (!radio.isCached(key)) {
                      radio.audioCacheService.putBoolean(key, false);
                      changed = true;
                    }
                  } else {
                    radio.audioCacheService.putBoolean(key, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onPostExecute(final Boolean result) {
      // Skipped after cancellation or when the result is false, so an unchanged pass does not
      // redraw the list.
      if (!isCancelled() && result) {
        BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected final void onCancelled() {
    }
    
  }
