/*
 * Turns audio-service broadcasts into updates on the player activity's controls, but only while
 * the activity's playlist matches the one the service is playing. A state change sets the
 * play/pause buttons, the periodic refresher, the seek bar, the time text and the title, and then
 * redraws the list. Position broadcasts move the seek bar and elapsed time, and now-playing text
 * and error broadcasts set the title. The receiver reads and writes the activity's fields and
 * views directly, including a lazy seek bar lookup.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio28695$AudioServiceReceiver extends BroadcastReceiver {

	final Radio28695 activity;

	public Radio28695$AudioServiceReceiver(Radio28695 activity) {
		this.activity = activity;
	} // end constructor

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// With no bound service, or with the service on another playlist, every broadcast is
		// dropped, so playback started elsewhere does not drive this screen.
		if(activity.isPlayingPlaylist()) {
			if("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws IllegalArgumentException for an unknown state name and
				// NullPointerException when the STATE extra is missing.
				switch(PlayerState.valueOf(state)) {
				case Paused:
					activity.updatePlayPauseButtons(false);

					// Paused starts the periodic refresher; the Preparing, Playing and Stopped
					// branches stop it again.
					if(activity.autoRefresher != null) {
						activity.autoRefresher.start();
					}

					break;
				case Preparing:
					if(activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}

					activity.updatePlayPauseButtons(true);

					// Stopping the refresher is paired with forcing the time view visible, and
					// both happen only once the time view has been found.
					if(activity.autoRefresher != null && activity.timeCurrentView != null) {
						activity.autoRefresher.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}

					if(activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					activity.setTimeText("0:00");
					break;
				case Playing:
					activity.updatePlaybackUi();
					activity.updatePlayPauseButtons(true);

					if(activity.autoRefresher != null && activity.timeCurrentView != null) {
						activity.autoRefresher.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}

					break;
				case Stopped:
					// onStop clears the seek bar reference, so it is looked up again before it is
					// reset to zero.
					if(activity.seekBar == null) {
						activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
					}

					if(activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					activity.setTimeText("0:00");
					activity.updatePlayPauseButtons(false);

					if(activity.autoRefresher != null) {
						if(activity.timeCurrentView != null) {
							activity.autoRefresher.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
					}

					// The title is cleared only when it is not already the no-track text, so that
					// placeholder survives a stop.
					if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}

					break;
				default:
					break;
				}

				// Every state broadcast redraws the list rows, including states the switch
				// ignores.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar the elapsed time is still written; a missing SEEK_POSITION
				// extra reads as 0 and shows as formatted zero time.
				if(activity.seekBar != null) {
					int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormatter.format(position));
				}
			} else if("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");

				// Empty or missing text falls back to the no-track string. Otherwise, when the
				// service is Stopped and the current title is something other than that
				// placeholder, an empty title is shown; for example, a title of "Song" with a
				// stopped service becomes "".
				if(text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else if(activity.audioService != null) {
					PlayerState state = activity.audioService.getState();

					if(state == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
				}

				activity.setTrackTitle(text);
			} else if("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");

				// A null error message leaves the current title in place.
				if(errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	} // end onReceive
} // end AudioServiceReceiver
