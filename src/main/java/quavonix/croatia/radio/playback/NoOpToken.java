package quavonix.croatia.radio.playback;

/**
 * Empty token without any state.
 */
public final class NoOpToken {
    private NoOpToken() {}

    /**
     * Package-level entry point used by TokenHolder. The byte value is ignored.
     */
    NoOpToken(byte unused) {
        this();
    }
}
