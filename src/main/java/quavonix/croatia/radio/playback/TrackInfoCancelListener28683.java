/*
 * Clears Radio28683's showingTrackInfo flag on cancel; TrackInfoOkListener28683 clears the same
 * flag, so either way of closing resets it.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class TrackInfoCancelListener28683 implements android.content.DialogInterface.OnCancelListener {

    final Radio28683 activity;

    TrackInfoCancelListener28683(Radio28683 radio28683) {
        activity = radio28683;
    }

    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
