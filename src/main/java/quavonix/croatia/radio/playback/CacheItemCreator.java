/*
 * Parcelable creator that rebuilds a CacheItem from a Parcel and allocates CacheItem arrays of the
 * requested size.
 */
package quavonix.croatia.radio.playback;

import android.os.Parcel;
import android.os.Parcelable;

final class CacheItemCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel p) {
		return new CacheItem(p);
	}

	@Override
	public final Object[] newArray(int size) {
		return new CacheItem[size];
	}
}
