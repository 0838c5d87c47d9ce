package quavonix.croatia.radio.playback;

import android.content.Context;

final class AppInitializer {
    /**
     * Called at the end of every screen's onCreate; starts the ad managers.
     */
    static void initialize(Context context) {
        // The context is not passed on, and AdsFacade starts without it.
        AdsFacade.initialize();
    }
}
