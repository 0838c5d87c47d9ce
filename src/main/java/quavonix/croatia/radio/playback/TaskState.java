package quavonix.croatia.radio.playback;

/**
 * State of a playlist store or expander task.
 */
enum TaskState {
	/**
	 * Reordering the constants changes ordinal() and the order values() returns.
	 */
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
