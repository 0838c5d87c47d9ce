/*
 * Turns broadcasts from the audio service into updates of the parent activity's title, play and
 * pause buttons, seek bar and time label. A broadcast is dropped unless the activity's playlist
 * matches the one the service holds, so playback started from another screen does not change this
 * one. A state change chooses which controls to show and then refreshes the list adapter so rows
 * can redraw their playing state. Position, now-playing text and error broadcasts each update a
 * single piece of text.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/*! \brief This is the main messenger service for handling updates from the audio service.
 */
	public class Radio28674$AudioServiceReceiver extends BroadcastReceiver {
		
		/**
		 * Set once in the constructor. The receiver reads and writes the activity's
		 * package-private fields directly, which is safe to rely on only between onStart, where
		 * the activity registers it, and onStop, where it unregisters it.
		 */
		final Radio28674 activity;
		
		public Radio28674$AudioServiceReceiver(Radio28674 parent) {
			super();
			activity = parent;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If this activity's playlist is playing?
			if (activity.isPlayingThisPlaylist()) {
				if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
					// Enum.valueOf needs the STATE extra to hold the exact name of a PlayerState
					// constant; a missing or unknown name throws out of onReceive.
					PlayerState state = PlayerState.valueOf(intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE"));
					int playerType = intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
					
					switch (state) {
					// A new track is being prepared: show its title and the pause button, stop the
					// blinking time, and reset the position to 0:00 before any POSITION_CHANGED
					// arrives.
					case Preparing:
						if (activity.audioService != null) {				
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}

						activity.updatePlayControls(true);
						activity.stopCacheAndShowTime();
						
						// Set progress to zero.
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");
						break;					
					case Playing:
						activity.refreshPlaybackUi();						
						activity.updatePlayControls(true);						
						activity.stopCacheAndShowTime();
						break;
					// Pausing starts the periodic cacheLoader task. Preparing, Playing and Stopped
					// each stop it again through stopCacheAndShowTime, which also makes the time
					// label visible.
					case Paused:
						activity.updatePlayControls(false);
						if (activity.cacheLoader != null) {
							activity.cacheLoader.start();
						}
						break;
					case Stopped:
						activity.resetProgress();
						activity.updatePlayControls(false);
						activity.stopCacheAndShowTime();
						
						// The title is cleared only when it is not already the no-track text, so
						// that placeholder survives a stop.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					default:
						break;
					}

					// Ask the list view to refresh, which can set the over status in the view.
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					
				} else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						// The extra holds the position passed to the seek bar, and TimeFormatter
						// turns it into the label text. Both branches update the label; only this
						// one also moves the seek bar, because that view may not have been looked
						// up.
						int seekPosition = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0); 					
						
						activity.seekBar.setProgress(seekPosition);
						activity.setTimeText(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0); 					
						activity.setTimeText(TimeFormatter.format(seekPosition));						
					}
				} else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String playingText = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
					
					// Missing or empty text becomes the no-track placeholder. Non-empty text is
					// blanked while the service is stopped unless the title already shows the
					// placeholder. For example, a stopped service with the title showing "Song A"
					// gets "".
					if (playingText == null || playingText.length() == 0) {
						playingText = activity.getString(R.string.no_track);
					} else {
						if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							playingText = "";
						}
					}
					
					activity.setTrackTitle(playingText);					
				} else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {			
				} else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
					// An error broadcast without a message leaves the title unchanged.
					if (errorMessage != null) {
						activity.setTrackTitle(errorMessage);					
					}
				}
			} 
		}
	};
