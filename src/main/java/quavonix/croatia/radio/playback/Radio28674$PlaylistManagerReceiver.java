/*
 * Reacts to results from the playlist manager service on behalf of the parent activity. A loaded
 * or expanded playlist is read from Radio28674_PlaylistManager's shared current playlist and given
 * repeat OFF plus the activity's playlist mode. It is then handed to the audio service and shown
 * in the list, and a loaded one is also saved back. A not-loaded result makes the activity expand
 * the playlist from its resources. An expand result or an expand error clears the refresh progress
 * indicator.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*! \brief Receives status updates from the playlist manager service.
 * 
 * Receives the updates from the playlist manager so that the ListView
 * can be displayed or refreshed.
 * 
 */
	public class Radio28674$PlaylistManagerReceiver extends BroadcastReceiver {
		final Radio28674 activity;
		
		public Radio28674$PlaylistManagerReceiver(Radio28674 parent) {
			super();
			activity = parent;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("quavonix.croatia.radio.ws.Radio28674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is decided before activity.playlist is replaced. The service gets the new
				// playlist only if it has none or still holds this activity's previous playlist,
				// so playback of some other playlist is left alone.
				boolean updateAudioService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
				// Repeat is reset to OFF on every load, whatever the REPEAT_MODE preference holds.
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist newPlaylist = Radio28674_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.attachPlaylist(activity.playlist);
					activity.refreshList(activity.getListView());

					// Writes the loaded playlist back to the same JSON file name. savePlaylist
					// first republishes activity.playlist as the manager's current playlist.
					activity.savePlaylist();
					
					if (updateAudioService) {
						activity.audioService.setPlaylist(activity.playlist);				
						activity.audioService.refresh();										
					}
					
					activity.refreshPlaybackUi();
					
					// If playback of this playlist is already paused when the list arrives, the
					// blink task is started, just as a Paused broadcast would do.
					if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
						if (activity.cacheLoader != null) {
							activity.cacheLoader.start();
						}
					}
				}				
			} else if ("quavonix.croatia.radio.ws.Radio28674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {				
				activity.expandPlaylist();
			} else if ("quavonix.croatia.radio.ws.Radio28674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateAudioService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist newPlaylist = Radio28674_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.attachPlaylist(activity.playlist);
					activity.refreshList(activity.getListView());

					if (updateAudioService) {
						activity.audioService.setPlaylist(activity.playlist);				
						activity.audioService.refresh();										
					}
				}
				// This runs even when no playlist came back, so the spinner that expandPlaylist
				// showed is always cleared.
				activity.hideProgress();
			} else if ("quavonix.croatia.radio.ws.Radio28674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("quavonix.croatia.radio.ws.Radio28674.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
				
				if (statusText != null) {
					// valueOf throws if STATUS is not a PlaylistStatus name. Only ERROR_EXPANDING
					// changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					
					switch (status) {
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
