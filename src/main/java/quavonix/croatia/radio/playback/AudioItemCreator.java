package quavonix.croatia.radio.playback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates {@link AudioItem} objects and arrays of them from a {@link Parcel}.
 */
final class AudioItemCreator implements Parcelable.Creator {
    /**
     * The byte argument only selects the Parcel constructor of AudioItem.
     */
    @Override
    public Object createFromParcel(Parcel source) {
        return new AudioItem(source, (byte) 0);
    }

    @Override
    public Object[] newArray(int size) {
        return new AudioItem[size];
    }
}
