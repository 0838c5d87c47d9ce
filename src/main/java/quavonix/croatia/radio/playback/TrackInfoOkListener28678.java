/*
 * Clears Radio28678's showingTrackInfo flag when its dialog button is clicked; which is ignored,
 * so any button does the same.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class TrackInfoOkListener28678 implements DialogInterface.OnClickListener {
    final Radio28678 activity;

    TrackInfoOkListener28678(Radio28678 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
    
}
