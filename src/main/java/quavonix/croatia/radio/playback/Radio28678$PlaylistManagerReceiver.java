/*
 * Applies playlist-manager broadcasts to the Radio28678 activity. On a loaded or expanded
 * broadcast, it takes the manager's current playlist, forces repeat off, keeps the previous
 * shuffle mode and passes the playlist to the playback service through syncServicePlaylist before
 * refreshing the list. A loaded playlist is also saved back and the playback UI refreshed. A
 * not-loaded broadcast falls back to expanding the playlist, and the refresh spinner is hidden
 * after expansion or an expansion error.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver used to receive PlaylistManager broadcasts and update our ListAdapter
 */
public class Radio28678$PlaylistManagerReceiver extends BroadcastReceiver
{
	/** Current Activity containing this Receiver */
	final Radio28678 activity;

	/**
	 * Creates a PlaylistManagerReceiver object
	 * @param a Current Activity
	 */
	public Radio28678$PlaylistManagerReceiver(Radio28678 a)
	{
		activity = a;
	}

	/**
	 * Called by PlaylistManager when the playlist has been loaded, expanded or saved
	 * Syncs data from the PlaylistManager's current Playlist instance
	 * @param context Current context
	 * @param intent PlaylistManager broadcast Intent
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		boolean restartPlayback = false;

		if ( "quavonix.croatia.radio.ws.Radio28678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
		{
			// This is computed before activity.playlist is replaced, so it compares the service's
			// playlist with the old one. It is true when the service has no playlist or already
			// plays the old one, and it can only be true while audioService is non-null.
			restartPlayback = activity.audioService != null && ( activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist) ) ? true : false;

			// Repeat is always reset to OFF here, whatever REPEAT_MODE the activity saved earlier.
			RepeatMode repeatMode = RepeatMode.OFF;
			// This is read before the swap, so the mode comes from the old playlist, else from the
			// service, else it is SEQUENTIAL.
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist tempPlaylist = Radio28678_PlaylistManager.getCurrentPlaylist();

			// With no current playlist in the manager, the activity keeps its old playlist and the
			// UI is not touched.
			if ( tempPlaylist != null )
			{
				activity.playlist = tempPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				// When the service's playlist matches the new one, syncServicePlaylist carries the
				// service's current track and player state into it.
				activity.syncServicePlaylist(activity.playlist);

				activity.refreshList(activity.getListView());

				// Now save the loaded playlist
				activity.savePlaylist();

				if ( restartPlayback )
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.updatePlaybackUi();

				// This mirrors the Paused handling of the audio receiver, so the ticker resumes
				// after a reload while playback is paused.
				if ( activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlayerState.Paused )
					activity.startProgressTicker();
			}
		}
		else if ( "quavonix.croatia.radio.ws.Radio28678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
		{
			// expandPlaylist rebuilds the playlist from the track resources and shows the refresh
			// progress. If building fails, it only refreshes the list.
			activity.expandPlaylist();
		}
		else if ( "quavonix.croatia.radio.ws.Radio28678.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
		{
			restartPlayback = activity.audioService != null && ( activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist) ) ? true : false;

			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist tempPlaylist = Radio28678_PlaylistManager.getCurrentPlaylist();

			if ( tempPlaylist != null )
			{
				activity.playlist = tempPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				activity.syncServicePlaylist(activity.playlist);

				activity.refreshList(activity.getListView());

				if ( restartPlayback )
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}

			// The progress is hidden even when the manager had no playlist to apply.
			activity.hideRefreshProgress();
		}
		else if ( "quavonix.croatia.radio.ws.Radio28678.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
		{
			// Nothing to do with this notification
		}
		else if ( "quavonix.croatia.radio.ws.Radio28678.PlaylistManager.broadcast.ERROR".equals(action) )
		{
			String status = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");

			if ( status != null )
			{
				// Enum.valueOf throws on a status name it does not know.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

				switch ( playlistStatus )
				{
					// ERROR_EXPANDING is the only status acted on. Every other error status is
					// ignored.
					case ERROR_EXPANDING:
					{
						activity.hideRefreshProgress();
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}
}
