package quavonix.croatia.radio.playback;

import android.graphics.Color;

final class ColorParser {
    /**
     * Parses "#rrggbb" or "#aarrggbb".
     *
     * @throws IllegalArgumentException for a string that is not a colour
     */
    static int parse(String color) {
        // Color.parseColor also accepts named colours such as "red"; null or an unknown name
        // throws.
        return Color.parseColor(color);
    }
}
