/*
 * Turns playback-service broadcasts into updates of the owning Radio28696 screen. onReceive first
 * calls isPlayingHere and drops every broadcast unless the service's playlist matches the
 * activity's. STATE_CHANGED switches on the PlayerState named in the intent to set the play and
 * pause buttons, the position ticker, the seek bar, the elapsed time and the title, and then
 * redraws the list. POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR each change only the seek
 * bar, the time text or the title. The receiver reads and writes package-visible fields of the
 * activity directly, so it needs that activity and only works while the activity has it
 * registered.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio28696$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity whose fields and UI methods every branch below uses.
	 */
	final Radio28696 activity;

	public Radio28696$AudioServiceReceiver(Radio28696 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean playingHere = activity.isPlayingHere();
		if (!playingHere) {
			// ignore broadcasts while another playlist is playing
		} else if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
			String playStateExtra = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
			intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
			// valueOf throws if the STATE extra is missing or names no PlayerState constant.
			PlayerState playerState = PlayerState.valueOf(playStateExtra);
			switch (playerState) {
			case Playing:
				activity.updatePlaybackUi();
				activity.updatePlayPauseButtons(true);
				// Only the Paused state starts the ticker; Playing, Preparing and Stopped stop it
				// and set the time view visible.
				if (activity.positionTicker != null && activity.timeView != null) {
					activity.positionTicker.stop();
					activity.timeView.setVisibility(View.VISIBLE);
				}
				break;

			case Preparing:
				if (activity.audioService != null) {
					activity.setTrackTitle(activity.audioService.getNowPlayingText());
				}
				activity.updatePlayPauseButtons(true);
				if (activity.positionTicker != null && activity.timeView != null) {
					activity.positionTicker.stop();
					activity.timeView.setVisibility(View.VISIBLE);
				}
				// A new track starts from the beginning, so the seek bar and the time text go back
				// to zero.
				if (activity.seekBar != null) {
					activity.seekBar.setProgress(0);
				}
				activity.setTimeText("0:00");
				break;

			case Paused:
				activity.updatePlayPauseButtons(false);
				if (activity.positionTicker != null) {
					activity.positionTicker.start();
				}
				break;

			case Stopped:
				// onStop clears the activity's seekBar reference, so it is looked up again here
				// before being reset.
				if (activity.seekBar == null) {
					activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
				}
				if (activity.seekBar != null) {
					activity.seekBar.setProgress(0);
				}
				activity.setTimeText("0:00");
				activity.updatePlayPauseButtons(false);
				if (activity.positionTicker != null && activity.timeView != null) {
					activity.positionTicker.stop();
					activity.timeView.setVisibility(View.VISIBLE);
				}
				// The title is blanked only when some status text is set and it is not the
				// no-track string; a null status or the no-track message stays as it is.
				if (!(activity.statusText == null ||
						activity.statusText.equals(
								activity.getString(R.string.no_track)))) {
					activity.setTrackTitle("");
				}
				break;

			default:
				break;
			}
			// Runs after every STATE_CHANGED, including unhandled states, so the list rows redraw
			// for the new state.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
			// A missing SEEK_POSITION extra counts as 0. The time text updates in both branches;
			// only the seek bar depends on its reference being set.
			if (activity.seekBar != null) {
				int seekPosition = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(seekPosition);
				activity.setTimeText(TimeFormatter.format(seekPosition));
			} else {
				int seekPosition = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
				activity.setTimeText(TimeFormatter.format(seekPosition));
			}
		} else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String nowPlaying = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
			// Empty or missing text becomes the no-track string. Otherwise, while the service is
			// stopped and the title shows something other than no-track, the title is blanked
			// instead of showing the new text.
			if (nowPlaying == null || nowPlaying.length() == 0) {
				nowPlaying = activity.getString(R.string.no_track);
			}
			else if (activity.audioService != null &&
					activity.audioService.getState() == PlayerState.Stopped) {
				if (!(activity.statusText == null ||
						activity.statusText.equals(
								activity.getString(R.string.no_track)))) {
					nowPlaying = "";
				}
			}
			activity.setTrackTitle(nowPlaying);
		} else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {

			// Nothing to do here.

		} else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
			String playerError = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
			// A missing error message leaves the current title unchanged.
			if (playerError != null) {
				activity.setTrackTitle(playerError);
			}
		}
	}
}
