/*
 * Sets showingTrackInfo to false whenever the dialog it listens to is cancelled.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class ShowingTrackInfoCancelListener28674 implements DialogInterface.OnCancelListener {
    final Radio28674 activity;

    ShowingTrackInfoCancelListener28674(final Radio28674 activity) {
        this.activity = activity;
    }

    public final void onCancel(final DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
