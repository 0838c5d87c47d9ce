/*
 * Reacts to the results reported by the playlist manager service. A loaded or expanded playlist is
 * taken from the manager's static current playlist and becomes the activity's playlist, with
 * repeat off and the activity's playlist mode. It is handed to the audio service, and the
 * service's current track and player state are carried over when the service holds a matching
 * playlist; then the list is refreshed. A load also saves the playlist. A failed load starts an
 * expansion instead, and the expansion result or an expansion error hides the refresh spinner.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives playlist manager broadcasts and puts a loaded or expanded playlist into the
 * activity and the audio service.
 */
public class Radio28691$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio28691 activity;
	
	public Radio28691$PlaylistManagerReceiver(Radio28691 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("quavonix.croatia.radio.ws.Radio28691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// keepPlaying is computed before activity.playlist is replaced. It is true when the
			// service exists and either has no playlist or holds one that matches the activity's
			// old playlist. Below, it decides whether the service is pointed at the new playlist
			// again after the list update.
			boolean keepPlaying = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) ||
					activity.audioService.getPlaylist().matches(activity.playlist));
			
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();
			// The manager service hands its result over through a static field, not through the
			// intent. When it is null, the whole update, including the save, is skipped.
			Playlist playlist = Radio28691_PlaylistManager.getCurrentPlaylist();
			
			if (playlist != null)
			{
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				// The label lets the break below skip the state copy, setPlaylist and refresh
				// together.
				synchronizeService:
				if ((activity.audioService != null) && (playlist != null))
				{
					Playlist audioServicePlaylist = activity.audioService.getPlaylist();
					
					if (audioServicePlaylist != null)
					{
						Playlist.prepare();
						
						// When the service already holds this very playlist, only the player state
						// is carried over. If it is a different playlist, the break leaves the
						// service on its own playlist.
						if (!audioServicePlaylist.sameAs(activity.playlist))
						{
							if (audioServicePlaylist.matches(playlist))
							{
								// Carry the service's current track over to the new copy of the playlist.
					
								int audioServicePlaylistCurrentTrackIndex = audioServicePlaylist.getCurrentIndex();
								int currentTrackIndex = audioServicePlaylistCurrentTrackIndex;
					
								// The service's index is kept only when it is not -1 and still
								// points at the item the service is playing. Otherwise the current
								// item is searched for in the new playlist, first as an item and
								// then by its URI, and with no current item the index becomes -1.
								// Example: the service index is 3, but item 3 is not the playing
								// track; the playing track sits at position 5 in the new copy, so
								// the index becomes 5.
								if ((audioServicePlaylistCurrentTrackIndex == -1) ||
										!AudioItem.isSameTrack(audioServicePlaylist.getItem(audioServicePlaylistCurrentTrackIndex), activity.audioService.getCurrentItem()))
								{
									AudioItem currentTrack = activity.audioService.getCurrentItem();
						
									if (currentTrack != null)
									{
										currentTrackIndex = playlist.indexOf(currentTrack);
							
										if (currentTrackIndex == -1)
										{
											currentTrackIndex = playlist.indexOf(currentTrack.getUri());
										}
									}
									else
									{
										currentTrackIndex = -1;
									}
								}
						
								// Only a valid index is applied, so -1 or an out-of-range value
								// leaves the new playlist's own current index.
								if (playlist.isValidIndex(currentTrackIndex))
								{
									playlist.setCurrentIndex(currentTrackIndex);
								}
							}
							else
							{
								break synchronizeService;
							}
						}
						
						// Reached when the service holds this same playlist object or a matching
						// one. The new playlist copies the service's player state, so the list
						// shows the state the service is in.
						playlist.setPlayerState(activity.audioService.getState());
					}
					
					// Also reached when the service had no playlist at all. The new one is handed
					// over with no index or state copied.
					activity.audioService.setPlaylist(playlist);
					activity.audioService.refresh();
				}

				activity.updateList(activity.getListView());
				activity.savePlaylist();
				
				// Runs even when the break above skipped setPlaylist. A service that was on a
				// playlist matching the activity's old one is switched to the new one here; with
				// no service playlist the earlier set is simply repeated.
				if (keepPlaying)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.updateNowPlaying();
				
				// A service that is already paused on this playlist restarts the periodic
				// paused-state task here, so the paused display resumes without waiting for a new
				// Paused broadcast.
				if ((activity.audioService != null) && activity.isPlayingPlaylist())
				{
					if (activity.audioService.getState() == PlayerState.Paused)
					{
						if (activity.actionProgress != null)
						{
							activity.actionProgress.start();
						}
					}
				}
			}
		}
		else if ("quavonix.croatia.radio.ws.Radio28691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// No saved playlist could be loaded, so an expansion from the resource arrays is
			// requested. Its result comes back as PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
		}
		else if ("quavonix.croatia.radio.ws.Radio28691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// Same sequence as the load branch, except that nothing is saved here; expandPlaylist
			// already asks the manager to save after expanding.
			boolean keepPlaying = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) ||
					activity.audioService.getPlaylist().matches(activity.playlist));
			
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist playlist = Radio28691_PlaylistManager.getCurrentPlaylist();
			
			if (playlist != null)
			{
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				synchronizeService:
				if ((activity.audioService != null) && (playlist != null))
				{
					Playlist audioServicePlaylist = activity.audioService.getPlaylist();
					
					if (audioServicePlaylist != null)
					{
						Playlist.prepare();
						
						if (!audioServicePlaylist.sameAs(activity.playlist))
						{
							if (audioServicePlaylist.matches(playlist))
							{
								// Carry the service's current track over to the new copy of the playlist.
					
								int audioServicePlaylistCurrentTrackIndex = audioServicePlaylist.getCurrentIndex();
								int currentTrackIndex = audioServicePlaylistCurrentTrackIndex;
					
								if ((audioServicePlaylistCurrentTrackIndex == -1) ||
										!AudioItem.isSameTrack(audioServicePlaylist.getItem(audioServicePlaylistCurrentTrackIndex), activity.audioService.getCurrentItem()))
								{
									AudioItem currentTrack = activity.audioService.getCurrentItem();
						
									if (currentTrack != null)
									{
										currentTrackIndex = playlist.indexOf(currentTrack);
							
										if (currentTrackIndex == -1)
										{
											currentTrackIndex = playlist.indexOf(currentTrack.getUri());
										}
									}
									else
									{
										currentTrackIndex = -1;
									}
								}
						
								if (playlist.isValidIndex(currentTrackIndex))
								{
									playlist.setCurrentIndex(currentTrackIndex);
								}
							}
							else
							{
								break synchronizeService;
							}
						}
						
						playlist.setPlayerState(activity.audioService.getState());
					}
					
					activity.audioService.setPlaylist(playlist);
					activity.audioService.refresh();
				}

				activity.updateList(activity.getListView());
				
				if (keepPlaying)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			
			// The spinner is hidden even when no playlist came back.
			activity.hideRefreshProgress();
		}
		else if ("quavonix.croatia.radio.ws.Radio28691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// Nothing to do.
		}
		else if ("quavonix.croatia.radio.ws.Radio28691.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String errorMessage = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
			
			if (errorMessage != null)
			{
				// The status extra holds a PlaylistStatus name, and valueOf throws on a name the
				// enum lacks. Only ERROR_EXPANDING needs a reaction: hiding the spinner that
				// expandPlaylist showed.
				PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
				
				switch (status)
				{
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
