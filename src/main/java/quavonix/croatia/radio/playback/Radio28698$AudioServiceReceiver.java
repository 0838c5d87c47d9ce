/*
 * Applies audio service broadcasts to the activity's playback controls, and only while the
 * service's playlist matches the activity's own. State changes toggle the play and pause buttons,
 * the blinking time, the seek bar and the title, then redraw the list rows. Position, now-playing
 * text and error broadcasts update the time and the title. It reads and writes the activity's
 * package fields and methods directly, so it works on the activity passed to its constructor.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio28698$AudioServiceReceiver extends BroadcastReceiver {
	final Radio28698 activity;

    public Radio28698$AudioServiceReceiver(Radio28698 mediaplayerradio) {
        activity = mediaplayerradio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every branch below is skipped unless the activity and the service have matching
        // playlists, so broadcasts about another playlist leave this screen unchanged.
        final boolean isCurrentPlaylist = activity.isPlaylistPlayingHere();
        
        if (isCurrentPlaylist) {
            if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
                
                // valueOf needs the extra to name a PlayerState constant exactly; a missing extra
                // or an unknown name throws here instead of reaching the default branch.
                switch (PlayerState.valueOf(state)) {
                // Preparing shows the pause button, stops the blink and resets the seek bar and
                // time, so the new track starts from 0:00.
                case Preparing:
                	if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    if (activity.progressIndicator != null && activity.timeCurrentView != null) {
                        activity.progressIndicator.stop();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeText("0:00");
                    break;
                    
                // The seek bar may have been dropped in onStop, so it is looked up again before it
                // is reset.
                case Stopped:
                    if (activity.seekBar == null) {
                        activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeText("0:00");
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressIndicator != null && activity.timeCurrentView != null) {
                        activity.progressIndicator.stop();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // The title is blanked unless it already shows the no-track text, which is
                    // kept.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                    
                case Playing:
                	// updatePlaybackUi refreshes the time and, while playing, schedules the
                	// position ticker one second later.
                	activity.updatePlaybackUi();
                    activity.updatePlayPauseButtons(true);
                    if (activity.progressIndicator != null && activity.timeCurrentView != null) {
                        activity.progressIndicator.stop();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    // Paused starts the blinking time; Preparing, Stopped and Playing stop it and
                    // leave the time visible.
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressIndicator != null) {
                        activity.progressIndicator.start();
                    }
                    break;
                default:
                    break;
                }
                
                // The rows are redrawn so each one reflects the new player state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0; the seek bar is moved only when it has
                // been found, but the time text is updated either way.
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setTimeText(TimeFormatter.format(position));
                } else {
                	int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
                	final String time = TimeFormatter.format(position);
                    activity.setTimeText(time);
                }
            } else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is replaced by the no-track string. Otherwise, when the
                // service is stopped and the title is not already the no-track string, the title
                // is blanked instead of showing the text.
                if (playingText == null || playingText.length() == 0) {
                    playingText = activity.getString(R.string.no_track);
                } else if (activity.audioService != null) {
                    if (activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        playingText = "";
                    }
                }
                activity.setTrackTitle(playingText);
            } else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
                // ignored
            } else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
                
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
