/*
 * Clears radio's showingTrackInfo flag when any button of its dialog is clicked, whatever the
 * which value.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class Radio28694ClickListener implements DialogInterface.OnClickListener {
    final Radio28694 radio;

    Radio28694ClickListener(final Radio28694 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        radio.showingTrackInfo = false;
    }
}
