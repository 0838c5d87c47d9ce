/*
 * Clears Radio28687's showingTrackInfo flag on any button click of its dialog, whatever the button
 * id, just as the cancel listener does.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ClickDismissListenerAlt implements DialogInterface.OnClickListener {

    private final Radio28687 parentActivity;

    ClickDismissListenerAlt(final Radio28687 activity) {
        this.parentActivity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dlg, final int id) {
        parentActivity.showingTrackInfo = false;
    }

}
