/*
 * Reacts to the audio service's broadcasts by updating the Radio28709 screen it was built with.
 * Player state changes reset or resume the time display and swap the play and pause buttons.
 * Position broadcasts move the seek bar and the time text, and text and error broadcasts replace
 * the track title. It reads and writes the owner's package-visible fields (seekBar, seekUpdater,
 * timeCurrentView, statusText) directly, and the owner registers it without a handler, so it runs
 * on the main thread. Every broadcast is ignored unless the service holds a playlist that matches
 * the owner's.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio28709$AudioServiceReceiver extends BroadcastReceiver {
	final Radio28709 owner;

	/**
	 * The owner is fixed at construction; the activity creates a new receiver in each onStart.
	 */
	public Radio28709$AudioServiceReceiver(final Radio28709 outer) {
		super();
		this.owner = outer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int pos;
		BaseAdapter adapter;
		String fileName;
		PlayerState newPlayerState;

        String action = intent.getAction();
		// This check also filters out the cases where no service is bound or the owner has no
		// playlist.
		if (owner.isPlayingThisPlaylist()) {
			if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				fileName = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlayerState
				// constant, and NullPointerException when the extra is absent.
				newPlayerState = PlayerState.valueOf(fileName);
				switch (newPlayerState) {
				case Preparing:
					if (owner.audioService != null) {
						owner.setTrackTitle(owner.audioService.getNowPlayingText());
					}
					owner.updatePlayButtons(true);
					// Stopping the periodic task that the Paused case starts, then forcing the
					// time view visible, leaves the time shown steadily.
					if (owner.seekUpdater != null && owner.timeCurrentView != null) {
						owner.seekUpdater.stop();
						owner.timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (owner.seekBar != null)
						owner.seekBar.setProgress(0);
					owner.setTimeText("0:00");
					break;
					
				case Playing:
					owner.refreshPlayback();
					owner.updatePlayButtons(true);
					if (owner.seekUpdater != null && owner.timeCurrentView != null) {
						owner.seekUpdater.stop();
						owner.timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
					
				case Paused:
					owner.updatePlayButtons(false);
					if (owner.seekUpdater != null) {
						owner.seekUpdater.start();
					}
					break;

				case Stopped:
					// onStop clears seekBar, so it is looked up again here before being reset.
					if (owner.seekBar == null) owner.seekBar = (SeekBar)owner.findViewById(R.id.seekbar);
					if (owner.seekBar != null) owner.seekBar.setProgress(0);
					owner.setTimeText("0:00");
					owner.updatePlayButtons(false);
					if (owner.seekUpdater != null && owner.timeCurrentView != null) {
						owner.seekUpdater.stop();
						owner.timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is blanked only when it is not already the no-track text, so that
					// text is kept once shown.
					if (owner.statusText != null && !owner.statusText.equals(owner.getString(R.string.no_track))) {
						owner.setTrackTitle("");
					}
					break;
				}
				// The list rows are redrawn after any state change so they reflect the new state.
				adapter = (BaseAdapter)owner.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				if (owner.seekBar != null) {
					// A missing extra reads as 0, which puts the display back at the start.
					pos = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					owner.seekBar.setProgress(pos);
					owner.setTimeText(TimeFormatter.format(pos));
				} else {
					pos = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
					owner.setTimeText(TimeFormatter.format(pos));
				}
			} else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				fileName = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no-track string. Otherwise, when the service
				// is stopped and the title is not already no-track, the title is blanked.
				if (fileName == null || fileName.length() == 0) {
					fileName = owner.getString(R.string.no_track);
				} else if (owner.audioService != null && owner.audioService.getState() == PlayerState.Stopped && owner.statusText != null && !owner.statusText.equals(owner.getString(R.string.no_track))) {
					fileName = "";
				}
				owner.setTrackTitle(fileName);
			} else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
				fileName = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
				// A missing error message leaves the title unchanged.
				if (fileName != null)
					owner.setTrackTitle(fileName);
			}
		}
	}
	
}
