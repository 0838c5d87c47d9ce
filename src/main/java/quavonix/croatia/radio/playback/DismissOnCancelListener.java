/*
 * Clears the radio's showingTrackInfo flag when the dialog is cancelled, the same reset
 * DialogOkListener3 does on a button press.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DismissOnCancelListener implements DialogInterface.OnCancelListener {

    final private Radio28695 radio;

    DismissOnCancelListener(Radio28695 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }

}
