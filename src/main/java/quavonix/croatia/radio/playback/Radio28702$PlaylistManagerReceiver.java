/*
 * Applies playlist manager results to the radio activity. A loaded or expanded playlist is taken
 * from Radio28702_PlaylistManager's static current playlist, given repeat OFF and the activity's
 * playlist mode, handed to the audio service and shown in the list. A failed load starts an
 * expansion, and an expansion or an ERROR_EXPANDING status hides the refresh progress.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28702$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio28702	activity;

	public Radio28702$PlaylistManagerReceiver(final Radio28702 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("quavonix.croatia.radio.ws.Radio28702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before activity.playlist is replaced, so it asks whether the service holds
			// the old playlist; it is true when the service has no playlist and false while the
			// service is missing.
			boolean isCurrentPlaylist = ((activity.audioService != null)
					&& ((activity.audioService.getPlaylist() == null) || (activity.audioService
					.getPlaylist()
					.matches(activity.playlist))));

			RepeatMode repeatMode = RepeatMode.OFF;
			// Read before the swap, so the new playlist inherits the previous playlist's mode, or
			// the service's, or SEQUENTIAL.
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist tempPlaylist = Radio28702_PlaylistManager
					.getCurrentPlaylist();
			if (tempPlaylist != null)
			{
				activity.playlist = tempPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				Radio28702.syncServicePlaylist(activity, activity.playlist);

				activity.updateListAdapter(activity.getListView());
				// Only the loaded path saves here; the expand request already asks the manager to
				// save after expanding.
				activity.savePlaylist();
				if (isCurrentPlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.updateNowPlaying();

				// Restarts the periodic cacheController task when the service is paused on this
				// playlist, as a Paused broadcast does.
				if ((activity.audioService != null)
						&& (activity.isPlayingPlaylist())
						&& (activity.audioService.getState() == PlayerState.Paused))
				{
					if (activity.cacheController != null)
					{
						activity.cacheController.start();
					}
				}
			}
		} else if ("quavonix.croatia.radio.ws.Radio28702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
		{
			activity.expandPlaylist();
		} else if ("quavonix.croatia.radio.ws.Radio28702.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
		{
			boolean isCurrentPlaylist = ((activity.audioService != null)
					&& ((activity.audioService.getPlaylist() == null) || (activity.audioService
					.getPlaylist()
					.matches(activity.playlist))));

			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist tempPlaylist = Radio28702_PlaylistManager
					.getCurrentPlaylist();
			if (tempPlaylist != null)
			{
				activity.playlist = tempPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				Radio28702.syncServicePlaylist(activity, activity.playlist);

				activity.updateListAdapter(activity.getListView());
				if (isCurrentPlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}

			// Runs even when no playlist came back, so the progress indicator ends either way.
			activity.hideProgress();
		} else if ("quavonix.croatia.radio.ws.Radio28702.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
		{
		} else if ("quavonix.croatia.radio.ws.Radio28702.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusName = intent
					.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
			if (statusName != null)
			{
				// valueOf throws IllegalArgumentException for an unknown status name; only
				// ERROR_EXPANDING is acted on.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status)
				{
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
