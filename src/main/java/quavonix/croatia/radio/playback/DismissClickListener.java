/*
 * Clears the showingTrackInfo flag on the activity when any dialog button is clicked; the which
 * argument is ignored.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    final Radio28689 radio;
    
    DismissClickListener( Radio28689 listener ) {
        radio = listener;
    }

    @Override
    public final void onClick( DialogInterface dialog, int which ) {
        radio.showingTrackInfo = false;
    }
}
