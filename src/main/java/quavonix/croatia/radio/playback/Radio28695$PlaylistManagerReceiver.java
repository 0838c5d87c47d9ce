/*
 * Reacts to the playlist manager's broadcasts by installing the manager's current playlist into
 * the activity and keeping the bound audio service in step. A loaded playlist is adopted, synced
 * to the service, shown, saved and reflected in the playback controls. A failed load triggers an
 * expansion, and a finished or failed expansion hides the refresh progress. Both adopting paths
 * force repeat off and keep the activity's current shuffle mode.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listen for playlist events to know when a playlist is loaded or an error occurs.
 */
public class Radio28695$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio28695 activity;

	public Radio28695$PlaylistManagerReceiver(Radio28695 activity) {
		this.activity = activity;
	} // end constructor

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if("quavonix.croatia.radio.ws.Radio28695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// isPlaying is computed before the activity's playlist is replaced. It is true when
			// the service has no playlist or holds one that matches the old playlist, and only
			// then is the service handed the new one below.
			boolean isPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
			Playlist newPlaylist = Radio28695_PlaylistManager.getCurrentPlaylist();
			RepeatMode newRepeatMode = RepeatMode.OFF;
			PlaylistMode newMode = activity.getPlaylistMode();
			Playlist newPlaylist2 = newPlaylist;

			if(newPlaylist2 != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(newRepeatMode);
				activity.playlist.setPlaylistMode(newMode);
				// syncServicePlaylist can carry the service's current track and player state over
				// to the new playlist before the list is rebuilt and the playlist is saved.
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.savePlaylist();

				if(isPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.updatePlaybackUi();

				// When the service is paused on this playlist, the refresher is restarted, as the
				// Paused state broadcast would do.
				if(activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
					if(activity.autoRefresher != null) {
						activity.autoRefresher.start();
					}
				}
			}
		} else if("quavonix.croatia.radio.ws.Radio28695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A load that produced nothing falls back to rebuilding the playlist from resources
			// through expandPlaylist, which answers with PLAYLIST_EXPANDED.
			activity.expandPlaylist();
		} else if("quavonix.croatia.radio.ws.Radio28695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
			Playlist newPlaylist = Radio28695_PlaylistManager.getCurrentPlaylist();
			RepeatMode newRepeatMode = RepeatMode.OFF;
			PlaylistMode newMode = activity.getPlaylistMode();
			Playlist newPlaylist2 = newPlaylist;

			// Unlike the loaded branch, an expansion neither saves the playlist nor refreshes the
			// playback controls here.
			if(newPlaylist2 != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(newRepeatMode);
				activity.playlist.setPlaylistMode(newMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());

				if (isPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}

			// Progress is hidden even when the manager has no current playlist to adopt.
			activity.hideRefreshProgress();
		} else if("quavonix.croatia.radio.ws.Radio28695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if("quavonix.croatia.radio.ws.Radio28695.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusText = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");

			if(statusText != null) {
				// valueOf throws for an unrecognized status name; of the statuses, only
				// ERROR_EXPANDING has an effect, which is to stop the refresh progress.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);

				switch(playlistStatus) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	} // end onReceive
} // end PlaylistManagerReceiver
