/*
 * Handles the playlist manager's broadcasts for the activity. A loaded or expanded playlist
 * replaces the activity's playlist with repeat forced off and the current playlist mode kept, is
 * synced to the audio service and redrawn; a failed load falls back to expanding. The service gets
 * the new list directly only if it was playing the old one or had none, which is why that test
 * runs before the swap. The end of an expansion, or an expansion error, hides the refresh spinner.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28705$PlaylistManagerReceiver extends BroadcastReceiver {
		
		final Radio28705 activity;
		
		public Radio28705$PlaylistManagerReceiver(Radio28705 activity) {
			this.activity = activity;
		}
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			// Must be worked out before activity.playlist is replaced below, because it compares
			// against the old list; it is also true when the service holds no playlist.
			if ("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean currentIsPlaying = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist)));
				RepeatMode repeatMode = RepeatMode.OFF;
			    PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist loadedPlaylist = Radio28705_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					activity.playlist = loadedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					// Order matters: first carry the service's position onto the new list, then
					// redraw, then persist it through savePlaylist.
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					activity.savePlaylist();
					if (currentIsPlaying) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					activity.updateNowPlaying();
					// If this playlist is paused, the toolbar's periodic task is restarted just as
					// a Paused broadcast would do.
					if (activity.audioService != null) { 
						if (activity.isPlayingPlaylist()) {
							if (activity.audioService.getState() == PlayerState.Paused) {
								if (activity.toolbarHelper != null) {
									activity.toolbarHelper.start();
								}
							}
						}
					}
				}
			} else if ("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing loaded, the list is rebuilt from the resource arrays instead.
				activity.expandPlaylist();
			} else if ("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean currentIsPlaying = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist)));
				RepeatMode repeatMode = RepeatMode.OFF;
			    PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist loadedPlaylist = Radio28705_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					activity.playlist = loadedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					if (currentIsPlaying) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				activity.hideRefreshProgress();
			} else if (!"quavonix.croatia.radio.ws.Radio28705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "quavonix.croatia.radio.ws.Radio28705.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusS = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
				if (statusS != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusS);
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
