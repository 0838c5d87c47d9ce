/*
 * Clears the showingTrackInfo flag on the activity when the dialog it is attached to is cancelled.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
    final Radio28689 radio;
    
    DismissCancelListener( Radio28689 listener ) {
        radio = listener;
    }

    @Override
    public final void onCancel( DialogInterface dialog ) {
        radio.showingTrackInfo = false;
    }
}
