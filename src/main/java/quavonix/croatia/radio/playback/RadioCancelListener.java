/*
 * Clears showingTrackInfo on the Radio28681 screen when the dialog is cancelled, for example with
 * the back key. Closing the dialog this way leaves the flag the same as pressing OK.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class RadioCancelListener implements android.content.DialogInterface.OnCancelListener {

    final Radio28681 activity;

    RadioCancelListener(Radio28681 radio) {
        activity = radio;
    }

    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
