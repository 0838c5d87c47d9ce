/*
 * Applies the playlist manager's broadcasts to Radio28700. PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * take the manager's current playlist, set its repeat mode to OFF and its playlist mode to the
 * activity's, and make it the activity's playlist. They then sync it into the bound AudioService,
 * carrying over the track the service is on, and redraw the list. PLAYLIST_NOT_LOADED starts an
 * expansion instead, and an ERROR with status ERROR_EXPANDING hides the refresh spinner.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28700$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio28700 radio;
	
	public Radio28700$PlaylistManagerReceiver(Radio28700 activity){
		this.radio = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent){
		PlaylistStatus status;
		Radio28700 theRadio = this.radio;
		String action = intent.getAction();
		if ("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
			// Computed before theRadio.playlist is replaced, so it compares against the old
			// playlist: false with no service, true when the service has no playlist, otherwise
			// whether the service's playlist matches the activity's previous one.
			boolean isLoadedPlaylist = (theRadio.audioService == null)?false:(theRadio.audioService.getPlaylist() == null)?true:theRadio.audioService.getPlaylist().matches(theRadio.playlist);
			RepeatMode repeatMode = RepeatMode.OFF;
			// Also read before the swap, so the mode comes from the old playlist, else the
			// service, else SEQUENTIAL.
			PlaylistMode playlistMode = theRadio.getPlaylistMode();
			Playlist playlist = Radio28700_PlaylistManager.getCurrentPlaylist();
			if (playlist != null){
				theRadio.playlist = playlist;
				playlist.setRepeatMode(repeatMode);
				playlist.setPlaylistMode(playlistMode);
				// Labelled block: break syncService skips giving the new playlist to the service.
				syncService: if (theRadio.audioService != null && theRadio.playlist != null){
					Playlist oPlaylist = theRadio.audioService.getPlaylist();
					if (oPlaylist != null){
						Playlist.prepare();
						
						// If the service's playlist is sameAs the new one, no index is carried
						// over. If it is not sameAs but matches, its position is carried over. If
						// it does neither, the service is left alone.
						if (!oPlaylist.sameAs(theRadio.playlist)){
							if (!oPlaylist.matches(theRadio.playlist)){
								break syncService;
							}
							// Starts from the service playlist's current index. If that is -1 or
							// its item is not the service's current item, the new playlist is
							// searched for the current item, first as an item and then by URI.
							// Example: the service is on an item at index 4 and the new list holds
							// it at 6, so 6 becomes current.
							int oldIndex = oPlaylist.getCurrentIndex();
							if (oldIndex == -1 
									|| !AudioItem.isSameTrack(oPlaylist.getItem(oldIndex), 
											theRadio.audioService.getCurrentItem())){
								AudioItem item = theRadio.audioService.getCurrentItem();
								if (item != null){
									oldIndex = theRadio.playlist.indexOf(item);
									if (oldIndex == -1){
										oldIndex = theRadio.playlist.indexOf(item.getUri());
									}
								} else {
									oldIndex = -1;
								}
							}
							// An index of -1 or one out of range leaves the new playlist's own
							// current index untouched.
							if (theRadio.playlist.isValidIndex(oldIndex)){
								theRadio.playlist.setCurrentIndex(oldIndex);
							}
						}
						// Copies the service's state so the new playlist reflects whether it is
						// playing, paused or stopped.
						theRadio.playlist.setPlayerState(theRadio.audioService.getState());
					}
					theRadio.audioService.setPlaylist(theRadio.playlist);
					theRadio.audioService.refresh();
				}
				// On a first load this may auto-start track 0 through refreshListAdapter.
				theRadio.refreshListAdapter(theRadio.getListView());
				theRadio.savePlaylist();
				// isLoadedPlaylist can only be true if audioService was non-null at the start. The
				// hand-over repeats here, which also covers the case where break syncService
				// skipped it.
				if (isLoadedPlaylist){
					theRadio.audioService.setPlaylist(theRadio.playlist);
					theRadio.audioService.refresh();
				}
				
				theRadio.updateNowPlaying();
				
				// A paused service on this playlist restarts controlsBar, as a Paused state
				// broadcast does.
				if (theRadio.audioService != null 
						&& theRadio.isPlayingPlaylist() 
						&& theRadio.audioService.getState() == PlayerState.Paused){
					if (theRadio.controlsBar != null){
						theRadio.controlsBar.start();
					}
				}
			}
		} else if ("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
			// With no saved playlist, the playlist is rebuilt from the resource track arrays
			// through an expansion.
			theRadio.expandPlaylist();
		} else if ("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
			// Same sync as PLAYLIST_LOADED, except that the playlist is not saved here
			// (expandPlaylist already asks the manager to save after expanding) and now-playing is
			// not refreshed.
			boolean isLoadedPlaylist = (theRadio.audioService == null)?false:(theRadio.audioService.getPlaylist() == null)?true:theRadio.audioService.getPlaylist().matches(theRadio.playlist);
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = theRadio.getPlaylistMode();
			Playlist playlist = Radio28700_PlaylistManager.getCurrentPlaylist();
			if (playlist != null){
				theRadio.playlist = playlist;
				playlist.setRepeatMode(repeatMode);
				playlist.setPlaylistMode(playlistMode);
				syncService: if (theRadio.audioService != null && theRadio.playlist != null){
					Playlist oPlaylist = theRadio.audioService.getPlaylist();
					if (oPlaylist != null){
						Playlist.prepare();
						
						if (!oPlaylist.sameAs(theRadio.playlist)){
							if (!oPlaylist.matches(theRadio.playlist)){
								break syncService;
							}
							int oldIndex = oPlaylist.getCurrentIndex();
							if (oldIndex == -1 
									|| !AudioItem.isSameTrack(oPlaylist.getItem(oldIndex), 
											theRadio.audioService.getCurrentItem())){
								AudioItem item = theRadio.audioService.getCurrentItem();
								if (item != null){
									oldIndex = theRadio.playlist.indexOf(item);
									if (oldIndex == -1){
										oldIndex = theRadio.playlist.indexOf(item.getUri());
									}
								} else {
									oldIndex = -1;
								}
							}
							if (theRadio.playlist.isValidIndex(oldIndex)){
								theRadio.playlist.setCurrentIndex(oldIndex);
							}
						}
						theRadio.playlist.setPlayerState(theRadio.audioService.getState());
					}
					theRadio.audioService.setPlaylist(theRadio.playlist);
					theRadio.audioService.refresh();
				}
				theRadio.refreshListAdapter(theRadio.getListView());
				if (isLoadedPlaylist){
					theRadio.audioService.setPlaylist(theRadio.playlist);
					theRadio.audioService.refresh();
				}
			}
			// The spinner is hidden even when the manager returns no playlist.
			theRadio.hideRefreshProgress();
		} else if ("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
		} else if ("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.broadcast.ERROR".equals(action)){
			String statusName = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
			if (statusName != null){
				// Only ERROR_EXPANDING acts, by hiding the spinner that expandPlaylist showed;
				// valueOf throws for an unknown status name.
				status = PlaylistStatus.valueOf(statusName);
				switch (status){
				case ERROR_EXPANDING:
					theRadio.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
