/*
 * Stand-in for the ninth fallback ad network
 * (the app's wrapper around an ad SDK that is not part of this build).
 * It shows no ad and answers "no ad": everything comes from NullAdNetwork.
 */
package quavonix.croatia.radio.playback;

final class NinthAdNetwork extends NullAdNetwork {
}
