/*
 * Clears showingTrackInfo on the Radio28682 screen when the dialog's button is pressed. The value
 * of whichButton makes no difference.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class DialogOkListener2 implements DialogInterface.OnClickListener {

    final Radio28682 activity;

    DialogOkListener2(Radio28682 radio28682) {
        activity = radio28682;
    }

    public final void onClick(DialogInterface dialog, int whichButton) {
        activity.showingTrackInfo = false;
    }
}
