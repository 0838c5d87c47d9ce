/*
 * Mirrors the audio service's broadcasts onto the Radio28711 screen. State changes toggle the play
 * and pause buttons, reset the seek bar and time label, and start or stop the progress helper.
 * Position updates move the seek bar and time label, and now-playing text and error messages
 * become the track title. Every broadcast is ignored unless isPlayingThisPlaylist reports that the
 * service's playlist matches the activity's. The receiver reads and writes the activity's
 * package-private fields directly, null-checking each view first.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio28711$AudioServiceReceiver extends BroadcastReceiver {
	final Radio28711 activity;
	
	/**
	 * Constructed by the activity's onStart, which also drops the receiver again in onStop.
	 */
	public Radio28711$AudioServiceReceiver(Radio28711 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (activity.isPlayingThisPlaylist()) {
			if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
				int playerType = intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the exact name of a PlayerState constant, because
				// valueOf throws on a null or unknown name.
				switch (PlayerState.valueOf(stateName)) {
					case Playing: {
						activity.updatePlaybackUi();
						activity.updatePlayPauseButtons(true);
						
						// Stopping the helper and forcing the time view visible undoes anything
						// the helper did to that view while paused; Stopped and Preparing repeat
						// this step.
						if (activity.progressHelper != null && activity.currentTimeView != null) {
							activity.progressHelper.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}						
						break;
					}
					case Paused: {
						activity.updatePlayPauseButtons(false);
						
						// Paused is the only state that starts the helper; the other handled
						// states stop it.
						if (activity.progressHelper != null) {
							activity.progressHelper.start();
						}
						
						break;
					}
					case Stopped: {
						// The activity's onStop resets this field to null, so it is looked up
						// again here before being zeroed.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						}
						
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						
						activity.setCurrentTimeText("0:00");
						activity.updatePlayPauseButtons(false);
						
						if (activity.progressHelper != null && activity.currentTimeView != null) {
							activity.progressHelper.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}

						// Blanks the title only when it shows something other than the no_track
						// text, leaving that placeholder in place.
						if (activity.trackTitle != null && !activity.trackTitle.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						
						break;
					}
					case Preparing: {
						if (activity.audioService != null) {
							String trackTitle = activity.audioService.getNowPlayingText();
							activity.setTrackTitle(trackTitle);
						}

						activity.updatePlayPauseButtons(true);

						if (activity.progressHelper != null && activity.currentTimeView != null) {
							activity.progressHelper.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}						
						
						activity.setCurrentTimeText("0:00");
						break;
					}
				}

				// Runs after the switch for every state name, so the list rows are redrawn after
				// each change.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches write the time label from the same SEEK_POSITION extra, which
				// defaults to 0; only the seek bar update depends on the bar having been found.
				if (activity.seekBar != null) {
					int pos = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(pos);
					String posText = TimeFormatter.format(pos);
					activity.setCurrentTimeText(posText);
				}
				else {				
					int pos = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);			
					String posText = TimeFormatter.format(pos);
					activity.setCurrentTimeText(posText);
				}
			}
			else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");

				// Missing or empty text becomes the no_track string. Non-empty text is replaced by
				// an empty one when the service reports Stopped and the title already shows
				// something other than no_track, so a stopped player shows no new track name.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null) {
					PlayerState state = activity.audioService.getState();

					if (state == PlayerState.Stopped && activity.trackTitle != null && !activity.trackTitle.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
				}

				activity.setTrackTitle(text);
			}
			else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
				
				// A broadcast without a message leaves the current title unchanged.
				if (msg != null) {
					activity.setTrackTitle(msg);
				}
			}
		}
	}
}
