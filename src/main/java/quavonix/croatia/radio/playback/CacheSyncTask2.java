package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles cache entries with the playlist in the background and reports whether any cache
 * metadata changed.
 */
final class CacheSyncTask2 extends AsyncTask {

	/* package */ Radio28672 radio;

	@Override
	protected Object doInBackground(Object[] notUsed) {
		boolean metaChanged = false;
		if (radio.playlist != null && radio.audioCacheService != null) {
			boolean connected = NetworkUtil.isConnected();
			boolean downloadAllowed = NetworkUtil.isDownloadAllowed();
			if (radio.audioService != null) {
				// The current item counts only when the service plays this same playlist;
				// otherwise an empty item never matches.
				boolean same = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
				AudioItem current = same ? radio.audioService.getCurrentItem() : AudioItem.empty();
				int count = radio.playlist.size();
				for (int i = 0; i < count; i++) {
					// Cancellation is checked per item, so a cancelled run may leave only part of
					// the playlist updated.
					if (isCancelled()) {
						break;
					}
					AudioItem item = radio.playlist.getItemAt(i);
					if (item != null) {
						String id = item.getId();
						boolean isCurrent = item.isSameAs(current);
						if (radio.audioCacheService.hasItem(id)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(id);
							// Complete items get putBoolean(id, false) unless connected and
							// protected, so offline even protected items are included.
							if (cacheItem.isComplete()) {
								// Protected items are kept while connected
								boolean delete = true;
								if (connected && Radio28672.isProtectedItem(radio, id)) {
									delete = false;
								}
								if (delete) {
									radio.audioCacheService.putBoolean(id, false);
									metaChanged = true;
								}
							}
							CacheState state = cacheItem.getState();
							// Queued items start downloading only when downloading is allowed, the
							// item is cacheable and its policy is not allowed.
							if (downloadAllowed && state == CacheState.QUEUED) {
								if (item.isCacheable() && !item.getCachePolicy().isAllowed()) {
									radio.audioCacheService.download(item.getId(), false, false);
								}
							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!same || !isCurrent)) {
								radio.audioCacheService.putItem(id, CacheState.STOPPED);
								metaChanged = true;
							}
						}
						// The current item is marked from live service state even when it has no
						// cache entry yet.
						if (same && isCurrent) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.putItem(id, CacheState.STREAMING);
									metaChanged = true;
								} else {
									radio.audioCacheService.putItem(id, CacheState.PLAYING);
									metaChanged = true;
								}
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.putItem(id, CacheState.PAUSED);
								metaChanged = true;
							}
						}
					}
				}
			} else {
				// Without a player service only the completed-item pass runs; no states are
				// changed.
				int count = radio.playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = radio.playlist.getItemAt(i);
					if (item != null) {
						String id = item.getId();
						if (radio.audioCacheService.hasItem(id) && radio.audioCacheService.getItem(id).isComplete()) {
							boolean delete = true;
							if (connected && Radio28672.isProtectedItem(radio, id)) {
								delete = false;
							}
							if (delete) {
								radio.audioCacheService.putBoolean(id, false);
								metaChanged = true;
							}
						}
					}
				}
			}
		}
		// The result is boxed because this raw AsyncTask returns Object.
		return new Boolean(metaChanged);
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Object res) {
		Boolean metaChanged = (Boolean) res;
		// The list is redrawn only for an uncancelled run that changed something.
		if (!isCancelled() && metaChanged) {
			BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
}
