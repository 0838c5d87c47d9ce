/*
 * Relays broadcasts from the audio service into the activity's playback controls, and acts only
 * while the service holds the same playlist that the activity shows. State changes update the
 * title, the play and pause buttons, the seek bar, the clock and the indicator blink, and then
 * redraw the list. Position updates move the seek bar and the clock. Now-playing text and error
 * messages replace the track title. It reads and writes the activity's package-visible fields
 * directly, so it is built around a live activity, which registers it in onStart.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio28707$AudioServiceReceiver extends BroadcastReceiver {
	final Radio28707 radio;

	public Radio28707$AudioServiceReceiver(final Radio28707 audioActivity) {
		super();
		this.radio = audioActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Bail if list has a different playlist displayed
		if (!radio.isPlayingThisPlaylist()) {
			return;
		}

		// Process the intent
		if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
			String stateString = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
			int playerType = intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
			// The state arrives as the name of an enum constant. valueOf throws
			// IllegalArgumentException for a name that PlayerState lacks, and NullPointerException
			// when the extra is absent.
			PlayerState state = PlayerState.valueOf(stateString); // Convert to Enum from String
			switch (state) {
			// A track is starting: show its title, show pause in place of play, and put the seek
			// bar and clock back to zero.
			case Preparing:
				if (radio.audioService != null) {
					this.radio.setTrackTitle(radio.audioService.getNowPlayingText());
				}
				this.radio.updatePlayPauseButtons(true);
				radio.stopProgressBlink();
				if (radio.seekBar != null) {
					radio.seekBar.setProgress(0);
				}
				radio.setCurrentTime("0:00");
				break;
			case Stopped:
				radio.resetProgress();
				radio.updatePlayPauseButtons(false);
				radio.stopProgressBlink();
				// A title that is unset or already the no-track text is left alone, and any other
				// title is cleared.
				String noTrackString = radio.getString(R.string.no_track);
				if (this.radio.statusText == null
						|| this.radio.statusText.equals(noTrackString)) {
				} else {
					this.radio.setTrackTitle("");
				}
				break;
			case Playing:
				radio.updatePlaybackUi();
				radio.updatePlayPauseButtons(true);
				radio.stopProgressBlink();
				break;
			// Paused is the one state that starts the periodic indicator task through
			// resumePausedPlayback; the other handled states stop it.
			case Paused:
				radio.updatePlayPauseButtons(false);
				radio.resumePausedPlayback();
				break;
			default:
				break;
			} // switch(state)

			// The list is redrawn after every state change so its rows follow the new player
			// state. The cast assumes that the list adapter extends BaseAdapter.
			BaseAdapter adapter = (BaseAdapter) this.radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

		} else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
			// Both branches show the position as text, and only an activity that has a seek bar
			// also moves it.
			if (radio.seekBar != null) {
				int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
				radio.seekBar.setProgress(position);
				this.radio.setCurrentTime(TimeFormatter.format(position));
			} else {
				this.radio.setCurrentTime(TimeFormatter.format(intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0)));
			}

		} else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String title = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
			// A missing or empty title becomes the no-track string. A real title is blanked while
			// the service is stopped and the label already shows something other than no-track,
			// matching the Stopped case above.
			if (title == null || title.length() == 0) {
				title = this.radio.getString(R.string.no_track);
			} else {
				if (radio.audioService != null
						&& radio.audioService.getState() == PlayerState.Stopped
						&& this.radio.statusText != null
						&& !this.radio.statusText.equals(radio.getString(R.string.no_track))) {
					title = "";
				}
			}
			radio.setTrackTitle(title);

		} else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
			// Track changes need no handling here

		} else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
			// An error message is shown in the title slot, and a null message is ignored.
			String message = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
			if (message != null) {
				radio.setTrackTitle(message);
			}
		}
	} // onReceive
}
