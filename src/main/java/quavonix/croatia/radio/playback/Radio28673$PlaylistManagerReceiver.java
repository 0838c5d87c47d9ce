/*
 * Applies results from Radio28673_PlaylistManager to the Radio28673 screen. A loaded or expanded
 * playlist is read from the manager's static current playlist and given the default repeat mode
 * and the screen's playback mode. It is then handed to the audio service and shown in the list. A
 * loaded one is also saved again and refreshes the now-playing display. A failed load starts an
 * expansion, and an expansion error hides the refresh spinner.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28673$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio28673 activity;
	
	public Radio28673$PlaylistManagerReceiver(Radio28673 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced. It is true when the service has no
			// playlist or plays the old screen playlist, and only then is the service switched to
			// the new one below.
			boolean isCachingOrPlaying = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().matches(activity.playlist));
			RepeatMode repeatMode = Radio28673.getDefaultRepeatMode();
			PlaylistMode playlistMode = activity.getPlaybackMode();
			Playlist myPlaylist = Radio28673_PlaylistManager.getCurrentPlaylist();
			// A null manager playlist leaves the screen and the service untouched.
			if (myPlaylist != null) {
				activity.playlist = myPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				Radio28673.syncServicePlaylist(activity, activity.playlist);
				Radio28673.refreshList(activity, activity.getListView());
				// The loaded playlist is written back through a SAVE request to the manager.
				activity.savePlaylist();
				if (isCachingOrPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				Radio28673.showsAlbumArt();
				Radio28673.showsElapsedTime();
				activity.updateNowPlaying();
				if ((activity.audioService != null) && activity.isPlaylistActive()
						&& (activity.audioService.getState() == PlayerState.Paused)) {
					Radio28673.startBlinking(activity);
				}
				Radio28673.showsCacheState();
			}
		} else if ("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No stored playlist was loaded, so the track resource arrays are expanded instead.
			// expandPlaylist also shows the refresh progress.
			activity.expandPlaylist();
		} else if ("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isCachingOrPlaying = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().matches(activity.playlist));
			RepeatMode repeatMode = Radio28673.getDefaultRepeatMode();
			PlaylistMode playlistMode = activity.getPlaybackMode();
			Playlist myPlaylist = Radio28673_PlaylistManager.getCurrentPlaylist();
			if (myPlaylist != null) {
				activity.playlist = myPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				Radio28673.syncServicePlaylist(activity, activity.playlist);
				Radio28673.refreshList(activity, activity.getListView());
				if (isCachingOrPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				Radio28673.showsCacheState();
			}
			// Hidden even when the manager returned no playlist, ending the progress that
			// expandPlaylist started.
			activity.hideRefreshProgress();
		} else if (!"quavonix.croatia.radio.ws.Radio28673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "quavonix.croatia.radio.ws.Radio28673.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Only ERROR enters here. A missing or unknown status name is ignored, and only
			// ERROR_EXPANDING changes the screen.
			String statusString = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				PlaylistStatus errorStatus;
				try {
					errorStatus = PlaylistStatus.valueOf(statusString);
				}
				catch (IllegalArgumentException e) {
					return;
				}
				switch (errorStatus) {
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
