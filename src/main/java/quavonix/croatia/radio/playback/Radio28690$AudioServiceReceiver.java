/*
 * Turns AudioService broadcasts into screen updates by switching on the intent action.
 * STATE_CHANGED sets button visibility, the paused-state timer, the seek bar and the track list.
 * POSITION_CHANGED moves the seek bar and the elapsed time, and NOW_PLAYING_TEXT_CHANGED and ERROR
 * rewrite the status line. All of it is skipped while the service holds a playlist other than the
 * activity's, so playback of another playlist leaves this screen as it is. The receiver keeps no
 * state of its own and works through the activity's package-visible fields (audioService, seekBar,
 * statusText) and methods.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

// Updates the player controls of Radio28690 from AudioService broadcasts.
class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Set once in the constructor; every update made by this receiver goes to this activity's
     * views and fields.
     */
    final Radio28690 activity;

    public AudioServiceReceiver(Radio28690 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Only react while the service plays this activity's playlist.
        if (activity.isServicePlayingPlaylist()) {
            if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
                @SuppressWarnings("unused")
                int type = intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE",
                        0);
                // valueOf throws IllegalArgumentException for a name that is not a PlayerState
                // constant, and NullPointerException when the STATE extra is missing, so a
                // STATE_CHANGED broadcast must carry a valid state name.
                PlayerState state = PlayerState.valueOf(stateName);

                switch (state) {
                    // A track is starting: the status line takes the service's now-playing text,
                    // the pause button replaces play, the timer stops, and the seek bar and clock
                    // go back to zero.
                    case Preparing: {
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        activity.updateControls(true);
                        activity.stopPlaybackTimer();

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setElapsedTime("0:00");

                    }
                    break;
                    // The seek bar and clock are rewound, then the status line is blanked unless
                    // it already holds the no_track placeholder, so a stopped player shows either
                    // the placeholder or nothing.
                    case Stopped: {
                        activity.resetPosition();
                        activity.updateControls(false);
                        activity.stopPlaybackTimer();

                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }

                    }
                    break;
                    // updatePlaybackState re-reads position and title from the service and, while
                    // it is playing, schedules the next position update.
                    case Playing: {
                        activity.updatePlaybackState();
                        activity.updateControls(true);
                        activity.stopPlaybackTimer();
                    }
                    break;
                    // Paused is the only state that starts playbackTimer; Preparing, Stopped and
                    // Playing all stop it.
                    case Paused: {
                        activity.updateControls(false);
                        activity.startPlaybackTimer();
                    }
                    break;
                    // States other than the four listed change nothing here but still reach the
                    // adapter refresh below.
                    default:
                        break;
                }

                // In all viable player states, update the adapter...
                BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches read the same SEEK_POSITION extra, which defaults to 0 when
                // absent; the seek bar moves only if the activity has found one, while the elapsed
                // time is always updated from the same int through TimeFormatter.format.
                int msec = 0;

                if (activity.seekBar != null) {
                    msec = intent.getIntExtra(
                            "quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(msec);
                    activity.setElapsedTime(TimeFormatter
                            .format(msec));
                } else {
                    msec = intent.getIntExtra(
                            "quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
                    activity.setElapsedTime(TimeFormatter
                            .format(msec));
                }
            } else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no_track placeholder. Non-empty text is replaced
                // by an empty string when the service is stopped and the status line holds
                // something other than the placeholder.
                if (text == null || text.length() == 0) {
                    // We don't want an empty string...
                    text = activity
                            .getString(R.string.no_track);
                } else if (activity.audioService != null
                        && activity.audioService.getState() == PlayerState.Stopped
                        && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    // We have a status message, so don't override it...
                    text = "";
                }
                activity.setTrackTitle(text);
            } else if (!"quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)
                    && "quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR actions: the TRACK_CHANGED test in the condition is
                // implied by the ERROR match, so TRACK_CHANGED broadcasts match no branch at all.
                String msg = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");

                // We'll display the error message in the track title (status) box
                if (msg != null) {
                    // A missing ERROR_MESSAGE extra leaves the status line as it was.
                    activity.setTrackTitle(msg);
                }
            }
        }
    }
}
