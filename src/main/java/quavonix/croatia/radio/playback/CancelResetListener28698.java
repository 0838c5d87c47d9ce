/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelResetListener28698 implements DialogInterface.OnCancelListener {
    final Radio28698 radio;

    CancelResetListener28698(Radio28698 r) {
        radio = r;
    }

    @Override
    public void onCancel(DialogInterface arg0) {
        radio.showingTrackInfo = false;
    }
}
