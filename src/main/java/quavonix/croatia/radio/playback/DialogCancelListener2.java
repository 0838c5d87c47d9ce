/*
 * When the dialog it is attached to is cancelled, clears the activity's showingTrackInfo flag,
 * which the track-info listeners set just before showing dialog 2.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    final Radio28702 activity;

    DialogCancelListener2(Radio28702 radio) {
        this.activity = radio;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
