/*
 * Turns the audio service's broadcasts into UI updates on the Radio28683 passed to the
 * constructor, reading and writing that activity's fields directly. A broadcast is ignored unless
 * the service's playlist matches the activity's, so playback of another playlist never touches
 * this list. State changes update the play and pause buttons, the title, the seek bar, the elapsed
 * time and the ticker, and then redraw the list. Position, now-playing text and error broadcasts
 * each update only the view they concern.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receiver for audio player service broadcasts used by consumer Activities.
 */
public class Radio28683$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * The activity whose fields and methods this receiver updates, held for the receiver's
     * lifetime.
     */
    final Radio28683 activity;

    public Radio28683$AudioServiceReceiver(Radio28683 activity) {
        this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (activity.isCurrentPlaylistPlaying()) {
            if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
            	String state = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
            	intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
            	// valueOf throws IllegalArgumentException for a name that is not a PlayerState
            	// constant, and NullPointerException when the state extra is missing.
            	PlayerState playerState = PlayerState.valueOf(state);
            	switch (playerState) {
				// Preparing resets the bar and the clock to zero and shows the pause button. The
				// ticker runs only while paused, so stopping it here is paired with making the
				// time text visible again.
				case Preparing:
		            if (activity.audioService != null) {
		            	activity.setTrackTitle(activity.audioService.getNowPlayingText());
		            }
		            activity.updatePlayButtons(true);
		            if (activity.ticker != null && activity.timeText != null) {
		            	activity.ticker.stop();
		            	activity.timeText.setVisibility(View.VISIBLE);
		            }
            		if (activity.seekBar != null) {
	        	    	activity.seekBar.setProgress(0);
            		}
		           	activity.setTimeText("0:00");
					break;
				case Playing:
					activity.refreshPlaybackUi();
					activity.updatePlayButtons(true);
		            if (activity.ticker != null && activity.timeText != null) {
		            	activity.ticker.stop();
		            	activity.timeText.setVisibility(View.VISIBLE);
		            }
					break;
				// Paused is the only state that starts the ticker. The time text and seek bar keep
				// their last values.
				case Paused:
					activity.updatePlayButtons(false);
		            if (activity.ticker != null) {
		            	activity.ticker.start();
		            }
					break;
				// onStop clears seekBar, so a Stopped broadcast can arrive with no cached bar and
				// the view is looked up again before it is reset.
				case Stopped:
					if (activity.seekBar == null) activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
            		if (activity.seekBar != null) activity.seekBar.setProgress(0);
		           	activity.setTimeText("0:00");
		           	activity.updatePlayButtons(false);
		            if (activity.ticker != null && activity.timeText != null) {
		            	activity.ticker.stop();
		            	activity.timeText.setVisibility(View.VISIBLE);
		            }
		            // The title is blanked only when it shows something other than the no-track
		            // string, so that placeholder stays on screen.
		            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
		            	activity.setTrackTitle("");
		            }
					break;
				default:
					break;
				}
	        	// Every state change redraws the list rows after the controls are updated.
	        	BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
	                adapter.notifyDataSetChanged();
				}
            } else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
        		// Without a seek bar only the clock text follows the position.
        		if (activity.seekBar != null) {
		    		int seekPosition = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
	               	activity.setTimeText(TimeFormatter.format(seekPosition));
        		} else {
		    		int seekPosition = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
	               	activity.setTimeText(TimeFormatter.format(seekPosition));
        		}
    		} else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String updatedText = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. A non-empty text is replaced
                // by an empty title when the service is stopped and the current title is not
                // already the placeholder.
                if (updatedText == null || updatedText.length() == 0) {
                	updatedText = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                	updatedText = "";
                }
                activity.setTrackTitle(updatedText);
        	} else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
        		// Nothing to update on a track change
        	} else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
        		// An error without a message leaves the title unchanged.
        		String message = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
        		if (message != null) activity.setTrackTitle(message);
        	}
        }
	}

}
