package quavonix.croatia.radio.playback;

/**
 * How a built playlist is loaded.
 */
enum PlaylistLoadMode {
	/**
	 * The only load mode. It is written to the playlist JSON by name and read back with valueOf.
	 */
	AUTOMATIC
}
