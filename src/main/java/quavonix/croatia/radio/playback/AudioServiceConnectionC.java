/*
 * Connects a Radio28705 activity to the audio service and reconciles the two playlists. An empty
 * or missing service playlist receives the activity's own. A matching non-empty one replaces both
 * the activity's playlist and the adapter's. With initialLoad set, track 0 then plays and saved
 * state is restored.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnectionC implements ServiceConnection {

	final Radio28705 activity;

	AudioServiceConnectionC(Radio28705 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// A binder that is not a ServiceBinder makes this cast throw ClassCastException.
		activity.audioService = (AudioService) ((ServiceBinder) service)
				.getService();
		activity.serviceBound = true;

		Radio28705.initUi();
		activity.updateNowPlaying();

		if (activity.audioService != null) {
			// Playback paused on this activity's playlist gets the time blinking right after
			// binding.
			if (activity.isPlayingPlaylist()) {
				if (activity.audioService.getState() == PlayerState.Paused) {
					Radio28705.resumePlayback(activity);
				}
			}
		}

		if (activity.playlist != null
				&& activity.audioService != null) {
			final Playlist playlist = activity.audioService
					.getPlaylist();
			// Size 0 is treated like null, so an empty service playlist is overwritten without any
			// match check.
			if (playlist == null || playlist.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService
						.setPlaylistMode(activity.getPlaylistMode());
			} else {
				// When the service holds a copy of this screen's playlist, its copy is taken, so the
				// list adapter is pointed at it too.
				if (activity.playlist.matches(playlist)) {
					activity.playlist = playlist;
					activity.audioService.refresh();
					activity.audioService
							.setPlaylistMode(activity.getPlaylistMode());
					Radio28705.currentPlaybackMode();

					PlaylistAdapter adapter = (PlaylistAdapter) activity
							.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
			}
			Radio28705.currentPlaybackMode();

			// This runs after the reconciliation, so in the empty case the service already holds
			// this activity's playlist when track 0 starts.
			if (activity.initialLoad) {
				activity.playTrack(0);
				Radio28705.restoreState(activity);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		// Only the flag is cleared; audioService keeps its last reference.
		activity.serviceBound = false;
	}

}
