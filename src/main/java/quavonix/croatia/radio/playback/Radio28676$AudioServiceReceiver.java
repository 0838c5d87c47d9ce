/*
 * Turns broadcasts from the audio player service into updates of the playlist activity's controls.
 * The activity comes in through the constructor, and its package-visible fields (seekBar,
 * timeView, controlsFader, statusText, audioService) are read and written directly. Every action
 * is dropped unless the activity's playlist matches the one the service holds. State changes
 * switch the play/pause buttons, the periodic controls task, the seek bar and the time text, then
 * redraw the list. Position, now-playing text and error broadcasts each update only the time
 * display or the title.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio28676$AudioServiceReceiver extends BroadcastReceiver {
  /**
   * Final and set once in the constructor; every branch of onReceive works through this activity.
   */
  final Radio28676    activity;

  public Radio28676$AudioServiceReceiver(
    Radio28676   activity)
  {
    super();
    this.activity = activity;
  }

  @Override
  public void onReceive(
    Context  context,
    Intent    intent)
  {
    String action = intent.getAction();

    // While the service holds a different playlist, every action below is skipped, so this
    // screen's controls are left as they were.
    if (activity.isPlayingThisPlaylist()) {
      if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
        intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws IllegalArgumentException for a name that is not a PlayerState
        // constant and NullPointerException when the STATE extra is absent.
        PlayerState state = PlayerState.valueOf(stateName);
        switch (state) {
          // Paused is the only state that starts the periodic controls task; Playing, Preparing
          // and Stopped stop it and force timeView visible, so the time view does not stay in
          // whatever visibility the task left it.
          case Paused:
            activity.updatePlayPauseButtons(false);
            if (activity.controlsFader != null) {
              activity.controlsFader.start();
            }
            break;

          case Playing:
            activity.updateNowPlaying();
            activity.updatePlayPauseButtons(true);
            if (activity.controlsFader != null && activity.timeView != null) {
              activity.controlsFader.stop();
              activity.timeView.setVisibility(View.VISIBLE);
            }
            break;
             
          // A new track is being prepared, so the title takes the service's text and the seek bar
          // and time restart at 0 and "0:00" until position broadcasts arrive.
          case Preparing:
            if (activity.audioService != null) {
              activity.setTrackTitle(activity.audioService.getNowPlayingText());
            }
            activity.updatePlayPauseButtons(true);
            if (activity.controlsFader != null) {
              if (activity.timeView != null) {
                activity.controlsFader.stop();
                activity.timeView.setVisibility(View.VISIBLE);
              }
            }
            if (activity.seekBar != null) {
              activity.seekBar.setProgress(0);
            }
            activity.setTimeText("0:00");
            break;
             
          case Stopped:
            // onStop clears the activity's seekBar field, so it is looked up again here before
            // being reset.
            if (activity.seekBar == null) {
              activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
            }
            if (activity.seekBar != null) {
              activity.seekBar.setProgress(0);
            }
            activity.setTimeText("0:00");
            activity.updatePlayPauseButtons(false);
            if (activity.controlsFader != null) {
              if (activity.timeView != null) {
                activity.controlsFader.stop();
                activity.timeView.setVisibility(View.VISIBLE);
              }
            }
            // A title that already shows the no_track string is kept; any other title is blanked
            // when playback stops.
            if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
              activity.setTrackTitle("");
            }
            break;
              
          default:
            break;
        } // switch(PlayerState)
        
        // Rows can depend on the player state, so the list is redrawn after every state change;
        // the cast requires the adapter to be a BaseAdapter.
        BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
        if (listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }
      }
      else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
        // Both branches format the same SEEK_POSITION extra (default 0) into the time text; only
        // the seek bar update depends on the view being present.
        if (activity.seekBar != null) {
          int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
          activity.seekBar.setProgress(position);
          activity.setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
          activity.setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
        // A null or empty text shows the no_track string instead of an empty title.
        if ((text == null) || (text.length() == 0)) {
          text = activity.getString(R.string.no_track);
        }
        else {
          // With the service stopped and the title showing anything other than no_track, the new
          // text is replaced by "", e.g. title "Song A" and incoming "Song B" give an empty title.
          if ((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped) && (activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
            text = "";
          }
        }
        activity.setTrackTitle(text);
      } // NOW_PLAYING_TEXT_CHANGED
      else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do.
      }
      else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
          // A broadcast without an ERROR_MESSAGE leaves the current title unchanged.
          String message = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
          if (message != null) {
            activity.setTrackTitle(message);
          }
      }
    } // playing this playlist
  } // onReceive(Context, Intent)
} // class Radio28676$AudioServiceReceiver
