/*
 * Turns the audio service's broadcasts into view updates on the activity. State changes reset or
 * refresh the seek bar, time text, title, play and pause buttons and the periodic time animator.
 * Position changes move the seek bar and the time text, and title and error broadcasts replace the
 * track title. Every broadcast is ignored unless the service is playing the activity's own
 * playlist, which isPlayingPlaylist checks on each call.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio28682$AudioServiceReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if (activity.isPlayingPlaylist())
            if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(s))
            {
                // The STATE extra must name a PlayerState. A missing extra makes valueOf throw
                // NullPointerException, and an unknown name makes it throw
                // IllegalArgumentException.
                PlayerState player = PlayerState.valueOf(intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE"));
                intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
                switch (player)
                {
                default:
                    break;

                case Stopped:
                    // The seek bar is looked up again here because the activity's onStop clears
                    // the cached field.
                    if(activity.seekBar == null)
                    {
                        activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    }
                    if(activity.seekBar != null)
                    {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeText("0:00");
                    activity.updatePlayPauseButtons(false);
                    // After the animator stops, the time view is forced to VISIBLE (0), whatever
                    // the animator left it as.
                    if(activity.progressAnimator != null && activity.timeCurrentView != null)
                    {
                        activity.progressAnimator.stop();
                        activity.timeCurrentView.setVisibility(0);
                    }
                    // The title is blanked unless it already shows the no_track placeholder, so
                    // that placeholder stays on screen after a stop.
                    if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        activity.setTrackTitle("");
                    }
                    break;

                case Paused:
                    activity.updatePlayPauseButtons(false);
                    // A pause starts the periodic animator, and it runs until a Stopped, Playing
                    // or Preparing broadcast stops it.
                    if(activity.progressAnimator != null)
                    {
                        activity.progressAnimator.start();
                    }
                    break;

                case Playing:
                    activity.updateNowPlaying();
                    activity.updatePlayPauseButtons(true);
                    if(activity.progressAnimator != null && activity.timeCurrentView != null)
                    {
                        activity.progressAnimator.stop();
                        activity.timeCurrentView.setVisibility(0);
                    }
                    break;

                // Preparing shows the new track's title at once and resets the seek bar and time
                // to zero before playback starts. The pause button is already shown, because
                // updatePlayPauseButtons gets true.
                case Preparing:
                    if(activity.audioService != null)
                    {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    if(activity.progressAnimator != null && activity.timeCurrentView != null)
                    {
                        activity.progressAnimator.stop();
                        activity.timeCurrentView.setVisibility(0);
                    }
                    if(activity.seekBar != null)
                    {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeText("0:00");
                    break;
                }
                // The list rows are redrawn after every state change, including ignored states, so
                // each row reflects the service's new state.
                BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
                if(baseadapter != null)
                {
                    baseadapter.notifyDataSetChanged();
                }
            } else
            if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(s))
            {
                // The position extra defaults to 0. Without a seek bar only the time text moves,
                // so the time still updates before the seek bar has been found.
                if(activity.seekBar != null)
                {
                    int j = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(j);
                    activity.setTimeText(TimeFormatter.format(j));
                } else
                {
                    int i = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
                    activity.setTimeText(TimeFormatter.format(i));
                }
            } else
            if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                String text = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track placeholder. Nonempty text that
                // arrives while the service is stopped becomes an empty title, unless the title
                // already shows no_track; for example, text "X" after a stop clears the title.
                if(text == null || text.length() == 0)
                {
                    text = activity.getString(R.string.no_track);
                } else
                if(activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                {
                    text = "";
                }
                activity.setTrackTitle(text);
            } else
            if (!"quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(s) && "quavonix.croatia.radio.ws.broadcast.ERROR".equals(s))
            {
                String s1 = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
                if(s1 != null)
                {
                    activity.setTrackTitle(s1);
                }
            }
    }

    /**
     * Set once in the constructor; the receiver writes the activity's package-visible fields
     * through it.
     */
    final Radio28682 activity;

    public Radio28682$AudioServiceReceiver(Radio28682 radio)
    {
        super();
        activity = radio;
    }
}
