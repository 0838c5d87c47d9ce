/*
 * Turns playback service broadcasts into updates of the Radio28699 screen. The receiver holds the
 * activity it was built with. onReceive first checks isPlayingPlaylist, so broadcasts from a
 * service that is playing a different playlist are dropped entirely. The intent action then picks
 * a branch. State changes switch the play and pause buttons, the time blink, the seek bar and the
 * title, then redraw the list. Position changes move the seek bar and the time text. Now-playing
 * text changes and errors set the track title. The branches read the activity's package-visible
 * fields, such as seekBar, statusText and audioService, directly.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio28699$AudioServiceReceiver 
extends BroadcastReceiver 
{
	final Radio28699 activity;

	public Radio28699$AudioServiceReceiver(Radio28699 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (activity.isPlayingPlaylist()) {
			if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
						
				// valueOf throws IllegalArgumentException for a name that is not a PlayerState
				// constant, and NullPointerException when the STATE extra is absent, so senders
				// must always include a valid state name.
				PlayerState playerState = PlayerState.valueOf(stateName);
				switch(playerState) {
					case Playing:
						activity.refreshPlaybackUi();
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						break;
					case Stopped:
						// go back to zero when stopped
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopTimeBlink();
						// The title is cleared only when it shows something other than the
						// no_track text, so that placeholder survives a stop.
						if (activity.statusText != null && 
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						
						// go back to zero when changing tracks
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.startTimeBlink();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change, whichever branch ran, so the list
				// reflects the new player state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The SEEK_POSITION extra defaults to 0, and the same value feeds both the
					// seek bar progress and the formatted time text.
					int position = intent.getIntExtra(
						"quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setTimeText(TimeFormatter.format(position));
				}
				else {
					// if there's no seek bar, then try to update only the time
					// text
					int position = intent.getIntExtra(
						"quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newTitle = 
					intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
				// While the service is stopped and a real title is showing, a non-empty title is
				// replaced by an empty one, matching the clearing done for the Stopped state. An
				// empty or missing title becomes the no_track text.
				if (newTitle != null && newTitle.length() != 0) {
					if (activity.audioService != null 
						&& activity.audioService.getState() == PlayerState.Stopped
						&& activity.statusText != null
						&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						newTitle = "";
					}
				}
				else {
					newTitle = activity.getString(R.string.no_track);
				}
				activity.setTrackTitle(newTitle);
			}
			else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do when the track changes
			}
			else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
				String message = 
					intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
				// A missing error message leaves the current title as it is.
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}

}
