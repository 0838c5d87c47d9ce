package quavonix.croatia.radio.playback;

/**
 * What an item's URI points at; the names are the type codes of a screen's track_types array.
 */
enum SourceType {
	/** A remote file, played by URL and cacheable. */
	URI,
	/** A live stream (SHOUTcast): no cache, ringtone or file metadata. */
	STREAM,
	/** A file bundled in the app's assets, under the playlist folder. */
	ASSET;

	/**
	 * Only STREAM is live and only ASSET is local; URI is neither.
	 */
	boolean isLive() {
		return this == STREAM;
	}

	boolean isLocal() {
		return this == ASSET;
	}
}
