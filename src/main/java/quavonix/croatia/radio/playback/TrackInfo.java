package quavonix.croatia.radio.playback;

/**
 * The tags of an audio file, as MediaMetadataRetriever reads them. Missing tags are empty.
 */
public final class TrackInfo {
	/**
	 * A shared instance with all fields empty, so == tells a failed read from a real file with
	 * empty tags.
	 */
	private static final TrackInfo EMPTY = new TrackInfo("", "", "", "", "", "");

	final String title;
	final String artist;
	final String album;
	final String year;
	final String duration;
	final String genre;

	TrackInfo(String title, String artist, String album, String year, String duration, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.duration = duration;
		this.genre = genre;
	}

	/**
	 * What a failed read gives; compared by reference.
	 */
	static TrackInfo empty() {
		// Always the same object, so a reference comparison is enough.
		return EMPTY;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}
