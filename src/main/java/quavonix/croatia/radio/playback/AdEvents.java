package quavonix.croatia.radio.playback;

import android.app.Activity;

/**
 * Events of a shown interstitial.
 */
final class AdEvents {
    /**
     * Nothing is held, so there is nothing to release.
     */
    void release() {
    }

    /**
     * @return true when an ad was dismissed; no ad is ever shown
     */
    boolean dismiss(Activity activity) {
        return false;
    }
}
