package quavonix.croatia.radio.playback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates {@link AudioCacheMap} objects and arrays of them from a {@link Parcel}.
 */
final class AudioCacheMapCreator implements Parcelable.Creator {
    /**
     * The byte argument only selects the Parcel constructor of AudioCacheMap.
     */
    @Override
    public Object createFromParcel(Parcel source) {
        return new AudioCacheMap(source, (byte) 0);
    }

    @Override
    public Object[] newArray(int size) {
        // The returned array holds nulls.
        return new AudioCacheMap[size];
    }
}
