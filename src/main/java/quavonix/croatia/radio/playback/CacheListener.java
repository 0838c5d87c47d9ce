package quavonix.croatia.radio.playback;

/**
 * Receives updates from the {@link AudioCache}
 */
public interface CacheListener {
    /**
     * Called with the key and its new state.
     */
    void onItemUpdated(String key, CacheState cacheState);
}
