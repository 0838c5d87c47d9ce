package quavonix.croatia.radio.playback;

/**
 * Ad settings; none are set in this build.
 */
final class AdConfig {
}
