package quavonix.croatia.radio.playback;

/**
 * State of an item in the audio cache: the download states written by the cache service, and the
 * playback states written by the screens.
 */
enum CacheState {
	/**
	 * CacheItem parcels these by name, so renaming a constant makes parcels that hold the old name
	 * fail to read.
	 */
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR,
	READY,
	STREAMING,
	PLAYING,
	PAUSED,
	STOPPED
}
