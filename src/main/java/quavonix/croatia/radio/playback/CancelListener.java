/*
 * Sets the activity's showingTrackInfo flag to false when the dialog it is attached to is
 * cancelled, for example with the back button.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
    final Radio28677 activity;
    
    CancelListener(Radio28677 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
    
}
