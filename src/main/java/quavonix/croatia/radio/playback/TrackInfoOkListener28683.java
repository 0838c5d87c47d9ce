/*
 * Any click on the dialog button it is set on clears Radio28683's showingTrackInfo flag;
 * whichButton is not read.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class TrackInfoOkListener28683 implements DialogInterface.OnClickListener {

    final Radio28683 activity;

    TrackInfoOkListener28683(Radio28683 radio28683) {
        activity = radio28683;
    }

    public final void onClick(DialogInterface dialog, int whichButton) {
        activity.showingTrackInfo = false;
    }
}
