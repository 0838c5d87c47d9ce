/*
 * Each setter stores one tag and returns this builder, so calls can be chained; build() may be
 * called with any number of tags left unset.
 */
package quavonix.croatia.radio.playback;

/**
 * Collects the tags MetadataTask reads into a TrackInfo. A tag the retriever does not find (null)
 * becomes "".
 */
final class MetadataBuilder {
	private String title;
	private String artist;
	private String album;
	private String year;
	private String duration;
	private String genre;

	MetadataBuilder title(String title) {
		this.title = title;
		return this;
	}

	MetadataBuilder artist(String artist) {
		this.artist = artist;
		return this;
	}

	MetadataBuilder album(String album) {
		this.album = album;
		return this;
	}

	MetadataBuilder year(String year) {
		this.year = year;
		return this;
	}

	MetadataBuilder duration(String duration) {
		this.duration = duration;
		return this;
	}

	MetadataBuilder genre(String genre) {
		this.genre = genre;
		return this;
	}

	TrackInfo build() {
		// The six values go to TrackInfo in the order title, artist, album, year, duration, genre,
		// which must match that constructor's parameter order.
		return new TrackInfo(orEmpty(title), orEmpty(artist), orEmpty(album), orEmpty(year), orEmpty(duration), orEmpty(genre));
	}

	private static String orEmpty(String tag) {
		// For example, album(null) followed by build() gives an album of "", the same as never
		// calling album() at all.
		return (tag != null) ? tag : "";
	}
}
