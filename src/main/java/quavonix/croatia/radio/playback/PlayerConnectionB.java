package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the player service to the activity and syncs the playlist and playback state once the
 * binder arrives.
 */
final class PlayerConnectionB implements ServiceConnection {

	final Radio28673 radio;

	PlayerConnectionB(Radio28673 radio) {
		this.radio = radio;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The cast holds only for a binder from a service in this process; a remote binder would
		// throw here.
		ServiceBinder binder = (ServiceBinder) service;
		radio.audioService = (AudioService) binder.getService();
		radio.isBound = true;
		Radio28673.showsElapsedTime();

		radio.updateNowPlaying();
		// Playback resumes only if the service is paused and the activity's playlist is active.
		if (radio.audioService != null
				&& radio.isPlaylistActive()
				&& radio.audioService.getState() == PlayerState.Paused) {
			Radio28673.startBlinking(radio);
		}

		if (radio.playlist != null && radio.audioService != null) {
			Playlist current = radio.audioService.getPlaylist();
			// A null or empty service playlist is treated as absent, so ours is pushed and the
			// this screen's playlist mode applied.
			if (current == null || current.size() == 0) {
				// The service has no playlist yet: hand it ours
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.refresh();
				radio.audioService.setPlaylistMode(radio.getPlaybackMode());
			} else if (radio.playlist.matches(current)) {
				// When the service holds a copy of this screen's playlist, its copy is taken, so the
				// list adapter is pointed at it too.
				radio.playlist = current;
				radio.audioService.refresh();
				radio.audioService.setPlaylistMode(radio.getPlaybackMode());
				Radio28673.showsCacheState();
				PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(current);
				}
			}

			Radio28673.showsCacheState();
			// The initial load is applied and finished only when a playlist exists and the service
			// is bound.
			if (radio.initialLoad) {
				Radio28673.playFirstTrack(radio);
				Radio28673.clearNeedsListRefresh(radio);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		// Only the bound flag is cleared; the audioService reference is left as it was.
		radio.isBound = false;

	}
	
}
