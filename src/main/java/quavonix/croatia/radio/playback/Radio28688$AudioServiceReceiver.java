/*
 * Turns the player service's broadcasts into screen updates on the owning Radio28688 activity, but
 * only while that activity's playlist matches the one the service holds. State changes reset or
 * resume the time display, seek bar and play/pause buttons. Position broadcasts update the elapsed
 * time. Now-playing text and error broadcasts replace the track title. The receiver reads and
 * writes the activity's package-visible fields directly (seekBar, playbackTimer, timeView,
 * statusText), so it relies on running on the main thread, where receivers registered without a
 * handler are called.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receives player notifications from the currently-bound player service.
 */
public class Radio28688$AudioServiceReceiver extends BroadcastReceiver {

	final Radio28688 activity;
	
	public Radio28688$AudioServiceReceiver(Radio28688 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts that arrive while another playlist owns the service are dropped entirely, so
		// this screen never shows progress for another list.
		if (activity.isPlaylistActive()) {
			//
			// Dispatch change.
			//
			if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that isn't a PlayerState
				// constant, and NullPointerException when the extra is missing.
				PlayerState newState = PlayerState.valueOf(stateName);
				switch (newState) {
				case Preparing:
					if (activity.audioService != null) {
						String statusText = activity.audioService.getNowPlayingText();
						activity.setTrackTitle(statusText);
					}
					// Preparing shows the pause button at once. It also stops the periodic task
					// that Paused starts and makes the time view visible again.
					activity.updatePlayPauseButtons(true);
					if (activity.playbackTimer != null && activity.timeView != null) {
						activity.playbackTimer.stop();
						activity.timeView.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeText("0:00");
					break;
				case Stopped:
					// onStop clears the seek bar reference, so it is looked up again here before
					// being reset.
					if ((activity.seekBar == null)) {
						activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeText("0:00");
					activity.updatePlayPauseButtons(false);
					if (activity.playbackTimer != null && activity.timeView != null) {
						activity.playbackTimer.stop();
						activity.timeView.setVisibility(View.VISIBLE);
					}
					// A title other than the no-track string is blanked when playback stops; the
					// no-track string itself is kept.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						String newText = "";
						activity.setTrackTitle(newText);
					}
					break;
				case Playing:
					//
					// Update interface.
					//
					activity.updatePlaybackUi();
					activity.updatePlayPauseButtons(true);
					if (activity.playbackTimer != null && activity.timeView != null) {
						activity.playbackTimer.stop();
						activity.timeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.playbackTimer != null) {
						activity.playbackTimer.start();
					}
					break;
				}
				// The list rows are redrawn after every state change, whatever the new state.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing position extra reads as 0. The seek bar and the time text get the same
				// value, and when the bar isn't known only the text changes.
				if (activity.seekBar != null) {
					int seekProgress = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekProgress);
					String positionString = TimeFormatter.format(seekProgress);
					activity.setTimeText(positionString);
				} else {
					int seekProgress = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					String positionString = TimeFormatter.format(seekProgress);
					activity.setTimeText(positionString);
				}
			} else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				//
				// Show the new title or status text.
				//
				String newText = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
				// Missing or empty text falls back to the no-track string. Non-empty text is
				// blanked instead when the service is stopped and the current title isn't already
				// the no-track string.
				if (newText == null || newText.length() == 0) {
					newText = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							newText = "";
						}
					}
				}
				activity.setTrackTitle(newText);
			} else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
				//
				// Nothing to do for a track change.
				//
			} else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
				// Only an error that carries a message replaces the title; the buttons and timer
				// are left as they are.
				String message = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
