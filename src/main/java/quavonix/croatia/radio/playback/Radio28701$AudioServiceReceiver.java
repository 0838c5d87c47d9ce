/*
 * Turns the audio service's broadcasts into updates of the activity's title, time text, seek bar
 * and play/pause buttons. Every action is ignored unless the activity's playlist matches the
 * service's, so a service playing some other list leaves this screen alone. A state change sets
 * the buttons and the time blinking for the new player state and then redraws the list rows.
 * Position, now-playing text and error broadcasts each touch only the time or the title.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio28701$AudioServiceReceiver extends BroadcastReceiver {
  final Radio28701 activity;

  public Radio28701$AudioServiceReceiver(Radio28701 radio) {
    this.activity = radio;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // All handling hangs on this check; with no service or no playlist in the activity, nothing
    // below runs.
    if (this.activity.isPlayingPlaylist()) {
      if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
        intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
        // The STATE extra must be the exact name of a PlayerState constant; a missing or unknown
        // name makes valueOf throw instead of reaching the default branch.
        switch (PlayerState.valueOf(state)) {
          case Preparing:
            if (this.activity.audioService != null) {
              this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
            }
            this.activity.updatePlayButtons(true);
            this.activity.stopTimeBlink();
            if (this.activity.seekBar != null) {
              this.activity.seekBar.setProgress(0);
            }
            this.activity.setTimeText("0:00");
            break;
          case Stopped:
            this.activity.resetProgress();
            this.activity.updatePlayButtons(false);
            this.activity.stopTimeBlink();
            // A title that already shows the no-track text is kept; any other title is blanked
            // once playback stops.
            if (this.activity.statusText != null
                && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
              this.activity.setTrackTitle("");
            }
            break;
          case Playing:
            this.activity.updateNowPlaying();
            this.activity.updatePlayButtons(true);
            this.activity.stopTimeBlink();
            break;
          case Paused:
            this.activity.updatePlayButtons(false);
            this.activity.startTimeBlink();
            break;
          default:
            break;
        }
        // Rows are redrawn after every state change so each row can show the new player state.
        BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
        if (this.activity.seekBar != null) {
          int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
          this.activity.seekBar.setProgress(position);
          this.activity.setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
          this.activity.setTimeText(TimeFormatter.format(position));
        }
      } else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
        // Example: null or empty text shows the no-track string, while "Song" arriving when the
        // service is stopped and the title is not the no-track text becomes an empty title
        // instead.
        if (text != null && text.length() != 0) {
          if (this.activity.audioService != null
              && this.activity.audioService.getState() == PlayerState.Stopped
              && this.activity.statusText != null
              && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = this.activity.getString(R.string.no_track);
        }
        this.activity.setTrackTitle(text);
      } else if (!"quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)
          && "quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          this.activity.setTrackTitle(errorMessage);
        }
      }
    }
  }
}
