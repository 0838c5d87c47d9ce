package quavonix.croatia.radio.playback;

/**
 * The kind of player a screen asks the audio service for.
 */
enum PlayerType {
	/**
	 * The only kind, so every request asks for a stream player.
	 */
	STREAM
}
