/*
 * Reacts to the playlist manager service's broadcasts by adopting the playlist that the manager
 * keeps in its static current-playlist slot. For loaded and expanded playlists, it takes that
 * playlist and installs it as the activity's playlist, with repeat off and the activity's playlist
 * mode. It then syncs it into the playback service and rebinds the list adapter. A failed load
 * starts an expansion. An ERROR_EXPANDING status hides the progress spinner.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28699$PlaylistManagerReceiver 
extends BroadcastReceiver 
{
	final Radio28699 activity;
	
	public Radio28699$PlaylistManagerReceiver(Radio28699 activity) {
		this.activity = activity;
	}
   	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("quavonix.croatia.radio.ws.Radio28699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			
			// Computed before activity.playlist is replaced. It is true when the service has no
			// playlist or is still on the activity's old one, and only then is the new playlist
			// pushed into the service below.
			boolean isPlaying = (activity.audioService != null) 
			&& (activity.audioService.getPlaylist() == null || activity.audioService
				.getPlaylist().matches(activity.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist currentPlaylist =
					Radio28699_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				activity.playlist = currentPlaylist;
				currentPlaylist.setRepeatMode(repeatMode);
				currentPlaylist.setPlaylistMode(playlistMode);
				
				Radio28699.syncPlaylist(activity, currentPlaylist);
				activity.updateListAdapter(activity.getListView());
				// Only this branch saves. The expand request built by expandPlaylist already asks
				// the manager to save after expanding.
				activity.savePlaylist();

				if (isPlaying) {
					activity.audioService.setPlaylist(
						currentPlaylist);
					activity.audioService.refresh();
					
				}
				activity.refreshPlaybackUi();
				
				if (activity.audioService != null 
					&& activity.isPlayingPlaylist()) {
					PlayerState playerState =
						activity.audioService.getState();
					// A paused service gets the blinking time text, the same as the Paused branch
					// of the audio receiver.
					if (playerState == PlayerState.Paused) {
						activity.startTimeBlink();
					}
				}
			}
		}
		else if ("quavonix.croatia.radio.ws.Radio28699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// no saved playlist could be loaded, so build it again
			activity.expandPlaylist();
		}
		else if ("quavonix.croatia.radio.ws.Radio28699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same check as in the loaded branch, and it must also run before activity.playlist is
			// overwritten.
			boolean isPlaying = (activity.audioService != null) 
			&& (activity.audioService.getPlaylist() == null || activity.audioService
				.getPlaylist().matches(activity.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist currentPlaylist =
					Radio28699_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				activity.playlist = currentPlaylist;
				currentPlaylist.setRepeatMode(repeatMode);
				currentPlaylist.setPlaylistMode(playlistMode);
				Radio28699.syncPlaylist(activity, currentPlaylist);
				activity.updateListAdapter(activity.getListView());
				if (isPlaying) {
					activity.audioService.setPlaylist(
						currentPlaylist);
					activity.audioService.refresh();
				}
			}
			// The spinner is hidden even when no playlist came back, so the refresh action does
			// not stay in progress after an expansion broadcast.
			activity.hideProgress();
		}
		else if ("quavonix.croatia.radio.ws.Radio28699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if ("quavonix.croatia.radio.ws.Radio28699.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = 
				intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");

			if (statusName != null) {
				// valueOf throws if the STATUS extra is not the name of a PlaylistStatus constant.
				PlaylistStatus status = 
					PlaylistStatus.valueOf(statusName);
				
				switch(status) {
				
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
