package quavonix.croatia.radio.playback;

/**
 * Holds the one shared AdConfig in a static field.
 */
final class AdRegistry {
    /** No ad settings are loaded, so this stays null. */
    static AdConfig config;
}
