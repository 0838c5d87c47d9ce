/*
 * Connects a Radio28693 screen to the playback service once it is bound. On connect it stores the
 * service, sets serviceBound, refreshes the now-playing display and resumes a paused player when
 * the screen's playlist is active. It then syncs playlists. A service with no playlist, or an
 * empty one, takes the screen's playlist. An equivalent one replaces the screen's own, so both
 * share one object. When initialLoadPending is set, it also restores the saved playlist and list
 * position. A disconnect only clears serviceBound.
 */
package quavonix.croatia.radio.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio28693ServiceConnection implements ServiceConnection {

	Radio28693ServiceConnection(Radio28693 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
		radio.audioService = (AudioService)((ServiceBinder)serviceBinder).getService();
		radio.serviceBound = true;
		
		Radio28693.resetPendingState();
		
		radio.updateNowPlaying();

		if( radio.audioService != null ) {
			if( radio.isPlaylistActive() ) {
				if( radio.audioService.getState() == PlayerState.Paused ) {
					Radio28693.resumePlayback(radio);
				}
			}
		}
		
		// Without a screen playlist there is nothing to sync, so the saved-mode and initial-load
		// steps are skipped as well.
		if(radio.playlist == null || radio.audioService == null) {
			return;
		}

		Playlist oldPlaylist = radio.audioService.getPlaylist();

		if(oldPlaylist == null || oldPlaylist.size() == 0) {
			radio.audioService.setPlaylist(radio.playlist);
      radio.audioService.refresh();
			radio.audioService.setPlaylistMode(radio.getPlaylistMode());
		} else {
			// A different, non-empty playlist already in the service is left alone, and the screen
			// keeps its own list.
			if(radio.playlist.matches(oldPlaylist)) {
				radio.playlist = oldPlaylist;
        radio.audioService.refresh();
				radio.audioService.setPlaylistMode(radio.getPlaylistMode());
        Radio28693.getSavedPlaybackMode();

				// The adapter is pointed at the adopted instance so the list shows the same object
				// the service plays from.
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)radio.getListAdapter();
				
				if(playlistAdapter != null) {
					playlistAdapter.setPlaylist(radio.playlist);
				}
			}
		}

    Radio28693.getSavedPlaybackMode();

		if(radio.initialLoadPending) {
      Radio28693.loadSavedPlaylist(radio);
      Radio28693.restoreListPosition(radio);
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		radio.serviceBound = false;
	}

  private final Radio28693 radio;
}
