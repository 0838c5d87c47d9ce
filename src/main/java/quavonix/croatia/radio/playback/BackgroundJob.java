package quavonix.croatia.radio.playback;

/**
 * The cache-side job a screen holds while the cache service is connected; the screen only forgets
 * it when the service goes away.
 */
interface BackgroundJob {
}
