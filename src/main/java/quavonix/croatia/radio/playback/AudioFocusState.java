package quavonix.croatia.radio.playback;

/**
 * Audio focus state of the player.
 */
enum AudioFocusState {
    /**
     * No audio focus and ducking is not allowed.
     */
    NoFocusNoDuck,
    /**
     * No audio focus, but ducking the volume is allowed.
     */
    NoFocusCanDuck,
    /**
     * Audio focus is held.
     */
    Focused
}
