/*
 * Applies the playlist manager's load, expand and error broadcasts to the Radio28683 activity. A
 * loaded or expanded playlist replaces the activity's own, gets repeat set to OFF and the
 * activity's current mode, is synced with the audio service and is shown in the list. A failed
 * load falls back to expanding the playlist from resources.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for playlist manager broadcasts used by consumer Activities.
 */
public class Radio28683$PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio28683 activity;

    public Radio28683$PlaylistManagerReceiver(Radio28683 activity) {
        this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if ("quavonix.croatia.radio.ws.Radio28683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    		// samePlaylist is decided before the activity's playlist is replaced. It is true when
    		// the service has no playlist or its playlist matches the old one, and it stays false
    		// without a service.
    		boolean samePlaylist = false;
    		if (activity.audioService != null) {
    			Playlist audioServicePlaylist = activity.audioService.getPlaylist();
    			samePlaylist = (audioServicePlaylist == null || audioServicePlaylist.matches(activity.playlist));
    		}
    		// Repeat is reset to OFF on every load, regardless of the saved repeat mode.
    		RepeatMode repeatMode = RepeatMode.OFF;
    		// The mode is read before the playlist is swapped, so it comes from the old playlist
    		// or, without one, from the service.
    		PlaylistMode shuffleMode = activity.getPlaylistMode();
    		Playlist playlist = Radio28683_PlaylistManager.getCurrentPlaylist();
    		if (playlist != null) {
    			activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                activity.syncPlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				// Only the load path saves here; the expand request already asks the manager to
				// save after expanding.
				activity.savePlaylist();
				// audioService is non-null whenever samePlaylist is true, because samePlaylist is
				// set only inside the null check above.
				if (samePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
	        	activity.refreshPlaybackUi();
				// A paused session on this playlist restarts the ticker, as the Paused state
				// broadcast would.
				if (activity.audioService != null && activity.isCurrentPlaylistPlaying() && activity.audioService.getState() == PlayerState.Paused) {
		            if (activity.ticker != null) {
		            	activity.ticker.start();
		            }
				}
			}
    	} else if ("quavonix.croatia.radio.ws.Radio28683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    		// With nothing to load, the activity builds a playlist from resources and asks the
    		// manager to expand it.
    		activity.expandPlaylist();
    	} else if ("quavonix.croatia.radio.ws.Radio28683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    		boolean samePlaylist = false;
    		if (activity.audioService != null) {
    			Playlist audioServicePlaylist = activity.audioService.getPlaylist();
    			samePlaylist = (audioServicePlaylist == null || audioServicePlaylist.matches(activity.playlist));
    		}
    		RepeatMode repeatMode = RepeatMode.OFF;
    		PlaylistMode shuffleMode = activity.getPlaylistMode();
    		Playlist playlist = Radio28683_PlaylistManager.getCurrentPlaylist();
    		if (playlist != null) {
    			activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                activity.syncPlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				if (samePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
	        // The spinner is hidden even when the manager returned no playlist.
	        activity.hideRefreshing();
    	} else if ("quavonix.croatia.radio.ws.Radio28683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		// Nothing to do once the playlist is saved
    	} else if ("quavonix.croatia.radio.ws.Radio28683.PlaylistManager.broadcast.ERROR".equals(action)) {
    		String statusText = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
    		if (statusText != null) {
    			// valueOf throws for an unknown name. Only ERROR_EXPANDING clears the spinner that
    			// expandPlaylist started.
    			PlaylistStatus status = PlaylistStatus.valueOf(statusText);
    			switch (status) {
    			case ERROR_EXPANDING:
    				activity.hideRefreshing();
    				break;
    			default:
    				break;
    			}
    		}
    	}
	}

}
