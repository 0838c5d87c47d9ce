/*
 * Clears showingTrackInfo on the Radio28681 screen when a dialog button is pressed. whichButton is
 * ignored, so any button has the same effect.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {

    final Radio28681 activity;

    DialogOkListener(Radio28681 radio) {
        activity = radio;
    }

    public final void onClick(DialogInterface dialog, int whichButton) {
        activity.showingTrackInfo = false;
    }
}
