/*
 * Handles the broadcasts from Radio28696_PlaylistManager about loading, expanding, saving and
 * errors. On LOADED or EXPANDED it takes the manager's current playlist, forces repeat off, keeps
 * the activity's playlist mode, and installs the playlist in the activity, the list and the
 * service. It passes the playlist to the audio service again when the service had no playlist or
 * one matching the old activity playlist. NOT_LOADED falls back to expanding from resources, and
 * both EXPANDED and an ERROR_EXPANDING status hide the refresh progress.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28696$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio28696 activity;

	public Radio28696$PlaylistManagerReceiver(Radio28696 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("quavonix.croatia.radio.ws.Radio28696.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, because matches compares against the
			// old playlist; a service with no playlist also counts as a match.
			boolean putPlaying = (activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().matches(
							activity.playlist)));
			Radio28696 atThis = activity;
			RepeatMode newRepeatMode = RepeatMode.OFF;
			// currentPlaylistMode still reads the old playlist here, so the shuffle setting
			// carries over to the new one.
			PlaylistMode newMode = activity.currentPlaylistMode();
			Playlist newPlaylist = Radio28696_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(newRepeatMode);
				activity.playlist.setPlaylistMode(newMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				// Only the LOADED path saves from here; expandPlaylist starts its request with
				// SAVE_AFTER_EXPANDING set.
				activity.savePlaylist();
				if (putPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				Radio28696 atThis2 = activity;
				activity.updatePlaybackUi();
				// When the service is paused on this playlist, the position ticker starts, as the
				// Paused state broadcast does.
				if (activity.audioService != null && activity.isPlayingHere() &&
						activity.audioService.getState() == PlayerState.Paused) {
					if (activity.positionTicker != null) {
						activity.positionTicker.start();
					}
				}
				Radio28696 atThis3 = activity;
			}
		} else if ("quavonix.croatia.radio.ws.Radio28696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist could be loaded, so the playlist is rebuilt from the resource
			// arrays by expandPlaylist.
			activity.expandPlaylist();
		} else if ("quavonix.croatia.radio.ws.Radio28696.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean putPlaying = (activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().matches(
							activity.playlist)));
			Radio28696 atThis = activity;
			RepeatMode newRepeatMode = RepeatMode.OFF;
			PlaylistMode newMode = activity.currentPlaylistMode();
			Playlist newPlaylist = Radio28696_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(newRepeatMode);
				activity.playlist.setPlaylistMode(newMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				if (putPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				Radio28696 atThis2 = activity;
			}
			// Runs even when the manager has no current playlist, so the spinner never stays up
			// after an expansion broadcast.
			activity.hideRefreshProgress();
		} else if ("quavonix.croatia.radio.ws.Radio28696.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			// Nothing to do here.

		} else if ("quavonix.croatia.radio.ws.Radio28696.PlaylistManager.broadcast.ERROR".equals(action)) {
			String errorStatus = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
			if (errorStatus != null) {
				// valueOf throws if the status names no PlaylistStatus constant; only
				// ERROR_EXPANDING is acted on.
				PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;

				default: // do nothing
					break;
				}
			}
		}
	}
}
