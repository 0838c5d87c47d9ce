/*
 * Turns playback broadcasts from the audio service into updates of the radio activity's controls:
 * title, play and pause buttons, seek bar, elapsed time and list rows. Every broadcast is ignored
 * unless the activity's playlist matches the service's, so playback of a different playlist never
 * changes this screen. The receiver reads and writes the activity's package fields directly and
 * uses its lazy view lookups, so it depends on being registered only between the activity's
 * onStart and onStop.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio28702$AudioServiceReceiver extends BroadcastReceiver
{
	final Radio28702	activity;

	public Radio28702$AudioServiceReceiver(final Radio28702 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// isPlayingPlaylist is false while the service is missing or holds a different playlist,
		// and then every action below is dropped.
		if (activity.isPlayingPlaylist())
		{
			if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action))
			{
				String                  playerStateName        = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
				int playerType         = intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException for a name that is not a PlayerState
				// constant and NullPointerException when the STATE extra is missing.
				PlayerState             state = PlayerState.valueOf(playerStateName);
				switch (state)
				{
					// Preparing, Stopped and Playing all stop the periodic cacheController task
					// that Paused starts, and make the time view visible again whenever that view
					// has been found.
					case Preparing:
						if (activity.audioService != null)
						{
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayButtons(true);
						if ((activity.cacheController != null) && (activity.timeCurrentView != null))
						{
							activity.cacheController.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");
						break;

					case Stopped:
						// onStop clears seekBar, so Stopped looks the view up again before zeroing
						// it.
						if (activity.seekBar == null)
						{
							activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");
						activity.updatePlayButtons(false);
						if ((activity.cacheController != null) && (activity.timeCurrentView != null))
						{
							activity.cacheController.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already shows the no-track string, which
						// is kept.
						if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track))))
						{
							activity.setTrackTitle("");
						}
						break;

					case Playing:
						activity.updateNowPlaying();
						activity.updatePlayButtons(true);
						if ((activity.cacheController != null) && (activity.timeCurrentView != null))
						{
							activity.cacheController.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						activity.updatePlayButtons(false);
						if (activity.cacheController != null)
						{
							activity.cacheController.start();
						}
						break;

					default:
						break;
				}

				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action))
			{
				// Both branches format the same SEQUENTIAL_POSITION-free SEEK_POSITION extra,
				// defaulting to 0, with TimeFormatter; only the seek bar update depends on the
				// view.
				if (activity.seekBar != null)
				{
					int seekPosition = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setTimeText(TimeFormatter.format(seekPosition));
				} else
				{
					int seekPosition = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String data = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no-track string. Non-empty text becomes an
				// empty title while the service is Stopped and the title is not already the
				// no-track string.
				if ((data == null) || (data.length() == 0))
				{
					data = activity.getString(R.string.no_track);
				} else
				if ((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped))
				{
					if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track))))
					{
						data = "";
					}
				}
				activity.setTrackTitle(data);
			} else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action))
			{
			} else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action))
			{
				// A broadcast without ERROR_MESSAGE leaves the title unchanged.
				String error = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
				if (error != null)
				{
					activity.setTrackTitle(error);
				}
			}
		}
	}
}
