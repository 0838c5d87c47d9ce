/*
 * Relays playback-service broadcasts to the Radio28678 activity's playback UI, using the activity
 * reference fixed at construction. Every broadcast is dropped unless the activity's playlist
 * matches the service's playlist. State changes switch the play/pause buttons, the seekbar, the
 * time text and the pause ticker, then redraw the list. Position broadcasts move the seekbar and
 * time text. Now-playing-text and error broadcasts rewrite the track title.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * BroadcastReceiver for receiving AudioService updates and updating the playback UI
 */
public class Radio28678$AudioServiceReceiver extends BroadcastReceiver
{
	/** Parent Activity containing this Receiver */
	final Radio28678 activity;

	/**
	 * Creates an AudioServiceReceiver object
	 * @param a The Activity referencing this Receiver so it can access UI related stuff
	 */
	public Radio28678$AudioServiceReceiver(Radio28678 a)
	{
		activity = a;
	}

	/**
	 * Handles updates from our AudioService
	 * @param context Context
	 * @param intent The broadcast Intent that our Service sent via sendBroadcast()
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String intentAction = intent.getAction();
		
		// This gate keeps a service that is playing a different playlist from driving this
		// screen's controls.
		if ( activity.isPlayingThisPlaylist() )
		{
			if ( "quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(intentAction) )
			{
				String stateString = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
	
				// Enum.valueOf throws IllegalArgumentException for an unknown name, and
				// NullPointerException when the STATE extra is absent.
				switch ( PlayerState.valueOf(stateString) )
				{
					case Stopped:
					{
						activity.resetProgress();
						activity.updatePlayPauseButtons(false);
						activity.stopProgressTicker();

						// The title is cleared only when it is not already the no-track
						// placeholder, so that placeholder survives a stop.
						if ( activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)) )
							activity.setTrackTitle("");
	
						break;
					}
	
					case Playing:
					{
						activity.updatePlaybackUi();
						activity.updatePlayPauseButtons(true);
						activity.stopProgressTicker();
						break;
					}
					
					case Paused:
					{
						activity.updatePlayPauseButtons(false);
						// Only Paused starts the ticker. Stopped, Playing and Preparing stop it,
						// and stopProgressTicker also makes the time view visible again.
						activity.startProgressTicker();
						break;
					}
						
					case Preparing:
					{
						if ( activity.audioService != null )
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
	
						activity.updatePlayPauseButtons(true);
						activity.stopProgressTicker();
	
						if ( activity.progressBar != null )
							activity.progressBar.setProgress(0);
	
						activity.setTimeText("0:00");
						break;
					}

					default:
						break;
				}
	
				// Whatever the new state, the adapter is told its data changed so every row is
				// redrawn.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(intentAction) )
			{
				// The raw position goes both into the seekbar progress and, formatted, into the
				// time text. A missing extra counts as 0.
				if ( activity.progressBar != null )
				{
					int seekPos = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					activity.progressBar.setProgress(seekPos);
					activity.setTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					int seekPos = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ( "quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction) )
			{
				String nowPlayingText = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
	
				// A missing or empty text becomes the no-track string. Non-empty text that arrives
				// while the service is Stopped is blanked, unless the title currently shows the
				// placeholder. Example: the title is "Song A", the service is Stopped, and "Song
				// B" arrives, so the title becomes "".
				if ( nowPlayingText == null || nowPlayingText.length() == 0 )
					nowPlayingText = activity.getString(R.string.no_track);
				else if ( activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped )
				{
					if ( activity.statusText != null )
					{
						if ( !activity.statusText.equals(activity.getString(R.string.no_track)) )
							nowPlayingText = "";
					}
				}
	
				activity.setTrackTitle(nowPlayingText);
			}
			else if ( "quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(intentAction) )
			{
				// Nothing to do
			}
			else if ( "quavonix.croatia.radio.ws.broadcast.ERROR".equals(intentAction) )
			{
				// A broadcast without an error message leaves the title unchanged.
				String errorText = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
	
				if ( errorText != null )
					activity.setTrackTitle(errorText);
			}
		}
	}
}
