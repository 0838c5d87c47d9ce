/*
 * Handles the playlist manager service's results for the Radio28685 screen. A loaded or expanded
 * playlist is read from the manager's static current-playlist slot, given the default repeat mode
 * and the screen's playlist mode, merged with the service's playback state, and bound to the list.
 * A not-loaded result starts an expansion, and an expansion error only hides the refresh spinner.
 * The rebind flag decides whether the audio service is also switched to the new playlist and
 * refreshed.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver that listens for playlist service broadcasts, such
 * as when the playlist load operation completes execution (successfully or not).
 *
 */
public class Radio28685$PlaylistManagerReceiver extends BroadcastReceiver
{
	// Activity:
	final Radio28685 activity;

	public Radio28685$PlaylistManagerReceiver(Radio28685 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		boolean rebind;
		String action;

		// Starts true and is cleared when no service is bound, or when the service already holds a
		// different playlist, so that playback is not replaced.
		rebind = true;
		action = intent.getAction();
		if ("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// For example, a service holding playlist A while activity.playlist is B gives matches
			// false, so rebind becomes false; a service with no playlist keeps rebind true.
			if (activity.audioService == null ||
					activity.audioService.getPlaylist() != null &&
					!activity.audioService.getPlaylist().matches(activity.playlist)) {
				rebind = false;
			}

			// Rebind the playlist:
			Radio28685 activity = this.activity;
			RepeatMode repeatMode = Radio28685.getDefaultRepeatMode();
			PlaylistMode playlistMode = this.activity.getPlaylistMode();
			// The manager passes its result through this static slot, not through the intent; a
			// null slot skips all rebinding.
			Playlist newPlaylist = Radio28685_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				// attachPlaylist copies the service's current track and player state into the new
				// playlist before the adapter shows it.
				Radio28685.attachPlaylist(activity, activity.playlist);
				Radio28685.bindListAdapter(activity, activity.getListView());
				// Only the LOADED branch saves here; for expansions, expandPlaylist has already
				// asked the manager to save afterwards.
				activity.savePlaylist();

				if (rebind) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				Radio28685.isArtworkShown();
				Radio28685.isProgressShown();
				activity.updateNowPlaying();
				// A paused service gets the progress timer restarted here, because
				// updateNowPlaying only schedules position updates while the service is playing.
				if (activity.audioService != null &&
						activity.isPlayingPlaylist() &&
						activity.audioService.getState() == PlayerState.Paused) {
					Radio28685.startProgressTimer(activity);
				}
				Radio28685.isCacheShown();
			}
		} else if ("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Perform an expansion if no playlist was loaded:
			activity.expandPlaylist();
		} else if ("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (activity.audioService == null ||
					activity.audioService.getPlaylist() != null &&
					!activity.audioService.getPlaylist().matches(activity.playlist)) {
				rebind = false;
			}

			// Rebind the playlist:
			Radio28685 activity = this.activity;
			RepeatMode repeatMode = Radio28685.getDefaultRepeatMode();
			PlaylistMode playlistMode = this.activity.getPlaylistMode();
			Playlist newPlaylist = Radio28685_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				Radio28685.attachPlaylist(activity, activity.playlist);
				Radio28685.bindListAdapter(activity, activity.getListView());
				if (rebind) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				Radio28685.isCacheShown();
			}

			// The spinner is hidden even when the slot was empty, ending the refresh that
			// expandPlaylist started.
			activity.hideRefreshProgress();
		} else if ("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Saved the playlist: do nothing.
		} else if ("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws on a status string that names no PlaylistStatus; only
				// ERROR_EXPANDING has any effect.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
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
