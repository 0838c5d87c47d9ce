/*
 * Clears the radio's showingTrackInfo flag when a dialog button is pressed; the dialog and which
 * arguments are ignored.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DialogOkListener3 implements DialogInterface.OnClickListener {

    final private Radio28695 radio;

    DialogOkListener3(Radio28695 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
