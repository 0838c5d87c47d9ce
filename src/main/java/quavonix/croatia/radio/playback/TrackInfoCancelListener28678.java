/*
 * Clears Radio28678's showingTrackInfo flag when its dialog is cancelled, undoing what the
 * track-info callbacks set before showing dialog 2.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class TrackInfoCancelListener28678 implements DialogInterface.OnCancelListener {
    final Radio28678 activity;
    
    TrackInfoCancelListener28678(Radio28678 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
    
}
