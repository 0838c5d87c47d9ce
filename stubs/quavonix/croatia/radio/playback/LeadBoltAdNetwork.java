/*
 * Stand-in for the LeadBolt ad network
 * (the app's wrapper around LeadBolt's SDK, which is not part of this build).
 * It shows no ad and answers "no ad": everything comes from NullAdNetwork.
 */
package quavonix.croatia.radio.playback;

final class LeadBoltAdNetwork extends NullAdNetwork {
}
