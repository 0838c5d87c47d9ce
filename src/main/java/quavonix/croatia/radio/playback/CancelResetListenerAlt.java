/*
 * Clears Radio28687's showingTrackInfo flag when its dialog is cancelled, undoing the true that
 * the track-info handlers set before showDialog(2).
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelResetListenerAlt implements DialogInterface.OnCancelListener {

    private final Radio28687 parentActivity;

    CancelResetListenerAlt(final Radio28687 activity) {
        this.parentActivity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dlg) {
        parentActivity.showingTrackInfo = false;
    }

}
