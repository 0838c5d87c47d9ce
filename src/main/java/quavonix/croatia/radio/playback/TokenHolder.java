package quavonix.croatia.radio.playback;

/**
 * Holds an empty {@link NoOpToken} object.
 */
final class TokenHolder {
    /**
     * One shared instance, since the token carries no state.
     */
    public final static NoOpToken EMPTY_TOKEN = new NoOpToken((byte) 0);
}
