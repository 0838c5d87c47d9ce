/*
 * Reacts to the playlist manager service's results for the Radio28688 activity. On a loaded or
 * expanded playlist it installs the manager's current playlist on the activity, applies the
 * activity's order mode with repeat off, and reconciles it with the player service. When the
 * service holds a matching list with different contents, the service's current track is found
 * again in the new list and the service's player state is copied over before the list is handed
 * back. A report that no playlist was loaded triggers an expansion, and an expansion error hides
 * the refresh spinner.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives messages from the playlist manager service.
 */
public class Radio28688$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio28688 activity;

	public Radio28688$PlaylistManagerReceiver(Radio28688 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("quavonix.croatia.radio.ws.Radio28688.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// needSync is worked out from the old activity playlist, before it is replaced. It
			// records whether the service had no playlist or one matching the old list.
			boolean needSync = false;
			if (activity.audioService != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.matches(activity.playlist)) {
					needSync = true;
				}
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist = Radio28688_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				// A labelled block, so that a non-matching service playlist can skip the rest of
				// the reconciliation with break, including setPlaylist and refresh.
				serviceSync:
		    	if (activity.audioService != null && activity.playlist != null) {
		    		Playlist servicePlaylist = activity.audioService.getPlaylist();
		    		if (servicePlaylist != null) {
		    			Playlist.prepare();
		                // sameAs is checked first; the track position is carried over only when
		                // the lists differ.
		                boolean thePlaylistChanged = !servicePlaylist.sameAs(activity.playlist);
		    			if (thePlaylistChanged) {
		    				//
		    				// A playlist the service doesn't match is left alone.
		    				//
		    				if (!servicePlaylist.matches(activity.playlist)) {
		    					break serviceSync;
		    				}
		    				//
		    				// Keep the service's current track selected in the
		    				// reloaded playlist.
		    				//
		    				int trackIndex = -1;
		    				int oldIndex = servicePlaylist.getCurrentIndex();
		    				// changed is true when the service had no current index, or when its
		    				// entry at that index isn't the track the service is playing. The item
		    				// is then looked up in the new list, first as an item and then by its
		    				// URI. For example, if nothing is found, trackIndex stays -1,
		    				// isValidIndex rejects it, and the new list keeps its own current
		    				// index.
		    				boolean changed = oldIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(oldIndex), activity.audioService.getCurrentItem());
		    				if (changed) {
		    					AudioItem item = activity.audioService.getCurrentItem();
		    					if (item != null) {
		    						trackIndex = activity.playlist.indexOf(item);
		    						if (trackIndex == -1) {
		    							String fileName = item.getUri();
		    							trackIndex = activity.playlist.indexOf(fileName);
		    						}
		    					}
		    				} else {
		    					trackIndex = oldIndex;
		    				}
		    				if (activity.playlist.isValidIndex(trackIndex)) {
		    					activity.playlist.setCurrentIndex(trackIndex);
		    				}
		        		}
		        		//
		        		// Set the audio state from the service.
		        		//
		    			PlayerState audioState = activity.audioService.getState();
		    			// The service's state is copied even when sameAs holds, so the list
		    			// reflects the live player.
		    			activity.playlist.setPlayerState(audioState);
		    		}
		    		// Also reached when the service had no playlist, which gives the new list to
		    		// the service.
		    		activity.audioService.setPlaylist(activity.playlist);
		    		activity.audioService.refresh();
		    	}
				activity.refreshListView(activity.getListView());
				// Only the load path saves here; the expand request asks the manager to save after
				// expanding.
				activity.savePlaylist();
		    	// needSync can only be true if audioService was non-null when it was set.
		    	if (needSync) {
		    		activity.audioService.setPlaylist(activity.playlist);
		    		activity.audioService.refresh();
		    	}
		        //
		        // Update the UI.
		        //
		    	activity.updatePlaybackUi();
		    	if (activity.audioService != null) {
		    		if (activity.isPlaylistActive()) {
		    			PlayerState ps = activity.audioService.getState();
		    			// A paused player restarts the periodic timer, as the Paused broadcast
		    			// does.
		    			if (ps == PlayerState.Paused) {
		    				if (activity.playbackTimer != null) {
		    					activity.playbackTimer.start();
		    				}
		    			}
		    		}
		    	}
			}
		} else if ("quavonix.croatia.radio.ws.Radio28688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// When the manager reports that no playlist was loaded, the activity rebuilds the list
			// through expansion.
			activity.expandPlaylist();
		} else if ("quavonix.croatia.radio.ws.Radio28688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean needSync = false;
			if (activity.audioService != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.matches(activity.playlist)) {
					needSync = true;
				}
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist = Radio28688_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				serviceSync:
				if (activity.audioService != null && activity.playlist != null) {
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					if (servicePlaylist != null) {
						Playlist.prepare();
						//
						// Check to see if the new playlist matches the one that
						// the service holds.
						//
						boolean thePlaylistChanged = !servicePlaylist.sameAs(activity.playlist);
						if (thePlaylistChanged) {
							//
							// A playlist the service doesn't match is left alone.
							//
							if (!servicePlaylist.matches(activity.playlist)) {
								break serviceSync;
							}
							//
							// Keep the service's current track selected in the
							// reloaded playlist.
							//
							int trackIndex = -1;
							int oldIndex = servicePlaylist.getCurrentIndex();
							boolean changed = oldIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(oldIndex), activity.audioService.getCurrentItem());
							if (changed) {
								AudioItem item = activity.audioService.getCurrentItem();
								if (item != null) {
									trackIndex = activity.playlist.indexOf(item);
									if (trackIndex == -1) {
										String fileName = item.getUri();
										trackIndex = activity.playlist.indexOf(fileName);
									}
								}
							} else {
								trackIndex = oldIndex;
							}
							if (activity.playlist.isValidIndex(trackIndex)) {
								activity.playlist.setCurrentIndex(trackIndex);
							}
						}
						//
						// Set the audio state from the service.
						//
						PlayerState audioState = activity.audioService.getState();
						activity.playlist.setPlayerState(audioState);
					}
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.refreshListView(activity.getListView());
				if (needSync) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// This runs whether or not a playlist was produced, so the spinner that expandPlaylist
			// started is always stopped on this broadcast.
			activity.hideRefreshProgress();
		} else if ("quavonix.croatia.radio.ws.Radio28688.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("quavonix.croatia.radio.ws.Radio28688.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
			if (status != null) {
				// A status name outside PlaylistStatus makes valueOf throw; only ERROR_EXPANDING
				// changes the screen.
				PlaylistStatus stat = PlaylistStatus.valueOf(status);
				switch (stat) {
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
