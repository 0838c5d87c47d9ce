/*
 * Toggles the current-time view between visible and invisible on each run, using the loaded field
 * as the blink phase; a null view leaves the phase unchanged.
 */
package quavonix.croatia.radio.playback;

import android.view.View;

final class BlinkIndicatorRunnable implements Runnable {
    final Radio28690 radio_loc;

    BlinkIndicatorRunnable( Radio28690 radio ) {
        radio_loc = radio;
    }

    @Override
    public final void run() {
        if ( radio_loc.currentTimeView != null) {
            if ( radio_loc.loaded ) {
                radio_loc.currentTimeView.setVisibility( View.VISIBLE );
            }
            else {
                radio_loc.currentTimeView.setVisibility( View.INVISIBLE );
            }
            radio_loc.loaded = !radio_loc.loaded;
        }
    }
}
