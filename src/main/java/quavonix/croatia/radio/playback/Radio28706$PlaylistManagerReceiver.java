/*
 * Applies results from Radio28706_PlaylistManager to one activity. LOADED and EXPANDED take the
 * playlist the manager holds, set its repeat mode to OFF, keep the activity's shuffle mode,
 * reconcile it with the service's current track and redraw the list; LOADED also saves it back.
 * NOT_LOADED falls back to expanding the playlist from resources, and an ERROR whose status is
 * ERROR_EXPANDING ends the refresh spinner. PLAYLIST_SAVED changes nothing.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28706$PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio28706 activity;

		public Radio28706$PlaylistManagerReceiver(Radio28706 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("quavonix.croatia.radio.ws.Radio28706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before activity.playlist is replaced: the service is handed the new
				// playlist only if it has none or holds one matching the old playlist.
				boolean play = activity.audioService != null &&
						(activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().matches(activity.playlist));
				RepeatMode repeatMode = Radio28706.getDefaultRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist playlist = Radio28706_PlaylistManager.getCurrentPlaylist();
				// With no playlist held by the manager, the broadcast changes nothing, except that
				// EXPANDED still hides the spinner.
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					// Must follow the assignment: syncWithService compares the service's playlist
					// with activity.playlist, which is now the new one.
					Radio28706.syncWithService(activity, activity.playlist);
					Radio28706.callRefreshList(activity, activity.getListView());
					// Only the LOADED path writes the playlist back; expandPlaylist instead asks
					// the manager to save via SAVE_AFTER_EXPANDING.
					activity.savePlaylist();
					if (play) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					Radio28706.shouldShowAlbumArt();
					Radio28706.shouldUpdateProgress();
					activity.updatePlaybackUi();
					// Resumes the blinking time when the service is paused on this playlist.
					if (activity.audioService != null &&
							(activity.isServicePlayingPlaylist()) &&
							activity.audioService.getState() == PlayerState.Paused) {
						Radio28706.startProgressBlink(activity);
					}
					Radio28706.shouldRefreshCache();
				}
			} else if ("quavonix.croatia.radio.ws.Radio28706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt; the answer returns as
				// PLAYLIST_EXPANDED or ERROR.
				activity.expandPlaylist();
			} else if ("quavonix.croatia.radio.ws.Radio28706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean play = activity.audioService != null &&
						(activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().matches(activity.playlist));
				RepeatMode repeatMode = Radio28706.getDefaultRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist playlist = Radio28706_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					Radio28706.syncWithService(activity, activity.playlist);
					Radio28706.callRefreshList(activity, activity.getListView());
					if (play) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					Radio28706.shouldRefreshCache();
				}
				// Runs whether or not a playlist arrived, so the spinner ends either way.
				activity.hideRefreshProgress();
			} else if ("quavonix.croatia.radio.ws.Radio28706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("quavonix.croatia.radio.ws.Radio28706.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra(
						"quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws on a STATUS value naming no PlaylistStatus constant; statuses
					// other than ERROR_EXPANDING are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}

	}
