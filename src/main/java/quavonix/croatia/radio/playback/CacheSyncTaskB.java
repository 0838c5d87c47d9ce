/*
 * Background pass that brings the cache entries for a Radio28704 activity's mPlaylist in line with
 * network and playback state, and returns whether any entry changed. Items without a cache entry
 * skip the cache steps. With mAudioService bound, it also starts queued downloads on Wi-Fi and
 * rewrites playback marks. onPostExecute redraws the list only when an entry changed and the task
 * was not cancelled.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTaskB extends AsyncTask<Object, String, Object> {

	/**
	 * The caller must assign this before execute(); doInBackground reads it without a null check.
	 */
	Radio28704 activity;

	@Override
	protected void onCancelled() {
	}

	@Override
	protected Object doInBackground(Object[] args) {
		// This becomes true on each cache write that should redraw rows; a download started here
		// leaves it unchanged.
		Boolean result = false;

		if (activity.mPlaylist != null
				&& activity.audioCacheService != null) {
			// Connectivity is read once before the loop, so a change mid-pass takes effect on the
			// next run.
			final boolean isConnected = NetworkUtil.isConnected();
			final boolean isWifi = NetworkUtil.isWifiConnected();
			String itemId;
			boolean forService;
			boolean isCurrent;
			CacheState state;
			AudioItem item;
			int limit;

			if (activity.mAudioService != null) {
				// forService is true when mAudioService plays this same playlist. When it is
				// false, the current-item checks never apply, so any PLAYING or STREAMING entry
				// becomes STOPPED.
				forService = activity.mPlaylist.matches(activity.mAudioService
						.getPlaylist());

				AudioItem playing = null;
				if (forService) {
					playing = activity.mAudioService.getCurrentItem();
				} else {
					playing = AudioItem.empty();
				}

				limit = activity.mPlaylist.size();
				for (int i = 0; i < limit && !isCancelled(); i++) {
					item = activity.mPlaylist.getItem(i);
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
							// triggers a download. Off Wi-Fi, the same entry reaches the else-if,
							// fails it, and keeps its state.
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
							// This is reached even for items without a cache entry. A current item
							// that is neither playing nor paused keeps its previous mark.
							if (isCurrent) {
								if (activity.mAudioService.isPlaying()) {
									if (activity.mAudioService.isStreaming()) {
										activity.audioCacheService.putItem(itemId,
												CacheState.STREAMING);
										result = true;
									} else {
										activity.audioCacheService.putItem(itemId,
												CacheState.PLAYING);
										result = true;
									}
								} else if (activity.mAudioService.isPaused()) {
									activity.audioCacheService.putItem(itemId,
											CacheState.PAUSED);
									result = true;
								}
							}
						}

					}
				}
			} else {
				// Without mAudioService, only the download unlock step runs; downloads and
				// playback marks stay as they are.
				limit = activity.mPlaylist.size();
				for (int i = 0; i < limit && !isCancelled(); i++) {
					item = activity.mPlaylist.getItem(i);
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
