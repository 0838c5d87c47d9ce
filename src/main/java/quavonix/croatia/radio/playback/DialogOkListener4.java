/*
 * On any button click in its dialog, clears the activity's showingTrackInfo flag, matching what
 * DialogCancelListener2 does on cancel.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

class DialogOkListener4 implements DialogInterface.OnClickListener {
    final Radio28702 activity;

    DialogOkListener4(Radio28702 radio) {
        this.activity = radio;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.showingTrackInfo = false;
    }
}
