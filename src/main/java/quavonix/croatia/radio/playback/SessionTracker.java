package quavonix.croatia.radio.playback;

/**
 * Follows the screens' lifecycle for the ad networks; nothing is recorded without one.
 */
final class SessionTracker {
    /**
     * Every method is empty, so calls from the screens have no effect.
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
}
