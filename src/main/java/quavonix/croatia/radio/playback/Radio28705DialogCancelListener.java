/*
 * Cancelling the dialog stops a running track info lookup. When trackInfoTask is set, it is
 * cancelled with interruption, prepareTrackInfo runs, the pending item is cleared and dialog 3 is
 * removed; otherwise nothing happens.
 */
package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

final class Radio28705DialogCancelListener implements DialogInterface.OnCancelListener {

	final Radio28705 radio;
	
	Radio28705DialogCancelListener(final Radio28705 radio) {
	      this.radio = radio;
      }
	
	@Override
	public final void onCancel(final DialogInterface dialog) {
	  if (radio.trackInfoTask != null) {
	    radio.trackInfoTask.cancel(true);
	    radio.prepareTrackInfo();
	    Radio28705.clearPendingTrackItem(radio);
	    radio.removeDialog(3);
	  }
	}
}
