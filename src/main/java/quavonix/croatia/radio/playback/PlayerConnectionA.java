package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the player service to the activity and syncs the playlist and playback state once the
 * binder arrives.
 */
final class PlayerConnectionA implements ServiceConnection {

	final Radio28672 radio;

	PlayerConnectionA(Radio28672 radio) {
		this.radio = radio;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The cast holds only for a binder from a service in this process; a remote binder would
		// throw here.
		ServiceBinder binder = (ServiceBinder) service;
		radio.audioService = (AudioService) binder.getService();
		radio.serviceBound = true;
		Radio28672.clearPendingState();

		radio.updateNowPlayingUi();
		// Playback resumes only if the service is paused and the activity is playing from a
		// playlist.
		if (radio.audioService != null
				&& radio.isPlayingFromPlaylist()
				&& radio.audioService.getPlaybackState() == PlayerState.Paused) {
			Radio28672.resumePlayback(radio);
		}

		if (radio.playlist != null && radio.audioService != null) {
			Playlist current = radio.audioService.getPlaylist();
			// A null or empty service playlist is treated as absent, so ours is pushed and the
			// saved position restored.
			if (current == null || current.size() == 0) {
				// The service has no playlist yet: hand it ours
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.reload();
				radio.audioService.seekTo(Radio28672.getSavedPosition());
			} else if (radio.playlist.needsUpdate(current)) {
				// The service's playlist wins when they differ, so the list adapter is pointed at
				// it too.
				radio.playlist = current;
				radio.audioService.reload();
				radio.audioService.seekTo(Radio28672.getSavedPosition());
				Radio28672.getSavedPosition();
				PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(current);
				}
			}

			Radio28672.getSavedPosition();
			// The initial load is applied and finished only when a playlist exists and the service
			// is bound.
			if (radio.needsListRefresh) {
				Radio28672.applyInitialLoad(radio);
				Radio28672.finishInitialLoad(radio);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		// Only the bound flag is cleared; the audioService reference is left as it was.
		radio.serviceBound = false;

	}
	
}
