/*
 * Turns the player service's broadcasts into updates on the owning activity. State changes drive
 * the seek bar, the time text, the play and pause buttons, the paused-state periodic task and the
 * track title. Position updates move the seek bar and the time text, and now-playing text or error
 * broadcasts set the title. Every broadcast is dropped unless the activity's playlist matches the
 * one the service holds, so events about another playlist never touch this screen.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receives audio service broadcasts and updates the activity's player controls.
 */
public class Radio28691$AudioServiceReceiver extends BroadcastReceiver 
{
	/**
	 * Set once by the constructor. The activity registers this receiver in onStart and unregisters
	 * it in onStop, so it is only used while the activity is started.
	 */
	final Radio28691 activity;
	
	public Radio28691$AudioServiceReceiver(Radio28691 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if (activity.isPlayingPlaylist())
		{
			if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the extra is missing or holds a name PlayerState does not
				// have, so the sender must put a valid state name in every STATE_CHANGED
				// broadcast.
				PlayerState state = PlayerState.valueOf(stateName);
				
				switch (state)
				{
				case Stopped:
					// The activity clears its seek bar reference in onStop, so the view is looked
					// up again here before it is reset.
					if (activity.seekBar == null)  // unlikely
					{
						activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
					}

					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}
					
					activity.setTimeText("0:00");
					activity.updatePlayPauseButtons(false);
					
					// The periodic task that the Paused case starts is stopped here, and the time
					// view is made visible again. Both references must be non-null; with no time
					// view the task keeps running.
					if (activity.actionProgress != null)
					{
						if (activity.timeCurrentView != null)
						{
							activity.actionProgress.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					
					// After a stop the title is cleared, except when it shows the no-track text,
					// which is left in place.
					if (activity.statusText != null)
					{
						if (!activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
					}
					break;
				case Preparing:
					if (activity.audioService != null)
					{
						// While preparing, the title shows the service's now-playing text before
						// any audio starts.
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					
					activity.updatePlayPauseButtons(true);
					
					if (activity.actionProgress != null)
					{
						if (activity.timeCurrentView != null)
						{
							activity.actionProgress.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					
					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}
					
					activity.setTimeText("0:00");
					break;
				case Playing:
					activity.updateNowPlaying();

					activity.updatePlayPauseButtons(true);

					if (activity.actionProgress != null)
					{
						if (activity.timeCurrentView != null)
						{
							activity.actionProgress.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);

					if (activity.actionProgress != null)
					{
						activity.actionProgress.start();
					}
					break;
				default:
					break;
				}

				// notifyDataSetChanged makes the list rebind its rows after every state change, so
				// they reflect the new state.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					// The position extra defaults to 0 when absent. The seek bar, when present,
					// receives the same raw value that TimeFormatter turns into the time text.
					int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
				
				// A null or empty text becomes the no-track string. Otherwise, when the service is
				// stopped and the title already shows something other than no-track, the new text
				// is replaced by an empty string, so a stopped player keeps a blank title.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null)
				{
					if ((activity.audioService.getState() == PlayerState.Stopped) && (activity.statusText != null))
					{
						if (!activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				
				activity.setTrackTitle(nowPlayingText);
			}
			else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do when the track changes.
			}
			else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
				
				// A broadcast without a message leaves the title unchanged.
				if (errorMessage != null)
				{
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
