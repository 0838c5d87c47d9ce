/*
 * Turns playback broadcasts from the audio service into updates of the Radio28684 screen. The
 * player state drives the play and pause buttons, the time text, the seek bar and the time
 * animation. Position broadcasts move the seek bar and the time, now-playing text goes to the
 * track title, and error messages replace that title. The receiver reads and writes the fields of
 * the activity it was built with, and it is registered in that activity's onStart and unregistered
 * in its onStop.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio28684$AudioServiceReceiver extends BroadcastReceiver
{

    final Radio28684 activity;

    public Radio28684$AudioServiceReceiver(Radio28684 radio)
    {
        super();
        activity = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        // Every broadcast is ignored unless the service's playlist matches the activity's, so
        // playback of a different playlist never changes this screen.
        if(!activity.isPlayingPlaylist())
            return;
        if("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(s))
        {
            String s1 = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
            intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
            // valueOf throws when the state extra is missing or names no PlayerState constant.
            // Preparing, Playing and Stopped stop the time animation; only Paused starts it.
            switch(PlayerState.valueOf(s1))
            {
            case Preparing:
                if(activity.audioService != null)
                    activity.setTrackTitle(activity.audioService.getNowPlayingText());
                activity.updatePlayButtons(true);
                activity.stopTimeAnimation();
                if(activity.seekBar != null)
                    activity.seekBar.setProgress(0);
                activity.setTimeText("0:00");
                break;

            case Stopped:
                activity.resetProgress();
                activity.updatePlayButtons(false);
                activity.stopTimeAnimation();
                // On stop, the title is cleared unless it already shows the no-track string, so
                // that message stays visible.
                if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    activity.setTrackTitle("");
                break;

            case Playing:
                activity.updateTimeDisplay();
                activity.updatePlayButtons(true);
                activity.stopTimeAnimation();
                break;

            case Paused:
                activity.updatePlayButtons(false);
                activity.startTimeAnimation();
                break;

            default:
                break;
            }
            // After any state change the adapter is told its data changed, so rows are redrawn.
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        } else
        if("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(s))
        {
            if(activity.seekBar != null)
            {
                int i = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(i);
                activity.setTimeText(TimeFormatter.format(i));
            } else
            {
                int j = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
                activity.setTimeText(TimeFormatter.format(j));
            }
        } else
        if("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
        {
            String s2 = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
            // Null or empty text becomes the no-track string. Non-empty text is blanked when the
            // service is stopped and the title is not already the no-track string, as in the
            // Stopped case above.
            if(s2 != null && s2.length() != 0)
            {
                if(activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    s2 = "";
            } else
            {
                s2 = activity.getString(R.string.no_track);
            }
            activity.setTrackTitle(s2);
        } else
        if(!"quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(s) && "quavonix.croatia.radio.ws.broadcast.ERROR".equals(s))
        {
            String s3 = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
            if(s3 != null)
                activity.setTrackTitle(s3);
        }
    }
}
