package quavonix.croatia.radio.playback;

import android.content.Context;

/**
 * Looks up the drawables the screens use on their action bars by name.
 */
final class ActionBarStyler {
    /**
     * @return the id of the drawable with that name, or 0 when there is none
     */
    int resolve(Context context, String name) {
        // Only drawables of this app's own package are searched, so a name from another package
        // gives 0.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
