/*
 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the activity's
 * playlist and is synced into the audio service, a missing saved playlist starts expansion from
 * resources, and a failed expansion hides the refresh spinner. The new playlist is read from the
 * manager's static current-playlist holder, not from the intent. When the service holds a matching
 * playlist, syncing finds the service's current track in the new playlist and makes it current
 * there, so reloading the list keeps the playing track marked.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28698$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio28698 activity;

    public Radio28698$PlaylistManagerReceiver(Radio28698 audioactivity) {
        activity = audioactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("quavonix.croatia.radio.ws.Radio28698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        	// Computed before the playlist field is replaced: true when the service has no
        	// playlist or its playlist matches the activity's old one, and then the service is
        	// handed the new playlist again after the list refresh.
        	final boolean refreshService = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().matches(activity.playlist));
        	// A loaded playlist always starts with repeat off, while the shuffle mode is carried
        	// over from the current playlist or the service.
        	final RepeatMode repeatMode = RepeatMode.OFF;
            final PlaylistMode mode = activity.getPlaylistMode();
            final Playlist playlist = Radio28698_PlaylistManager.getCurrentPlaylist();

            if (playlist != null) {
            	activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(mode);

                // Breaking out of this labelled block skips every service update below it, so a
                // service holding a non-matching playlist keeps it.
                syncService:
                if (activity.audioService != null && playlist != null) {
                    final Playlist servicePlaylist = activity.audioService.getPlaylist();

                    if (servicePlaylist != null) {
                        Playlist.prepare();

                        // The track is carried over only when the service holds a playlist that is
                        // not sameAs the new one but matches it.
                        if (!servicePlaylist.sameAs(activity.playlist)) {
                            if (!servicePlaylist.matches(playlist)) {
                                break syncService;
                            }

                            // The service playlist's index is kept only if its item there is the
                            // service's current item; otherwise the current item is looked up in
                            // the new playlist, first as an item and then by URI. Example: index 2
                            // holds another item, the playing item sits at 5 in the new playlist,
                            // so 5 is used.
                            int currentTrack = servicePlaylist.getCurrentIndex();

                            if (currentTrack == -1 ||
                                    !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrack),
                                                       activity.audioService.getCurrentItem())) {
                                final AudioItem currentItem = activity.audioService.getCurrentItem();
                                currentTrack = currentItem != null ? playlist.indexOf(currentItem) : -1;

                                if (currentTrack == -1 && currentItem != null) {
                                    // fall back to matching by URI
                                    currentTrack = playlist.indexOf(currentItem.getUri());
                                }
                            }

                            // A -1 or out-of-range result leaves the new playlist's own index
                            // unchanged.
                            if (playlist.isValidIndex(currentTrack)) {
                                playlist.setCurrentIndex(currentTrack);
                            }
                        }

                        playlist.setPlayerState(activity.audioService.getState());
                    }

                    // Reached when the service is bound and either had no playlist or passed the
                    // match check.
                    activity.audioService.setPlaylist(playlist);
                    activity.audioService.refresh();
                }

                // This can also start track 0 on a launch without saved state, through needsSync
                // in refreshListView.
                activity.refreshListView(activity.getListView());

                // Only a loaded playlist is saved from here; the expand request already carries
                // SAVE_AFTER_EXPANDING.
                activity.savePlaylist();

                if (refreshService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                activity.updatePlaybackUi();

                // If the service is paused on this playlist the time starts blinking, as a Paused
                // state broadcast would do.
                if (activity.audioService != null && activity.isPlaylistPlayingHere()) {
	                if (activity.audioService.getState() == PlayerState.Paused) {
	                    if (activity.progressIndicator != null) {
	                        activity.progressIndicator.start();
	                    }
	                }
                }
            }
        } else if ("quavonix.croatia.radio.ws.Radio28698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // no saved playlist...
        	activity.expandPlaylist();
        } else if ("quavonix.croatia.radio.ws.Radio28698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same sync as for a loaded playlist, except that nothing is saved, updatePlaybackUi
            // is not called and the paused blink is not started.
            boolean refreshService = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().matches(activity.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode mode = activity.getPlaylistMode();
            final Playlist playlist = Radio28698_PlaylistManager.getCurrentPlaylist();

            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(mode);

                syncService:
                if (activity.audioService != null && playlist != null) {
                    final Playlist servicePlaylist = activity.audioService.getPlaylist();

                    if (servicePlaylist != null) {
                        Playlist.prepare();

                        if (!servicePlaylist.sameAs(activity.playlist)) {
                            if (!servicePlaylist.matches(playlist)) {
                                break syncService;
                            }

                            int currentTrack = servicePlaylist.getCurrentIndex();

                            if (currentTrack == -1 ||
                                    !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrack),
                                                       activity.audioService.getCurrentItem())) {
                                final AudioItem currentItem = activity.audioService.getCurrentItem();
                                currentTrack = currentItem != null ? playlist.indexOf(currentItem) : -1;

                                if (currentTrack == -1 && currentItem != null) {
                                    // fall back to matching by URI
                                    currentTrack = playlist.indexOf(currentItem.getUri());
                                }
                            }

                            if (playlist.isValidIndex(currentTrack)) {
                                playlist.setCurrentIndex(currentTrack);
                            }
                        }

                        playlist.setPlayerState(activity.audioService.getState());
                    }

                    activity.audioService.setPlaylist(playlist);
                    activity.audioService.refresh();
                }

                activity.refreshListView(activity.getListView());

                if (refreshService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
        	// Runs even when no playlist was published, so the spinner does not stay up after an
        	// expansion broadcast.
        	activity.hideRefreshProgress();
        } else if ("quavonix.croatia.radio.ws.Radio28698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // no action required
        } else if ("quavonix.croatia.radio.ws.Radio28698.PlaylistManager.broadcast.ERROR".equals(action)) {
            String remoteStatus = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");

            if (remoteStatus != null) {
                // valueOf throws for a status string that names no PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(remoteStatus);
                
                switch (status) {
                // Only a failed expansion needs UI work here: it ends the spinner started by
                // expandPlaylist; other statuses are ignored.
                case ERROR_EXPANDING:
                	activity.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    } // onReceive
}
