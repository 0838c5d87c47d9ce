package quavonix.croatia.radio.playback;

import android.content.DialogInterface;

/**
 * When the attached dialog is cancelled while a track-info task exists, the task is cancelled with
 * interruption, the dialog flags and track-info state are reset, and dialog 3 is removed. If there
 * is no task, nothing happens.
 */
final class Radio28691CancelListener implements android.content.DialogInterface.OnCancelListener {

	Radio28691CancelListener(Radio28691 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if( radio.trackInfoTask != null ) {
			radio.trackInfoTask.cancel(true);
      Radio28691.clearTrackInfoDialogFlags(radio);

      Radio28691.resetTrackInfoState(radio);

			radio.removeDialog(3);
		}
	}

  private final Radio28691 radio;
}
