/*
 * Applies the playlist manager's results to the Radio28693 activity. On a load or an expansion, it
 * takes the manager's current playlist, forces repeat off and the activity's playlist mode on it,
 * and makes it the activity's playlist. Where the service's playlist matches, it hands the
 * playlist to the bound audio service with the position and player state carried over. A failed
 * load starts an expansion; the end of an expansion, or an expansion error, hides the action bar
 * progress indicator. The load and expand branches repeat the same steps, except that only a load
 * saves the playlist and restarts the time blinking for a paused service.
 */
package quavonix.croatia.radio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio28693$PlaylistManagerReceiver
    extends BroadcastReceiver {
    final Radio28693 activity;

    public Radio28693$PlaylistManagerReceiver(Radio28693 radio) {
        activity = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("quavonix.croatia.radio.ws.Radio28693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { //$NON-NLS-1$
            // Computed before the activity playlist is replaced. It is true when the service has
            // no playlist or is playing the activity's previous one, and it decides the re-attach
            // further down.
            final boolean ATTACHED_TO_AUDIO_SERVICE =
                activity.audioService != null &&
                (activity.audioService.getPlaylist() == null ||
                 activity.audioService.getPlaylist()
                     .matches(activity.playlist));
            // The loaded playlist always starts with repeat off, whatever REPEAT_MODE the
            // preferences hold.
            final RepeatMode REPEAT_MODE = RepeatMode.OFF;
            // Read before activity.playlist is replaced, so the mode comes from the previous
            // playlist, else from the service, else SEQUENTIAL.
            final PlaylistMode PLAYLIST_MODE = activity.getPlaylistMode();
            // The playlist comes from the manager's static current playlist; null skips every
            // apply step.
            final Playlist LOADED_PLAYLIST = Radio28693_PlaylistManager.getCurrentPlaylist();

            if (LOADED_PLAYLIST != null) {
                activity.playlist = LOADED_PLAYLIST;
                activity.playlist.setRepeatMode(REPEAT_MODE);
                activity.playlist.setPlaylistMode(PLAYLIST_MODE);

                if (activity.audioService != null && LOADED_PLAYLIST != null) {
                    // Check whether the service playlist contains the loaded one
                    Playlist currentPlaylist = activity.audioService.getPlaylist();
                    // updateService starts true, so a service that holds no playlist always
                    // receives the loaded one.
                    boolean updateService = true;

                    if (currentPlaylist != null) {
                        Playlist.prepare();

                        // A service already holding this same playlist needs no realignment and
                        // keeps updateService true. Otherwise the service is updated only when its
                        // playlist matches the loaded one.
                        if (! currentPlaylist.sameAs((Object) activity.playlist)) {
                            updateService = currentPlaylist.matches(LOADED_PLAYLIST);

                            if (updateService) {
                                // Update the index of the loaded playlist to match the current playlist

                                int currentIndex = currentPlaylist.getCurrentIndex();

                                // The service's index is trusted only when it points at the item
                                // the service is actually playing. Otherwise that item is searched
                                // in the loaded playlist, first as an item, then by URI. With no
                                // current item the index becomes -1.
                                if (currentIndex == -1 ||
                                    ! AudioItem.isSameTrack(currentPlaylist
                                                            .getItem(currentIndex),
                                                            activity.audioService
                                                            .getCurrentItem())) {
                                    AudioItem currentItem =
                                        activity.audioService.getCurrentItem();

                                    if (currentItem != null) {
                                        currentIndex = LOADED_PLAYLIST.indexOf(currentItem);

                                        if (currentIndex == -1) {
                                            currentIndex = LOADED_PLAYLIST.indexOf(
                                                currentItem.getUri());
                                        }
                                    } else {
                                        currentIndex = -1;
                                    }
                                }

                                // Only a valid index is applied. Example: a service index of 7
                                // with 5 loaded items leaves the loaded playlist's own index. The
                                // service's item found at 2 sets the index to 2.
                                if (LOADED_PLAYLIST.isValidIndex(currentIndex)) {
                                    LOADED_PLAYLIST.setCurrentIndex(currentIndex);
                                }
                            }

                        }

                        if (updateService) {
                            // The loaded playlist copies the service's player state before being
                            // handed to the service.
                            LOADED_PLAYLIST.setPlayerState(activity.audioService.getState());
                        }
                    }

                    // When the service's playlist is neither the same nor a match, the service
                    // keeps it and only the activity switches.
                    if (updateService) {
                        // Set the audioService playist
                        activity.audioService.setPlaylist(LOADED_PLAYLIST);

                        activity.audioService.refresh();
                    }
                }

                // Refresh the adapter
                activity.refreshListAdapter(activity.getListView());

                // Save it
                activity.savePlaylist();

                // Even when the check above left the service alone, a service that was on the
                // activity's previous playlist, or on none, is moved onto the loaded one.
                if (ATTACHED_TO_AUDIO_SERVICE) {
                    // Re-attach the playlist
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                // Title, time and buttons are refreshed last, once the service and the list both
                // hold the loaded playlist.
                activity.updateNowPlaying();

                // Start flashing the time if paused
                if (activity.audioService != null && activity.isPlaylistActive() &&
                    activity.audioService.getState() == PlayerState.Paused) {
                    // A paused service gets the time blinking back now, instead of waiting for the
                    // next Paused broadcast.
                    if (activity.progressController != null) {
                        activity.progressController.start();
                    }
                }
            }
        } else if ("quavonix.croatia.radio.ws.Radio28693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { //$NON-NLS-1$
            // A failed load falls back to expansion, which sends the manager the resource array
            // IDs; the manager answers with PLAYLIST_EXPANDED or ERROR.
            activity.expandPlaylist();
        } else if ("quavonix.croatia.radio.ws.Radio28693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { //$NON-NLS-1$
            // Same steps as the loaded branch, but without savePlaylist or the blink restart,
            // because expandPlaylist already asks the manager to save after expanding.
            final boolean ATTACHED_TO_AUDIO_SERVICE =
                activity.audioService != null &&
                (activity.audioService.getPlaylist() == null ||
                 activity.audioService.getPlaylist()
                     .matches(activity.playlist));
            final RepeatMode REPEAT_MODE = RepeatMode.OFF;
            final PlaylistMode PLAYLIST_MODE = activity.getPlaylistMode();
            final Playlist LOADED_PLAYLIST = Radio28693_PlaylistManager.getCurrentPlaylist();

            // With no current playlist the apply steps are skipped, yet the progress indicator is
            // still hidden after this block.
            if (LOADED_PLAYLIST != null) {
                activity.playlist = LOADED_PLAYLIST;
                activity.playlist.setRepeatMode(REPEAT_MODE);
                activity.playlist.setPlaylistMode(PLAYLIST_MODE);

                if (activity.audioService != null && LOADED_PLAYLIST != null) {
                    // Check whether the service playlist contains the loaded one
                    Playlist currentPlaylist = activity.audioService.getPlaylist();
                    boolean updateService = true;

                    if (currentPlaylist != null) {
                        Playlist.prepare();

                        if (! currentPlaylist.sameAs((Object) activity.playlist)) {
                            updateService = currentPlaylist.matches(LOADED_PLAYLIST);

                            if (updateService) {
                                // Update the index of the loaded playlist to match the current playlist

                                int currentIndex = currentPlaylist.getCurrentIndex();

                                if (currentIndex == -1 ||
                                    ! AudioItem.isSameTrack(currentPlaylist
                                                            .getItem(currentIndex),
                                                            activity.audioService
                                                            .getCurrentItem())) {
                                    AudioItem currentItem =
                                        activity.audioService.getCurrentItem();

                                    if (currentItem != null) {
                                        currentIndex = LOADED_PLAYLIST.indexOf(currentItem);

                                        if (currentIndex == -1) {
                                            currentIndex = LOADED_PLAYLIST.indexOf(
                                                currentItem.getUri());
                                        }
                                    } else {
                                        currentIndex = -1;
                                    }
                                }

                                if (LOADED_PLAYLIST.isValidIndex(currentIndex)) {
                                    LOADED_PLAYLIST.setCurrentIndex(currentIndex);
                                }
                            }

                        }

                        if (updateService) {
                            LOADED_PLAYLIST.setPlayerState(activity.audioService.getState());
                        }
                    }

                    if (updateService) {
                        // Set the audioService playist
                        activity.audioService.setPlaylist(LOADED_PLAYLIST);

                        activity.audioService.refresh();
                    }
                }

                // Refresh the adapter
                activity.refreshListAdapter(activity.getListView());

                if (ATTACHED_TO_AUDIO_SERVICE) {
                    // Re-attach the playlist
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }

            // Hide the indefinite progress indicator
            activity.hideRefreshProgress();
        } else if ("quavonix.croatia.radio.ws.Radio28693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { //$NON-NLS-1$
            // Do nothing
        } else if ("quavonix.croatia.radio.ws.Radio28693.PlaylistManager.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
            // Only ERROR_EXPANDING ends the progress indicator; other statuses leave the screen
            // unchanged, and a missing STATUS extra is ignored.
            String statusName =
                intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS"); //$NON-NLS-1$

            if (statusName != null) {
                // valueOf throws on a status name that is not a PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                switch (status) {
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
