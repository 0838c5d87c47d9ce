/*
 * Turns playback broadcasts from the audio service into updates on the owning Radio28685 screen:
 * play and pause buttons, title text, seek bar, elapsed time and the progress timer. A broadcast
 * is ignored unless the activity's playlist matches the one the service holds, so playback of
 * another playlist never changes this screen. State changes are handled per PlayerState and then
 * redraw the list. Position, now-playing text and error broadcasts each update one part of the
 * header through the activity's static accessors.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * A broadcast receiver that listens for audio service broadcasts.
 *
 */
public class Radio28685$AudioServiceReceiver extends BroadcastReceiver
{
	// Activity:
	final Radio28685 activity;

	/**
	 * Holds the activity so each broadcast can reach its views. The activity creates and registers
	 * this receiver in onStart and unregisters it in onStop.
	 */
	public Radio28685$AudioServiceReceiver(Radio28685 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Radio28685 activity;
		String action;

		activity = this.activity;
		action = intent.getAction();
		// isPlayingPlaylist is false when no service is bound, when the activity has no playlist,
		// or when the service holds a different playlist; every action is dropped in those cases.
		if (activity.isPlayingPlaylist()) {
			if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf throws if the STATE extra is missing or names no PlayerState constant,
				// so every STATE_CHANGED sender must set it.
				PlayerState state = PlayerState.valueOf(intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE"));
				int playerType = intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
				switch (state) {
				// Stopped rewinds the seek bar and time to 0:00, shows the play button and halts
				// the progress timer.
				case Stopped:
					Radio28685.resetSeekBar(activity);
					Radio28685.updatePlayButtons(activity, false);
					Radio28685.stopProgressTimer(activity);

					// Clear the title only if a 'no track' condition isn't in
					// effect:
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						Radio28685.setTrackTitle(activity, "");

					break;
				case Playing:
					Radio28685.isArtworkShown();
					Radio28685.isProgressShown();
					activity.updateNowPlaying();
					Radio28685.updatePlayButtons(activity, true);
					Radio28685.stopProgressTimer(activity);
					break;
				// Paused is the only state that starts the progress timer; Stopped, Playing and
				// Preparing all stop it.
				case Paused:
					Radio28685.updatePlayButtons(activity, false);
					Radio28685.startProgressTimer(activity);
					break;
				// Preparing shows the service's now-playing text and resets progress to 0:00
				// before the first position broadcast arrives.
				case Preparing:
					if (activity.audioService != null)
						Radio28685.setTrackTitle(activity, activity.audioService.getNowPlayingText());
					Radio28685.updatePlayButtons(activity, true);
					Radio28685.stopProgressTimer(activity);
					if (activity.seekBar != null) activity.seekBar.setProgress(0);
					Radio28685.setTimeText(activity, "0:00");
					break;
				default:
					break;
				}

				// Rows depend on the player state, so the list is redrawn after every state
				// change, including states the switch does not handle.
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null) listAdapter.notifyDataSetChanged();
			} else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is cleared in onStop and only found again by resetSeekBar, so it can be
				// null here; the time text is updated in both branches.
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					Radio28685.setTimeText(activity, Radio28685.formatTime(position));
				} else {
					Radio28685.isProgressShown();
					String timeText = Radio28685.formatTime(intent.getIntExtra(
							"quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0));
					Radio28685.setTimeText(activity, timeText);
				}
			} else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Radio28685.isTitleShown();
				String nowPlayingText = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");

				// Missing or empty text shows the no-track string. Otherwise, while the service is
				// stopped, the title is blanked unless the no-track message is already showing,
				// which matches the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = activity.getString(R.string.no_track);
				else if (activity.audioService != null
						&& activity.audioService.getState() == PlayerState.Stopped
						&& activity.statusText != null
						&& !activity.statusText.equals(activity.getString(R.string.no_track))) nowPlayingText = "";
				Radio28685.setTrackTitle(activity, nowPlayingText);
			} else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without the extra changes
				// nothing.
				String error = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
				if (error != null) {
					Radio28685.setTrackTitle(activity, error);
				}
			}
		}
	}
}
