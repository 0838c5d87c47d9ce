/*
 * Cancelling the Radio28682 dialog, for example with the back key, clears showingTrackInfo in the
 * same way the OK button does.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class RadioCancelListener2 implements android.content.DialogInterface.OnCancelListener {

    final Radio28682 activity;

    RadioCancelListener2(Radio28682 radio28682) {
        activity = radio28682;
    }

    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
