package quavonix.croatia.radio.playback;

/**
 * Interstitial ads. No interstitial network is configured, so there are no events.
 */
final class InterstitialAdManager {
    /**
     * Every lifecycle hook does nothing, so callers may call them at any time.
     */
    void onInit() {
    }

    void onPause() {
    }

    void onResume() {
    }

    void onActivityResumed() {
    }

    void onActivityPaused() {
    }

    void onBackPressed() {
    }

    /**
     * @return the events of the interstitial shown, or null when there is none
     */
    AdEvents getEvents() {
        // Always null, so callers must handle having no events.
        return null;
    }
}
