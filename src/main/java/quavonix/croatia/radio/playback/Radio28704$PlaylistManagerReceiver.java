/*
 * Reacts to the playlist manager's broadcasts by installing the manager's current playlist in the
 * activity and pushing it to the audio service. A loaded or expanded playlist gets repeat mode OFF
 * and the activity's playlist mode, is applied to the service and is bound to the list. Only the
 * loaded path also saves the playlist, refreshes the playback UI and restarts the fader when the
 * player is paused. A not-loaded result starts an expansion. Expanded and expansion-error results
 * hide the progress indicator.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28704$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Radio28704 radio;
	
	public Radio28704$PlaylistManagerReceiver(Radio28704 r) {
		super();
		
		radio = r;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		  
		if ("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This flag is computed before mPlaylist is replaced. It is true when the service has
			// no playlist, or holds one matching the old activity playlist, which means the
			// service should follow the new one.
			boolean resetWhenApplying = ((radio.mAudioService != null) && 
					((radio.mAudioService.getPlaylist() == null) || radio.mAudioService.getPlaylist().matches(radio.mPlaylist)));

			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode pm = radio.getPlaylistMode();
			
			// When the manager has no current playlist, the activity's playlist and the service
			// are left unchanged.
			Playlist pl = Radio28704_PlaylistManager.getCurrentPlaylist();
			if (pl != null) {
				radio.mPlaylist = pl;
				radio.mPlaylist.setRepeatMode(repeatMode);
				radio.mPlaylist.setPlaylistMode(pm);
				radio.applyPlaylistToService(radio.mPlaylist);

				radio.updateListAdapter(radio.getListView()); 
				
				// savePlaylist publishes mPlaylist as the manager's current playlist and sends a
				// SAVE request.
				radio.savePlaylist();
					
				// The service is pointed at the new playlist directly as well, but only when the
				// flag computed from the old playlist allows it.
				if (resetWhenApplying) {
					radio.mAudioService.setPlaylist(radio.mPlaylist);
					radio.mAudioService.refresh();
				}

				radio.refreshPlaybackUi();
				
				if ( (radio.mAudioService != null) && (radio.isPlayingPlaylist()) && (radio.mAudioService.getState() == PlayerState.Paused)) {
					radio.startUiFader();
				}
			}
		} else if ("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			radio.expandPlaylist();
		} else if ("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {				
			boolean resetWhenApplying = ((radio.mAudioService != null) && 
					((radio.mAudioService.getPlaylist() == null) || radio.mAudioService.getPlaylist().matches(radio.mPlaylist)));

			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode pm = radio.getPlaylistMode();
			
			Playlist pl = Radio28704_PlaylistManager.getCurrentPlaylist();
			if (pl != null) {
				radio.mPlaylist = pl;
				radio.mPlaylist.setRepeatMode(repeatMode);
				radio.mPlaylist.setPlaylistMode(pm);
				radio.applyPlaylistToService(radio.mPlaylist);

				radio.updateListAdapter(radio.getListView()); 
				
				if (resetWhenApplying) {
					radio.mAudioService.setPlaylist(radio.mPlaylist);
					radio.mAudioService.refresh();
				}
			}
			
			// Progress is hidden whether or not a playlist was found.
			radio.hideProgress();
		} else if ("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.broadcast.ERROR".equals(action)) {
			
			String s = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
			if (s != null) {
				// valueOf throws IllegalArgumentException when the status name is not a
				// PlaylistStatus.
				PlaylistStatus status = PlaylistStatus.valueOf(s);
				switch (status) {
				case ERROR_EXPANDING:
					radio.hideProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
