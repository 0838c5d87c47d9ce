/*
 * Background pass that brings the cache entries for a Radio28703 activity's playlist in line with
 * network and playback state, and returns whether any entry changed. Items without a cache entry
 * skip the cache steps. With an audio service bound, it also starts queued downloads on Wi-Fi and
 * rewrites playback marks. onPostExecute redraws the list only when an entry changed and the task
 * was not cancelled.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask10 extends AsyncTask<Object, String, Object> {

	/**
	 * The caller must set this before execute(); doInBackground dereferences it without a null
	 * check.
	 */
	Radio28703 activity;

	@Override
	protected void onCancelled() {
	}

	@Override
	protected Object doInBackground(Object[] args) {
		// This turns true on every cache write that should redraw rows; a download started here
		// does not set it.
		Boolean result = false;

		if (activity.playlist != null
				&& activity.audioCacheService != null) {
			// Network state is sampled once up front, so a change during the loop is only seen on
			// the next run.
			final boolean isConnected = NetworkUtil.isConnected();
			final boolean isWifi = NetworkUtil.isWifiConnected();
			String itemId;
			boolean forService;
			boolean isCurrent;
			CacheState state;
			AudioItem item;
			int limit;

			if (activity.audioService != null) {
				// forService is true when the service plays this same playlist. When it is false,
				// the current-item checks below never apply, so every PLAYING or STREAMING entry
				// is reset to STOPPED.
				forService = activity.playlist.matches(activity.audioService
						.getPlaylist());

				AudioItem playing = null;
				if (forService) {
					playing = activity.audioService.getCurrentItem();
				} else {
					playing = AudioItem.empty();
				}

				limit = activity.playlist.size();
				for (int i = 0; i < limit && !isCancelled(); i++) {
					item = activity.playlist.getItem(i);
					if (item != null) {
						itemId = item.getUri();
						isCurrent = item.isSameAs(playing);
						if (activity.audioCacheService.hasItem(itemId)) { // check
																		// only
																		// items
																		// with
																		// related
																		// cache
																		// data
																		// instances
							CacheItem cacheItem = activity.audioCacheService
									.getItem(itemId);

							// unlock items not in play queue anymore
							if (cacheItem.isDownloading()) {
								if (!isConnected
										|| !activity.isCached(
												itemId)) {
									activity.audioCacheService.putBoolean(itemId,
											false);
									result = true;
								}
							}

							// start download for queued items
							state = cacheItem.getState();
							// Example: on Wi-Fi, a QUEUED entry for a downloadable, non-local item
							// starts a download. Off Wi-Fi, a QUEUED entry falls to the else-if,
							// fails it, and stays unchanged.
							if (isWifi && state == CacheState.QUEUED) {
								if (item.isDownloadable()
										&& !item.getSource().isLocal()) {
									activity.audioCacheService.download(item.getUri(),
											false, false);
								}
							}
							
							// stop stream cached items
							else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
									&& !(forService && isCurrent)) {
								activity.audioCacheService.putItem(itemId,
										CacheState.STOPPED);
								result = true;
							}

						}

						// check playing?
						if (forService) {
							// This runs whether or not the item had a cache entry. A current item
							// that is neither playing nor paused keeps whatever state it had.
							if (isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.putItem(itemId,
												CacheState.STREAMING);
										result = true;
									} else {
										activity.audioCacheService.putItem(itemId,
												CacheState.PLAYING);
										result = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.putItem(itemId,
											CacheState.PAUSED);
									result = true;
								}
							}
						}

					}
				}
			} else {
				// With no audio service, only the download unlock runs; no download starts and no
				// playback mark changes.
				limit = activity.playlist.size();
				for (int i = 0; i < limit && !isCancelled(); i++) {
					item = activity.playlist.getItem(i);
					if (item != null) {
						itemId = item.getUri();

						if (activity.audioCacheService.hasItem(itemId)) { // check
																		// only
																		// items
																		// with
																		// related
																		// cache
																		// data
																		// instances
							CacheItem cacheItem = activity.audioCacheService
									.getItem(itemId);

							// unlock items not in play queue anymore
							if (cacheItem.isDownloading()) {
								if (!isConnected
										|| !activity.isCached(
												itemId)) {
									activity.audioCacheService.putBoolean(itemId,
											false);
									result = true;
								}
							}

						}

					}
				}
			}
		}

		return new Boolean(result);
	}

	@Override
	protected void onPostExecute(Object result) {
		if (!isCancelled()) {
			if (((Boolean) result).booleanValue()) {
				BaseAdapter adapter = (BaseAdapter) activity
						.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
