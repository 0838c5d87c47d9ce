/*
 * Mirrors the audio service's broadcasts on the Radio28673 screen, but only while the screen's
 * playlist is the one the service plays. Broadcasts for any other playlist are dropped. State
 * changes switch the play/pause buttons, start or stop the blinking time indicator, reset or
 * refresh the title and time, and then redraw the list. Position broadcasts move the seek bar and
 * time text, now-playing broadcasts set the title, and error broadcasts show their message in the
 * title.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio28673$AudioServiceReceiver extends BroadcastReceiver {
    final Radio28673 activity;
    
    public Radio28673$AudioServiceReceiver(Radio28673 activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // isPlaylistActive is false when audioService or playlist is null, so everything below
        // runs with both present at the moment of this check.
        if (activity.isPlaylistActive()) {
            if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name ends handling here, before the adapter is
                // notified, so the list is not redrawn for it.
                if (stateString == null) return;
                PlayerState state;
                try {
                    state = PlayerState.valueOf(stateString);
                }
                catch (IllegalArgumentException e) {
                    return;
                }
                switch (state) {
                    case Preparing:
                        if (activity.audioService != null) Radio28673.showTrackTitle(activity, activity.audioService.getNowPlayingText());
                        
                        // Switch play/pause buttons
                        Radio28673.switchPlayPauseButtons(activity, true);
                        
                        // Stop the playback position indicator blinking
                        Radio28673.stopBlinking(activity);
                        
                        // Reset the playback position
                        if (activity.seekBar != null) activity.seekBar.setProgress(0);
                        // The time text is reset even when the screen has no seek bar.
                        Radio28673.updateTimeText(activity, "0:00");
                        break;
                    case Stopped:
                        Radio28673.resetPlaybackPosition(activity);
                        
                        // Switch play/pause buttons
                        Radio28673.switchPlayPauseButtons(activity, false);
                        
                        // Stop the playback position indicator blinking
                        Radio28673.stopBlinking(activity);
                        
                        // The title is blanked only if it shows something other than the no_track
                        // string, so a no-track message survives a stop.
                        if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            Radio28673.showTrackTitle(activity, "");
                        }
                        break;
                    case Playing:
                        Radio28673.showsAlbumArt();
                        Radio28673.showsElapsedTime();
                        // updateNowPlaying writes the title only when titleView is null, sets the
                        // time and, while playing, starts the one-second position updates.
                        activity.updateNowPlaying();
                        
                        // Switch play/pause buttons
                        Radio28673.switchPlayPauseButtons(activity, true);
                        
                        // Stop the playback position indicator blinking
                        Radio28673.stopBlinking(activity);
                        break;
                    // Paused leaves title and time as they are; only the buttons change and the
                    // time indicator starts blinking.
                    case Paused:
                        // Switch play/pause buttons
                        Radio28673.switchPlayPauseButtons(activity, false);
                        
                        // Blink the playback position indicator
                        Radio28673.startBlinking(activity);
                        break;
                    default:
                        break;
                }
                
                // Update list
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                // Handle seek position changes
                if (activity.seekBar != null) {
                    // The position extra defaults to 0 when absent, which shows as the start of
                    // the track.
                    int measuredPosition = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(measuredPosition);
                    Radio28673.updateTimeText(activity, Radio28673.formatTime(measuredPosition));
                }
                else {
                    // Without a seek bar only the time text follows the position.
                    Radio28673.showsElapsedTime();
                    int measuredPosition = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
                    Radio28673.updateTimeText(activity, Radio28673.formatTime(measuredPosition));
                }
            }
            else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Handle now playing text changes
                Radio28673.showsNowPlayingText();
                String statusMessage = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked when the service is stopped and the title is not
                // no_track, matching the Stopped case. An empty or missing text becomes the
                // no_track string instead.
                if (statusMessage != null && statusMessage.length() != 0) {
                    if ((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped)
                            && (activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        statusMessage = "";
                    }
                }
                else {
                    statusMessage = activity.getString(R.string.no_track);
                }
                Radio28673.showTrackTitle(activity, statusMessage);
            }
            else if (!"quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)
                    && "quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this body; a null message leaves the title unchanged.
                String error = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
                if (error != null) {
                    Radio28673.showTrackTitle(activity, error);
                }
            }
        }
    }
}
