package quavonix.croatia.radio.playback;

/**
 * Callbacks for audio focus changes, such as when focus has been lost or gained in the Android system.
 */
public interface AudioFocusListener {
    /**
     * canDuck is true only when playback may continue at a lower volume.
     */
    void onFocusLost(boolean canDuck);
    void onFocusGained();
}
