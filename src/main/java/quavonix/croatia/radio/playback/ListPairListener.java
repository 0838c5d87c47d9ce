package quavonix.croatia.radio.playback;

import java.util.List;

/**
 * Listener for list pair events.
 *
 */
public interface ListPairListener {
    /**
     * @param left
     *            Left list
     * @param right
     *            Right list
     */
    public void onListsChanged(List left, List right);
}
