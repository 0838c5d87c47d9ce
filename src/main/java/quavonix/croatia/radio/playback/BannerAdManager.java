package quavonix.croatia.radio.playback;

import android.app.Activity;

/**
 * Banner ads. No banner network is configured, so there is no panel to show.
 */
final class BannerAdManager {
    /**
     * These lifecycle hooks do nothing, as there is no banner network to drive.
     */
    void onInit() {
    }

    void prepare() {
    }

    void onResume(Activity activity) {
    }

    void onStop() {
    }

    void onActivityResumed(Activity activity) {
    }

    void onActivityPaused(Activity activity) {
    }

    /**
     * @return the panel to show ads in, or null when there is none
     */
    SlideInPanel getPanel() {
        // Always null, so callers must handle a missing panel.
        return null;
    }
}
