/*
 * Turns the audio service's broadcasts into updates of the Radio28700 screen: play and pause
 * buttons, seek bar, elapsed time, track title and list redraws. Every action is ignored unless
 * the activity's isPlayingPlaylist reports that the service holds the activity's own playlist.
 * STATE_CHANGED maps the state name to a PlayerState, adjusts the controls for that state and then
 * redraws the list. POSITION_CHANGED moves the seek bar and time text, while
 * NOW_PLAYING_TEXT_CHANGED and ERROR set the track title.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio28700$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Activity whose package-visible views and fields this receiver reads and writes; set once by
	 * the constructor.
	 */
	final Radio28700 radio;
	
	public Radio28700$AudioServiceReceiver(Radio28700 activity){
		this.radio = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent){
		Radio28700 theRadio = this.radio;
		String stateName;
		String action = intent.getAction();
		// Broadcasts that arrive while the service plays some other playlist leave this screen
		// untouched.
		if (theRadio.isPlayingPlaylist()){
			if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)){
				stateName = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlayerState
				// constant, and NullPointerException when the STATE extra is missing.
				PlayerState state = PlayerState.valueOf(stateName);
				switch (state) {
				// Paused shows the play button and starts controlsBar; Playing, Preparing and
				// Stopped instead stop controlsBar and make the time view visible.
				case Paused:
					theRadio.updatePlayControls(false);
					if (theRadio.controlsBar != null){
						theRadio.controlsBar.start();
					}
					break;
				case Playing:
					theRadio.updateNowPlaying();
					theRadio.updatePlayControls(true);
					if (theRadio.controlsBar != null && theRadio.timeView != null){
						theRadio.controlsBar.stop();
						theRadio.timeView.setVisibility(View.VISIBLE);
					}
					break;
				// Preparing takes the title from the service's now-playing text and resets the
				// seek bar and time to the start.
				case Preparing:
					if (theRadio.audioService != null){
						theRadio.setTrackTitle(theRadio.audioService.getNowPlayingText());
					}
					theRadio.updatePlayControls(true);
					if (theRadio.controlsBar != null && theRadio.timeView != null){
						theRadio.controlsBar.stop();
						theRadio.timeView.setVisibility(View.VISIBLE);
					}
					if (theRadio.seekBar != null){
						theRadio.seekBar.setProgress(0);
					}
					theRadio.setTimeText("0:00");
					break;
				case Stopped:
					// The seek bar is looked up again here if onStop cleared it. A title equal to
					// the no_track string is kept; any other title is blanked.
					if (theRadio.seekBar == null){
						theRadio.seekBar = (SeekBar)theRadio.findViewById(R.id.seekbar);
					}
					if (theRadio.seekBar != null){
						theRadio.seekBar.setProgress(0);
					}
					theRadio.setTimeText("0:00");
					theRadio.updatePlayControls(false);
					if (theRadio.controlsBar != null && theRadio.timeView != null){
						theRadio.controlsBar.stop();
						theRadio.timeView.setVisibility(View.VISIBLE);
					}
					if (theRadio.statusText != null && !theRadio.statusText.equals(theRadio.getString(R.string.no_track))){
						theRadio.setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// The list is redrawn after every state change so its rows reflect the new state.
				BaseAdapter adapter = (BaseAdapter)theRadio.getListAdapter();
				if (adapter != null){
					adapter.notifyDataSetChanged();
				}
			} else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)){
				if (theRadio.seekBar != null){
					// SEEK_POSITION defaults to 0, and the same value feeds the seek bar and
					// TimeFormatter, so both show the same point.
					int seekPosition = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					theRadio.seekBar.setProgress(seekPosition);
					theRadio.setTimeText(TimeFormatter.format(seekPosition));
				} else {
					theRadio.setTimeText(TimeFormatter.format(intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0)));
				}
			} else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
				String text = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
				// Missing or empty text falls back to no_track. Non-empty text is replaced by ""
				// when the service is stopped and the title is not already no_track, so a stopped
				// player keeps a blank title.
				if (text == null || text.length() == 0){
					text = theRadio.getString(R.string.no_track);
				} else if (theRadio.audioService != null && theRadio.audioService.getState() == PlayerState.Stopped
						&& theRadio.statusText != null && !(theRadio.statusText.equals(theRadio.getString(R.string.no_track)))){
					text = "";
				}
				theRadio.setTrackTitle(text);
			} else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)){
			} else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)){
				// The error message reuses the stateName local; a null message leaves the title
				// unchanged.
				stateName = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
				if (stateName != null){
					theRadio.setTrackTitle(stateName);
				}
			}
		}
	}
}
