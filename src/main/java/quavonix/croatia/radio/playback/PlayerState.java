package quavonix.croatia.radio.playback;

/**
 * Represents the state of the current playback.
 */
enum PlayerState {
    /**
     * Player is stopped.
     */
    Stopped,
    /**
     * Player is preparing.
     */
    Preparing,
    /**
     * Player is playing.
     */
    Playing,
    /**
     * Player is paused.
     */
    Paused
}
