/*
 * Reacts to the playlist manager service's results for this activity. A load or an expansion
 * installs the manager's current playlist on the activity, with repeat off and the activity's
 * shuffle order, then passes it to the audio service and redraws the list. A load also asks the
 * manager to save the playlist and refreshes the playback controls, while an expansion ends the
 * refresh spinner instead. A failed load falls back to expanding the playlist from the resource
 * arrays, and an expansion error also stops the spinner.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28707$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio28707 radio;

	public Radio28707$PlaylistManagerReceiver(final Radio28707 audioActivity) {
		super();
		this.radio = audioActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("quavonix.croatia.radio.ws.Radio28707.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// samePlaylist is decided before the activity's playlist is replaced. It is false when
			// there is no service, or when the service holds a playlist that does not match the
			// one shown. A service with no playlist counts as the same.
			boolean samePlaylist = true;
			if (radio.audioService == null
					|| (radio.audioService.getPlaylist() != null && !radio.audioService.getPlaylist()
							.matches(radio.playlist))) {
				samePlaylist = false;
			}

			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = radio.getPlaylistOrder();
			Playlist playlist = Radio28707_PlaylistManager
					.getCurrentPlaylist();
			// A null playlist from the manager leaves the activity as it was.
			if (playlist != null) {
				radio.playlist = playlist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);

				// Make sure playlist mode info is stored with service
				radio.syncServicePlaylist(radio.playlist);
				radio.updateList(radio.getListView());

				radio.savePlaylist();

				// Only a service that was already on this list is handed the new object and
				// refreshed. samePlaylist being true also means audioService was non-null at the
				// check above.
				if (samePlaylist) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}

				radio.updatePlaybackUi();
				// A paused service on this playlist starts the indicator blink again.
				if (radio.audioService != null
						&& radio.isPlayingThisPlaylist()
						&& radio.audioService.getState() == PlayerState.Paused) {
					radio.resumePausedPlayback();
				}
			}

		} else if ("quavonix.croatia.radio.ws.Radio28707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// A load that found nothing falls back to rebuilding the playlist from the bundled
			// resource arrays.
			radio.expandPlaylist();
		} else if ("quavonix.croatia.radio.ws.Radio28707.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean samePlaylist = true;
			if (radio.audioService == null
					|| (radio.audioService.getPlaylist() != null && !radio.audioService.getPlaylist()
							.matches(radio.playlist))) {
				samePlaylist = false;
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = radio.getPlaylistOrder();
			Playlist playlist = Radio28707_PlaylistManager
					.getCurrentPlaylist();
			if (playlist != null) {
				radio.playlist = playlist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);

				// Make sure playlist mode info is stored with service
				radio.syncServicePlaylist(radio.playlist);
				radio.updateList(radio.getListView());

				if (samePlaylist) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}

			}
			// The spinner is cleared whether or not a playlist came back.
			radio.hideRefreshProgress();
		} else if ("quavonix.croatia.radio.ws.Radio28707.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do
		} else if ("quavonix.croatia.radio.ws.Radio28707.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusText = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				// valueOf throws for a status name that PlaylistStatus lacks. Only ERROR_EXPANDING
				// has any effect.
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status) {
				case ERROR_EXPANDING:
					radio.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
