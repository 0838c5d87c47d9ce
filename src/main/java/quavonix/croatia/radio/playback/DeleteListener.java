package quavonix.croatia.radio.playback;

/**
 * Receives the outcome of a {@link FileCheckTask}.
 */
interface DeleteListener {
    /**
     * Called on the main thread with true when the file was deleted.
     */
    void onDeleteResult(boolean result);
}
