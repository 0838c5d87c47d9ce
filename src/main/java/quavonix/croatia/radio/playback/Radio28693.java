/*
 * Shows a fixed radio playlist in a list and drives a bound AudioService from it. onCreate builds
 * the playlist straight from resource arrays. When the track data is expandable, it instead asks
 * Radio28693_PlaylistManager to load a saved JSON copy, and the answer arrives as a broadcast to
 * the playlist manager receiver. onStart binds the audio service and registers three receivers;
 * onStop saves the playlist, unbinds and unregisters them. Playback commands leave as startService
 * intents built from the service's action strings, and state comes back as broadcasts that update
 * title, time and buttons. Receivers and helper classes share package-private fields such as
 * playlist, audioService, seekBar and statusText.
 */
package quavonix.croatia.radio.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

public class Radio28693 extends SherlockListActivity implements View.OnClickListener {

    private static boolean enabledFlag = true;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask loadTask;
    /**
     * One resolver shared by every instance; onCreate uses it to pick the "button_grid" style for
     * the action bar.
     */
    private static ActionBarStyler styleResolver = new ActionBarStyler();
    /**
     * -1 means no theme resolved yet; onCreate then asks UiHelper and keeps the result for the
     * action bar and the station name in share texts.
     */
    int themeId = -1;
    /**
     * Bound playback service. It is null before binding and after onDestroy, which is why each use
     * checks it.
     */
    AudioService audioService;
    AudioCache playerTask;
    /**
     * When null, downloads and deletes fall back to startService intents, while cancelling and
     * resetting a stored position are skipped.
     */
    AudioCacheService audioCacheService;
    /**
     * Item whose track info is being fetched. It is set from the context menu, consumed by dialog
     * 3, and kept across recreation as "GettingTrackInfo".
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The activity's own playlist, kept apart from the service's; isPlaylistActive compares the
     * two with matches.
     */
    Playlist playlist;
    /**
     * The first three flags gate the ringtone, notification and alarm entries of the context menu
     * and their handlers; shareEnabled gates the share entry and shareAvailable the options menu
     * share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAvailable = false;
    /**
     * Posts the error and show-track runnables when a track info lookup cannot run.
     */
    final private Handler handler = new Handler();
    boolean stopped;
    /**
     * Last title given to setTrackTitle, kept even when the view is missing. It is saved as
     * "StatusText" and compared with the no_track placeholder by the audio receiver.
     */
    String statusText;
    /**
     * The track info strings fill dialog 2 and are saved in the instance state bundle so the
     * dialog survives recreation.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running track info lookup; onDestroy cancels it.
     */
    Cancelable trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Blinks the time text while the service is paused. It is started on Paused and stopped on the
     * other states and in onDestroy.
     */
    PeriodicTask progressController = new PeriodicTask(new Radio28693BlinkTask(this));
    /**
     * Cleared in onStop; the audio receiver looks it up again when playback stops.
     */
    SeekBar seekBar;
    /**
     * Scroll offset of the track info dialog, saved only while the dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * serviceBound and bindRequested together keep onStart and playTrack from binding twice;
     * onStop resets both only when a binding was made.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    boolean showingTrackInfo;
    private ServiceConnection audioConnection = new Radio28693ServiceConnection(this);
    private Radio28693$AudioServiceReceiver audioServiceReceiver;
    private Radio28693$SetRingtoneReceiver setRingtoneReceiver;
    private Radio28693$PlaylistManagerReceiver playlistManagerReceiver;

    private ServiceConnection playlistConnection = new Radio28693CacheConnection(this);

    /**
     * Posted with a one-second delay by updateNowPlaying while the service plays.
     */
    Runnable progressUpdater = new Radio28693ProgressTask(this);

    TextView timeCurrentView;
    boolean unusedFlag = false;
    /**
     * True only for a creation without saved state; refreshListAdapter uses it once to start the
     * first track.
     */
    boolean initialLoadPending;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean retainingConfiguration;

    /**
     * Added to list positions to get playlist indexes; this private field is never assigned, so it
     * stays 0.
     */
    private int listOffset;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Keeps the refresh item in the options menu. It is set when the playlist data is expandable
     * and survives recreation in the bundle.
     */
    private boolean needRefreshAction;
    private ImageView albumArtView;

