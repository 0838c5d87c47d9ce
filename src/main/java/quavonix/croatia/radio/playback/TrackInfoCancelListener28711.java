/*
 * Clears Radio28711's showingTrackInfo flag on cancel, as TrackInfoOkListener28711 does on OK,
 * after ShowFileErrorRunnable set it before showing dialog 2.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class TrackInfoCancelListener28711 implements DialogInterface.OnCancelListener {
        final Radio28711 radio;

        TrackInfoCancelListener28711(Radio28711 radio) {
            this.radio = radio;
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            radio.showingTrackInfo = false;
        }
    }
