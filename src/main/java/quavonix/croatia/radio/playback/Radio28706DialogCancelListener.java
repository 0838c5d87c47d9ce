/*
 * Cancelling the dialog stops a running track info lookup. When trackInfoTask is set, it is
 * cancelled with interruption, clearTrackInfoTask and clearPendingTrackInfoItem run, and dialog 3
 * is removed; otherwise nothing happens.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class Radio28706DialogCancelListener implements DialogInterface.OnCancelListener {
    
	final Radio28706 radio;
	
    Radio28706DialogCancelListener(Radio28706 radio) {
      this.radio = radio;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialog) {
      if (radio.trackInfoTask != null) {
        radio.trackInfoTask.cancel(true);
        Radio28706.clearTrackInfoTask(radio);
        Radio28706.clearPendingTrackInfoItem(radio);
        radio.removeDialog(3);
      }
    }
    
  }
