/*
 * Turns the audio service's broadcasts into view updates on one Radio28677 activity. The activity
 * registers this receiver in onStart and unregisters it in onStop, and each broadcast is acted on
 * only while the activity's playlist matches the service's. The intent action picks the branch.
 * State changes drive the play and pause buttons, the seek bar, the time text and the pause
 * blinking. Position changes move the seek bar and time text. Text changes and errors rewrite the
 * track title through the activity's static helpers, which also keep its statusText field in step.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * We have to respond to the audio service broadcasts.
 */
public class Radio28677$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose views and fields every branch reads and writes; set once in the constructor.
     */
    final Radio28677 activity;

    public Radio28677$AudioServiceReceiver(
            final Radio28677 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Broadcasts about a playlist other than the one on screen are dropped, so the state of
        // another playlist does not move this activity's controls.
        final boolean hasPlaylist = activity.isPlaylistActive();
        if (hasPlaylist) {
            if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                final String newStateStr = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlayerState constant: Enum.valueOf
                // throws IllegalArgumentException for any other string and NullPointerException
                // when the extra is missing.
                final PlayerState newState = PlayerState.valueOf(
                        newStateStr);
                switch (newState) {
                    case Stopped:
                        // Reset UI state
                        Radio28677.resetSeekBar(activity);
                        Radio28677.showPlaying(activity, false);
                        Radio28677.stopBlinking(activity);
                        if (activity.statusText != null) {
                            // When stopping, the title is blanked unless it already shows the
                            // no_track text, so that placeholder stays visible after a stop.
                            if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
                                Radio28677.showTrackTitle(activity, "");
                            }
                        }

                        break;

                    case Playing:
                        // Update UI
                        Radio28677.showsAlbumArt();
                        Radio28677.showsElapsedTime();
                        // updateNowPlaying rewrites the time text, schedules the one-second
                        // position updater while the service plays, and sets the buttons from the
                        // service's own playing flag.
                        activity.updateNowPlaying();
                        Radio28677.showPlaying(activity, true);
                        Radio28677.stopBlinking(activity);
                        break;

                    case Preparing:
                        // Update UI
                        if (activity.audioService != null) {
                            Radio28677.showTrackTitle(activity, activity.audioService.getNowPlayingText());
                        }
                        Radio28677.showPlaying(activity, true);
                        Radio28677.stopBlinking(activity);
                        if (activity.seekBar != null) {
                            // A track being prepared starts from zero, so the bar and the time are
                            // reset before any position broadcast for it arrives.
                            activity.seekBar.setProgress(0);
                        }
                        Radio28677.showTimeText(activity, "0:00");
                        break;

                    case Paused:
                        // Update UI
                        Radio28677.showPlaying(activity, false);
                        // Pausing starts the periodic controller task; each of the other states
                        // calls stopBlinking, which stops it and leaves the time text visible.
                        Radio28677.startBlinking(activity);
                        break;

                    default:
                        break;
                }
                // Inform the playlist adapter that some items have changed state
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    // Runs after every state change, whatever the state, so each row can redraw
                    // with the new playing, paused or stopped state.
                    adapter.notifyDataSetChanged();
                }
            } else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                // Update UI:
                //      seek position
                //      time position
                if (activity.seekBar != null) {
                    // A missing SEEK_POSITION reads as 0; the same value drives both the seek bar
                    // and the formatted time text.
                    int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    Radio28677.showTimeText(activity, Radio28677.formatPosition(position));
                } else {
                    Radio28677.showsElapsedTime();
                    int position = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
                    // With no seek bar cached, only the time text follows the position.
                    Radio28677.showTimeText(activity, Radio28677.formatPosition(position));
                }
            } else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update UI:
                //      location feedback
                Radio28677.showsNowPlayingText();
                String text = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    // A null or empty text falls back to the no_track string, so the title is
                    // never left blank by this broadcast.
                    text = activity.getString(R.string.no_track);
                } else {
                    // While stopped, clear the text unless the "no track" text is showing.
                    if (activity.audioService != null
                            && activity.audioService.getState() == PlayerState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                // Update the track title.
                Radio28677.showTrackTitle(activity, text);
            } else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra(
                        "quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    // A broadcast without a message leaves the current title as it was.
                    Radio28677.showTrackTitle(activity, errMsg);
                }
            }
        }
    }
}
