package quavonix.croatia.radio.playback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or station of a playlist. Immutable; AudioItemBuilder makes changed copies. Every
 * string is empty rather than null, and two items are the same track when their URIs are equal.
 */
public final class AudioItem implements Parcelable {
	public static final Parcelable.Creator CREATOR = new AudioItemCreator();
	/**
	 * Shared, so empty() always returns the same instance.
	 */
	private static final AudioItem EMPTY = new AudioItemBuilder().build();

	final String title;
	final String url;
	final String id;
	final SourceType type;
	final String album;
	final String artist;
	final String artUrl;
	final int duration;
	final String description;

	AudioItem(AudioItemBuilder builder) {
		title = builder.title;
		url = builder.url;
		id = builder.id;
		type = builder.type;
		album = builder.album;
		artist = builder.artist;
		artUrl = builder.artUrl;
		duration = builder.duration;
		description = builder.description;
	}

	AudioItem(Parcel in, byte unused) {
		title = in.readString();
		url = in.readString();
		id = in.readString();
		// The source is parcelled by name; a name SourceType does not have makes valueOf throw
		// IllegalArgumentException.
		type = SourceType.valueOf(in.readString());
		album = in.readString();
		artist = in.readString();
		artUrl = in.readString();
		duration = in.readInt();
		description = in.readString();
	}

	/**
	 * The item that no list holds: it matches no track.
	 */
	static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Null-safe: false when either item is missing.
	 */
	static boolean isSameTrack(AudioItem first, AudioItem second) {
		// isSameTrack(null, x) and isSameTrack(x, null) are both false.
		return (first != null) && first.isSameAs(second);
	}

	boolean isSameAs(AudioItem other) {
		// Only URIs count: two items with different titles and the same URI are the same track.
		return (other != null) && url.equals(other.url);
	}

	String getUri() {
		return url;
	}

	String getTitle() {
		return title;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	/**
	 * Items carry no year: the year of a file comes from its metadata.
	 */
	String getYear() {
		return "";
	}

	String getDescription() {
		return description;
	}

	SourceType getSource() {
		return type;
	}

	boolean isAsset() {
		return type.isLocal();
	}

	boolean isDownloadable() {
		// Only the URI source counts as downloadable; local and live sources do not.
		return type == SourceType.URI;
	}

	/**
	 * Stations are named by their stream: their URI goes with the now-playing text.
	 */
	boolean hasName() {
		return type.isLive();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The fields must stay in the order the Parcel constructor reads them.
		out.writeString(title);
		out.writeString(url);
		out.writeString(id);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(artUrl);
		out.writeInt(duration);
		out.writeString(description);
	}
}
