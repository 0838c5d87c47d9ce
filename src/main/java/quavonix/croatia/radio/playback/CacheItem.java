package quavonix.croatia.radio.playback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the audio cache knows of one URI: its saved position (index), its state, whether it is
 * downloading, and the path of its cached file.
 */
public final class CacheItem implements Parcelable {
	public static final Parcelable.Creator CREATOR = new CacheItemCreator();
	/**
	 * Built from a builder left at its defaults; empty() returns this same instance every time.
	 */
	private static final CacheItem EMPTY = new CacheItemBuilder().build();

	final int index;
	final CacheState type;
	final boolean loaded;
	final String path;

	CacheItem(CacheItemBuilder builder) {
		index = builder.index;
		type = builder.type;
		loaded = builder.loaded;
		path = builder.path;
	}

	/**
	 * Fields are read in the order writeToParcel writes them: index, state name, flag as int,
	 * path.
	 */
	CacheItem(Parcel in) {
		index = in.readInt();
		String state = in.readString();
		// A null state round-trips as null; a name with no matching constant throws
		// IllegalArgumentException.
		type = (state != null) ? CacheState.valueOf(state) : null;
		loaded = in.readInt() != 0;
		path = in.readString();
	}

	static CacheItem empty() {
		return EMPTY;
	}

	CacheState getState() {
		return type;
	}

	boolean isDownloading() {
		return loaded;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(index);
		out.writeString((type != null) ? type.name() : null);
		// Written as 1 or 0; any non-zero value reads back as true.
		out.writeInt(loaded ? 1 : 0);
		out.writeString(path);
	}
}
