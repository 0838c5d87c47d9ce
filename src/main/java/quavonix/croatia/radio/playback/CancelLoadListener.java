/*
 * Cancel handler for a Radio28686 dialog. If a load task exists, it interrupts the task, resets
 * the track-info scroll and fields, and removes dialog 3.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class CancelLoadListener implements DialogInterface.OnCancelListener {

    private final Radio28686 parentActivity;

    CancelLoadListener(final Radio28686 activity) {
        this.parentActivity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dlg) {
        // With no loadTask, cancelling does nothing and dialog 3 stays registered.
        if (parentActivity.loadTask != null) {
            parentActivity.loadTask.cancel(true);
            parentActivity.resetTrackInfoScroll();
            parentActivity.clearTrackInfo();
            parentActivity.removeDialog(3);
        }
    }

}
