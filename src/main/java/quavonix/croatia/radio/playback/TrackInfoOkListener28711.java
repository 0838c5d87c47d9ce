/*
 * Clears Radio28711's showingTrackInfo flag on a click of its dialog button, as
 * TrackInfoCancelListener28711 does on cancel; which is ignored.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class TrackInfoOkListener28711 implements DialogInterface.OnClickListener {
        final Radio28711 radio;

        TrackInfoOkListener28711(Radio28711 radio) {
            this.radio = radio;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            radio.showingTrackInfo = false;
        }
    }
