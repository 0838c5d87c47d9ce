/*
 * Turns the audio service's broadcasts into screen updates on the Radio28693 activity it was built
 * with. Each intent is dropped unless the activity's playlist is the one the service is playing.
 * The action then picks the work. A player state change sets the title, the play/pause buttons,
 * the seek bar, the time text and the blinking of the time. A position tick moves the seek bar and
 * time. Now-playing text and error messages replace the title. The receiver keeps no state of its
 * own; everything it touches lives in the activity's package-private fields.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio28693$AudioServiceReceiver
    extends BroadcastReceiver {
    /**
     * Activity whose views, service reference and title every branch reads and writes; fixed at
     * construction.
     */
    final Radio28693 activity;

    public Radio28693$AudioServiceReceiver(Radio28693 radio) {
        activity = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // isPlaylistActive needs a bound service and an activity playlist that matches the
        // service's. Broadcasts that arrive before binding, or that concern another playlist,
        // change nothing on screen.
        if (activity.isPlaylistActive()) {
            if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) { //$NON-NLS-1$
                String playerStateName =
                    intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE"); //$NON-NLS-1$
                intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
                // Enum.valueOf needs the exact constant name, so a missing STATE extra or an
                // unknown name throws and ends the handling of this intent.
                PlayerState stateEnum = PlayerState.valueOf(playerStateName);

                switch (stateEnum) {
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets the seek bar and the time to zero for the track that is starting.
                    case Preparing:

                        if (activity.audioService != null) {
                            String title = activity.audioService.getNowPlayingText();
                            activity.setTrackTitle(title);
                        }

                        // Passing true shows the pause button, because the playlist is known to be
                        // active at this point.
                        activity.updatePlayPauseButtons(true);

                        // Stop flashing the time and show it
                        if (activity.progressController != null &&
                            activity.timeCurrentView != null) {
                            activity.progressController.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Reset the seekbar position
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        // Reset the time position
                        activity.setTimeCurrent("0:00"); //$NON-NLS-1$
                        break;
                    // Stopped resets position and time, shows the play button and makes the time
                    // steady again.
                    case Stopped:

                        // Reset the seekbar position
                        if (activity.seekBar == null) {
                            // onStop clears the cached seek bar, so it is looked up again from the
                            // layout before being reset.
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setTimeCurrent("0:00"); //$NON-NLS-1$

                        activity.updatePlayPauseButtons(false);

                        if (activity.progressController != null &&
                            activity.timeCurrentView != null) {
                            // Stop flashing the time and show it
                            activity.progressController.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked after a stop, but a null title or the no_track
                        // placeholder is kept as it is.
                        if (activity.statusText != null &&
                            ! activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle(""); //$NON-NLS-1$
                        }

                        break;
                    // updateNowPlaying refreshes the time and buttons and may schedule the next
                    // progress tick; the explicit button update follows it.
                    case Playing:
                        activity.updateNowPlaying();
                        activity.updatePlayPauseButtons(true);

                        // Stop flashing the time and show it
                        if (activity.progressController != null &&
                            activity.timeCurrentView != null) {
                            activity.progressController.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Paused starts the periodic task that blinks the time text; Preparing,
                    // Playing and Stopped stop it and make the time visible again.
                    case Paused:
                        activity.updatePlayPauseButtons(false);

                        if (activity.progressController != null) {
                            activity.progressController.start();
                        }

                        break;
                    default:
                        break;
                }

                // Update the list adapter item
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

                // Every state change redraws the list so per-row state indicators follow the
                // service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) { //$NON-NLS-1$
                // Update the seek bar
                if (activity.seekBar != null) {
                    // The same position drives both the seek bar progress and the formatted time;
                    // with no seek bar only the time text changes.
                    int seekPosition =
                        intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0); //$NON-NLS-1$
                    activity.seekBar.setProgress(seekPosition);
                    activity.setTimeCurrent(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition =
                        intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0); //$NON-NLS-1$
                    activity.setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { //$NON-NLS-1$
                // Null or empty text becomes the no_track placeholder. Non-empty text is replaced
                // by an empty string when the service is stopped and the current title is neither
                // null nor the placeholder. Example: stopped service, title "Song A", incoming
                // "Song B" gives ""; with the title at no_track, "Song B" is shown.
                String text = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT"); //$NON-NLS-1$

                // Use placeholder for empty text
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else {
                    // Clear the text once playback has stopped
                    if (activity.audioService != null &&
                        activity.audioService.getState() == PlayerState.Stopped) {
                        if (activity.statusText != null &&
                            ! activity.statusText.equals(activity.getString(R.string.no_track))) {
                            text = ""; //$NON-NLS-1$
                        }
                    }
                }

                // setTrackTitle also stores the text in statusText, which the stop and text checks
                // above compare against.
                activity.setTrackTitle(text);
            } else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) { //$NON-NLS-1$
            } else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
                // A null message leaves the current title in place; any other text replaces it.
                String errorMessage =
                    intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE"); //$NON-NLS-1$

                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
