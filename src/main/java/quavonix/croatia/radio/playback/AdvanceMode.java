package quavonix.croatia.radio.playback;

/**
 * Why the playlist moves on: MANUAL is the user's next.
 */
enum AdvanceMode {
	/**
	 * AudioService passes it both for NEXT and when a track completes.
	 */
	MANUAL
}
