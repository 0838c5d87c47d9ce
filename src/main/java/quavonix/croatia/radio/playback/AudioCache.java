/*
 * Declares a key-based store for cached audio: lookups of an item's path, title, state, URL and
 * lock flag, writes of items, states and typed values, and registration of a CacheListener for
 * updates.
 */
package quavonix.croatia.radio.playback;

/**
 * Provides storage, retrieval and observation of cached audio items.
 */
public interface AudioCache {
    void addListener(CacheListener listener);

    boolean hasItem(String key);
    String getCachedPath(String key);
    String getCacheDirectory();
    CacheState getItemState(String key);
    String getCachedTitle(String key);
    void putItem(String remoteUrl, CacheState cacheState);
    boolean isLocked(String key);
    CacheItem getItem(String remoteUrl);
    String getCachedUrl(String location);
    void putStateItem(String key, int lastItem, CacheState cacheState);
    void putString(String key, String filePath);
    void putInt(String key, int cacheItem);
    /**
     * DeleteCallback calls this with false for a deleted path before putting that path back as
     * READY.
     */
    void putBoolean(String key, boolean islocked);
}
