/*
 * Reacts to the playlist manager's broadcasts on behalf of Radio28711. LOADED and EXPANDED take
 * the playlist from the manager's static current-playlist slot, install it as the activity's
 * playlist, reconcile it with whatever the audio service is playing, and rebuild the list adapter.
 * NOT_LOADED falls back to expanding the resource tracks, and ERROR with ERROR_EXPANDING ends the
 * refresh spinner.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

public class Radio28711$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio28711 activity;
	
	public Radio28711$PlaylistManagerReceiver(Radio28711 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Decided before activity.playlist is replaced, so it compares the service against the
			// previous playlist; a service with no playlist counts as playing this one. The result
			// later decides whether the service is handed activity.playlist again.
			boolean isPlayingThisPlaylist = false;

			if (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist))) {
				isPlayingThisPlaylist = true;
			}
			
			Radio28711 activity = this.activity;			
			// Repeat mode is forced to OFF on every load; the order comes from getPlaylistOrder,
			// which reads the playlist that is about to be replaced.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode order = activity.getPlaylistOrder();
			Playlist playlistTemp = Radio28711_PlaylistManager.getCurrentPlaylist();

			if (playlistTemp != null) {
				activity.playlist = playlistTemp;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(order);					
				
				if (activity.audioService != null && playlistTemp != null) {
					Playlist existingPlaylist = activity.audioService.getPlaylist();
					boolean updateService = true;
					
					if (existingPlaylist != null) {
						Playlist.prepare();
						
						// When the service holds a playlist that is not sameAs the new one but
						// matches it, the playing position carries over. The old index is kept if
						// its item is the track the service is playing; otherwise the new playlist
						// is searched by item, then by URI. Example: a track moved from index 3 to
						// 5 gives indexOf 5, while a result of -1 fails isValidIndex and leaves
						// the index alone.
						if (!existingPlaylist.sameAs(activity.playlist)) {
							if (existingPlaylist.matches(playlistTemp)) {
								int oldIndex = existingPlaylist.getCurrentIndex();								
								int newIndex = -1;
											
								if (oldIndex != -1 && AudioItem.isSameTrack(existingPlaylist.getItem(oldIndex), activity.audioService.getCurrentItem())) {
									newIndex = oldIndex;
								}
								else {
									AudioItem currentItem = activity.audioService.getCurrentItem();									
									
									if (currentItem != null) {
										newIndex = playlistTemp.indexOf(currentItem);
										
										if (newIndex == -1) {
											newIndex = playlistTemp.indexOf(currentItem.getUri());
										}
									}									
								}

								if (playlistTemp.isValidIndex(newIndex)) {
									playlistTemp.setCurrentIndex(newIndex);
								}
							}
							else {
								// the service plays a different playlist; leave it alone
								updateService = false;
							}
						}

						// The new playlist takes the service's current player state before being
						// handed over.
						if (updateService) {
							playlistTemp.setPlayerState(activity.audioService.getState());
						}
					}

					// setPlaylist is always followed by refresh, the same pairing the activity
					// uses whenever it hands the service a playlist.
					if (updateService) {
						activity.audioService.setPlaylist(playlistTemp);
						activity.audioService.refresh();
					}
				}				
			
				ListView listView = activity.getListView();
				activity.updateListAdapter(listView);
				// Only this branch calls savePlaylist; the EXPANDED path relies on the
				// SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
				activity.savePlaylist();

				if (isPlayingThisPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.updatePlaybackUi();

				// Matches the Paused branch of the audio-service receiver, so a load that arrives
				// while paused on this playlist restarts the progress helper.
				if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
					if (activity.progressHelper != null) {
						activity.progressHelper.start();
					}
				}
			}
		}
		else if ("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A playlist that could not be loaded is rebuilt by expanding the resource tracks.
			activity.expandPlaylist();
		}		
		else if ("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same reconciliation as PLAYLIST_LOADED, but without the save, the playback UI
			// refresh and the paused-state check.
			boolean isPlayingThisPlaylist = false;

			if (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist))) {
				isPlayingThisPlaylist = true;
			}
			
			Radio28711 activity = this.activity;			
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode order = activity.getPlaylistOrder();
			Playlist playlistTemp = Radio28711_PlaylistManager.getCurrentPlaylist();

			if (playlistTemp != null) {
				activity.playlist = playlistTemp;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(order);

				if (activity.audioService != null && playlistTemp != null) {
					Playlist existingPlaylist = activity.audioService.getPlaylist();
					boolean updateService = true;
					
					if (existingPlaylist != null) {
						Playlist.prepare();
						
						if (!existingPlaylist.sameAs(activity.playlist)) {
							if (existingPlaylist.matches(playlistTemp)) {
								int oldIndex = existingPlaylist.getCurrentIndex();								
								int newIndex = -1;
											
								if (oldIndex != -1 && AudioItem.isSameTrack(existingPlaylist.getItem(oldIndex), activity.audioService.getCurrentItem())) {
									newIndex = oldIndex;
								}
								else {
									AudioItem currentItem = activity.audioService.getCurrentItem();									
									
									if (currentItem != null) {
										newIndex = playlistTemp.indexOf(currentItem);
										
										if (newIndex == -1) {
											newIndex = playlistTemp.indexOf(currentItem.getUri());
										}
									}									
								}

								if (playlistTemp.isValidIndex(newIndex)) {
									playlistTemp.setCurrentIndex(newIndex);
								}
							}
							else {
								// the service plays a different playlist; leave it alone
								updateService = false;
							}
						}

						if (updateService) {
							playlistTemp.setPlayerState(activity.audioService.getState());
						}
					}

					if (updateService) {
						activity.audioService.setPlaylist(playlistTemp);
						activity.audioService.refresh();
					}
				}
			
				ListView listView = activity.getListView();
				activity.updateListAdapter(listView);

				if (isPlayingThisPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			
			// Runs even when no playlist arrived, ending the spinner that expandPlaylist started.
			activity.hideRefreshProgress();
		}
		else if ("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if ("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
			
			if (status != null) {
				// valueOf throws on a status name outside PlaylistStatus; only ERROR_EXPANDING is
				// handled, and any other error leaves the spinner running.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

				switch (playlistStatus) {
					case ERROR_EXPANDING: {
						activity.hideRefreshProgress();
						break;
					}
				}
			}
		}
	}
}
