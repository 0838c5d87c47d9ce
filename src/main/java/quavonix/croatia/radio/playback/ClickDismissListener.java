/*
 * Clears showingTrackInfo on a dialog button click; which is ignored, so every button has the same
 * effect.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ClickDismissListener implements DialogInterface.OnClickListener {
    final Radio28677 activity;

    ClickDismissListener(Radio28677 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
    
}
