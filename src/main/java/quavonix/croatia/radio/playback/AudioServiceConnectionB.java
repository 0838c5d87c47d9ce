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
		activity.mAudioService = (AudioService) ((ServiceBinder) service)
				.getService();
		activity.mBound = true;

		Radio28704.initUi();
		activity.refreshPlaybackUi();

		if (activity.mAudioService != null) {
			// A service paused on this activity's playlist gets the time blinking as soon as it
			// connects.
			if (activity.isPlayingPlaylist()) {
				if (activity.mAudioService.getState() == PlayerState.Paused) {
					activity.startUiFader();
				}
			}
		}

		if (activity.mPlaylist != null
				&& activity.mAudioService != null) {
			final Playlist playlist = activity.mAudioService
					.getPlaylist();
			// An empty or missing service playlist is filled from the activity's own playlist.
			if (playlist == null || playlist.size() == 0) {
				activity.mAudioService.setPlaylist(activity.mPlaylist);
				activity.mAudioService.refresh();
				activity.mAudioService
						.setPlaylistMode(activity.getPlaylistMode());
			} else {
				// When the service holds a copy of this screen's playlist, its copy is taken, so the
				// list adapter is pointed at it too.
				if (activity.mPlaylist.matches(playlist)) {
					activity.mPlaylist = playlist;
					activity.mAudioService.refresh();
					activity.mAudioService
							.setPlaylistMode(activity.getPlaylistMode());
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
			if (activity.mCatWaitForAudioService) {
				activity.playTrack(0);
				Radio28704.restoreState(activity);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		activity.mBound = false;
	}

}
