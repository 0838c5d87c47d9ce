/*
 * Updates the player controls of one Radio28706 activity from the audio service's broadcasts.
 * Every action is ignored unless the service holds the activity's playlist, so broadcasts about
 * another playlist leave this UI alone. STATE_CHANGED sets the buttons, title, seek bar and
 * blinking elapsed time for each player state and then redraws the list. POSITION_CHANGED moves
 * the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as
 * the title.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio28706$AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Activity whose fields and static helpers each broadcast updates; fixed at construction.
		 */
		final Radio28706 activity;

		public Radio28706$AudioServiceReceiver(Radio28706 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// only update for the activity associated with this playlist
			if (activity.isServicePlayingPlaylist()) {
				if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
					String extraString = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
					intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or is not the name of a
					// PlayerState constant.
					PlayerState playerState = PlayerState.valueOf(extraString);
					switch (playerState) {
					// Preparing takes the title from the service, resets the seek bar and time to
					// zero, and shows the pause button before sound starts.
					case Preparing:
						if (activity.audioService != null) {
							Radio28706.callSetTrackTitle(activity, activity.audioService.getNowPlayingText());
						}
						Radio28706.callUpdatePlayPauseButtons(activity, true);
						Radio28706.stopProgressBlink(activity);
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						Radio28706.callSetElapsedTime(activity, "0:00"); //$NON-NLS-1$
						break;
					// Stopped clears the title unless it already reads no_track, so the no-track
					// text survives a stop.
					case Stopped:
						Radio28706.resetSeekBar(activity);
						Radio28706.callUpdatePlayPauseButtons(activity, false);
						Radio28706.stopProgressBlink(activity);
						if (activity.statusText != null &&
								!activity.statusText.equals(activity.getString(R.string.no_track))) {
							Radio28706.callSetTrackTitle(activity, "");	//$NON-NLS-1$
						}
						break;
					case Playing:
						Radio28706.shouldShowAlbumArt();
						Radio28706.shouldUpdateProgress();
						activity.updatePlaybackUi();
						Radio28706.callUpdatePlayPauseButtons(activity, true);
						Radio28706.stopProgressBlink(activity);
						break;
					case Paused:
						// Paused keeps the elapsed time blinking through progressUpdater until
						// another state stops it.
						Radio28706.callUpdatePlayPauseButtons(activity, false);
						Radio28706.startProgressBlink(activity);
						break;
					default:
						break;
					}
					// Every list row is redrawn after any state change.
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						int seekPosition = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(seekPosition);
						Radio28706.callSetElapsedTime(activity, Radio28706.formatPosition(seekPosition));
					} else {
						// Without a seek bar only the time text changes; the result of
						// shouldUpdateProgress is discarded.
						Radio28706.shouldUpdateProgress();
						int seekPosition = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
						Radio28706.callSetElapsedTime(activity, Radio28706.formatPosition(seekPosition));
					}
				} else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					Radio28706.shouldShowNowPlaying();
					String title = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
					// Missing or empty text becomes no_track. Non-empty text is blanked while the
					// service is stopped and the title isn't no_track, the same rule as the
					// Stopped case.
					if (title == null || title.length() == 0) {
						title = activity.getString(R.string.no_track);
					} else {
						if (activity.audioService != null &&
								activity.audioService.getState() == PlayerState.Stopped &&
								activity.statusText != null &&
								!activity.statusText.equals(activity.getString(R.string.no_track))) {
							title = ""; //$NON-NLS-1$
						}
					}
					Radio28706.callSetTrackTitle(activity, title);
				} else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
					String title = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
					// A null message leaves the current title in place.
					if (title != null) {
						Radio28706.callSetTrackTitle(activity, title);
					}
				}
			}
		}

	}
