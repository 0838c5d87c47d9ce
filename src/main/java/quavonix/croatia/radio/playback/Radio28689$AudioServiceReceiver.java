/*
 * Turns audio service broadcasts into updates of the owning Radio28689 screen: play and pause
 * buttons, seek bar, elapsed time and track title. Every broadcast is ignored unless the
 * activity's playlist matches the one the service holds. State changes reset or resume the time
 * display and refresh the list rows, position changes move the seek bar, now-playing text changes
 * set the title, and errors replace the title with the message. It reads and writes the activity's
 * package-level fields directly rather than through accessors.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/** Broadcast Receiver that listens for changes to the service's playback **/
public class Radio28689$AudioServiceReceiver extends BroadcastReceiver {
	
	final Radio28689 activity;
	
	/**
	 * The activity is fixed at construction, so each receiver instance serves exactly one
	 * activity.
	 */
	public Radio28689$AudioServiceReceiver(Radio28689 radio28689) {
		super();
		activity = radio28689;
	}

	/** This method is called whenever this receiver receives a new broadcast.
	 * 
	 * Updates the play controls, time display and track title of the activity.
	 * @param context The application context of the activity.
	 * @param intent Additional information about this broadcast message.
	 */
	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// isPlayingPlaylist is false when the service is unbound or holds a different playlist, so
		// no branch below can touch the screen for another playlist.
		boolean isPlayingPodcasts = activity.isPlayingPlaylist();
		if (isPlayingPodcasts) {
			if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
				int playerType = intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or is not an exact PlayerState
				// constant name.
				PlayerState stateValue = PlayerState.valueOf(stateString);
				switch (stateValue) {
					case Preparing:
						AudioService audio = activity.audioService;
		
						if (audio != null) {
							activity.setTrackTitle(audio.getNowPlayingText());
						}
						activity.updatePlayControls(true);
						// Every state except Paused stops the ticker that Paused starts and forces
						// the time view visible, undoing whatever the ticker last did to it.
						if (activity.timeTicker != null && activity.timeCurrentView != null) {
							activity.timeTicker.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");
		
						break;
					case Paused:
						activity.updatePlayControls(false);
						if (activity.timeTicker != null) {
							activity.timeTicker.start();
						}
						break;
					case Playing:
						activity.updateNowPlaying();
						activity.updatePlayControls(true);
						if (activity.timeTicker != null && activity.timeCurrentView != null) {
							activity.timeTicker.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
		            	break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here before being reset.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						
						activity.setTimeText("0:00");
						activity.updatePlayControls(false);
						if (activity.timeTicker != null && activity.timeCurrentView != null) {
							activity.timeTicker.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The "no track" placeholder is kept; any other title is cleared once
						// playback stops.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
				}
				// The rows are redrawn after every state change so the list reflects the new
				// player state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// Without a seek bar, only the time text is updated from the same
					// SEEK_POSITION extra, which defaults to 0.
					int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormatter.format(position));
				}
			} else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String statusText = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows the no_track string. If the service is stopped and
				// the current title is not that placeholder, the new text is dropped. For example,
				// a stopped service with title "Song A" receiving "Song B" shows "".
				if (statusText == null || statusText.length() == 0) {
					statusText = activity.getString(R.string.no_track);
				} else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						statusText = "";
					}
				}
				activity.setTrackTitle(statusText);
			} else if (!"quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)
					&& "quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
				// A null error message leaves the current title unchanged.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
