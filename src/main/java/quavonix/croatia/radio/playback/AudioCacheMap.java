/*
 * Keeps a cache record for each URI in a HashMap and derives each URI's file location from the
 * cache directory. Records are CacheItems replaced whole: every put copies the stored item, or a
 * new NONE item, into a builder, changes one or two fields and stores the rebuilt item, so fields
 * that are not written are kept. Only putItem and putStateItem tell the listener. The parcel form
 * is the directory, the entry count, then a key and item pair for each entry; the Parcel
 * constructor must read them in the order writeToParcel writes them.
 */
package quavonix.croatia.radio.playback;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * An {@link AudioCache} held in memory: a {@link CacheItem} for each URI, and the directory that
 * holds the cached files. It is parcelled to be saved and loaded.
 */
public final class AudioCacheMap implements AudioCache, Parcelable {
    public static final Parcelable.Creator CREATOR = new AudioCacheMapCreator();
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private final String cacheDirectory;
    private CacheListener listener;

    /**
     * The files go in an "audio" folder of the temporary directory, which Android points at the
     * app's cache directory.
     */
    AudioCacheMap() {
        cacheDirectory = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    AudioCacheMap(final Parcel in, final byte unused) {
        cacheDirectory = in.readString();
        // Reads as many key and item pairs as writeToParcel counted; a count of 0 leaves the map
        // empty.
        for (int count = in.readInt(); count > 0; count--) {
            items.put(in.readString(), new CacheItem(in));
        }
    }

    /**
     * Sets the one listener told of state changes; null removes it.
     */
    @Override
    public void addListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean hasItem(final String key) {
        return items.containsKey(key);
    }

    @Override
    public String getCachedPath(final String key) {
        // The file name is the hex hash of the whole key, an underscore and the last path segment,
        // so two URIs that end in the same name get different files: a key with hashCode 255
        // ending in song.mp3 gives ff_song.mp3 in the directory. A negative hash gives eight hex
        // digits, and a key with no path segment gives just the hash and the underscore.
        return new File(cacheDirectory, Integer.toHexString(key.hashCode()) + "_" + getCachedTitle(key)).getPath();
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public CacheState getItemState(final String key) {
        final CacheItem item = items.get(key);
        // An unknown key reports NONE and is not added.
        return (item != null) ? item.getState() : CacheState.NONE;
    }

    /**
     * The name of the cached file: the last segment of the URI.
     */
    @Override
    public String getCachedTitle(final String key) {
        final String title = Uri.parse(key).getLastPathSegment();
        return (title != null) ? title : "";
    }

    @Override
    public void putItem(final String key, final CacheState cacheState) {
        final CacheItemBuilder builder = builder(key);
        builder.type = cacheState;
        items.put(key, builder.build());
        if (listener != null) listener.onItemUpdated(key, cacheState);
    }

    @Override
    public boolean isLocked(final String key) {
        // Reads the loaded flag that putBoolean sets.
        return getItem(key).loaded;
    }

    @Override
    public CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() rather than null, and nothing is stored.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCachedUrl(final String key) {
        // The same location as getCachedPath, turned into a file URI.
        return Uri.fromFile(new File(getCachedPath(key))).toString();
    }

    @Override
    public void putStateItem(final String key, final int index, final CacheState cacheState) {
        final CacheItemBuilder builder = builder(key);
        builder.index = index;
        builder.type = cacheState;
        items.put(key, builder.build());
        if (listener != null) listener.onItemUpdated(key, cacheState);
    }

    @Override
    public void putString(final String key, final String path) {
        // Unlike putItem and putStateItem, putString, putInt and putBoolean do not call the
        // listener.
        final CacheItemBuilder builder = builder(key);
        builder.path = path;
        items.put(key, builder.build());
    }

    @Override
    public void putInt(final String key, final int index) {
        final CacheItemBuilder builder = builder(key);
        builder.index = index;
        items.put(key, builder.build());
    }

    @Override
    public void putBoolean(final String key, final boolean locked) {
        final CacheItemBuilder builder = builder(key);
        builder.loaded = locked;
        items.put(key, builder.build());
    }

    /**
     * A builder holding the item of the key, or a new item in state NONE.
     */
    private CacheItemBuilder builder(final String key) {
        final CacheItem item = items.get(key);
        // Copying the stored item keeps the fields that this put does not change.
        if (item != null) return new CacheItemBuilder(item);
        final CacheItemBuilder builder = new CacheItemBuilder();
        builder.type = CacheState.NONE;
        return builder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(cacheDirectory);
        // The count goes before the entries because the reader loops on it.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            entry.getValue().writeToParcel(out, flags);
        }
    }
}
