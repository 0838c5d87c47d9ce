/*
 * Turns playback broadcasts from the audio service into display updates on the owning activity:
 * title, time text, seek bar, play and pause buttons, and the blinking time. Every broadcast is
 * ignored unless the activity's playlist is the one the service is playing. State changes also
 * refresh the list adapter so that the rows redraw. The activity is passed in at construction, and
 * its fields are read again on each broadcast, so views looked up later are picked up.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio28680$AudioServiceReceiver extends BroadcastReceiver {

    final Radio28680 activity;

    public Radio28680$AudioServiceReceiver(Radio28680 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // isPlayingPlaylist is false until the service is bound and whenever the service plays
        // another playlist; in those cases every broadcast is dropped.
        if(activity.isPlayingPlaylist()) {
            if("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or does not name a PlayerState.
                PlayerState state = PlayerState.valueOf(stateValue);
                switch(state) {
                    // Preparing shows the pause button and resets the seek bar and the time to
                    // zero for the track that is about to start.
                    case Preparing:
                        if(activity.audioService != null)
                            activity.setTitleText(activity.audioService.getNowPlayingText());
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        if(activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setTimeText("0:00");
                        break;
                    case Playing:
                        activity.updateNowPlaying();
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startTimeBlink();
                        break;
                    case Stopped:
                        activity.resetProgress();
                        activity.updatePlayPauseButtons(false);
                        activity.stopTimeBlink();
                        // The title is cleared unless it shows the no-track string, which stays
                        // visible.
                        if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                            activity.setTitleText("");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn so that per-track state in the list follows the new player
                // state.
                BaseAdapter currentListAdapter = (BaseAdapter)activity.getListAdapter();
                if(currentListAdapter != null)
                    currentListAdapter.notifyDataSetChanged();
            }
            else if("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                if(activity.seekBar != null) {
                    // The position extra is in milliseconds and defaults to 0; without a seek bar,
                    // only the time text is updated.
                    int millis = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(millis);
                    activity.setTimeText(TimeFormatter.format(millis));
                }
                else {
                    int millis = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
                    activity.setTimeText(TimeFormatter.format(millis));
                }
            }
            else if("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked while the service is stopped, unless the title shows
                // the no-track string. Null or empty text becomes that string.
                if(text != null && text.length() != 0) {
                    if(activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped &&
                        activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        text = "";
                }
                else {
                    text = activity.getString(R.string.no_track);
                }
                activity.setTitleText(text);
            }
            else if("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if(msg != null)
                    activity.setTitleText(msg);
            }
        }
    }
}
