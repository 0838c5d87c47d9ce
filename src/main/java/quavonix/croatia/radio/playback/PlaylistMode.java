package quavonix.croatia.radio.playback;

/**
 * Order in which the playlist advances.
 */
enum PlaylistMode {
	/**
	 * Stored by name under PLAYLIST_MODE and in the playlist JSON, so renaming a constant breaks
	 * saved values.
	 */
	SEQUENTIAL, SHUFFLE
}
