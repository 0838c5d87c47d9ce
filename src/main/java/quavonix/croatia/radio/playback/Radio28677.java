/*
 * Shows one radio playlist as a list, controls playback through a bound audio service and keeps
 * the two in step. onCreate either asks a playlist manager service to load or expand the playlist
 * or builds it locally from resource arrays. Results from the manager and from the audio service
 * come back as broadcasts to the receivers that onStart registers and onStop unregisters. Playback
 * commands go to the audio service as intents, and package-private fields and static helpers let
 * those receivers and other callbacks update the same views. List position, player state and the
 * shuffle and repeat modes are kept in preferences, and dialog and progress state survive
 * recreation through the saved-instance Bundle.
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

public class Radio28677 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Cache file name sent with every load, save and expand request, so all three work on the same
     * stored playlist.
     */
    private static final String CURRENT_PLAYLIST_FILENAME = "Radio28677_playlist.json";
    private static final String THEME_COLOR_DIMMING = "#bebebe";
    /**
     * Maximum playlist age in milliseconds for an ordinary load: 86400000 ms is 24 hours.
     * REFRESH_PLAYLIST_NOW, 0, is passed instead when the list must be reloaded at once.
     */
    private static final int DEFAULT_LIST_REFRESH_INTERVAL = 86400000;
    private static final long REFRESH_PLAYLIST_NOW = 0;
    private static final PlaylistMode DEFAULT_PLAYLIST_MODE = PlaylistMode.SEQUENTIAL;
    /**
     * Preferences file for the shuffle and repeat modes. It is separate from the activity's own
     * getPreferences file, which holds the list position and player state.
     */
    private static final String PREFS_NAME = "quavonix.croatia.radio.ws.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Bundle keys for the state that onSaveInstanceState writes and that onCreate and
     * onRestoreInstanceState read back after recreation.
     */
    private static final String LIST_STATE = "listState";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String UPDATE_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String IS_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Keys in the activity's own preferences, written by savePlayerState and read by refreshList.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String LIST_TOP = "listTop";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static boolean initialFlag = true;
    private static ActionBarStyler styleHelper = new ActionBarStyler();
    /**
     * -1 means the theme has not been looked up yet; onCreate resolves it once and later calls
     * reuse it.
     */
    int themeId = -1;
    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * Text last passed to setTrackTitle. It is saved across recreation, and the audio service
     * receiver compares it with the no_track string before blanking the title.
     */
    String statusText;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu sets it before showing dialog 3, and
     * that dialog's preparation starts the lookup for it.
     */
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;
    /**
     * Views cached lazily on first use; onStop drops seekBar and trackTitleView so they are looked
     * up again next time.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    /**
     * Playlist shown in the list. The audio service may hold a different one, which
     * isPlaylistActive checks.
     */
    Playlist playlist;
    AudioCache activeRequest;
    boolean playerReady;
    private CacheRefreshTask loadTask;
    Cancelable trackInfoTask;
    private View trackInfoView;
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * List scroll state from onRestoreInstanceState, held until onResume can apply it to the list.
     */
    private Parcelable listState;
    private boolean retainingConfig;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Each receiver is non-null only while registered: onStart registers it only if the field is
     * null, and onStop unregisters it and nulls the field.
     */
    private Radio28677$AudioServiceReceiver audioServiceReceiver;
    private Radio28677$SetRingtoneReceiver ringtoneReceiver;
    private Radio28677$PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and reused, with its text replaced for each new message.
     */
    private Toast statusToast = null;
    /**
     * serviceBindRequested stops a second bindService call while a bind is still pending; onStop
     * clears both flags after unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Added to adapter positions to turn them into playlist indexes in list clicks and context
     * menus.
     */
    private int listOffset;
    /**
     * Gate the context menu entries and the actions behind them; the share entry starts enabled,
     * and the options menu's share item starts disabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = false;
    /**
     * Set when refresh progress is requested before the refresh menu item exists;
     * onCreateOptionsMenu replays the request and it is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * True after a fresh start. refreshList may then auto-start track 0 once, and it clears the
     * flag when it does.
     */
    boolean needsListRefresh;
    /**
     * Created with the activity, so it posts to the creating thread; track-info loading uses it to
     * post result and error runnables.
     */
    private final Handler uiHandler = new Handler();
    private ServiceConnection audioServiceConnection = new PlaybackServiceConnection(Radio28677.this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection2(Radio28677.this);
    /**
     * Started when the service pauses; stopped in the other states and in onDestroy.
     */
    PeriodicTask playbackController = new PeriodicTask(new BlinkRunnable2(Radio28677.this));
    /**
     * Posted one second ahead by updateNowPlaying while the service is playing.
     */
    Runnable positionUpdater = new ProgressUpdater(Radio28677.this);
    boolean debugFlag = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The stub is replaced with the radio controls layout. An inflated id of -1 leaves the
        // inflated layout's own id in place.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (null == view) {
                // We couldn't inflate the view stub, so hide it.
                viewStub.setVisibility(View.GONE);
            } else {
                final TextView trackTitleView = (TextView) view.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    try {
                        // The dimming colour only tints the title. If parsing fails, the exception
                        // is swallowed and the layout's own colour stays.
                        trackTitleView.setTextColor(ColorParser.parse(THEME_COLOR_DIMMING));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // Buttons are looked up only if not cached, and each one sends its clicks to onClick.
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

        if (themeId == -1) {
            themeId = UiHelper.getThemeId(this);
        }
        final ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            // The action bar gets its style from the static ActionBarStyler, then the theme
            // resolved above.
            UiHelper.setupActionBar(actionbar, false, styleHelper.resolve(this, "button_grid"));
            UiHelper.setActionBarTheme(actionbar, themeId);
        }

        if (savedInstanceState != null) {
            // We are being restored
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // Restore UI state.
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // Setting the saved text also caches the title view again.
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(UPDATE_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(IS_REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE);
        }

        final ListView listView = getListView();

        // Only a fresh start may auto-start playback in refreshList; a recreated activity leaves
        // the service doing whatever it was doing.
        needsListRefresh = (savedInstanceState == null);
        registerForContextMenu(listView);

        final View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }

        // When the manager is idle, onCreate decides how to get the playlist; when it is busy, its
        // coming broadcast will deliver the list.
        if (!Radio28677_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio28677_track_types,
                    R.array.Radio28677_track_files);
            if (playlistExpandable) {
                // This is an expanding playlist, so show the refresh button and load it.
                needRefreshAction = true;

                // When track info is being shown or fetched, reload the list right away.
                loadPlaylist((showingTrackInfo || (pendingTrackItem != null)) ? REFRESH_PLAYLIST_NOW
                        : DEFAULT_LIST_REFRESH_INTERVAL);
            } else {
                // Just a regular playlist that has no expander task associated.
                // Load it now.
                playlist = (new PlaylistExpander(this))
                        .setFolder("Radio28677/radio_playlist_257528_271569_28677")
                        .setTracks(this, R.array.Radio28677_track_files,
                                R.array.Radio28677_track_titles,
                                R.array.Radio28677_track_descriptions,
                                R.array.Radio28677_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                refreshList(getListView());
            }
        } else {
            // The playlist manager is still busy with this playlist.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Radio28677_track_types,
                        R.array.Radio28677_track_files);
                playlistExpandable = needRefreshAction;
            }

            if (Radio28677_PlaylistManager.isExpanding(this)) {
                // Before the options menu exists, this only sets refreshPending so the spinner
                // appears once the menu is built.
                showRefreshProgress();
            }
        }

        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsFacade.showInterstitial(this);

        AppInitializer.initialize(this);
    }

    /**
     * Asks the playlist manager service to load the cached playlist file, passing refreshInterval
     * as its maximum age in milliseconds. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long refreshInterval) {
        Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28677.PlaylistManager.action.LOAD", null, this,
                Radio28677_PlaylistManager.class);
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshInterval);
        startService(intent);
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position and, once after a
     * fresh start, may auto-start playback. A null list view makes it do nothing.
     */
    private void refreshList(final ListView listView) {
        if (listView == null) return;

        // The adapter is created once; later calls only swap the playlist it shows.
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28677));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Retrieve the shared preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Get the listIndex and pixel offset
            int firstVisible = prefs.getInt(LIST_INDEX, 0);
            int listTop = prefs.getInt(LIST_TOP, 0);

            // Set the list position based on values from the shared preferences
            getListView().setSelectionFromTop(firstVisible, listTop);
        }

        // Needs the service to be bound; until then needsListRefresh stays true, so a later call
        // can still auto-start.
        if (needsListRefresh && (playlist != null) && (audioService != null)) {
            final boolean activePlaylistMatchesUI = playlist.matches(audioService.getPlaylist());
            // Playback starts at track 0 when the service is stopped, or when it is paused
            // on a different playlist.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && (!activePlaylistMatchesUI))) {
                // Auto-start
                playTrack(0);
            }
            needsListRefresh = false;
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(Radio28677.this,
                        "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing is true and the shown
     * list is the service's, so playing=true while the service plays another list still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the time view up once, then reuses it; if the layout has no such view, nothing is
     * shown.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Helpers used by the broadcast receivers and callbacks.

    static String formatPosition(int position) {
        // Formats a playback position from the service for the time text.
        return TimeFormatter.format(position);
    }

    static void updateList(Radio28677 radio, ListView listView) {
        // Static entry point for the receivers into the private refreshList.
        radio.refreshList(listView);
    }

    static boolean showsAlbumArt() {
        return false;
    }

    static boolean isCached(Radio28677 radio, String uri) {
        // True only when the cache service is bound, the URI is non-empty and the cache path for
        // that URI exists on disk.
        return radio.cacheService != null && uri != null && uri.length() > 0
                && new File(radio.cacheService.getCachedPath(uri)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    static void syncServicePlaylist(Radio28677 radio, Playlist playlist) {
        // Does nothing unless the service is bound and a playlist is given. If the service has no
        // playlist, the given one is handed over as is.
        if (radio.audioService != null && playlist != null) {
            final Playlist current = radio.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list is the very list shown, its index is kept. Otherwise the
                // new list must match the service's list, or the method returns without handing it
                // to the service.
                if (!current.sameAs(radio.playlist)) {
                    if (!current.matches(playlist)) {
                        return;
                    }
                    // The service list's index is trusted only when its item is the track the
                    // service holds. Otherwise the track is looked up in the new list, first as
                    // the same item and then by URI. For example, with index -1 and the service's
                    // track at index 4 of the new list, activePosition becomes 4.
                    int activePosition = current.getCurrentIndex();
                    if (activePosition == -1
                            || !AudioItem.isSameTrack(current.getItem(activePosition), radio.audioService.getCurrentItem())) {
                        // Get the current track item
                        AudioItem trackItem = radio.audioService.getCurrentItem();
                        if (trackItem != null) {
                            // Attempt to find an exact match first
                            activePosition = playlist.indexOf(trackItem);
                            // Attempt a less specific match
                            if (activePosition == -1) {
                                activePosition = playlist.indexOf(trackItem.getUri());
                            }
                        } else {
                            activePosition = -1;
                        }
                    }
                    // Set the active position to the selected track
                    if (playlist.isValidIndex(activePosition)) {
                        playlist.setCurrentIndex(activePosition);
                    }
                }
                // Copies the service's player state, so rows in the new list show the right state.
                playlist.setPlayerState(radio.audioService.getState());
            }
            radio.audioService.setPlaylist(playlist);
            radio.audioService.refresh();
        }
    }

    static void showPlaying(Radio28677 radio, boolean playing) {
        // Static entry point for the receivers into the private button update.
        radio.updatePlayPauseButtons(playing);
    }

    static boolean showsElapsedTime() {
        return true;
    }

    static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Static setters used by callbacks outside this class; each clears one field and returns the
     * cleared value.
     */
    static AudioItem clearPendingTrackItem(Radio28677 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    static boolean showsCacheState() {
        return false;
    }

    static int resetTrackInfoScrollY(Radio28677 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static RepeatMode getDefaultRepeatMode() {
        return RepeatMode.OFF;
    }

    static Cancelable clearTrackInfoTask(Radio28677 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    static void showTrackTitle(Radio28677 radio, String title) {
        radio.setTrackTitle(title);
    }

    static void showTimeText(Radio28677 radio, String text) {
        radio.setTimeText(text);
    }

    static void stopBlinking(Radio28677 radio) {
        // Does nothing until the time view is cached. Otherwise it stops the periodic task and
        // makes the time text visible, so it stays shown after blinking.
        if (radio.playbackController != null && radio.timeCurrentView != null) {
            radio.playbackController.stop();
            radio.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, then puts both the bar and the time text back to zero.
     */
    static void resetSeekBar(Radio28677 radio) {
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setTimeText("0:00");
    }

    static void startBlinking(Radio28677 radio) {
        // Starts the periodic blink task on the playback controller.
        if (radio.playbackController != null) {
            radio.playbackController.start();
        }
    }

    static void playFirstTrack(Radio28677 radio) {
        // Static entry point for callbacks into the private playTrack, always at track 0.
        radio.playTrack(0);
    }

    static boolean clearListRefresh(Radio28677 radio) {
        radio.needsListRefresh = false;
        return false;
    }

    static AudioCache clearActiveRequest(Radio28677 radio) {
        radio.activeRequest = null;
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Dismisses any ad before the activity shows again.
        AdsFacade.dismissAd(this);

        UiHelper.updateActionBar(getSupportActionBar(), themeId);

        // Reads the player type from preferences on each start, so a change made elsewhere applies
        // here.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start cycle, creating the service if needed. The requested flag blocks a
        // second bind while the first connection is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Bind to the audio service, creating it if necessary.
            final Intent intent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter covers the five actions that Radio28677$AudioServiceReceiver handles.
        // Registering it as not exported means only this app can deliver broadcasts to it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio28677$AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
        }

        // Listens for the two result actions of the set-ringtone service, also not exported.
        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio28677$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
        }

        // Listens for every playlist manager action that Radio28677$PlaylistManagerReceiver
        // handles.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "quavonix.croatia.radio.ws.Radio28677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28677.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio28677$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
        }

        // Refreshes title, time and buttons in case the service is already bound; nothing happens
        // while audioService is null.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked. After an expansion the list is expanded again,
        // after a save it is reloaded with a 24-hour max age, and any other status leaves it
        // alone.
        if (playlistExpandable) {
            AdsFacade.isEnabled();
            // Expand or reload the playlist depending on what the manager last did.
            PlaylistStatus status = Radio28677_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Now that we've been properly re-created if necessary, and the listAdapter is
        // created, restore the list.
        if (listState != null) {
            // Applied here because the adapter exists by now, so the list can return to its saved
            // scroll position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        AdsFacade.onActivityResumed(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved only when the manager is not already saving or expanding, so two saves or a save
        // and an expansion are not started together.
        if (playlistExpandable
                && (!Radio28677_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinding and clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Receivers are unregistered so that broadcasts arriving while stopped do not touch the
        // views.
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

        // Cached views are dropped. A null trackTitleView also makes updateNowPlaying write the
        // title again on the next start.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and refreshPending.
        hideRefreshProgress();

        AdsFacade.stop();
    }

    @Override
    protected void onPause() {
        AdsFacade.release();
        AdsFacade.resume(this);

        super.onPause();

        // Stores the list position and player state each time the activity leaves the foreground.
        savePlayerState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Save the state of the list and restore it in onResume() after we know the newly created
        // ListAdapter exists (and thus, the list can be restored to its default position).
        listState = state.getParcelable(LIST_STATE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the state of the list.
        super.onSaveInstanceState(outState);
        // The list state is kept in listState as well as being written to the Bundle.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, listState);

        // Written only when a lookup is pending; a missing key restores as null.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the info dialog only while it is showing and its view
        // exists; otherwise no offset is written.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean(UPDATE_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(IS_REFRESH_ACTION_NEEDED, needRefreshAction);
        outState.putBoolean(IS_PLAYLIST_EXPANDABLE, playlistExpandable);

        // Restored in onCreate, which also puts it back into the title view.
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
        final AudioService audioService = this.audioService;
    }

    @Override
    protected void onDestroy() {
        AdsFacade.onActivityPaused(this);
        super.onDestroy();
        // Stops the blink task and cancels any running track-info task. With audioService nulled,
        // isPlaylistActive and updateNowPlaying then treat the service as absent.
        playbackController.stop();
        final AudioService audioService = this.audioService;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        this.audioService = null;
        // Releases the album art's drawables before the view reference is dropped.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    final boolean isPlaylistActive() {
        // True only when the service is bound, a playlist is shown and that playlist matches the
        // service's. When false, the audio receiver drops broadcasts and prev/next move the shown
        // list itself.
        return (audioService != null)
                && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    private void savePlayerState() {
        // Record the position of the list
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int listTop = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            //Persist it.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX, listIndex);
                editor.putInt(LIST_TOP, listTop);
                // Player state and current index are stored only when a playlist exists.
                if (playlist != null) {
                    //
                    // store the player state.
                    //
                    editor.putString(PLAYER_STATE, playlist.getPlayerState().name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Starts the manager's expansion of the tracks defined in the resource arrays. The result
     * comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28677.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio28677_PlaylistManager.class);
        // The playlist is built without calling setTracks and placed in the manager's static slot.
        // The manager receives the tracks as resource ids in the extras below.
        Playlist playlist = (new PlaylistExpander(this))
                .setFolder("Radio28677/radio_playlist_257528_271569_28677")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        if (playlist != null) {
            Radio28677_PlaylistManager.setCurrentPlaylist(playlist);

            // Pass the sources
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio28677_track_files);

            // Pass the titles
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio28677_track_titles);

            // Pass the descriptions
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio28677_track_descriptions);

            // Pass the types
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio28677_track_types);

            // Always cache this playlist
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);

            //
            // Always save the newly expanded playlist.
            //
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            // Shows the spinner now, or marks it pending until the options menu exists.
            showRefreshProgress();
        } else {
            // If the builder gives no playlist, a toast reports it and the list is redrawn with
            // the playlist it already had.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Returns the playlist's mode, else the service's, else DEFAULT_PLAYLIST_MODE.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        // Checked in order: the shown playlist first, then the service.
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = DEFAULT_PLAYLIST_MODE;
            }
        }
        return playlistMode;
    }

    /**
     * Builds "Title (artist, album, year)", leaving out parts that are missing. For example, title
     * Song, artist A, no album and year 1999 give "Song (A, 1999)". Without a title, the URI is
     * used instead.
     */
    private String buildTrackTitle(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            // "Title (artist, album, year)"
            trackTitle = audioItem.getTitle();
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // Add the track's URI.
                if (audioItem.hasName()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.getUri();
                }
            } else {
                String uri = audioItem.getUri();
                if ((uri != null) && (uri.length() > 0)) {
                    // No title, so just use the URI.
                    trackTitle = audioItem.getUri();
                } else {
                    trackTitle = "";
                }
            }
        }
        // Every result, including an empty one, is inserted into the listening_to format string.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * If the refresh item exists, the spinner replaces it at once. Otherwise refreshPending
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Cleared even without a menu item, so a pending spinner is not shown later.
        refreshPending = false;
    }

    final void updateNowPlaying() {
        // Does nothing unless the service is bound and playing the shown list.
        if ((audioService != null) && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when no title view is cached, for example after onStop
                // or playTrack dropped it; setTrackTitle caches it again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 stands for no known position and shows 0:00.
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // The updater is posted only once the time view is cached, which setTimeText
                    // above has just tried to do.
                    if (timeCurrentView != null) {
                        // Update 1/sec
                        timeCurrentView.postDelayed(positionUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Save the latest playlist.
     */
    final void savePlaylist() {
        // The SAVE intent carries only the file name. The playlist reaches the manager through its
        // static current-playlist slot, which is set before the service starts.
        final Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28677.PlaylistManager.action.SAVE", null,
                this, Radio28677_PlaylistManager.class);
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
        Radio28677_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to both the shown list and the service's list, which may be separate
     * objects. It then stores the mode name under PLAYLIST_MODE_PREF and toasts only a non-empty
     * text.
     */
    private void setPlaylistMode(PlaylistMode playlistMode,
                                 String toastText) {
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
        }
        if (audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                serviceList.setPlaylistMode(playlistMode);
            }
        }

        // Retrieve the shared preferences
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            //Persist it.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, playlistMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sets repeat on the service and on the shown list, then stores the mode name. The repeat
     * indicator in onClick cycles on from this stored value.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        // Retrieve the shared preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            //Persist it.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is kept only when shareEnabled, and its provider gets a share intent
        // built from the current track.
        if (shareEnabled) {
            // Hook up the provider.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider sap = (ShareActionProvider) shareItem.getActionProvider();
                // Set the history filename
                sap.a("share_history.xml");
                // Set the share intent.
                sap.a(buildShareIntent());
            }
        } else {
            // Remove the share item from the options menu.
            menu.removeItem(R.id.share);
        }
        // The default menu is added after the radio menu, in the same Menu.
        inflater.inflate(R.menu.default_options_menu, menu);
        // refreshMenuItem is kept only when the refresh action is needed, so showRefreshProgress
        // can swap its action view; a request made before this point is replayed here.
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
     * Builds the share text in order of preference: the service's now-playing text, unless it is
     * the no_track string, plus the URI of a named item; else the title of the shown list's
     * current item; else the station name.
     */
    private Intent buildShareIntent() {
        String trackInfo = "";
        if ((audioService != null) && (audioService.hasCurrentTrack())) {
            String trackTitle = audioService.getNowPlayingText();
            if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                trackInfo = getString(R.string.listening_to, trackTitle);
            }
            AudioItem trackItem = audioService.getCurrentItem();
            if ((trackItem != null) && (trackItem.hasName())) {
                if (trackInfo.length() > 0) {
                    trackInfo += " ";
                }
                trackInfo += trackItem.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem trackItem = playlist.getCurrentItem();
            trackInfo = buildTrackTitle(trackItem);
        }
        if (trackInfo.length() == 0) {
            trackInfo = getString(R.string.listening_to,
                    UiHelper.getStationName(Radio28677.this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
        return intent;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isPrepared = super.onPrepareOptionsMenu(menu);
        return isPrepared;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through the service's own stop action, sent as a start intent
                    // to its class.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so the reloaded list can return to it through
                // refreshList.
                savePlayerState();
                Radio28677.this.expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                final Intent intent = buildShareIntent();
                startActivity(intent);
                handled = true;
                break;

            // Repeat choices count as handled only when a playlist exists; otherwise the item goes
            // on to UiHelper and the superclass.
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

            // Shuffle choices leave handled false, so after the mode changes the item is still
            // passed to UiHelper.handleOptionsItem and then to the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;

            // Shows the no_current_track toast in every case.
            case R.id.goto_current_track:
                if (playlist != null) {
                    final AudioService audioService = this.audioService;
                }
                Toast.makeText(Radio28677.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            // Items not handled above go to UiHelper first and to the superclass only if UiHelper
            // does not take them.
            if (!UiHelper.handleOptionsItem(this, item)) {
                handled = super.onOptionsItemSelected(item);
            } else {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream. Each failed check shows its own toast instead of starting the service.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    boolean liveStream = item.getSource().isLive();
                    if (liveStream) {
                        Toast.makeText(
                                Radio28677.this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone cannot be set on a device without telephony.
                        boolean hasPhone = true;
                        TelephonyManager telephonyManager = (TelephonyManager) this
                                .getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            hasPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        }
                        // Telephony is needed only for TYPE_RINGTONE; notification and alarm
                        // sounds go ahead without it. When no TelephonyManager is returned, the
                        // device counts as having a phone.
                        if (hasPhone || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            // The receiver registered in onStart listens for this service's
                            // RINGTONE_SET and ERROR actions.
                            Intent intent = new Intent(Radio28677.this, SetRingtoneService.class);
                            intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(Radio28677.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Radio28677.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio28677.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio28677.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; the calls here pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        // onCreateContextMenu uses the adapter position as the item id, and the group id picks the
        // action. INVALID_POSITION, -1, goes straight to the superclass.
        int position = item.getItemId();
        if (position != AdapterView.INVALID_POSITION) {
            // Include the list offset
            position += listOffset;

            AudioItem selectedItem;

            switch (item.getGroupId()) {
                // Groups 1 to 3 check their allowed flag again before setting the sound.
                case 1:
                    if (ringtoneAllowed) {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:
                    //
                    // Share the item.
                    //
                    if (shareAllowed) {
                        Intent intent;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                // Uses the same title text as the share intent, with the station
                                // name as fallback.
                                String trackInfo = buildTrackTitle(selectedItem);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to,
                                            UiHelper.getStationName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.getSource().isLive();
                            // Remembers the item and shows dialog 3, whose onPrepareDialog starts
                            // the info lookup for pendingTrackItem.
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    //
                    // Download the item.
                    //
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        // Group 11 downloads and autoplays, group 12 only downloads. Both skip
                        // live and non-downloadable items, and call the bound cache service
                        // directly or else start it with a DOWNLOAD intent.
                        if ((selectedItem != null)
                                && selectedItem.isDownloadable()
                                && !selectedItem.getSource().isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.getUri(), false, true);
                            } else {
                                //
                                // Just start the service.
                                //
                                Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                // Required fields
                                intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI",
                                        selectedItem.getUri());
                                intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    //
                    // Download the item, but don't start playback.
                    //
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if ((selectedItem != null)
                                && selectedItem.isDownloadable()
                                && !selectedItem.getSource().isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.getUri(), false, false);
                            } else {
                                //
                                // Just start the service.
                                //
                                Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                // Required fields
                                intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI",
                                        selectedItem.getUri());
                                intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    //
                    // Cancel the download of the item.
                    //
                    if ((playlist != null) && (cacheService != null)) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    break;

                case 14:
                    // Play the context item.
                    playTrack(position);
                    break;

                case 15:
                    // Play the context item.
                    playTrack(position);
                    break;

                case 16:
                    // Pause the context item if it is the current track.
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only when this row is the current track of the list
                        // the service is playing. Autoplay is turned off before the action is
                        // sent.
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    // Stop the context item if it is the current track.
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                case 18:
                    // Reset the bookmark of the context item.
                    if ((audioService != null) && (playlist != null)) {
                        boolean modifiedTheList = false;
                        // Stores position 0 in the cache service for the row's URI. For the
                        // current track the player's position is reset as well. The list redraws
                        // only when something changed.
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            // we need to reset the media player
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(position), 0);
                            }
                            modifiedTheList = true;
                        } else if (cacheService != null) {
                            cacheService.putInt(playlist.getUri(position), 0);
                            modifiedTheList = true;
                        }
                        if (modifiedTheList) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    //
                    // Delete the cached item.
                    //
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Deletion goes to the bound cache service, or else starts it with a
                            // DELETE intent for the URI.
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.getUri());
                            } else {
                                //
                                // Just start the service.
                                //
                                Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                // Required fields
                                intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI",
                                        selectedItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    // Back button pressed.
    @Override
    public void onBackPressed() {
        AdsFacade.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play the specified track.
     *
     * @param trackPosition position of the track in the playlist
     */
    private void playTrack(int trackPosition) {
        // The playlist index is set first, then the item is read from the adapter at the same
        // position. Without a bound service only the index moves and nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }

        AudioItem selectedItem = (AudioItem) getListAdapter().getItem(trackPosition);
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                // Autoplay is turned off, then the play action names the track through
                // TRACK_INDEX.
                audioService.setAutoPlay(false);
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                audioIntent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", trackPosition);
                startService(audioIntent);
                // Dropping the cached title view makes updateNowPlaying write the new title.
                trackTitleView = null;
                if (!serviceBound) {
                    // Bind to the service
                    serviceBindRequested = true;
                    // If not bound, the same play intent is used to bind.
                    bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the shown list to the service and starts at its current index, or
                    // at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent audioIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Start playback at the current track
                    audioIntent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the shown list active, the service moves to the previous or next track;
                // otherwise only the shown list's index moves and the rows redraw.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio28677.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio28677.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Starts from the last stored mode and advances OFF, ONE_TRACK, ALL_TRACKS in turn.
                RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                        .getString(REPEAT_MODE_PREF, RepeatMode.OFF.name()));
                String message = null;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                }
                setRepeatMode(repeatMode, message);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Items use the adapter position as their id, and onContextItemSelected adds listOffset
        // back. Rows outside the playlist get no items.
        int position = adapterContextMenuInfo.position + listOffset;
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // The track-info item is added only for rows that have an item.
                menu.add(6, adapterContextMenuInfo.position,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                menu.add(1, adapterContextMenuInfo.position,
                        Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, adapterContextMenuInfo.position,
                        Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, adapterContextMenuInfo.position,
                        Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, adapterContextMenuInfo.position,
                        Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int trackPosition = listOffset + position;
        // Negative playlist positions are ignored.
        if (trackPosition >= 0) {
            playTrack(trackPosition);
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Id 0 is the about dialog, 2 the track info dialog and 3 the progress dialog shown while
        // info loads.
        switch (id) {
            case 0:
                dialog = AboutDialogs.create2(this);
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new ClickDismissListener(this));
                builder.setOnCancelListener(new CancelListener(this));
                dialog = builder.create();
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog is handled by CancelTaskListener2 for this
                // activity.
                progressDialog.setOnCancelListener(new CancelTaskListener2(this));
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set. Each section's heading, divider and
                // text are shown when its string is non-empty and hidden otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    //
                    // Title heading.
                    //
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            // A missing or empty title shows the track_has_no_title text instead.
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    //
                    // Artist heading and text.
                    //
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    //
                    // Album heading and text.
                    //
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    //
                    // Year heading and text.
                    //
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    //
                    // Shoutcast heading and text.
                    //
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    //
                    // Description heading and text.
                    //
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted to the scroll view rather than run now, so it runs after
                                // the description text has been set.
                                scrollView.post(new ScrollRunnable2(this, scrollView));
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Chooses the loader by item kind: live streams use UrlLoadTask, asset tracks read
                // metadata from the asset file, anything else uses StreamLoadTask. Each task is
                // kept in trackInfoTask so onDestroy can cancel it.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item != null) {
                        pendingTrackItem = item;
                        if (item.getSource().isLive()) {
                            //
                            // This is a live stream.
                            //
                            UrlLoadTask loadTask = new UrlLoadTask(new RadioMetadataCallback(this, item));
                            trackInfoTask = loadTask;
                            loadTask.execute(item.getUri());
                        } else {
                            StreamInfoCallbackImpl callback = new StreamInfoCallbackImpl(Radio28677.this, item);
                            if (item.isAsset()) {
                                //
                                // This is a local track. Get metadata from
                                // the asset.
                                //
                                MetadataTask metadataTask = new MetadataTask(callback);
                                trackInfoTask = metadataTask;
                                try {
                                    String assetName = item.getUri();
                                    String assetDir = playlist != null ? playlist.getFolder() : null;
                                    // The asset path is prefixed with the playlist folder when
                                    // there is one; for example, folder F and URI a.mp3 give
                                    // F/a.mp3.
                                    if ((assetDir != null) && (!"".equals(assetDir))) {
                                        assetName = assetDir + "/" + assetName;
                                    }
                                    AssetFileDescriptor fd = getAssets().openFd(assetName);
                                    metadataTask.execute(fd);
                                } catch (IOException e) {
                                    // If the asset cannot be opened, the task and pending item are
                                    // cleared and ShowInfoRunnable is posted instead.
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new ShowInfoRunnable(Radio28677.this, item));
                                    }
                                }
                            } else {
                                StreamLoadTask streamLoadTask = new StreamLoadTask(callback);
                                trackInfoTask = streamLoadTask;
                                streamLoadTask.execute(item.getUri());
                            }
                        }
                    }
                } else if (uiHandler != null) {
                    // Without a pending item, ErrorToastRunnable is posted instead.
                    uiHandler.post(new ErrorToastRunnable(Radio28677.this));
                }
                break;
        }
    }
}
