package quavonix.croatia.radio.playback;

/**
 * Forwards updates about changes to the {@link AudioCache} to the service of the cache loader receiver.
 */
final class ReceiverCacheListener implements CacheListener {
    final AudioCacheService$AudioCacheLoaderReceiver receiver;

    ReceiverCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Broadcasts first, then calls the service listener when one is set.
     */
    public void onItemUpdated(String key, CacheState cacheState) {
        receiver.service.broadcastStatusChange(key, cacheState);

        if (receiver.service.listener != null)
            receiver.service.listener.onItemUpdated(key, cacheState);
    }
}
