package quavonix.croatia.radio.playback;

/**
 * The cache-side object Radio28701 holds while the cache service is connected; the screen only
 * forgets it when the service goes away.
 */
interface PendingLoad {
}
