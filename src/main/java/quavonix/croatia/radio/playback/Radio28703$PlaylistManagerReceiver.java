/*
 * Applies the playlist manager service's results to the activity. A loaded or expanded playlist is
 * read from Radio28703_PlaylistManager's current playlist, given repeat OFF and the activity's
 * playlist mode, synced to the audio service and shown in the list. A missing saved playlist
 * starts an expansion, and its later EXPANDED or ERROR broadcast hides the refresh spinner. The
 * playlist travels through the manager's static current playlist rather than the intent, so the
 * manager must set it before it broadcasts.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that handles playlist manager broadcasts, updates the player playlist, and
 * updates the UI.
 */
public class Radio28703$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio28703 outerActivity;

	public Radio28703$PlaylistManagerReceiver(Radio28703 podcastActivity) {
		super();
		outerActivity = podcastActivity;
	}

	/**
	 * Receives playlist manager updates and updates playlist.
	 * 
	 * @param context the context in which the receiver is running.
	 * @param intent the intent being received.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action;

		action = intent.getAction();

		if ("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			boolean newPlaylistLoadedFromSaved;

			// This is computed before outerActivity.playlist is replaced, so it compares the
			// service's playlist with the activity's previous one. It is true when the service has
			// no playlist or was playing the old one, and in that case the new playlist is pushed
			// to the service below.
			newPlaylistLoadedFromSaved =
					((outerActivity.audioService != null) &&
							((outerActivity.audioService.getPlaylist() == null) ||
							outerActivity.audioService.getPlaylist().matches(outerActivity.playlist)));

			// Repeat is reset to OFF whatever REPEAT_MODE is saved in the preferences.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = outerActivity.getPlaylistMode();

			Playlist playlist;

			// A null result leaves the activity's playlist and UI untouched.
			playlist = Radio28703_PlaylistManager.getCurrentPlaylist();

			if (playlist != null) {
				outerActivity.playlist = playlist;
				outerActivity.playlist.setRepeatMode(repeatMode);
				outerActivity.playlist.setPlaylistMode(playlistMode);

				outerActivity.syncPlayerPlaylist(outerActivity, outerActivity.playlist);
				outerActivity.updateListView(outerActivity.getListView());
				// Writes the loaded playlist back through the manager. savePlaylist also re-sets
				// it as the manager's current playlist.
				outerActivity.savePlaylist();

				if (newPlaylistLoadedFromSaved) {
					outerActivity.audioService.setPlaylist(outerActivity.playlist);
					outerActivity.audioService.refresh();
				}

				outerActivity.updatePlaybackUi();

				// If the service is paused on this playlist, the progress controller is restarted,
				// just as a Paused broadcast would do.
				if ((outerActivity.audioService != null) && outerActivity.isPlaylistActive()) {
					if (outerActivity.audioService.getState() == PlayerState.Paused) {
						if (outerActivity.progressController != null) {
							outerActivity.progressController.start();
						}
					}
				}
			}
		}
		else if ("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist; create a new one.
			outerActivity.expandPlaylist();
		}
		else if ("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same test as for PLAYLIST_LOADED, taken before the activity's playlist is swapped.
			boolean playlistChanged;

			playlistChanged =
					((outerActivity.audioService != null) &&
							((outerActivity.audioService.getPlaylist() == null) ||
							outerActivity.audioService.getPlaylist().matches(outerActivity.playlist)));

			RepeatMode repeatMode;
			PlaylistMode playlistMode;
			Playlist playlist;

			repeatMode = RepeatMode.OFF;
			playlistMode = outerActivity.getPlaylistMode();

			playlist = Radio28703_PlaylistManager.getCurrentPlaylist();

			if (playlist != null) {
				outerActivity.playlist = playlist;
				outerActivity.playlist.setRepeatMode(repeatMode);
				outerActivity.playlist.setPlaylistMode(playlistMode);

				// The playlist is not saved here. expandPlaylist already asked the manager to save
				// after expanding.
				outerActivity.syncPlayerPlaylist(outerActivity, outerActivity.playlist);

				outerActivity.updateListView(outerActivity.getListView());

				if (playlistChanged) {
					outerActivity.audioService.setPlaylist(outerActivity.playlist);
					outerActivity.audioService.refresh();
				}
			}

			// The spinner is hidden even when no playlist came back.
			outerActivity.hideRefreshProgress();
		}
		else if ("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Do nothing.
		}
		else if ("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusText;

			statusText = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");

			if (statusText != null) {
				PlaylistStatus status;

				// STATUS must name a PlaylistStatus constant, or valueOf throws. Only
				// ERROR_EXPANDING is acted on, by ending the spinner that expandPlaylist started.
				status = PlaylistStatus.valueOf(statusText);

				switch (status) {
				case ERROR_EXPANDING:
					outerActivity.hideRefreshProgress();
					break;

				default:
					break;
				}
			}
		}
	}
}
