package quavonix.croatia.radio.playback;

/**
 * What happens when a track or the playlist ends.
 */
enum RepeatMode {
	/**
	 * Reordering the constants changes ordinal() and the order values() returns.
	 */
	OFF, ONE_TRACK, ALL_TRACKS
}
