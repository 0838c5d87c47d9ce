/*
 * Turns broadcasts from the audio player into updates of the radio activity's now-playing text,
 * seek bar, time label and play/pause buttons. A broadcast is dropped unless the activity's
 * playlist matches the one the bound audio service holds, so events for another playlist never
 * touch this screen. A state change sets up the buttons and the fader for the new player state and
 * then redraws the list. Position broadcasts move the seek bar and the time label. Empty
 * now-playing text is replaced by the no-track string.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio28704$AudioServiceReceiver extends BroadcastReceiver {

	final Radio28704 radio;
	
	public Radio28704$AudioServiceReceiver(Radio28704 r) {
		super();
		
		radio = r;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (radio.isPlayingPlaylist()) {

			if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				String typeName = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
				int kind = intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
				
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlayerState, and NullPointerException when the STATE extra is missing.
				PlayerState state = PlayerState.valueOf(typeName);
				switch (state) {
				case Stopped:
					radio.resetProgressDisplay();
					radio.updatePlayButtons(false);
					radio.stopFaderAndShowTime();
					
					// Only text other than the no-track placeholder is cleared, so the placeholder
					// stays on screen after a stop.
					if ((radio.mNowText != null) && !radio.mNowText.equals(radio.getString(R.string.no_track))) {
						radio.setNowText(""); // clear
					}						
					break;
				case Preparing:
					if (radio.mAudioService != null) {
						String display = radio.mAudioService.getNowPlayingText();
						radio.setNowText(display);
					}
					
					// Preparing resets the seek bar to 0 and the time label to 0:00, so a new
					// track's display starts from the beginning.
					radio.updatePlayButtons(true);
					radio.stopFaderAndShowTime();

					if (radio.mSeekBar != null) {
						radio.mSeekBar.setProgress(0);
					}
					radio.setTimeText("0:00");
					break;
				case Playing:
					radio.refreshPlaybackUi();
					radio.updatePlayButtons(true);
					radio.stopFaderAndShowTime();
					break;
				case Paused:
					radio.updatePlayButtons(false);
					// Paused is the only state that starts the periodic fader. Stopped, Preparing
					// and Playing stop it and make the time label visible again.
					radio.startUiFader();
					break;
				default:
					break;
				}

				// Refresh the adapter
				BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
				// The rows are redrawn so the list reflects the new player state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches set the time label from the same SEEK_POSITION extra, default 0.
				// Only the seek bar update depends on the bar having been found.
				if (radio.mSeekBar != null) {
					int pos = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					radio.mSeekBar.setProgress(pos); 
					radio.setTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					radio.setTimeText(TimeFormatter.format(pos));
				}
			} else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowText = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
				// Missing or empty text falls back to the no-track string. Non-empty text is
				// blanked instead when the service reports Stopped and the activity currently
				// shows something other than that placeholder.
				if ((nowText == null) || (nowText.length() == 0)) {
					nowText = radio.getString(R.string.no_track);
				} else {
					// Clear the text once the player has stopped
					if ((radio.mAudioService != null) && (radio.mAudioService.getState() == PlayerState.Stopped)) {
						if ((radio.mNowText != null) && !radio.mNowText.equals(radio.getString(R.string.no_track))) {
							nowText = ""; // clear
						}
					}
				}
				radio.setNowText(nowText);
			} else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
				// An error message replaces the now-playing text. A null message leaves the text
				// as it is.
				if (msg != null) {
					radio.setNowText(msg);
				}
			}
		}
	}

}
