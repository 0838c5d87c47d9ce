/*
 * Reacts to playlist manager broadcasts. A loaded or expanded playlist replaces the activity's,
 * with repeat forced OFF and the previous shuffle mode kept, and is then handed to the audio
 * service and shown in the list. A failed load starts an expansion. An expansion error ends the
 * progress indicator. A loaded playlist is also saved and the now-playing display refreshed.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28689$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio28689 activity;
	
	public Radio28689$PlaylistManagerReceiver(Radio28689 radio28689) {
		activity = radio28689;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// samePlaylist is computed before activity.playlist is replaced, so it compares the
			// service against the old playlist. It is also true when the service holds no
			// playlist.
			boolean samePlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
			
			// Update the playlist if we have it
			PlaylistMode playlistMode = activity.getPlaylistMode();
			// The mode was read through getPlaylistMode before the swap, so the old playlist's
			// shuffle setting carries over while repeat is always reset to OFF.
			RepeatMode repeatMode = RepeatMode.OFF;
			Playlist loadedPlaylist = Radio28689_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
	
				activity.syncServicePlaylist(activity.playlist);
	
				activity.refreshList(activity.getListView());
				activity.savePlaylist();
				
				// The service already received the playlist through syncServicePlaylist; this sets
				// it again only when the service was on the old playlist or had none.
				if (samePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
				activity.updateNowPlaying();
				// A paused player on this playlist gets its time ticker restarted.
				if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
					if (activity.timeTicker != null) {
						activity.timeTicker.start();
					}
				}
			}
		} else if ("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// expandPlaylist starts the EXPAND request and shows progress, or, if no playlist can
			// be built, shows a toast and refreshes the list.
			activity.expandPlaylist();
		} else if ("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean samePlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));

			PlaylistMode playlistMode = activity.getPlaylistMode();
			RepeatMode repeatMode = RepeatMode.OFF;
			Playlist loadedPlaylist = Radio28689_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
		
				activity.syncServicePlaylist(activity.playlist);
		
				activity.refreshList(activity.getListView());
		    	        		
        		if (samePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
    				activity.audioService.refresh();
        		}
			}
			// Progress is hidden even when no playlist was loaded, ending the indicator that
			// expandPlaylist started.
			activity.hideProgress();
		} else if (!"quavonix.croatia.radio.ws.Radio28689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "quavonix.croatia.radio.ws.Radio28689.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws on an unknown status name, and statuses other than
				// ERROR_EXPANDING are ignored.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
					case ERROR_EXPANDING:
						activity.hideProgress();
						break;
				}
			}
		} 
    }
}
