package quavonix.croatia.radio.playback;

/**
 * Called back on the main thread by MetadataTask and StreamLoadTask with the tags of a file:
 * TrackInfo.empty() when they could not be read.
 */
public interface TrackInfoListener {
	/**
	 * A failed read arrives as TrackInfo.empty(), so check for it before using the tags.
	 */
	void onTrackInfo(TrackInfo info);
}
