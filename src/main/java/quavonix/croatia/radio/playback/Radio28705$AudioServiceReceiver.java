/*
 * Mirrors the audio service's broadcasts onto the activity's controls. State changes set the
 * play/pause buttons, seek bar, time text, title and the toolbar's periodic task. Position ticks
 * update the time, and now-playing text or error messages replace the title. Every action is
 * dropped unless the activity's playlist is the one the service is playing. It writes straight
 * into the activity's package-visible fields and calls its helpers; the activity registers it in
 * onStart and unregisters it in onStop.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio28705$AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * The activity whose views and helpers this receiver drives; fixed at construction.
		 */
		final Radio28705 activity; 
		
		public Radio28705$AudioServiceReceiver(Radio28705 activity) {
			this.activity = activity;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about some other playlist are ignored so they cannot overwrite this
			// screen's controls.
			if (activity.isPlayingPlaylist()) {
				if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
					int type = intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
					// Enum.valueOf needs the extra to hold a PlayerState constant's exact name; a
					// missing or unknown name throws here.
					switch (PlayerState.valueOf(stateName)) {
					// Across these cases the toolbar's periodic task runs only after Paused;
					// Playing, Preparing and Stopped all stop it and keep the time view visible.
					case Playing: {
						activity.updateNowPlaying();
						activity.updatePlayPauseButtons(true);
						if (activity.toolbarHelper != null && activity.timeView != null) {
							activity.toolbarHelper.stop();
							activity.timeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						activity.updatePlayPauseButtons(false);
						if (activity.toolbarHelper != null) {
							activity.toolbarHelper.start();
						}
						break;
					}
					// A new track is starting, so the title comes from the service and the seek
					// bar and time go back to zero.
					case Preparing: {
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						if (activity.toolbarHelper != null && activity.timeView != null) {
							activity.toolbarHelper.stop();
							activity.timeView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");
						break;
					}
					case Stopped: {
						// onStop nulls seekBar, so it is looked up again before being reset.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");
						activity.updatePlayPauseButtons(false);
						if (activity.toolbarHelper != null && activity.timeView != null) {
							activity.toolbarHelper.stop();
							activity.timeView.setVisibility(View.VISIBLE);
						}
					    // A stopped player clears a real title but leaves a null title or the
					    // no_track placeholder as it is.
					    if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
					    	// leave status text unchanged
					    } else {
					    	activity.setTrackTitle("");
					    }
						break;
					}
					default:
						break;
					}
					// Every state change redraws the rows so they reflect the new state.
					BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra defaults to 0; the seek bar is only moved when it exists,
					// while the time text is set either way.
					if (activity.seekBar != null) {
						int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						activity.setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
						activity.setTimeText(TimeFormatter.format(position));
					}
				} else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
					// A missing or empty text shows the no_track placeholder; a real text is
					// blanked instead when the service is stopped and a real title is already
					// shown.
					if (text == null || text.length() == 0) {
						text = activity.getString(R.string.no_track);
					} else {
						if (activity.audioService != null) {
							PlayerState state = activity.audioService.getState();
							if (state == PlayerState.Stopped && 
								    activity.statusText != null && 
								    !activity.statusText.equals(activity.getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					activity.setTrackTitle(text);
				} else if (!"quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)
						&& "quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
					if (message != null) {
						activity.setTrackTitle(message);
					}
				}
			}
		}
	}
