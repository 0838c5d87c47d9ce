/*
 * Runs in the background to bring each playlist item's cache record in line with the network and
 * the player, then has the list redraw if anything changed. doInBackground walks the shared
 * radio.playlist. It clears download flags, resets stale PLAYING or STREAMING marks to STOPPED,
 * starts downloads of queued items while online, and marks the current item from the player's
 * state. It returns true only if it wrote at least one record. onPostExecute then notifies the
 * list adapter. The radio field must be assigned before execute, because there is no constructor.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio28691CacheRefreshTask extends AsyncTask {

	@Override
	protected final Object doInBackground(Object params[]) {
		boolean dataChanged;
		
		if(radio.playlist == null || radio.audioCacheService == null) {
			if(radio.playlist != null) {
				AudioCacheService cacheService = radio.audioCacheService;
			}
			
			// With no playlist or no cache service, nothing can be reconciled, so the task reports
			// no change.
			dataChanged = false;
		} else {
			boolean isWifiConnected = NetworkUtil.isWifiConnected();
			boolean isOnline = NetworkUtil.isConnected();
			
			if(radio.audioService != null) {
				// The player's current item counts only when the player holds an equivalent
				// playlist. Otherwise AudioItem.empty() is compared instead, and the false
				// playlistsEqual keeps every item from being treated as current.
				boolean playlistsEqual = radio.playlist.matches(radio.audioService.getPlaylist());

				AudioItem streamInfo;
				dataChanged = false;
				
				if(playlistsEqual) {
					streamInfo = radio.audioService.getCurrentItem();
				} else {
					streamInfo = AudioItem.empty();
				}
				
				int i = 0;
				int size = radio.playlist.size();
				
				// The loop checks isCancelled on each pass, so a cancelled run stops early.
				// Records it has already written are kept.
				while (i < size && !isCancelled()) {
					AudioItem audioItem = radio.playlist.getItem(i);

					if(audioItem != null) {
						String s = audioItem.getUri();
						
						boolean isCurrent = audioItem.isSameAs(streamInfo);
						
						if(radio.audioCacheService.hasItem(s)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(s);

							// A download flag is cleared when Wi-Fi is down or radio.isCached
							// reports false. For example, an item downloading over mobile data
							// gets putBoolean(false).
							if(cacheItem.isDownloading() && (!isWifiConnected || !radio.isCached(s))) {
								radio.audioCacheService.putBoolean(s, false);
								dataChanged = true;
							}
							
							CacheState cacheState = cacheItem.getState();

							// If the device is offline or the item is not QUEUED, only a PLAYING
							// or STREAMING mark on an item that isn't the player's current one is
							// reset. If it is online and QUEUED, the download starts unless the
							// item isn't downloadable or its source is live.
							if(!isOnline || cacheState != CacheState.QUEUED) {
								if(cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
									if(!playlistsEqual || !isCurrent) {
										radio.audioCacheService.putItem(s, CacheState.STOPPED);
										dataChanged = true;
									}
								}
							} else if(audioItem.isDownloadable() && !audioItem.getSource().isLive()) {
								radio.audioCacheService.download(audioItem.getUri(), false, false);
							}
						}
						
						// The current item is marked STREAMING or PLAYING while the player plays,
						// or PAUSED while it is paused. A stopped player leaves the mark
						// unchanged. This also runs for items without a cache record.
						if(playlistsEqual && isCurrent) {
							if(radio.audioService.isPlaying()) {
								if(radio.audioService.isStreaming()) {
									radio.audioCacheService.putItem(s, CacheState.STREAMING);
									dataChanged = true;
								} else {
									radio.audioCacheService.putItem(s, CacheState.PLAYING);
									dataChanged = true;
								}
							} else if(radio.audioService.isPaused()) {
								radio.audioCacheService.putItem(s, CacheState.PAUSED);
								dataChanged = true;
							}
						}
					}
					
					i++;
				}
			} else {
				// Without the playback service, only the download-flag cleanup runs.
				dataChanged = false;
				
				int i = 0;
				int size = radio.playlist.size();

				while (i < size && !isCancelled()) {
					AudioItem audioItem = radio.playlist.getItem(i);

					if(audioItem != null) {
						String s = audioItem.getUri();
						
						if(radio.audioCacheService.hasItem(s)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(s);

							if(cacheItem.isDownloading() && ( !isWifiConnected || !radio.isCached(s))) {
								radio.audioCacheService.putBoolean(s, false);
								dataChanged = true;
							}
						}
					}

					i++;
				}
			}
		}
		return new Boolean(dataChanged);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean dataChanged = (Boolean)result;
		
		// A cancelled task, or one that found no changes, skips the redraw.
		if(!isCancelled() && dataChanged) {
			BaseAdapter listAdapter = (BaseAdapter)radio.getListAdapter();
			
			if(listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

  Radio28691 radio;
}
