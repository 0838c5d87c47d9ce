/*
 * Handles the playlist manager's broadcasts for a Radio28709 screen. A loaded or expanded playlist
 * is fetched from the manager's static slot. It takes over the owner's playlist mode with repeat
 * forced off, is synced into the audio service and is shown in the list. The loaded case also
 * saves it and restarts the paused-state task. A failed load starts an expansion, and both the
 * expanded case and ERROR_EXPANDING clear the refresh progress indicator.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28709$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio28709 owner;
	
	public Radio28709$PlaylistManagerReceiver(Radio28709 outer) {
		super();
		this.owner = outer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean playerPlaylistTheSame;
		RepeatMode oldRepeatMode;
		PlaylistMode oldPlaylistMode;
		Playlist body;

		String action = intent.getAction();
		if ("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before owner.playlist is replaced, so it compares the service's playlist
			// with the old one. It is true when the service is bound and has either no playlist or
			// a matching one, which also guarantees audioService is non-null where it is used
			// below.
			playerPlaylistTheSame = owner.audioService != null && (owner.audioService.getPlaylist() == null || owner.audioService.getPlaylist().matches(owner.playlist));
			oldRepeatMode = RepeatMode.OFF;
			// Read before the swap, since getPlaylistMode asks the current owner.playlist first.
			oldPlaylistMode = owner.getPlaylistMode();
			body = Radio28709_PlaylistManager.getCurrentPlaylist();
			// With no playlist in the manager's slot, nothing on the screen changes.
			if (body != null) {
				owner.playlist = (Playlist)body;
				owner.playlist.setRepeatMode(oldRepeatMode);
				owner.playlist.setPlaylistMode(oldPlaylistMode);
				
				owner.syncServicePlaylist(owner.playlist);

				owner.updateListAdapter(owner.getListView());
				// Only the loaded branch saves right away; the expand request itself asks the
				// manager to save after expanding.
				owner.savePlaylist();
				if (playerPlaylistTheSame) {
					owner.audioService.setPlaylist(owner.playlist);
					owner.audioService.refresh();
				}
				
				owner.refreshPlayback();
				// A paused playback of this playlist restarts the periodic task, as the Paused
				// state broadcast does.
				if (owner.audioService != null && owner.isPlayingThisPlaylist() && owner.audioService.getState() == PlayerState.Paused) {
					if (owner.seekUpdater != null) {
						owner.seekUpdater.start();
					}
				}
			}
		} else if ("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			owner.expandPlaylist();
		} else if ("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			playerPlaylistTheSame = owner.audioService != null && (owner.audioService.getPlaylist() == null || owner.audioService.getPlaylist().matches(owner.playlist));
			oldRepeatMode = RepeatMode.OFF;
			oldPlaylistMode = owner.getPlaylistMode();
			body = Radio28709_PlaylistManager.getCurrentPlaylist();
			if (body != null) {
				owner.playlist = (Playlist)body;
				owner.playlist.setRepeatMode(oldRepeatMode);
				owner.playlist.setPlaylistMode(oldPlaylistMode);

				owner.syncServicePlaylist(owner.playlist);

				owner.updateListAdapter(owner.getListView());
				if (playerPlaylistTheSame) {
					owner.audioService.setPlaylist(owner.playlist);
					owner.audioService.refresh();
				}
			}
			
			// Runs whether or not a playlist came back, so the progress indicator is cleared after
			// every expansion reply.
			owner.hideProgress();
		} else if ("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.broadcast.ERROR".equals(action)) {
			PlaylistStatus status;
			String statusStr = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
			
			if (statusStr != null) {
				// An unknown status name makes valueOf throw; only ERROR_EXPANDING is acted on.
				status = PlaylistStatus.valueOf(statusStr);
				switch (status) {
				case ERROR_EXPANDING:
					owner.hideProgress();
					break;
				}
			}
		}
	}
	
}
