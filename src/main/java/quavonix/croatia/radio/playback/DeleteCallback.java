package quavonix.croatia.radio.playback;

/**
 * A receiver for listening for when an item is removed from the {@link AudioCache}, so as to broadcast the update
 * back to the application user.
 */
final class DeleteCallback implements DeleteListener {
    final AudioCacheService service;

    final String path;
    final String name;

    DeleteCallback(AudioCacheService service, String path, String name) {
        this.service = service;
        this.path = path;
        this.name = name;
    }

    @Override
    public void onDeleteResult(boolean result) {
        // On success the item is unlocked and marked READY before the deletion is broadcast.
        if (result) {
            service.cache.putBoolean(path, false);
            service.cache.putItem(path, CacheState.READY);
            service.broadcastDeleted(path, name);
        } else {
            service.broadcastErrorMessage(path, service.getString(R.string.unable_to_delete_file, name));
        }
    }
}
