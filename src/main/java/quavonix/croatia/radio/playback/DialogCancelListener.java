/*
 * Clears radio.showingTrackInfo when the dialog is cancelled, for example with the back key, so
 * the screen no longer counts track info as shown.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Radio28680 radio;

    DialogCancelListener(Radio28680 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
