package quavonix.croatia.radio.playback;

import android.content.Context;

final class PodcastPreferences {
    /**
     * The stations are streamed; no other player type is offered.
     */
    static PlayerType getPlayerType(Context context) {
        // Radio28673.onStart stores this in playerType every time it starts.
        return PlayerType.STREAM;
    }
}
