/*
 * Background task that brings each playlist item's cache entry in line with the player. It calls
 * putBoolean(id, false) on in-progress downloads unless the device is connected and isCached
 * holds, starts queued downloads on Wi-Fi, and marks the current item playing, streaming or paused
 * while resetting others to stopped. With no player service it only does the download check. It
 * returns whether any entry was written, so onPostExecute can redraw the list on the UI thread.
 * The radio field has no constructor and is read without a null check, so it must be set before
 * execute.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask2 extends AsyncTask {

	/* package */ Radio28672 radio;

	@Override
	protected Object doInBackground(Object[] notUsed) {
		boolean metaChanged = false;
		if (radio.playlist != null && radio.cacheService != null) {
			boolean connected = NetworkUtil.isConnected();
			boolean downloadAllowed = NetworkUtil.isWifiConnected();
			if (radio.audioService != null) {
				boolean same = radio.playlist.matches(radio.audioService.getPlaylist());
				// When the service holds a different playlist, each item is compared with an empty
				// item instead of the one that is playing.
				AudioItem current = same ? radio.audioService.getCurrentItem() : AudioItem.empty();
				int count = radio.playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = radio.playlist.getItem(i);
					if (item != null) {
						String id = item.getUri();
						boolean isCurrent = item.isSameAs(current);
						if (radio.cacheService.hasItem(id)) {
							CacheItem cacheItem = radio.cacheService.getItem(id);
							if (cacheItem.isDownloading()) {
								// Protected items are kept while connected
								boolean delete = true;
								if (connected && Radio28672.isCached(radio, id)) {
									delete = false;
								}
								if (delete) {
									radio.cacheService.putBoolean(id, false);
									metaChanged = true;
								}
							}
							CacheState state = cacheItem.getState();
							// Downloads start only on Wi-Fi, and only for queued entries whose
							// item is downloadable and not from a local source.
							if (downloadAllowed && state == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.getSource().isLocal()) {
									radio.cacheService.download(item.getUri(), false, false);
								}
							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!same || !isCurrent)) {
								radio.cacheService.putItem(id, CacheState.STOPPED);
								metaChanged = true;
							}
						}
						// This runs whether or not hasItem was true for the id; a current item
						// that is neither playing nor paused keeps its state.
						if (same && isCurrent) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.cacheService.putItem(id, CacheState.STREAMING);
									metaChanged = true;
								} else {
									radio.cacheService.putItem(id, CacheState.PLAYING);
									metaChanged = true;
								}
							} else if (radio.audioService.isPaused()) {
								radio.cacheService.putItem(id, CacheState.PAUSED);
								metaChanged = true;
							}
						}
					}
				}
			} else {
				// With no player service only the download check runs, and play states are left as
				// they are.
				int count = radio.playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = radio.playlist.getItem(i);
					if (item != null) {
						String id = item.getUri();
						if (radio.cacheService.hasItem(id) && radio.cacheService.getItem(id).isDownloading()) {
							boolean delete = true;
							if (connected && Radio28672.isCached(radio, id)) {
								delete = false;
							}
							if (delete) {
								radio.cacheService.putBoolean(id, false);
								metaChanged = true;
							}
						}
					}
				}
			}
		}
		// The boxed result is true if any cache entry was written during the loop.
		return new Boolean(metaChanged);
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Object res) {
		Boolean metaChanged = (Boolean) res;
		// The list adapter is redrawn only when an entry changed and the task was not cancelled.
		if (!isCancelled() && metaChanged) {
			BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
}
