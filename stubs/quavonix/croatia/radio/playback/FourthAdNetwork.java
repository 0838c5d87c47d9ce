/*
 * Stand-in for the fourth fallback ad network
 * (the app's wrapper around an ad SDK that is not part of this build).
 * It shows no ad and answers "no ad": everything comes from NullAdNetwork.
 */
package quavonix.croatia.radio.playback;

final class FourthAdNetwork extends NullAdNetwork {
}
