/*
 * Sets showingTrackInfo on the Radio28690 activity to false on any dialog button click, whichever
 * button it was.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DismissClickListener28690 implements DialogInterface.OnClickListener {
    final Radio28690 radio;
    
    DismissClickListener28690( Radio28690 listener ) {
        radio = listener;
    }

    @Override
    public final void onClick( DialogInterface dialog, int which ) {
        radio.showingTrackInfo = false;
    }
}
