/*
 * Turns playback broadcasts from the audio service into UI updates on the owning activity, but
 * only while that activity's playlist is the one the service is playing. A state change resets or
 * resumes the seek bar, the time label, the play/pause buttons and the progress controller. A
 * position change moves the seek bar and the time label, and now-playing text and error broadcasts
 * set the track title. The receiver reads and writes the activity's package-visible fields
 * directly, such as seekBar, statusText, progressController and timeCurrentView. The activity
 * creates and registers it in onStart and unregisters it in onStop.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Intercepts playback state change messages for synchronizing the UI. 
 */
public class Radio28703$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * Set once in the constructor. Every branch of onReceive reads or changes this activity's
	 * fields.
	 */
	final Radio28703 outerActivity;

	public Radio28703$AudioServiceReceiver(Radio28703 audioActivity) {
		super();
		this.outerActivity = audioActivity;
	}

	/**
	 * Receives player state broadcasts and updates UI as needed.
	 * 
	 * @param context the context in which the receiver is running.
	 * @param intent the intent being received.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{

		String action;

		action = intent.getAction();

		// A broadcast that arrives while the service plays some other playlist is dropped whole,
		// so another playlist's state never overwrites this screen.
		if (outerActivity.isPlaylistActive()) {
			if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				String statusString;

				statusString = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold the exact name of a PlayerState constant. If it is
				// missing or unknown, valueOf throws.
				PlayerState state = PlayerState.valueOf(statusString);
				switch (state) {
				case Preparing:
					if (outerActivity.audioService != null) {
						outerActivity.setTrackTitle(outerActivity.audioService.getNowPlayingText());
					}

					// Preparing counts as playing for the buttons, so the pause button shows while
					// the track buffers.
					outerActivity.updatePlayPauseButtons(true);

					// The Paused case starts the progress controller. Here it is stopped and the
					// time label is forced visible, so the label ends up shown whatever the
					// controller last did to it.
					if (outerActivity.progressController != null) {
						if (outerActivity.timeCurrentView != null) {
							outerActivity.progressController.stop();
							outerActivity.timeCurrentView.setVisibility(View.VISIBLE);
						}
					}

					if (outerActivity.seekBar != null) {
						outerActivity.seekBar.setProgress(0);
					}

					outerActivity.setCurrentTimeText("0:00");
					break;

				case Playing:
					outerActivity.updatePlaybackUi();
					outerActivity.updatePlayPauseButtons(true);

					if (outerActivity.progressController != null) {
						if (outerActivity.timeCurrentView != null) {
							outerActivity.progressController.stop();
							outerActivity.timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;

				// This is the only state that starts the progress controller. Each of the other
				// cases stops it again.
				case Paused:
					outerActivity.updatePlayPauseButtons(false);

					if (outerActivity.progressController != null) {
						outerActivity.progressController.start();
					}

					break;

				case Stopped:
					// onStop sets seekBar to null, so after a restart it is looked up again before
					// being reset to 0.
					if (outerActivity.seekBar == null) {
						outerActivity.seekBar = (SeekBar) outerActivity.findViewById(R.id.seekbar);
					}

					if (outerActivity.seekBar != null) {
						outerActivity.seekBar.setProgress(0);
					}

					outerActivity.setCurrentTimeText("0:00");
					outerActivity.updatePlayPauseButtons(false);

					if (outerActivity.progressController != null) {
						if (outerActivity.timeCurrentView != null) {
							outerActivity.progressController.stop();
							outerActivity.timeCurrentView.setVisibility(View.VISIBLE);
						}
					}

					// The title is blanked unless it already shows the no_track text. For example,
					// "Song A" becomes "", while the no_track string stays as it is.
					if ((outerActivity.statusText != null) &&
							!outerActivity.statusText.equals(outerActivity.getString(R.string.no_track))) {
						outerActivity.setTrackTitle("");
					}

					break;
				}

				// Update UI as needed.
				BaseAdapter listAdapter = (BaseAdapter) outerActivity.getListAdapter();

				// Redraws the list rows against the new player state.
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches update the time label. Only the first also moves the bar, which
				// may be null after onStop.
				if (outerActivity.seekBar != null) {
					int seekPosition;

					seekPosition = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					outerActivity.seekBar.setProgress(seekPosition);

					outerActivity.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					outerActivity.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message;

				message = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");

				// A null or empty text shows no_track. While the service is stopped, any other
				// text is replaced by "" unless the title already shows no_track, which matches
				// what the Stopped case leaves on screen.
				if ((message != null) && (message.length() != 0)) {
					if ((outerActivity.audioService != null) &&
							(outerActivity.audioService.getState() == PlayerState.Stopped)) {
						if ((outerActivity.statusText != null) &&
								!outerActivity.statusText.equals(outerActivity.getString(R.string.no_track))) {
							message = "";
						}
					}
				}
				else {
					message = outerActivity.getString(R.string.no_track);
				}

				outerActivity.setTrackTitle(message);
			}
			else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			}
			else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
				String message;

				message = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");

				// A null message keeps the previous title.
				if (message != null) {
					outerActivity.setTrackTitle(message);
				}
			}
		}
	}
}
