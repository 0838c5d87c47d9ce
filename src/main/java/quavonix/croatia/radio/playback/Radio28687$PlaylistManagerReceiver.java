/*
 * Applies the results of Radio28687_PlaylistManager jobs to the activity. The manager reports
 * through broadcast actions, while the playlist itself is handed over through its static
 * getCurrentPlaylist. A loaded or expanded list is read from there, given repeat mode OFF and the
 * activity's playlist mode, handed to the service and shown in the list. A failed load triggers a
 * fresh expansion, and both a finished expansion and an expansion error clear the refresh spinner.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28687$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio28687 activity;

	public Radio28687$PlaylistManagerReceiver(Radio28687 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced. It is true when the service holds no
			// playlist or one matching the old on-screen list, and only then is the service given
			// the new list below.
			boolean playlistSame = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
			// Repeat is forced off on every received list rather than read from the saved
			// preference.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist receivedPlaylist = Radio28687_PlaylistManager.getCurrentPlaylist();
			if (receivedPlaylist != null) {
				activity.playlist = receivedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				// Only the loaded branch saves the list again from here.
				activity.savePlaylist();
				if (playlistSame) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updatePlaybackUi();
				// A paused service gets the blinking indicator started again, because
				// updatePlaybackUi does not start it.
				if (activity.audioService != null && activity.isPlaylistActive()) {
					PlayerState state = activity.audioService.getState();
					if (state == PlayerState.Paused) {
						activity.startIndicator();
					}
				}
			}
		}
		else if ("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A saved list that could not be loaded is rebuilt by expanding the track resources
			// instead.
			activity.expandPlaylist();
		}
		else if ("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean playlistSame = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist receivedPlaylist = Radio28687_PlaylistManager.getCurrentPlaylist();
			if (receivedPlaylist != null) {
				activity.playlist = receivedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				if (playlistSame) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Runs even when the manager holds no playlist, so the spinner is cleared after every
			// expansion report.
			activity.hideProgress();
		}
		else if ("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if ("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws for a status name the enum does not know. Only ERROR_EXPANDING
				// has an effect.
				PlaylistStatus s = PlaylistStatus.valueOf(status);
				switch (s) {
					case ERROR_EXPANDING:
						activity.hideProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
