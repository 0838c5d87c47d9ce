/*
 * Turns playback broadcasts from the audio service into updates on the Radio28687 screen. onStart
 * registers it for state, position, now-playing text, track and error actions. Each one is handled
 * only while the activity's playlist matches the one the service is playing, so broadcasts about
 * another playlist leave the screen untouched. State changes reset or restore the track title,
 * elapsed time, seek bar, play and pause buttons and the blinking indicator, then redraw the list.
 * The other actions write the elapsed time or a title straight into the activity through its
 * package-level fields and methods.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio28687$AudioServiceReceiver extends BroadcastReceiver {

	final Radio28687 activity;

	public Radio28687$AudioServiceReceiver(Radio28687 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Every action is dropped unless the service's playlist matches the activity's.
		// isPlaylistActive also returns false while audioService is null, so the audioService
		// reads further down only run once it is bound.
		boolean active = activity.isPlaylistActive();
		if (active) {
			if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name the enum does not know, and
				// NullPointerException when the STATE extra is missing.
				PlayerState state = PlayerState.valueOf(stateText);
				switch (state) {
					case Preparing:
						if (activity.audioService != null) {
							String nowPlayingText = activity.audioService.getNowPlayingText();
							activity.setTrackTitle(nowPlayingText);
						}
						activity.updateControls(true);
						// A new track is starting, so any paused blink stops and both the seek bar
						// and the elapsed time go back to zero.
						activity.stopIndicator();
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setElapsedTime("0:00");
						break;
					case Stopped:
						activity.resetPosition();
						activity.updateControls(false);
						activity.stopIndicator();
						// On stop the title is blanked unless it already shows the no-track
						// string, which is left visible.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					case Playing:
						activity.updatePlaybackUi();
						activity.updateControls(true);
						activity.stopIndicator();
						break;
					case Paused:
						activity.updateControls(false);
						// Only Paused starts the blinking indicator; Preparing and Playing stop
						// it, and Stopped stops it as well.
						activity.startIndicator();
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so each row can reflect the new
				// player state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar moves only when it has been found, but the elapsed time text is
				// written in both branches.
				if (activity.seekBar != null) {
					int millisecs = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(millisecs);
					String time = TimeFormatter.format(millisecs);
					activity.setElapsedTime(time);
				}
				else {
					int millisecs = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					String time = TimeFormatter.format(millisecs);
					activity.setElapsedTime(time);
				}
			}
			else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
				// A missing or empty now-playing text is replaced with the no-track string.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				}
				else {
					if (activity.audioService != null) {
						PlayerState state = activity.audioService.getState();
						// While the service is stopped, a non-empty text is blanked unless the
						// title already shows the no-track string, matching the Stopped case
						// above.
						if (state == PlayerState.Stopped && activity.statusText != null) {
							if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				activity.setTrackTitle(text);
			}
			else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
				// An error with no message leaves the current title as it is.
				String message = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
