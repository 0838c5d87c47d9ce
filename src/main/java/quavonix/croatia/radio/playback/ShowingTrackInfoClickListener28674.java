/*
 * Sets showingTrackInfo to false on any click in its dialog; the which button index is ignored.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ShowingTrackInfoClickListener28674 implements DialogInterface.OnClickListener {
    final Radio28674 activity;

    ShowingTrackInfoClickListener28674(final Radio28674 activity) {
        this.activity = activity;
    }

    public final void onClick(final DialogInterface dialog, final int which) {
        activity.showingTrackInfo = false;
    }
}
