package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the player service to the activity and syncs the playlist and playback state once the
 * binder arrives.
 */
final class AudioServiceConnection28679 implements ServiceConnection {

	final Radio28679 radio;

	AudioServiceConnection28679(Radio28679 radio) {
		this.radio = radio;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
		// Any binder that is not a ServiceBinder throws ClassCastException here.
		radio.audioService = (AudioService) binder.getService();
		radio.serviceBound = true;

		radio.updateNowPlaying();
		// The blinking time starts only if the service is paused on this screen's playlist.
		if (radio.audioService != null
				&& radio.isPlayingPlaylist()
				&& radio.audioService.getState() == PlayerState.Paused) {
			radio.playbackTimer.start();
		}

		// Without a playlist on this screen nothing is reconciled and needsListRefresh stays set
		// for a later bind.
		if (radio.playlist != null && radio.audioService != null) {
			Playlist current = radio.audioService.getPlaylist();
			// A null or empty service playlist is treated as absent, so ours is pushed and this
			// screen's playlist mode applied.
			if (current == null || current.size() == 0) {
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.refresh();
				radio.audioService.setPlaylistMode(radio.getPlaylistMode());
			} else if (radio.playlist.matches(current)) {
				// When the service holds a copy of this screen's playlist, its copy is taken, so the
				// list adapter is pointed at it too.
				radio.playlist = current;
				radio.audioService.refresh();
				radio.audioService.setPlaylistMode(radio.getPlaylistMode());
				PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(current);
				}
			}

			// A fresh start plays the first track once, when a playlist exists and the service is
			// bound.
			if (radio.needsListRefresh) {
				radio.playTrack(0);
				// Cleared after the start, so a later rebind does not replay the first track.
				radio.needsListRefresh = false;
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		// Only the bound flag is cleared; the audioService reference is left as it was.
		radio.serviceBound = false;
	}
	
}
