/*
 * Passes each cache update on twice: first as a broadcast from the service, then to the service's
 * own listener if one is set.
 */
package quavonix.croatia.radio.playback;

/**
 * Receiver for listening to changes with the {@link AudioCache}.
 */
final class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onItemUpdated(String key, CacheState status) {
        service.broadcastStatusChange(key, status);

        if (service.listener != null)
            service.listener.onItemUpdated(key, status);
    }
}