    /**
     * Null until an options menu holding a refresh item exists; the progress indicator is shown as
     * its action view.
     */
    private MenuItem refreshMenuItem;
    // Views for fast access
    private TextView trackTitleView;
    /**
     * List scroll state saved with the instance state and applied once in onResume.
     */
    private Parcelable listState;
    /**
     * True when the track data is expandable by the playlist manager; it gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * One toast is reused for every message, with its text replaced each time.
     */
    private Toast statusToast = null;

    /**
     * Content view of dialog 2, created in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Set when progress was requested before the refresh item existed; onCreateOptionsMenu shows
     * it once the item is there.
     */
    private boolean progressPending;

    /**
     * Return the "listening to" text for the specified audio item.
     *
     * @param item  The audio item
     */
    private String describeItem(AudioItem item) {
        // The text is the title, then album, artist and year in parentheses joined by commas with
        // empty parts skipped, then the URI when the item has a name. Example: title "Song", album
        // "A", no artist, year "1999" gives "Song (A, 1999)". An item without a title gives its
        // URI, and a null item an empty string, before the result is wrapped in the listening_to
        // string.
        String details = "";

        if (item != null) {
            String title = item.getTitle();

            if (title != null && title.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String genre = item.getYear();
                boolean showAlbum = false;
                boolean showArtist = false;
                boolean showGenre = false;

                if (album != null && album.length() > 0) {
                    showAlbum = true;
                }

                if (artist != null && artist.length() > 0) {
                    showArtist = true;
                }

                if (genre != null && genre.length() > 0) {
                    showGenre = true;
                }

                details = title;

                // Parentheses appear only when at least one of album, artist and year is
                // non-empty, so a bare title stays bare.
                if (showAlbum || showArtist || showGenre) {
                    details += " ("; //$NON-NLS-1$

                    if (showAlbum) {
                        details += album;

                        if (showArtist) {
                            details += ", " + //$NON-NLS-1$
                                    artist;
                        }

                        if (showGenre) {
                            details += ", " + //$NON-NLS-1$
                                    genre;
                        }
                    } else if (showArtist) {
                        details += artist;

                        if (showGenre) {
                            details += ", " + //$NON-NLS-1$
                                    genre;
                        }
                    } else if (showGenre) {
                        details += genre;
                    }

                    details += ")"; //$NON-NLS-1$
                }

                if (item.hasName()) {
                    if (details.length() > 0) {
                        details += " "; //$NON-NLS-1$
                    }

                    details += item.getUri();
                }
            } else {
                String url = item.getUri();

                if (url != null && url.length() > 0) {
                    details = item.getUri();
                } else {
                    details = ""; //$NON-NLS-1$
                }
            }
        }

        final String result = getString(R.string.listening_to, details);

        return result;
    }

