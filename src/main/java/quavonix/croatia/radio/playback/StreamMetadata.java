package quavonix.croatia.radio.playback;

/**
 * The status line of a SHOUTcast v1 server's /7.html page. Status 0 means the stream is offline.
 */
public final class StreamMetadata {
	/**
	 * A single shared instance, so callers test for it with ==; all counts are 0 and the
	 * description is empty.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String description;

	/**
	 * The fields in the order of the status line.
	 */
	StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String description) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.description = description;
	}

	/**
	 * What a failed lookup gives; compared by reference.
	 */
	static StreamMetadata empty() {
		// Always returns the same object, so a reference comparison is enough.
		return EMPTY;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getStatus() {
		return status;
	}

	/**
	 * A source is connected to the server.
	 */
	boolean isOnline() {
		// Any nonzero status counts as online, not only 1.
		return status != 0;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getBitrate() {
		return bitrate;
	}

	/**
	 * The song title the stream is playing.
	 */
	String getDescription() {
		return description;
	}
}
