/*
 * Clears radio's showingTrackInfo flag when any button of its dialog is clicked, whatever the
 * which value.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class Radio28693ClickListener implements DialogInterface.OnClickListener {
    final Radio28693 radio;

    Radio28693ClickListener(final Radio28693 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        radio.showingTrackInfo = false;
    }
}
