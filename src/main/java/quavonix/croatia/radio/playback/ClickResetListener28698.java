/*
 * Clears the activity's showingTrackInfo flag when any button of its dialog is clicked.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ClickResetListener28698 implements DialogInterface.OnClickListener {
    final Radio28698 radio;

    ClickResetListener28698(Radio28698 r) {
        radio = r;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        radio.showingTrackInfo = false;
    }
}
