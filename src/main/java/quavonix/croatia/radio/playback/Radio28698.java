/*
 * Activity showing one station's track list with play, pause and stop controls, driving a bound
 * audio service, a cache service and a playlist manager through intents and direct calls. On
 * creation it either builds the playlist from resource arrays or asks the manager to load a saved
 * JSON playlist, expanding from the arrays when none is saved. Three receivers registered in
 * onStart apply the manager's and the audio service's broadcasts back to the fields here, sharing
 * playlist, audioService and the cached views. onStart binds and registers, onStop unbinds and
 * unregisters, so broadcasts update the screen only while it is started.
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
import android.media.RingtoneManager;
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
import android.widget.ListAdapter;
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

public class Radio28698 extends SherlockListActivity implements View.OnClickListener {
    
    private static boolean enableLogs = true;
    
    /**
     * Shared by all instances; resolves the action bar style in onCreate.
     */
    private static ActionBarStyler actionBarStyler = new ActionBarStyler();

    /**
     * Preference file for the shuffle and repeat modes; list scroll position and player state go
     * to the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "quavonix.croatia.radio.ws.AudioActivity";

    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * The key text differs from the constant name; the stored value is a PlaylistMode name.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * First visible row and its pixel offset, written by savePlaybackState and read back by
     * refreshListView.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String LIST_TOP = "listTop";

    /**
     * Scroll offset and fields of the track info dialog; all are written to the saved instance
     * state and restored in onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; a non-null value in saved state makes onCreate reload the
     * playlist with a zero age limit.
     */
    AudioItem trackInfoItem;
    Cancelable trackInfoTask;
    /**
     * True between onRetainNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was requested before the options menu existed; onCreateOptionsMenu
     * shows it once the refresh item is found.
     */
    private boolean refreshPending;

    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;

    private boolean playlistExpandable;

    /**
     * True only for an instance created without saved state; cleared after the first sync so track
     * 0 is started at most once.
     */
    boolean needsSync;

    /**
     * Dialog id of the progress dialog; 0 is the about dialog and 2 the track info dialog.
     */
    private static final int GET_TRACK_INFO_PROGRESS = 3;

    /**
     * -1 marks an unresolved theme color; onCreate fills it from UiHelper.getThemeId.
     */
    int accentColor = -1;

    boolean showingTrackInfo;
    private View trackInfoView;

    Playlist playlist;

    AudioCache playlistLoader;

    /**
     * Added to list positions to get playlist indices; it stays 0 here, so both are equal.
     */
    private int positionOffset = 0;

    /**
     * Looked up lazily and dropped in onStop, so a receiver may see null until it is found again.
     */
    SeekBar seekBar;
    TextView timeCurrentView;

    /**
     * List scroll state from onRestoreInstanceState, applied once in onResume and then cleared.
     */
    private Parcelable listState;

    private PlayerType playbackMode = PlayerType.STREAM;

    private TextView trackTitleView;

    private ImageView albumArtView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Last text given to setTrackTitle; kept so it survives recreation and so receivers can tell
     * whether the no-track text is showing.
     */
    String statusText;

    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String REFRESH_PENDING = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Audio service reached through the connection; null before binding and after onDestroy, so
     * each use checks it.
     */
    AudioService audioService;
    private Radio28698$AudioServiceReceiver audioServiceReceiver;

    boolean stopRequested;

    AudioCacheService audioCacheService;
    private Radio28698$SetRingtoneReceiver ringtoneReceiver;
    private Radio28698$PlaylistManagerReceiver playlistReceiver;

    private Toast statusToast = null;

    /**
     * bindRequested stops onStart from asking for a second bind while one is pending; onStop
     * clears both after unbinding.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches deciding which context menu entries are added and acted on; of these only
     * sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    private boolean shareProviderEnabled = false;

    private static final String LIST_STATE = "listState";

    boolean extraFlag = false;

    /**
     * Created with the activity, so its posts run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private ServiceConnection audioConnection = new AudioServiceConnection5(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection10(this);

    private Radio28698CacheSyncTask playlistCacheTask;

    /**
     * Blinks the time display; started while paused and stopped for the other states.
     */
    PeriodicTask progressIndicator = new PeriodicTask(new BlinkRunnable5(this));

    /**
     * Posted one second after updatePlaybackUi finds the service playing.
     */
    Runnable positionUpdater = new ProgressTicker28698(this);

    /**
     * Builds the listening-to text for an item: its title, then album, genre and year in
     * parentheses, then the URI when the item hasName. Example: title Song and album Live with no
     * year give Song (Live). An untitled item falls back to its URI alone, and a null item still
     * yields the listening-to resource formatted with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String playerText = "";

        if (item != null) {
            playerText = item.getTitle();

            if (playerText == null || playerText.length() <= 0) {
                String uri = item.getUri();

                if (uri != null && uri.length() > 0) {
                    playerText = item.getUri();
                } else {
                    playerText = "";
                }
            } else {
                String album = item.getAlbum();
                String genre = item.getYear();
                String year = item.getYear();

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasGenre || hasYear) {
                    playerText += " (";

                    if (hasAlbum) {
                        playerText += album;

                        if (hasGenre) {
                            playerText += ", " + genre;
                        }

                        if (hasYear) {
                            playerText += ", " + year;
                        }
                    } else if (hasGenre) {
                        playerText += genre;

                        if (hasYear) {
                            playerText += ", " + year;
                        }
                    } else if (hasYear) {
                        playerText += year;
                    }

                    playerText += ")";
                }

                if (item.hasName()) {
                    if (playerText.length() > 0) {
                        playerText += " ";
                    }
                    playerText += item.getUri();
                }
            }
        }

        String listening = getString(R.string.listening_to, playerText);

        return listening;
    }

    // Handle an item in the longpress context menu.

    private void setItemAsRingtone(int index, int type) {
        // Setting a sound needs mounted external storage; otherwise a toast names the refused
        // sound type.
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                // Live streams cannot be used as sounds, so they are refused before the service is
                // started.
                if (item.getSource().isLive()) {
                    Toast
                            .makeText(
                                    this,
                                    getString(
                                            R.string.unable_to_set_live_stream,
                                            ringtoneTypeLabel(type)),
                                    Toast.LENGTH_LONG).show();

                    return;
                }

                TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                // The device counts as having telephony when the manager is missing or reports any
                // phone type; without it only the ringtone type is refused, while notification and
                // alarm sounds go ahead.
                boolean onCellular = manager == null
                        || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                if (!onCellular && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                    return;
                }

                // The service gets the item, the playlist folder and the sound type; its result
                // comes back as a broadcast to the ringtone receiver.
                Intent service = new Intent(this, SetRingtoneService.class);

                service.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                service.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist
                        .getFolder());
                service.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);

                startService(service);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing desiredAgeInMs as the
     * maximum age; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to the
     * playlist receiver.
     */
    private void loadPlaylistFile(long desiredAgeInMs) {
        Intent serviceIntent = new Intent("quavonix.croatia.radio.ws.Radio28698.PlaylistManager.action.LOAD", null,
                this, Radio28698_PlaylistManager.class);
        serviceIntent
                .putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28698_playlist.json");
        serviceIntent
                .putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        desiredAgeInMs);
        startService(serviceIntent);
    }

    /**
     * Creates the adapter on the first call and otherwise only swaps its playlist, then restores
     * the scroll position saved by savePlaybackState, defaulting to the top row.
     */
    void refreshListView(ListView listView) {
        if (listView != null) {
            ListAdapter adapter = getListAdapter();

            if (adapter == null) {
                adapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_radio28698);
                setListAdapter(adapter);
            } else {
                // Any existing adapter is taken to be a PlaylistAdapter; another type would fail
                // this cast.
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences state = getPreferences(MODE_PRIVATE);

            if (state != null) {
                int index = state.getInt(LIST_INDEX, 0);
                int top = state.getInt(LIST_TOP, 0);

                getListView().setSelectionFromTop(index, top);
            }

            // needsSync is true only for a launch without saved state. It starts track 0 when the
            // service is idle, or when it is paused on another playlist, and it is then
            // cleared so this runs once.
            if (needsSync && playlist != null && audioService != null) {
                boolean playing = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrackAt(0);
                }

                needsSync = false;
            }
        }
    }

    /**
     * One toast is reused, so quick successive messages replace its text instead of queuing.
     */
    private void showStatusMessage(String statusMessage) {
        if (statusMessage != null && statusMessage.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(statusMessage);
                statusToast.show();
            }
        }
    }

    /**
     * Applies the mode to the activity's and the service's playlists, saves its name under
     * PREFS_NAME and shows the message if one is given; a null or empty message is silent, as from
     * the options menu.
     */
    private void setPlaylistMode(PlaylistMode playlistMode,
            String statusMessage) {
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlaylistMode(playlistMode);
        }

        SharedPreferences state = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (state != null) {
            SharedPreferences.Editor ed = state.edit();

            if (ed != null) {
                ed.putString(SHUFFLE_MODE_KEY, playlistMode.name());
                ed.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showStatusMessage(statusMessage);
        }
    }

    /**
     * Like setPlaylistMode, but the service gets the mode through its own setter; the saved name
     * is what a tap on the repeat indicator reads to choose the next mode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences state = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (state != null) {
            SharedPreferences.Editor ed = state.edit();

            if (ed != null) {
                ed.putString(REPEAT_MODE_KEY, repeatMode.name());
                ed.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showStatusMessage(statusMessage);
        }
    }

    /**
     * Shows pause only while playing and while the service plays this activity's playlist, play
     * otherwise. Example: playing is true but the service plays another playlist, so play stays
     * visible.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentPlaylist = playing && isPlaylistPlayingHere();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cache service already holds a local file for this URI.
    boolean isDownloaded(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachedPath(uri)).exists();
    }

    /**
     * Marks the index current, hands the playlist to the service and starts it with a play intent
     * for that index. The list adapter must already be set, since its item is read directly.
     */
    private void playTrackAt(int newTrackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(newTrackIndex);
        }

        ListAdapter adapter = getListAdapter();

        AudioItem item = (AudioItem) adapter.getItem(newTrackIndex);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoPlay(false);
                Intent playerService = new Intent(audioService.getPlayAction(), null,
                                                  this, audioService.getClass());
                playerService.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX",
                        newTrackIndex);
                startService(playerService);

                // Dropping the cached title view makes the next updatePlaybackUi set the title
                // from the service again.
                trackTitleView = null;

                // When not bound, the same intent is used to bind and the UI waits for the
                // connection; otherwise it is updated now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playerService, audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Only the ringtone, notification and alarm types have labels; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int type) {
        String label = null;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and receivers still
     * see the title.
     */
    void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes a playlist built from the folder and current modes as the manager's current
     * playlist, then asks the manager to expand it from the resource arrays and save the result.
     * The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives. If the builder returns
     * null, a toast is shown and the list is refreshed with the existing playlist.
     */
    final void expandPlaylist() {
        Intent serviceIntent = new Intent("quavonix.croatia.radio.ws.Radio28698.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio28698_PlaylistManager.class);
        Playlist expandablePlaylist = new PlaylistExpander(this).setFolder("Radio28698/radio_playlist_257528_271569_28698")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass()
                        .getName()).build();
        if (expandablePlaylist != null) {
            Radio28698_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
            serviceIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio28698_track_files);
            serviceIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio28698_track_titles);
            serviceIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio28698_track_descriptions);
            serviceIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio28698_track_types);
            serviceIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
                    "Radio28698_playlist.json");
            serviceIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(serviceIntent);

            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListView(getListView());
        }
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode preferredMode = null;

        if (preferredMode == null) {
            if (playlist != null) {
                preferredMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                preferredMode = audioService.getPlaylistMode();
            } else
                preferredMode = PlaylistMode.SEQUENTIAL;
        }

        return preferredMode;
    }

    /**
     * Records the first visible row and its top offset, plus the playlist's player state and
     * index. Example: row 5 scrolled 20 pixels above the top gives index 5 and top -20, which
     * setSelectionFromTop restores.
     */
    void savePlaybackState() {
        int firstItem = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // An empty list has no child, so the offset defaults to 0.
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences state = getPreferences(MODE_PRIVATE);

        if (state != null) {
            SharedPreferences.Editor ed = state.edit();

            if (ed != null) {
                ed.putInt(LIST_INDEX, firstItem);
                ed.putInt(LIST_TOP, top);

                if (playlist != null) {
                    ed.putString(PLAYER_STATE_KEY, playlist.getPlayerState().name());
                    ed.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }

                ed.commit();
            }
        }
    }

    /**
     * True when both exist and the service's playlist matches this one; the UI treats playback as
     * its own only then.
     */
    final boolean isPlaylistPlayingHere() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Starts the blinking time, as for a service found paused on this playlist.
     */
    final void resumePlayback() {
        if (progressIndicator != null) {
            progressIndicator.start();
        }
    }

    /**
     * Plays the first track once the service is bound on a launch without saved state.
     */
    final void refreshCacheStates() {
        playTrackAt(0);
    }

    /**
     * Ends the first launch, so the first track is started only once.
     */
    final void refreshPlaybackControls() {
        needsSync = false;
    }

    /**
     * Drops the cache loader when the cache service goes away.
     */
    final void clearCacheState() {
        playlistLoader = null;
    }

    /**
     * Scrolls the track info dialog back to the top for the next track.
     */
    final void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * With a current service track, the share text is its now-playing text unless that is the
     * no-track text, plus the URI when the item hasName. Without one it is built from the
     * playlist's current item, and an empty result falls back to the station name.
     */
    private Intent buildShareIntent() {
        String nowPlayingText = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
            String staticText = audioService.getNowPlayingText();

            if (staticText != null && staticText.length() > 0 && !staticText.equals(getString(R.string.no_track))) {
                staticText = getString(R.string.listening_to, staticText);
                nowPlayingText = staticText;
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasName()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.getUri();
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
        }

        if (nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.listening_to,
                    UiHelper.getStationName(this, accentColor));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

        return shareIntent;
    }

    /**
     * The options menu may not exist yet, so the request is kept in refreshPending and applied in
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem
                    .setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Also clears the pending flag, so a later menu creation does not show a spinner for finished
     * work.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Refreshes time and buttons only when the service plays this playlist. A position of -1 shows
     * 0:00, and while playing the position ticker is posted on the time view to run after 1000 ms.
     */
    final void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlayingHere()) {
            if (audioService.hasCurrentTrack()) {
                // The title is reset only when no title view is cached, as after playTrackAt or
                // onStop.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();

            updatePlayPauseButtons(playing);
        }
    }

    /**
     * The save intent carries only the file name, so the playlist is published through the
     * manager's static holder first.
     */
    final void savePlaylist() {
        Intent serviceIntent = new Intent("quavonix.croatia.radio.ws.Radio28698.PlaylistManager.action.SAVE", null,
                this, Radio28698_PlaylistManager.class);
        serviceIntent
                .putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28698_playlist.json");
        Radio28698_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        AdsFacade.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            // Play hands the playlist to the service and asks it to play the current index, or 0
            // without a playlist, with player type 3.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent playerService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playerService
                            .putExtra(
                                    "quavonix.croatia.radio.ws.extra.TRACK_INDEX",
                                    playlist != null ? playlist
                                            .getCurrentIndex() : 0);
                    playerService
                            .putExtra(
                                    "quavonix.croatia.radio.ws.extra.PLAYER_TYPE",
                                    3);
                    startService(playerService);
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // they move the local index and redraw the rows without starting playback.
                if (isPlaylistPlayingHere()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlayingHere()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles from the mode returned by getPlaylistMode, not from the saved
                // preference.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Each tap moves the saved repeat mode on to the next one.
                switch (RepeatMode.valueOf(getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()))) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Menu item ids hold the list position, which positionOffset turns into a playlist index; the
     * group id picks the action. Unknown groups and id -1 fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        int index = item.getItemId();

        if (index != -1) {
            index += positionOffset; // adjust for list position

            switch (item.getGroupId()) {
            // Track info stores the item and opens the progress dialog, whose onPrepareDialog
            // starts the fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.getSource().isLive();
                        trackInfoItem = audioItem;
                        showDialog(GET_TRACK_INFO_PROGRESS);
                    }
                }

                handled = true;
                break;
            case 1:
                // Sound entries act only when their feature switch is on, as in
                // onCreateContextMenu.
                if (ringtoneEnabled) {
                    setItemAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
            case 2:
                if (notificationSoundEnabled) {
                    setItemAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
            case 3:
                if (alarmSoundEnabled) {
                    setItemAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
            case 4:
                // Share builds the text for the pressed item, not for the playing one.
                if (shareEnabled) {
                    Intent i = null;

                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(index);

                        if (playItem != null) {
                            String playerText = buildNowPlayingText(playItem);

                            if (playerText.length() == 0) {
                                playerText = getString(R.string.listening_to,
                                        UiHelper.getStationName(this, accentColor));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, playerText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (i != null) {
                        startActivity(i);
                    }
                }
                handled = true;
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // Downloads apply only to downloadable, non-live items; a bound cache
                        // service is called directly, else an intent starts it. This group asks
                        // for autoplay after downloading; the next one does not.
                        if (audioItem.isDownloadable()
                                && !audioItem.getSource().isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem
                                        .getUri(), false, true);
                            } else {
                                Intent cacheService = new Intent(
                                        "quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheService.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI",
                                                      audioItem.getUri());
                                cacheService.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY",
                                                      true);

                                startService(cacheService);
                            }
                        }
                    }
                }
                handled = true;
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable()
                                && !audioItem.getSource().isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(),
                                        false, false);
                            } else {
                                Intent cacheService = new Intent(
                                        "quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheService.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI",
                                                      audioItem.getUri());
                                cacheService.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY",
                                                      false);

                                startService(cacheService);
                            }
                        }
                    }
                }
                handled = true;
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem
                                .getUri());
                    }
                }
                handled = true;
                break;
            case 14:
                playTrackAt(index);
                handled = true;
                break;
            case 15:
                playTrackAt(index);
                handled = true;
                break;
            case 16:
                // Pause and stop apply only when the pressed row is the current track of the
                // service's matching playlist.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.refresh();
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.refresh();
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case 18:
                // Resets a saved position: for the playing track the service position is reset
                // too, and 0 is stored under the item's URI in the cache service. Rows are redrawn
                // only when something changed, so a non-current item with no cache service changes
                // nothing.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(index),
                                                     0);
                        }

                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(index),
                                                     0);

                            changed = true;
                        }
                    }

                    if (changed) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            case 19:
                // Deletes the cached file, directly or by intent when the cache service is not
                // bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService
                                    .deleteItem(audioItem.getUri());
                        } else {
                            Intent cacheService = new Intent(
                                    "quavonix.croatia.radio.ws.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheService.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI",
                                                  audioItem.getUri());

                            startService(cacheService);
                        }
                    }
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the controls, restores saved track info and flags, then gets a playlist: from the
     * resource arrays when it is not expandable, or from the manager otherwise, whose broadcasts
     * arrive once onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The controls layout is inflated into the stub; if that yields nothing the stub is hidden
        // and the button lookups below find nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        View controls = null;

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            controls = stub.inflate();

            if (controls == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView statusTextView = (TextView) controls
                        .findViewById(R.id.track_title);

                if (statusTextView != null) {
                    try {
                        // ColorParser may reject the string, and then the text keeps its default
                        // color.
                        statusTextView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException iae) {
                        // keep the default text color
                    }
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        if (accentColor == -1) {
            accentColor = UiHelper.getThemeId(this);
        }

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            UiHelper.setupActionBar(ab, false, actionBarStyler.resolve(this,
                    "button_grid"));

            UiHelper.setActionBarTheme(ab, accentColor);
        }

        final ListView listView = getListView();

        registerForContextMenu(listView);

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        boolean isReloadingTrackInfo = false;

        // Restored fields let a recreated activity reopen the track info dialog and the spinner as
        // they were.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean(SHOWING_TRACK_INFO_KEY);

            trackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable(GETTING_TRACK_INFO_KEY);

            // A saved item means a track info fetch was under way, which forces a fresh playlist
            // load below.
            if (trackInfoItem != null) {
                isReloadingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A saved title is shown again at once, before the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(REFRESH_PENDING);
            needRefreshAction = savedInstanceState
                    .getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                    .getBoolean(PLAYLIST_EXPANDABLE);
        }

        // Only a fresh launch starts track 0 by itself.
        needsSync = savedInstanceState == null;

        if (!Radio28698_PlaylistManager
                .isLoadingOrExpanding(this)) { // not loading
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Radio28698_track_types,
                            R.array.Radio28698_track_files);
            // Expandable playlists come from the saved file, with no age allowed while track info
            // is involved and one day otherwise.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFile(showingTrackInfo || isReloadingTrackInfo ? 0
                        : 86400000); // <- one day
            } else {
                // A fixed playlist is built directly from the resource arrays and shown at once.
                playlist = new PlaylistExpander(this)
                        .setFolder("Radio28698/radio_playlist_257528_271569_28698")
                        .setTracks(this, R.array.Radio28698_track_files,
                           R.array.Radio28698_track_titles,
                           R.array.Radio28698_track_descriptions,
                           R.array.Radio28698_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName()).build();
                refreshListView(listView);
            }
        } else { // playlist being loaded/expanded
            // While the manager is busy, its broadcast will deliver the playlist; the expandable
            // flag is recomputed only when nothing was restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Radio28698_track_types,
                                R.array.Radio28698_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio28698_PlaylistManager.isExpanding(this)) {
                // The spinner is shown only while the manager is expanding, not while it is
                // loading.
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsFacade.showInterstitial(this);

        AppInitializer.initialize(this);
    }

    /**
     * Adds entries only for a valid playlist index; the raw list position is stored as each item
     * id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int position = info.position + positionOffset;

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the about dialog (0), the track info dialog (2) and the progress dialog; their
     * contents are filled in onPrepareDialog each time one is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 0:
            dialog = AboutDialogs.create2(this);
            break;
        case 2: // TRACK_INFO
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new ClickResetListener28698(this))
                    .setOnCancelListener(new CancelResetListener28698(this)).create();
            break;
        case GET_TRACK_INFO_PROGRESS:
            ProgressDialog pd = new ProgressDialog(this);

            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new CancelTaskListener28698(this));

            dialog = pd;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share provider path is off here, so the share item is removed from the menu.
        if (shareProviderEnabled) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) share
                        .getActionProvider();

                actionProvider.a("share_history.xml");
                actionProvider.a(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only when needed, and a spinner requested earlier is shown now
        // that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the blink, cancels a running track info task and drops the references to the service
     * and the album art.
     */
    @Override
    protected void onDestroy() {
        AdsFacade.onActivityPaused(this);

        super.onDestroy();
        progressIndicator.stop();

        AudioService service = audioService;

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int adjustedPosition = position + positionOffset;

        // Negative positions are ignored; any other row starts playing.
        if (adjustedPosition >= 0)
            playTrackAt(adjustedPosition);
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AudioService service = null;

        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.stop:
            service = audioService;

            if (service != null) {
                startService(new Intent(service.getStopAction(), null, this, service.getClass()));
            }
            handled = true;
            break;
        // Refresh records the scroll position before expanding, so the list can return there.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            startActivity(buildShareIntent());
            handled = true;
            break;
        // Shuffle choices report unhandled, so they also pass to UiHelper.handleOptionsItem and
        // the superclass.
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            // Repeat choices act only when a playlist exists; otherwise they fall through to
            // UiHelper and the superclass.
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
        // Always shows the no-current-track toast, whatever the playlist state.
        case R.id.goto_current_track:
            if (playlist != null) {
                service = audioService;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        if (!handled) {
            // UiHelper gets any item not handled above; true from it skips the superclass.
            if (UiHelper.handleOptionsItem(this, item)) {
                return true;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        AdsFacade.release();
        AdsFacade.resume(this);

        super.onPause();

        // Scroll position and playback state are saved on every pause.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the track info dialog: artist, album, year, shoutcast and description each hide
        // their heading, line and text when empty, and a missing title shows a placeholder.
        if (id == 2) { // TRACK_INFO
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = null;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = null;
                    View line = null;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (sv != null) {
                                // Posting runs the scroll later on the UI thread, after this
                                // method returns.
                                sv.post(new ScrollToPosition28698(this, sv));
                            }
                        }
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_PROGRESS) {
            // Picks a loader by item kind: live streams, bundled assets or other URIs; the task is
            // kept in trackInfoTask so onDestroy can cancel it.
            final AudioItem gettingItem = trackInfoItem;

            if (gettingItem != null) {
                String audioUri = gettingItem.getUri();

                // Live items fetch status text through a URL task with its own callback.
                if (gettingItem.getSource().isLive()) { // live stream
                    trackInfoItem = gettingItem;
                    StatusInfoCallback callback = new StatusInfoCallback(
                            this, gettingItem);
                    UrlLoadTask task = new UrlLoadTask(callback);

                    trackInfoTask = task;

                    task.execute(audioUri);
                } else if (gettingItem.isAsset()) {
                    trackInfoItem = gettingItem;
                    TrackInfoCallback28698 callback = new TrackInfoCallback28698(
                            this, gettingItem);
                    MetadataTask task = new MetadataTask(callback);

                    trackInfoTask = task;

                    try {
                        audioUri = gettingItem.getUri();

                        // Asset paths are prefixed with the playlist folder when it is set.
                        // Example: folder f and URI a.mp3 open f/a.mp3; an empty folder leaves the
                        // URI as is.
                        String folder = playlist != null ? playlist.getFolder() : null;

                        if (folder != null && !"".equals(folder)) {
                            audioUri = folder + "/" + audioUri;
                        }

                        AssetFileDescriptor fd = getAssets().openFd(audioUri);

                        task.execute(fd);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new DefaultTrackRunnable28698(this, gettingItem));
                        }
                    }
                } else {
                    // Other items are read as streams from their URI.
                    StreamLoadTask task = new StreamLoadTask(
                            new TrackInfoCallback28698(this,
                                                       gettingItem));

                    trackInfoTask = task;
                    task.execute(audioUri);
                }
            } else {
                // Without an item there is nothing to fetch, so an error toast is posted.
                if (mainHandler != null) {
                    mainHandler.post(new ToastOnTrackError28698(this));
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

        // On return the playlist is refreshed from the manager's last status: an expanded list is
        // expanded again, a saved one reloaded with a one-day age limit.
        if (playlistExpandable) {
            AdsFacade.isEnabled();
            PlaylistStatus status = Radio28698_PlaylistManager
                    .readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Uses the same key as LIST_STATE; the state is applied in onResume.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        AdsFacade.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // List state, track info and UI flags are saved; the dialog's scroll offset only while it
        // is showing.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, listState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(REFRESH_PENDING, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        AdsFacade.dismissAd(this);
        
        ActionBar ab = getSupportActionBar();
        UiHelper.updateActionBar(ab, accentColor);

        playbackMode = PodcastPreferences
                .getPlayerType(this);

        // Binding is requested once per start; onStop resets the flags after unbinding.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;

                // The bind intent names AudioService with the START action and player type 3.
                Intent serviceIntent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this,
                        AudioService.class);
                serviceIntent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
                
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Receivers are registered not exported, and only when absent; onStop unregisters and
        // nulls them, so each start registers new ones.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");

            filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");

            filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");

            filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio28698$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Radio28698$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "quavonix.croatia.radio.ws.Radio28698.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28698.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28698.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Radio28698$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
        }

        // Brings the controls up to date with a service that is already bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio28698_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync task is cancelled and dropped.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinding and unregistering here means broadcasts reach this screen only while it is
        // started.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, so later lookups find them again.
        trackTitleView = null;

        seekBar = null;

        // Hiding the spinner also clears refreshPending.
        hideRefreshProgress();

        AdsFacade.stop();
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }
}
