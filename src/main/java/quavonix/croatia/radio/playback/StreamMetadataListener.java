package quavonix.croatia.radio.playback;

/**
 * Called back on the main thread by UrlLoadTask with the SHOUTcast status of a live stream's server:
 * StreamMetadata.empty() when it could not be read.
 */
public interface StreamMetadataListener {
	void onMetadata(StreamMetadata metadata);
}
