/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on Radio28687.
 * The track-info fields and dialog 2 are left untouched.
 */
package quavonix.croatia.radio.playback;

import android.widget.Toast;

final class ShowTrackInfoErrorTaskAlt implements Runnable {

    private final Radio28687 parentActivity;

    ShowTrackInfoErrorTaskAlt(final Radio28687 activity) {
        this.parentActivity = activity;
    }

    @Override
    public final void run() {
        parentActivity.removeDialog(3);
        Toast.makeText(parentActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