    /**
     * Type codes match getSoundTypeName: 1 ringtone, 2 notification sound, 4 alarm sound. Checks
     * run in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and, for a ringtone, a device with a phone radio. The first failure shows a toast;
     * otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int listIndex, int type) {
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast
                .makeText(this,
                          getString(R.string.unable_to_set_no_external_storage,
                                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();

        } else if (playlist != null) {
            AudioItem audioItem = null;

            if (playlist.isValidIndex(listIndex)) {
                audioItem = playlist.getItem(listIndex);
            }

            if (audioItem != null) {
                boolean cellPhone = false;
                TelephonyManager manager =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                // A missing telephony service counts as a phone, so only a device reporting
                // PHONE_TYPE_NONE is refused a ringtone.
                if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                    cellPhone = true;
                }

                if (audioItem.getSource().isLive()) {
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream,
                                             getSoundTypeName(type)), Toast.LENGTH_LONG).show();

                } else if (! cellPhone && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();

                } else {
                    Intent setRingtone = new Intent(this, SetRingtoneService.class);
                    setRingtone.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", audioItem); //$NON-NLS-1$
                    setRingtone.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder()); //$NON-NLS-1$
                    setRingtone.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", type); //$NON-NLS-1$
                    startService(setRingtone);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load the playlist.
     */
    private void loadPlaylist(long maxAge) {
        // The request names the JSON file and sends maxAge as MAX_AGE_MILLISECS; callers pass
        // 86400000, one day, or 0. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // to the playlist manager receiver.
        Intent loadIntent =
            new Intent("quavonix.croatia.radio.ws.Radio28693.PlaylistManager.action.LOAD", null, this, //$NON-NLS-1$
                       Radio28693_PlaylistManager.class);
        loadIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28693_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
        loadIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge); //$NON-NLS-1$
        startService(loadIntent);
    }

    /**
     * Create or update the list adapter.
     */
    void refreshListAdapter(ListView list) {
        // A null list does nothing. The adapter is made once and afterwards only given the current
        // playlist. Then the scroll position written by savePlaybackState is restored from
        // listIndex and listTop, defaulting to the top.
        if (list != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28693));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                int positionIndex = preferences.getInt("listIndex", 0); //$NON-NLS-1$
                int positionTop = preferences.getInt("listTop", 0); //$NON-NLS-1$

                getListView().setSelectionFromTop(positionIndex, positionTop);
            }

            // Runs once per fresh creation: if the service is stopped or is paused on another
            // playlist, track 0 of this playlist is started.
            if (initialLoadPending && playlist != null && audioService != null) {
                boolean audioServicePlaying = playlist.matches(audioService.getPlaylist());

                // Example: a service paused on another playlist starts track 0 of this one, while
                // a service paused on this playlist stays paused and a playing one is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && ! audioServicePlaying)) {
                    playTrack(0);
                }

                initialLoadPending = false;
            }
        }
    }

    /**
     * Display a toast message.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Set the playlist mode.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        // The mode goes to both the activity playlist and the service's playlist and is saved as
        // PLAYLIST_MODE; getPlaylistMode reads the playlists, not this preference.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }

        if (audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                audioPlaylist.setPlaylistMode(mode);
            }
        }

        SharedPreferences settings =
            getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name()); //$NON-NLS-1$
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set the repeat mode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // Besides the service and playlist, the mode is saved as REPEAT_MODE. The repeat button
        // reads that preference to choose the next mode, so the tap cycle follows what is stored
        // here.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        // Save it
        SharedPreferences settings =
            getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name()); //$NON-NLS-1$
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Show the pause button and hide the play button while playing, vice versa when paused. If the
     * play list is invalid, show the play button.
     */
    void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the activity's playlist is the service's. Example:
        // with the service playing another playlist and playing true, play stays visible and pause
        // hidden. Buttons are looked up on first use when onCreate did not find them.
        boolean activePlaylist = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (activePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (activePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Start playing the specified track.
     */
    void playTrack(int position) {
        // The index is set before the service receives the playlist, so the playlist's current
        // index already points at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the list adapter, so an adapter must already be set; a null item or
        // a missing service skips playback.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);

        if (item != null && audioService != null) {
            // Set the audio service playlist
            audioService.setPlaylist(playlist);

            audioService.refresh();

            audioService.setAutoPlay(false);

            // Start playing it
            Intent playTrack =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playTrack.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", position); //$NON-NLS-1$
            startService(playTrack);
            // Clearing the cached title view makes the next updateNowPlaying fetch the now-playing
            // text again, since it sets the title only while that view is null.
            trackTitleView = null;

            // Bind to the audio service
            if (! serviceBound) {
                // bindRequested is set first so onStart does not bind a second time while this
                // binding is pending.
                bindRequested = true;
                bindService(playTrack, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Set the current position/total time text.
     */
    void setTimeCurrent(String text) {
        // The view is looked up on first use; without it the text is dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Get the name of a sound type.
     */
    private String getSoundTypeName(int type) {
        String name;

        // Any code other than 1, 2 or 4 throws IllegalArgumentException.
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type); //$NON-NLS-1$
        }

        return name;
    }

    /**
     * Set the track title next to the play button.
     */
    void setTrackTitle(String title) {
        // statusText is stored before the view check, so the title survives a missing view and is
        // saved with the instance state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expand the playlist.
     */
    final void expandPlaylist() {
        // Builds a playlist shell with folder, modes and owner but no tracks, and makes it the
        // manager's current playlist. The expand intent carries the four resource array IDs, the
        // JSON filename and a request to save after expanding. The progress indicator stays until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it. If build returns null, a toast
        // is shown and the list is refreshed with the current playlist.
        Intent expand =
            new Intent("quavonix.croatia.radio.ws.Radio28693.PlaylistManager.action.EXPAND", null, //$NON-NLS-1$
                       getApplicationContext(), Radio28693_PlaylistManager.class);
        Playlist expandedPlaylist  = new PlaylistExpander(this)
            .setFolder("Radio28693/radio_playlist_257528_271569_28693")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();

        if (expandedPlaylist != null) {
            Radio28693_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            expand
                .putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28693_track_files); //$NON-NLS-1$
            expand
                .putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28693_track_titles); //$NON-NLS-1$
            expand
                .putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28693_track_descriptions); //$NON-NLS-1$
            expand
                .putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28693_track_types); //$NON-NLS-1$
            expand.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28693_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
            expand.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); //$NON-NLS-1$
            startService(expand);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Get the appropriate playlist mode to use for this activity.
     */
    final PlaylistMode getPlaylistMode() {
        // mode starts null, so the chain always runs: the activity playlist's mode, else the
        // service's, else SEQUENTIAL. During onCreate's first build the playlist is still null, so
        // a fresh start without a service gets SEQUENTIAL.
        PlaylistMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Save the playback state in the shared preferences.
     */
    private void savePlaybackState() {
        // Stores the first visible row and its top offset, 0 when the list has no children, in
        // activity-private preferences that refreshListAdapter reads back. These are kept apart
        // from the "AudioActivity" preferences holding the modes.
        int positionIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int positionTop = view == null ? 0 : view.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putInt("listIndex", positionIndex); //$NON-NLS-1$
                editor.putInt("listTop", positionTop); //$NON-NLS-1$

                if (playlist != null) {
                    // Save the playback state/position
                    editor.putString("playerState", playlist.getPlayerState().name()); //$NON-NLS-1$
                    editor.putInt("currentTrack", playlist.getCurrentIndex()); //$NON-NLS-1$
                }

                editor.commit();
            }
        }
    }

    /**
     * Return a value indicating whether the current playlist is still active.
     */
    final boolean isPlaylistActive() {
        // All three must hold, so a missing service or playlist counts as inactive.
        return audioService != null &&
               playlist != null &&
               playlist.matches(audioService.getPlaylist());
    }

    /**
     * Return a value indicating whether the specified URL has a cached file.
     */
    boolean isCached(String url) {
        // The checks short-circuit, so getCachedPath is called only with a bound cache service and
        // a non-empty URL.
        return audioCacheService != null && url != null && url.length() > 0 &&
               new File(audioCacheService.getCachedPath(url)).exists();
    }

    /**
     * Always true; the connection and the progress task read it without using the value.
     */
    static boolean resetPendingState() {
        return true;
    }

    /**
     * Always false; the connections read it without using the value.
     */
    static boolean getSavedPlaybackMode() {
        return false;
    }

    /**
     * Start flashing the time, as when the service is found paused.
     */
    static void resumePlayback(Radio28693 radio) {
        if (radio.progressController != null) {
            radio.progressController.start();
        }
    }

    /**
     * Play the first track once the service is bound on a fresh start.
     */
    static void loadSavedPlaylist(Radio28693 radio) {
        radio.playTrack(0);
    }

    /**
     * End the first load, so the first track is started only once.
     */
    static void restoreListPosition(Radio28693 radio) {
        radio.initialLoadPending = false;
    }

    /**
     * Drop the cache task when the cache service goes away.
     */
    static void clearCacheReference(Radio28693 radio) {
        radio.playerTask = null;
    }

    /**
     * Forget the item whose track info was looked up.
     */
    static void resetTrackInfoState(Radio28693 radio) {
        radio.pendingTrackInfoItem = null;
    }

    /**
     * Scroll the track info dialog back to the top.
     */
    static void populateTrackInfo(Radio28693 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Forget the finished track info task.
     */
    static void refreshTrackInfoViews(Radio28693 radio) {
        radio.trackInfoTask = null;
    }

    /**
     * Build the share intent.
     */
    private Intent buildShareIntent() {
        // Text sources in order: the service's current track, using its now-playing text unless it
        // is the no_track placeholder and adding the URI when the item has a name; else the
        // activity playlist's current item through describeItem; else listening_to with the
        // station name. Example: the service plays "Song" from a named item, giving
        // listening_to("Song"), a space and the URI.
        Intent intent;
        String details = ""; //$NON-NLS-1$

        // Get the current track title
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();

            if (title != null && title.length() > 0 &&
                title.equals(getString(R.string.no_track)) == false) {
                details = getString(R.string.listening_to, title);
            }

            AudioItem audioItem = audioService.getCurrentItem();

            if (audioItem != null && audioItem.hasName()) {
                if (details.length() > 0) {
                    details += " "; //$NON-NLS-1$
                }

                details += audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            details = describeItem(playlist.getCurrentItem());
        }

        if (details.length() == 0) {
            details = getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain"); //$NON-NLS-1$
        intent.putExtra(Intent.EXTRA_TEXT, details);
        return intent;
    }

    /**
     * Show the progress indicator in the action bar.
     */
    private void showRefreshProgress() {
        // Before the options menu exists the request is kept in progressPending, and
        // onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Hide the progress indicator in the action bar.
     */
    final void hideRefreshProgress() {
        // Clearing progressPending as well stops a later menu creation from showing a finished
        // progress.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        progressPending = false;
    }

    /**
     * Update the track title, time and play/pause buttons.
     */
    final void updateNowPlaying() {
        // Nothing changes unless the service is bound and plays this activity's playlist.
        if (audioService != null) {
            if (isPlaylistActive()) {
                if (audioService.hasCurrentTrack()) {
                    // The title is set only while the view is uncached, that is on first display
                    // or after playTrack or onStop cleared it; later titles arrive through
                    // broadcasts.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // -1 stands for no known position and shows 0:00.
                    if (position != -1) {
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        setTimeCurrent("0:00"); //$NON-NLS-1$
                    }

                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // The next progress update is posted one second later, and only while
                        // playing and with a time view present.
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    setTimeCurrent("0:00"); //$NON-NLS-1$
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Save the playlist.
     */
    final void savePlaylist() {
        Intent saveIntent =
            new Intent("quavonix.croatia.radio.ws.Radio28693.PlaylistManager.action.SAVE", null, this, //$NON-NLS-1$
                       Radio28693_PlaylistManager.class);
        saveIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28693_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
        // Set before the service starts, so the manager saves this activity's playlist under the
        // JSON filename.
        Radio28693_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The ads facade is told before the default back handling runs.
        AdsFacade.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands the whole activity playlist to the service and starts at its current
            // index, or at 0 without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent =
                        new Intent(audioService.getPlayAction(), null, this,
                                   audioService.getClass());
                    intent
                        .putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", //$NON-NLS-1$
                                  playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3); //$NON-NLS-1$
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // With the service on this playlist the service moves to the previous track.
                // Otherwise only the activity playlist's position moves and the list is redrawn,
                // without starting playback.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Same split as previous: the service advances, or only the activity playlist
                // moves with a manual advance.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Toggles between the two modes.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on."); //$NON-NLS-1$
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off."); //$NON-NLS-1$
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Each tap moves the saved repeat mode on to the next one.
                final RepeatMode REPEAT_MODE = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));

                // An unset preference counts as OFF, so the first tap gives ONE_TRACK, then
                // ALL_TRACKS, then OFF again. A stored name that is no RepeatMode constant makes
                // valueOf throw.
                switch (REPEAT_MODE) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item ID is the list position given when the menu was built, and listOffset turns it
        // into a playlist index; the group ID picks the action. An ID of -1 and unknown groups go
        // to the superclass.
        boolean handled = true;
        int position = item.getItemId();

        if (position != -1) {
            int listIndex = listOffset + position;
            final int GROUP_ID = item.getGroupId();

            switch (GROUP_ID) {
                // Remembers the item and opens dialog 3, whose onPrepareDialog starts the lookup.
                case 6:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);

                        if (audioItem != null) {
                            audioItem.getSource().isLive();

                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                case 1:
                    if (ringtoneEnabled) {
                        setAsSound(listIndex, 1);
                    }

                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        setAsSound(listIndex, 2);
                    }

                    break;
                // Group 3 is the alarm entry, which maps to sound type 4.
                case 3:
                    if (alarmSoundEnabled) {
                        setAsSound(listIndex, 4);
                    }

                    break;
                // Shares the describeItem text, or the station name when that text is empty; a
                // missing playlist or item shows a toast instead.
                case 4:
                    if (shareEnabled) {
                        String details = ""; //$NON-NLS-1$
                        Intent intent = null;

                        // Get the track title
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(listIndex);

                            if (audioItem != null) {
                                details = describeItem(audioItem);

                                if (details.length() == 0) {
                                    details =
                                        getString(R.string.listening_to,
                                                  UiHelper.getStationName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain"); //$NON-NLS-1$
                                intent.putExtra(Intent.EXTRA_TEXT, details);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                case 14:
                    playTrack(listIndex);
                    break;
                case 15:
                    playTrack(listIndex);
                    break;
                // Groups 11 and 12 download a downloadable, non-live item through the bound cache
                // service or a DOWNLOAD intent. AUTOPLAY is true for 11 and false for 12.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);

                        if (audioItem != null && audioItem.isDownloadable() &&
                            ! audioItem.getSource().isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent intent =
                                    new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, //$NON-NLS-1$
                                               getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri()); //$NON-NLS-1$
                                intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true); //$NON-NLS-1$
                                startService(intent);
                            }
                        }
                    }

                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);

                        if (audioItem != null && audioItem.isDownloadable() &&
                            ! audioItem.getSource().isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                Intent intent =
                                    new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, //$NON-NLS-1$
                                               getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri()); //$NON-NLS-1$
                                intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false); //$NON-NLS-1$
                                startService(intent);
                            }
                        }
                    }

                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }

                    break;
                case 16:
                    // Pause and stop act only when the item is the service's current track in the
                    // matching playlist.
                    if (audioService != null && playlist != null &&
                        (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass()));
                    }

                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                        (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass()));
                    }

                    break;
                case 18:
                    // For the current track the service also resets its position. For any item, a
                    // bound cache service gets putInt with the item's URI and 0, and the list is
                    // redrawn.
                    if (audioService != null && playlist != null) {
                        boolean refreshAdapter = false;

                        if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(listIndex)) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService
                                    .putInt(playlist.getUri(listIndex), 0);
                            }

                            refreshAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService
                                .putInt(playlist.getUri(listIndex), 0);
                            refreshAdapter = true;
                        }

                        if (refreshAdapter) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // Deletion goes through the bound cache service, or through a DELETE intent when
                // none is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent intent =
                                    new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null, //$NON-NLS-1$
                                               getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri()); //$NON-NLS-1$
                                startService(intent);
                            }
                        }
                    }

                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The controls stub becomes the radio controls layout; when inflate gives no view the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root ID.
            stub.setInflatedId(-1);

            final View INFLATED = stub.inflate();

            if (INFLATED != null) {
                TextView trackTitle = (TextView) INFLATED.findViewById(R.id.track_title);

                if (trackTitle != null) {
                    try {
                        // An unparsable colour leaves the default text colour.
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Do nothing
                    }
                }

            } else {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Apply the theme
        if (themeId == -1) {
            themeId = UiHelper.getThemeId(this);
        }

        final ActionBar ACTION_BAR = getSupportActionBar();

        if (ACTION_BAR != null) {
            UiHelper.setupActionBar(ACTION_BAR, false, styleResolver
                .resolve(this, "button_grid")); //$NON-NLS-1$
            UiHelper.setActionBarTheme(ACTION_BAR, themeId);
        }

        // Customize the list
        ListView list = getListView();

        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(list);

        // Frost the background
        View frosting = findViewById(R.id.background_frosting);

        if (frosting != null) {
            // ARGB value: dark gray at about half opacity.
            frosting.setBackgroundColor(0x7f333333);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {

            // Track info
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
            pendingTrackInfoItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
            // A lookup counts as in progress when an item was pending or the info dialog was
            // showing.
            gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
            trackInfoYear = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$
            statusText = savedInstanceState.getString("StatusText"); //$NON-NLS-1$

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending =
                savedInstanceState.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
        }

        // Only a fresh creation may start track 0 automatically; a recreation leaves the service
        // as it is.
        initialLoadPending = savedInstanceState == null;

        // Check whether the playlist is being loaded or expanded
        if (! Radio28693_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check for playlist data
            playlistExpandable =
                Playlist.isExpandable(this,
                                   R.array.Radio28693_track_types,
                                   R.array.Radio28693_track_files);

            // When the manager is idle, expandable data loads the saved JSON copy with a one-day
            // max age, or 0 while track info is shown or being fetched. Other data builds the
            // playlist straight from the resource arrays.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the playlist
                loadPlaylist(! showingTrackInfo && ! gettingTrackInfo ? 86400000L :
                    0L);
            } else {
                // getPlaylistMode runs here while playlist is still null.
                playlist =
                    new PlaylistExpander(this)
                        .setFolder("Radio28693/radio_playlist_257528_271569_28693")
                        .setTracks(this,
                                      R.array.Radio28693_track_files,
                                      R.array.Radio28693_track_titles,
                                      R.array.Radio28693_track_descriptions,
                                      R.array.Radio28693_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                refreshListAdapter(list);
            }
        } else {
            // While the manager is busy its broadcast will bring the playlist. Only a fresh
            // creation recomputes the flags; a recreation keeps the restored ones.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio28693_track_types,
                                       R.array.Radio28693_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio28693_PlaylistManager.isExpanding(this)) {
                // Show progress while the playlist is expanded
                showRefreshProgress();
            }
        }

        // Hardware volume keys then change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsFacade.showInterstitial(this);
        AppInitializer.initialize(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu item ID is the list position, not the playlist index, so onContextItemSelected
        // adds listOffset again. Nothing is added for an invalid index, and track info only when
        // the item exists.
        int listIndex = listOffset + info.position;
        AudioItem audioItem = null;

        if (playlist != null && playlist.isValidIndex(listIndex)) {
            audioItem = playlist.getItem(listIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6,
                         info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                menu.add(1,
                         info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2,
                         info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3,
                         info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4,
                         info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        // Dialog 3 is the progress of the track info lookup with a cancel listener, 2 shows the
        // track info, and 0 is the about dialog; other IDs go to the superclass.
        switch (id) {
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                    .setOnCancelListener(new Radio28693CancelTaskListener(this));
                break;
            case 2:
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                           new Radio28693ClickListener(this))
                        .setOnCancelListener(
                            new Radio28693CancelListener(this))
                        .create();
                break;
            case 0:
                dialog = AboutDialogs.create2(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the housekeeping menu
        MenuInflater menuInflater = getSupportMenuInflater();

        // The housekeeping menu is inflated before the default one, so its items come first.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAvailable) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                ShareActionProvider provider =
                    (ShareActionProvider) shareItem.getActionProvider();
                provider.a("share_history.xml"); //$NON-NLS-1$
                provider.a(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        menuInflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item stays only when needRefreshAction holds; a progress requested earlier
        // is shown once the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        AdsFacade.onActivityPaused(this);
        super.onDestroy();
        // Stops the blinking, cancels any running track info lookup, and drops the service and
        // album art references.
        progressController.stop();
        
        AudioService service = audioService;

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int listIndex = listOffset + position;

        // A row tap starts that track.
        if (listIndex >= 0) {
            playTrack(listIndex);
        }

        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshListAdapter can restore
                // it when the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            // The shuffle items leave handled false, so UiHelper and the superclass still see
            // them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            case R.id.goto_current_track:

                if (playlist != null) {
                    AudioService service = audioService;
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items go to UiHelper first, then to the superclass.
        return handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        AdsFacade.release();
        AdsFacade.resume(this);
        super.onPause();
        // Saved on each pause so refreshListAdapter can restore the scroll position.
        savePlaybackState();
        retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 shows each of artist, album, year, shoutcast and description together with its
        // heading and line, or hides all three when the value is null or empty. A missing title
        // shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    TextView textView;
                    View heading, separator;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView SCROLL_VIEW =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (SCROLL_VIEW != null) {
                                // The scroll view gets a runnable posted only when a description
                                // is shown.
                                SCROLL_VIEW.post(new Radio28693ScrollRunnable(this, SCROLL_VIEW));
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup. Live items use UrlLoadTask on the URI, assets use
            // MetadataTask on an asset file descriptor, and others use StreamLoadTask. Each task
            // is kept in trackInfoTask so onDestroy can cancel it.
            if (pendingTrackInfoItem != null) {
                final AudioItem AUDIO_ITEM = pendingTrackInfoItem;
                final boolean STREAM = AUDIO_ITEM.getSource().isLive();

                if (STREAM) {
                    pendingTrackInfoItem = AUDIO_ITEM;

                    Radio28693StreamInfoListener listener =
                        new Radio28693StreamInfoListener(this, AUDIO_ITEM);
                    UrlLoadTask task = new UrlLoadTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[] {
                                 AUDIO_ITEM.getUri()
                                 });
                } else {
                    pendingTrackInfoItem = AUDIO_ITEM;

                    Radio28693TrackInfoListener listener =
                        new Radio28693TrackInfoListener(this, AUDIO_ITEM);

                    if (AUDIO_ITEM.isAsset()) {
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;

                        try  {
                            String path = AUDIO_ITEM.getUri();
                            // Local paths are relative to the playlist folder inside the assets;
                            // while the playlist is still loading, the path is used as it is.
                            String folder = playlist != null ? playlist.getFolder() : null;

                            if (folder != null && ! "".equals(folder)) { //$NON-NLS-1$
                                path = folder + "/" + path; //$NON-NLS-1$
                            }

                            // openFd throws IOException when the asset cannot be opened; the task
                            // and pending item are then cleared and the show-track runnable is
                            // posted instead. Example path: "a.mp3" in folder "F" opens "F/a.mp3".
                            task.execute(new AssetFileDescriptor[] {
                                         getAssets().openFd(path)
                                         });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Radio28693ShowTrackRunnable(this, AUDIO_ITEM));
                            }
                        }
                    } else {
                        StreamLoadTask task = new StreamLoadTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {
                                     AUDIO_ITEM.getUri()
                                     });
                    }
                }
            } else {
                // Without a pending item no lookup starts and the error runnable is posted.
                if (handler != null) {
                    handler.post(new Radio28693ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdsFacade.isEnabled();

            // The saved status decides the reload: EXPANDED expands again, SAVED loads with a
            // one-day max age, and other statuses leave the list as it is.
            PlaylistStatus status = Radio28693_PlaylistManager.loadStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Kept until onResume applies it once.
        listState = savedInstanceState.getParcelable("listState"); //$NON-NLS-1$
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            // Cleared after use so later resumes do not jump back to this position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        AdsFacade.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState); //$NON-NLS-1$

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem); //$NON-NLS-1$
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$

        // The dialog scroll offset is stored only while the dialog is showing; otherwise no value
        // is put and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View SCROLL_VIEW =
                    trackInfoView.findViewById(R.id.scrollview);

                if (SCROLL_VIEW != null) {
                    trackInfoScrollY = SCROLL_VIEW.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY); //$NON-NLS-1$
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
        outState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
        outState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
        outState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
        outState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$
        outState.putBoolean("StartProgressWhenActionReady", progressPending); //$NON-NLS-1$
        outState.putBoolean("NeedRefreshAction", needRefreshAction); //$NON-NLS-1$
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$
        outState.putString("StatusText", statusText); //$NON-NLS-1$
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdsFacade.dismissAd(this);

        UiHelper.updateActionBar(getSupportActionBar(), themeId);

        streamType = PodcastPreferences.getPlayerType(this);

        // Skipped when already bound or when a bind from playTrack is pending; onStop clears both
        // flags after unbinding.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;

            // Bind to the audio service
            Intent options =
                new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this, //$NON-NLS-1$
                           AudioService.class);
            options.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3); //$NON-NLS-1$

            bindService(options, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when not already registered, and as not exported, so
        // broadcasts from other apps are not delivered to it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED"); //$NON-NLS-1$
            filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED"); //$NON-NLS-1$
            filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED"); //$NON-NLS-1$
            filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED"); //$NON-NLS-1$
            filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR"); //$NON-NLS-1$
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio28693$AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET"); //$NON-NLS-1$
            filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR"); //$NON-NLS-1$
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Radio28693$SetRingtoneReceiver(this);

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("quavonix.croatia.radio.ws.Radio28693.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
            filter.addAction("quavonix.croatia.radio.ws.Radio28693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
            filter.addAction("quavonix.croatia.radio.ws.Radio28693.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
            filter.addAction("quavonix.croatia.radio.ws.Radio28693.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
            filter.addAction("quavonix.croatia.radio.ws.Radio28693.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio28693$PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
        }

        // Brings title, time and buttons up to date for a service that may have changed while the
        // activity was stopped.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Store the playlist
        if (playlistExpandable &&
            ! Radio28693_PlaylistManager.isSavingOrExpanding(this)) {
            // Saved only for expandable data and when the manager is not already saving or
            // expanding.
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinding happens only when a binding was made, and it resets both bind flags for the
        // next onStart.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart, and
        // updateNowPlaying then sets the title again.
        trackTitleView = null;
        seekBar = null;

        // Also clears a pending progress request, so a recreated menu does not show it.
        hideRefreshProgress();

        AdsFacade.stop();
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }
}
