package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnectionB implements ServiceConnection {

	final Radio28704 activity;

	AudioServiceConnectionB(Radio28704 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The binder is assumed to be a ServiceBinder holding an AudioService; any other type
		// fails the cast.
		activity.audioService = (AudioService) ((ServiceBinder) service)
				.getService();
		activity.serviceBound = true;

		Radio28704.initUi();
		activity.refreshPlaybackUi();

		if (activity.audioService != null) {
			// A paused service playing this activity's playlist is resumed as soon as it connects.
			if (activity.isPlayingPlaylist()) {
				if (activity.audioService.getPlayerState() == PlayerState.Paused) {
					Radio28704.resumePlayback(activity);
				}
			}
		}

		if (activity.playlist != null
				&& activity.audioService != null) {
			final Playlist playlist = activity.audioService
					.getPlaylist();
			// An empty or missing service playlist is filled from the activity's own playlist.
			if (playlist == null || playlist.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.reload();
				activity.audioService
						.setPlaybackMode(Radio28704.currentPlaybackMode());
			} else {
				// When the two differ, the service's playlist wins and replaces the activity's and
				// the adapter's.
				if (activity.playlist.differsFrom(playlist)) {
					activity.playlist = playlist;
					activity.audioService.reload();
					activity.audioService
							.setPlaybackMode(Radio28704.currentPlaybackMode());
					Radio28704.currentPlaybackMode();

					PlaylistAdapter adapter = (PlaylistAdapter) activity
							.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
			}
			Radio28704.currentPlaybackMode();

			// Only on the first sync is state pulled from the service and restored.
			if (activity.needsInitialSync) {
				Radio28704.refreshFromService(activity);
				Radio28704.restoreState(activity);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		activity.serviceBound = false;
	}

}
