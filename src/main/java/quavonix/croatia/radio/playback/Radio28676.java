/*
 * Shows one station's playlist, drives the audio player service and mirrors its state in the
 * controls. onCreate builds the controls and either asks the playlist manager service to load or
 * expand the saved playlist or builds the playlist straight from resource arrays. Manager results
 * come back through PlaylistManagerReceiver and player events through AudioServiceReceiver, both
 * of which write the shared package-visible fields. Those receivers are registered and the player
 * service bound in onStart and released in onStop, so broadcasts are only handled between the two.
 * Buttons, list taps and the context menu send play, pause, stop, previous and next intents to the
 * service, while shuffle and repeat modes are stored in shared preferences and pushed to both the
 * local and the service playlist.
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
import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

public class Radio28676 extends SherlockListActivity implements
        View.OnClickListener {
    /**
     * Static, so one instance serves every activity instance; it is resolved with "button_grid"
     * when the action bar is set up.
     */
    private static ActionBarStyler themeSettings = new ActionBarStyler();

    // Max age of the playlist before we try to refresh it.
    private static final long MAX_PLAYLIST_AGE_MS = 1000 * 60 * 60 * 24;

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING = 3;

    /**
     * Saved list scroll state, restored once in onResume and then cleared so later resumes do not
     * jump back to it.
     */
    private Parcelable listState;
    /**
     * Offset added to list and menu positions before they index the playlist; at its default 0,
     * list row 3 is playlist index 3.
     */
    private int headerCount;

    PlaylistExpander expander;
    /**
     * Cancelled and cleared both in onStop and in clearCacheState.
     */
    private CacheSyncTaskAlt2 expandTask;
    Playlist playlist;
    /**
     * True only when the activity is created without saved state; refreshList consumes it once to
     * autostart track 0.
     */
    boolean needsPlaylistRefresh;

    /**
     * One toast is created lazily and reused, so rapid mode changes replace its text instead of
     * queueing new toasts.
     */
    private Toast statusToast = null;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; the trackInfo* strings below are
     * saved and restored through the instance state bundle.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Kept so onDestroy can cancel an in-flight fetch and the static helpers can clear it when it
     * ends.
     */
    Cancelable trackInfoTask;
    /**
     * The item whose info is being fetched; it is saved in the bundle, and a non-null value on
     * restore forces a fresh playlist load in onCreate.
     */
    AudioItem pendingTrackItem;

    /**
     * Decides whether the playlist goes through the manager service, which governs loading in
     * onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu runs or when the refresh item is removed; showRefreshProgress
     * and hideRefreshProgress depend on it.
     */
    private MenuItem refreshMenuItem;

    /**
     * bindRequested blocks a second bindService call while one is pending; onStop resets both
     * flags after unbinding so the next onStart binds again.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    boolean showingTrackInfo;

    /**
     * Static and only read through ensureStarted.
     */
    private static boolean sDebugFlag = true;
    private ServiceConnection playerConnection = new PlayerConnection(this);
    private ServiceConnection cacheConnection = new CacheConnection(this);
    private Radio28676$AudioServiceReceiver audioReceiver;
    private Radio28676$SetRingtoneReceiver ringtoneReceiver;
    private Radio28676$PlaylistManagerReceiver playlistReceiver;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so posted
     * runnables run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Feature switches checked both when the context menu is built and when its items are handled;
     * with these values only the share entry of the four is added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * audioService stays null until the player connection delivers it and is cleared in onDestroy;
     * most members check it before use.
     */
    boolean audioBound;
    AudioService audioService;
    AudioCacheService cacheService;

    boolean pendingRefresh = false;
    /**
     * Set by onRetainNonConfigurationInstance and reset by the next onPause.
     */
    private boolean configRetained;
    /**
     * needRefreshAction keeps the refresh menu item; refreshInProgress records a spinner requested
     * before that item existed, so onCreateOptionsMenu can show it later.
     */
    private boolean needRefreshAction;
    private boolean refreshInProgress;

    /**
     * Started while playback of this playlist is paused and stopped by the other player states and
     * by onDestroy.
     */
    PeriodicTask controlsFader = new PeriodicTask(new ToggleVisibilityRunnable(
            this));

    /**
     * -1 marks the theme as not yet resolved; onCreate fills it once.
     */
    int themeMode = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private TextView titleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Mirrors the last title passed to setTrackTitle, even when the view is missing, and survives
     * recreation through the bundle.
     */
    String statusText;

    /**
     * Looked up lazily; onStop clears seekBar, so users look it up again or skip it when null.
     */
    SeekBar seekBar;
    TextView timeView;
    /**
     * Posted on timeView with a 1000 ms delay by updateNowPlaying while the service is playing.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable(this);

    /**
     * While false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean hasShareAction = false;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first, since every findViewById below depends on it.
        setContentView(R.layout.audio_list);

        // Set up the music controls:
        {
            // The controls layout is inflated into the stub's place; an inflated id of -1
            // (View.NO_ID) lets the inflated root keep its own id.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.radio_controls);
                stub.setInflatedId(-1);
                View inflatedView = stub.inflate();
                // If inflation yields no view, the stub is hidden.
                if (inflatedView == null) {
                    stub.setVisibility(View.GONE);
                } else {
                    TextView title = (TextView) inflatedView
                            .findViewById(R.id.track_title);
                    if (title != null) {
                        try {
                            title.setTextColor(ColorParser.parse("#bebebe"));
                        } catch (IllegalArgumentException e) {
                            // Keep the default color if the value can't be parsed.
                        }
                    }
                }
            }
            // Buttons found earlier are reused; each gets this activity as its click listener, so
            // onClick dispatches on the view id.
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
        }

        // Resolved only while still -1, so a value already set is kept.
        if (themeMode == -1) {
            themeMode = UiHelper.getThemeId((Context) this);
        }

        // Set up the action bar to be styled to our specifications:
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setupActionBar(actionBar, false, themeSettings.resolve(this,
                    "button_grid"));
            UiHelper.setActionBarTheme(actionBar, themeMode);
        }

        ListView listView = getListView();
        // Long presses on rows then reach onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(listView);
        View backgroundFrostingView = findViewById(R.id.background_frosting);
        if (backgroundFrostingView != null)
            backgroundFrostingView.setBackgroundColor(0x7f333333);

        // Becomes true when a track-info fetch was in flight at save time.
        boolean expanding = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                expanding = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a first creation may autostart playback; a recreation after a configuration change
        // must not restart it.
        needsPlaylistRefresh = savedInstanceState == null;

        // When the manager is idle, an expandable playlist is requested from it, and any other
        // playlist is built directly and shown at once.
        if (!Radio28676_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio28676_track_types,
                    R.array.Radio28676_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The default age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; with the
                // track-info dialog showing or a fetch pending, 0 is passed instead.
                long maxPlaylistAgeMs = MAX_PLAYLIST_AGE_MS;
                if (showingTrackInfo || expanding) {
                    maxPlaylistAgeMs = 0;
                }
                loadPlaylist(maxPlaylistAgeMs);
            } else {
                // The direct build supplies the track arrays itself, keeps the current playlist
                // mode and turns repeat off.
                playlist = new PlaylistExpander(this)
                        .setFolder("Radio28676/radio_playlist_257528_271569_28676")
                .setTracks(this, R.array.Radio28676_track_files,
                                R.array.Radio28676_track_titles,
                                R.array.Radio28676_track_descriptions,
                                R.array.Radio28676_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(currentPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName())
                        .build();
                refreshList(listView);
            }
        } else {
            // The manager is busy, so no new request is made and its result is awaited through the
            // receiver registered in onStart; expandability is computed only on a first creation,
            // since a restore already read it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio28676_track_types,
                        R.array.Radio28676_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner, or marks it pending until the menu
            // exists.
            if (Radio28676_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsFacade.showInterstitial(this);
        AppInitializer.initialize(this);
    } // onCreate()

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
    public void onClick(View view) {
        // The button views call this; a null view is ignored.
        if (view == null)
            return;
        int viewId = view.getId();
        // Play and pause act only when the service is bound. Play hands this playlist over before
        // sending the play intent, so TRACK_INDEX refers to it; the index is the playlist's
        // current one, or 0 without a playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent
                        .putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
                startService(playIntent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this playlist, the service moves to the previous track;
            // otherwise only the local selection moves and the rows are redrawn, and no playback
            // starts.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    // Same rule as previous: the service handles it for this playlist, otherwise
                    // only the local current index advances.
                    playlist.advance(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle_box) {
            // Any mode other than SEQUENTIAL counts as shuffle on, so the toggle turns it back to
            // SEQUENTIAL.
            if (currentPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
            } else {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
            }
        } else if (viewId == R.id.indicator_repeat_box) {
            // The current mode is read from the saved setting. The branches give the cycle OFF,
            // then ONE_TRACK, then ALL_TRACKS.
            RepeatMode newRepeatMode = RepeatMode.valueOf(getSharedPreferences(
                    "quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE)
                    .getString("REPEAT_MODE", RepeatMode.OFF.name()));
            switch (newRepeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
            }
        }
    } // onClick()

    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        // The item id holds the row's list position and the group id picks the action; an id of -1
        // skips them all.
        int messageId = item.getItemId();
        if (messageId != -1) {
            int menuIdentifier = item.getGroupId();
            // E.g. item id 4 with headerCount 0 gives playlist index 4.
            int position = messageId + headerCount;

            switch (menuIdentifier) {
                // Group 11 downloads with autoplay true and group 12 the same without it; items
                // that are not downloadable or whose source is live are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.getSource().isLive()) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carrying the item URI starts the cache service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.getUri(),
                                            false, true);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent
                                            .putExtra(
                                                    "quavonix.croatia.radio.ws.extra.FROM_URI",
                                                    audioItem.getUri());
                                    downloadIntent
                                            .putExtra(
                                                    "quavonix.croatia.radio.ws.extra.AUTOPLAY",
                                                    true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.getSource().isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.getUri(),
                                            false, false);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent
                                            .putExtra(
                                                    "quavonix.croatia.radio.ws.extra.FROM_URI",
                                                    audioItem.getUri());
                                    downloadIntent
                                            .putExtra(
                                                    "quavonix.croatia.radio.ws.extra.AUTOPLAY",
                                                    false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Cancelling needs a bound cache service; without one nothing happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    handled = true;
                    break;
                }

                // Groups 14 and 15 both start playback of the selected row.
                case 14: {
                    playTrack(position);
                    handled = true;
                    break;
                }

                case 15: {
                    playTrack(position);
                    handled = true;
                    break;
                }

                // Pause (16) and stop (17) only act when the row is the current track of the
                // playlist the service holds; auto-play is switched off before the intent is sent.
                case 16: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.refresh();
                                audioService.setAutoPlay(false);
                                startService(new Intent(
                                        audioService.getPauseAction(), null, this,
                                        audioService.getClass()));
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.refresh();
                                audioService.setAutoPlay(false);
                                startService(new Intent(
                                        audioService.getStopAction(), null, this,
                                        audioService.getClass()));
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Resets the stored position of the row's URI to 0 in the cache service; for the
                // service's current track the player position is reset too. Without a cache
                // service a non-current row is left unchanged and the list is not redrawn.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.putInt(
                                        playlist.getUri(position), 0);
                            }
                            refreshList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.putInt(
                                        playlist.getUri(position), 0);
                                refreshList = true;
                            }
                        }

                        if (refreshList) {
                            ListAdapter listAdapter = getListAdapter();
                            if (listAdapter != null) {
                                BaseAdapter adapter = ((BaseAdapter) listAdapter);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Removes the cached copy through the bound service, or through a DELETE intent
                // when it is unbound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent deleteIntent = new Intent(
                                        "quavonix.croatia.radio.ws.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent
                                        .putExtra(
                                                "quavonix.croatia.radio.ws.extra.FROM_URI",
                                                audioItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }


                // Groups 1 to 3 set the item as ringtone, notification or alarm sound, each only
                // when its feature switch is on.
                case 1: {
                    if (ringtoneEnabled) {
                        setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                }

                // Builds a plain-text share intent from describeItem; the station name is used
                // when the description is empty, and a toast explains a missing item or playlist.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, UiHelper.getStationName(this, themeMode));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }

                // Only records the item and opens the loading dialog; onPrepareDialog then starts
                // the actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getSource().isLive();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_LOADING);
                        }
                    }
                    handled = true;
                    break;
                }

            }
        }

        // Each group above reports handled even when its conditions stopped it; other groups go to
        // the superclass.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    } // onContextItemSelected(MenuItem)

    @Override
    public void onCreateContextMenu(
        ContextMenu menu,
        View menuView,
        ContextMenu.ContextMenuInfo menuInfoParam)
    {
        super.onCreateContextMenu(menu, menuView, menuInfoParam);
        // The cast requires the menu to come from an AdapterView, as for the list registered in
        // onCreate.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoParam;
        // Menu items store the raw row position as their id, and onContextItemSelected adds
        // headerCount again when the item is picked.
        int position = menuInfo.position + headerCount;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                // Track info is offered only for rows that resolve to an item, and the header
                // falls back to a generic title otherwise.
                menu.add(6, menuInfo.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                menu.add(1, menuInfo.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, menuInfo.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, menuInfo.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, menuInfo.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    } // onCreateContextMenu(ContextMenu, View, ContextMenuInfo)

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Ids other than the three listed go to the superclass.
        switch (id) {
            case DIALOG_ABOUT: {
                dialog = AboutDialogs.create2(this);
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog opens.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new PlaybackClickListenerAlt(this))
                        .setOnCancelListener(
                                new PlaybackCancelListenerAlt(this)).create();
                break;
            }
            case DIALOG_LOADING: {
                // An indeterminate progress dialog; cancelling it goes to
                // LoadingCancelListenerAlt.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new LoadingCancelListenerAlt(
                        this));
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        // The station menu is inflated first and the default menu is appended after it.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (hasShareAction) {
            MenuItem shareItemActionProvider = menu.findItem(R.id.share);
            if (shareItemActionProvider != null) {
                ActionProvider actionProvider = shareItemActionProvider
                        .getActionProvider();
                ShareActionProvider myProvider = (ShareActionProvider) actionProvider;
                myProvider.a("share_history.xml");
                Intent shareIntent = buildShareIntent();
                myProvider.a(shareIntent);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Items from the default menu are added after the share item has been kept or removed.
        menuInflater.inflate(R.menu.default_options_menu, menu);

        // The menu item is assigned before showRefreshProgress runs, so a spinner requested
        // earlier attaches to it now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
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
        // The controls task is stopped so it does not keep running after the activity is gone.
        controlsFader.stop();

        AudioService target = audioService;
        // Cancel the information retrieval task:
        if (trackInfoTask != null) {
            // An in-flight track-info fetch is cancelled so its callback does not reach this
            // destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // The album art drawables are detached before the view reference is dropped.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    } // onDestroy()

    @Override
    protected void onListItemClick(
        ListView listView,
        View listView_,
        int position,
        long id)
    {
        // Negative positions after adding headerCount are ignored.
        int trackPosition = position + headerCount;
        if (trackPosition >= 0) {
            playTrack(trackPosition);
        }
        super.onListItemClick(listView, listView_, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int messageId = item.getItemId();

        switch (messageId) {
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so they also pass through
            // UiHelper.handleOptionsItem and the superclass.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }

            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                if (playlist != null) {
                    AudioService audioSvc = audioService;
                }
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            // Shares the now-playing or current-item text built by buildShareIntent.
            case R.id.share: {
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;
            }
        } // switch(item.getItemId())

        // Items no case handled are offered to UiHelper first, then to the superclass.
        if (!handled) {
            if (UiHelper.handleOptionsItem(this, item)) {
                handled = true;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    } // onOptionsItemSelected(MenuItem)

    @Override
    protected void onPause() {
        AdsFacade.release();
        AdsFacade.resume(this);
        super.onPause();

        // The list scroll and player state are written to preferences on every pause, so
        // refreshList can restore the scroll later.
        saveListPosition();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Only fills the dialog while showingTrackInfo is set and the view exists; each
                // field below follows one rule: heading, divider and text are shown with the value
                // when it is non-empty and all hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // hiding the field.
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View layout = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View divider = trackInfoView
                            .findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView
                            .findViewById(R.id.description_heading);
                    divider = trackInfoView
                            .findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The runnable is posted so it runs on the scroll view after the
                                // dialog has been laid out.
                                scrollView.post(new ScrollToEndRunnableAlt(
                                        this, scrollView));
                            }
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                } /* !=null */
                break;
            } // case DIALOG_TRACK_INFO
            case DIALOG_LOADING: {
                // Live sources are fetched with UrlLoadTask; other sources use MetadataTask for
                // assets and StreamLoadTask for other URIs, and each task is stored in
                // trackInfoTask so it can be cancelled.
                AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.getSource().isLive()) {
                        pendingTrackItem = audioItem;
                        MetadataCallback metadataCallback = new MetadataCallback(
                                this, audioItem);
                        UrlLoadTask urlTask = new UrlLoadTask(metadataCallback);
                        trackInfoTask = urlTask;
                        urlTask.execute(audioItem.getUri());
                    } else {
                        pendingTrackItem = audioItem;
                        StreamInfoCallbackAlt infoCallback = new StreamInfoCallbackAlt(
                                this, audioItem);
                        if (audioItem.isAsset()) {
                            MetadataTask metadataTask = new MetadataTask(infoCallback);
                            trackInfoTask = metadataTask;
                            AssetFileDescriptor afd = null;
                            try {
                                // Asset paths are relative to the playlist folder: folder "F" and
                                // URI "a.mp3" open "F/a.mp3", while a null or empty folder leaves
                                // the URI as is.
                                String fileName = audioItem.getUri();
                                String folderLabel = playlist != null ? playlist.getFolder() : null;
                                if (folderLabel != null
                                        && !"".equals(folderLabel)) {
                                    fileName = folderLabel + "/" + fileName;
                                }
                                afd = getAssets().openFd(fileName);
                                metadataTask.execute(afd);
                            } catch (IOException exception) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // a runnable is posted to the handler with the item.
                                exception.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoRunnableAlt(this,
                                            audioItem));
                                }
                            }
                        } else {
                            StreamLoadTask streamTask = new StreamLoadTask(infoCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(audioItem.getUri());
                        }
                    }
                } else {
                    // Opening the loading dialog without a pending item posts an error toast
                    // runnable instead.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorToastAlt(this));
                    }
                }
                break;
            } // case DIALOG_LOADING
        } // switch(id)
    } // onPrepareDialog(int, Dialog)


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu(Menu)

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded, depending on the manager's saved status:
        // EXPANDED expands again, SAVED loads with the one-day age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdsFacade.isEnabled();
            PlaylistStatus status = Radio28676_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // The list state is held until onResume applies it.
        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state is applied once and cleared, so later resumes keep the user's scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        AdsFacade.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks the instance as retained across a configuration change; onPause resets the flag.
        configRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ListView target = getListView();
        // The list state is also kept in the field, not only in the bundle.
        listState = target.onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read live only while it is showing; otherwise the key is
        // left out and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView
                        .findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The keys match those read in onCreate; refreshInProgress is saved as
        // StartProgressWhenActionReady so a pending spinner survives recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start.
        AdsFacade.dismissAd(this);
        UiHelper.updateActionBar(getSupportActionBar(), themeMode);
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service if it's not bound:
        if (!serviceBound && !bindRequested) {
            // The flag is set before bindService, so a repeated onStart while the connection is
            // pending does not bind twice.
            bindRequested = true;
            Intent bindIntent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Add the audio service receiver:
        if (audioReceiver == null) {
            // The five actions AudioServiceReceiver handles, registered as not exported.
            IntentFilter filter = new IntentFilter();
            filter.addAction("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio28676$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field so the next start registers it again.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio28676$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
        }

        // The five playlist manager actions PlaylistManagerReceiver handles.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("quavonix.croatia.radio.ws.Radio28676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28676.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio28676$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
        }

        // Brings the title, time and buttons up to date, since broadcasts sent while stopped were
        // not received.
        updateNowPlaying();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Save an expandable playlist unless the manager is still busy with it:
        if (playlistExpandable && !Radio28676_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancel the background task, if any:
        if (expandTask != null) {
            expandTask.cancel(true);
            expandTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Destroy references to any views that may outlive this activity:
        titleView = null;
        seekBar = null;
        // The spinner is hidden and refreshInProgress cleared, so a restart does not reshow an old
        // spinner.
        hideRefreshProgress();
        AdsFacade.stop();
    } // onStop()

    @Override
    protected void onUserLeaveHint() {
        AudioService target = audioService;
    }

    /**
     * Gives "title (artist, album, year)", keeping only the non-empty details, wrapped in the
     * listening_to string. E.g. title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)"; a named item gets its URI appended after a space, and an item without a title uses
     * its URI or "".
     */
    private String describeItem(AudioItem audioItem) {
        String description;
        if (audioItem != null) {
            description = audioItem.getTitle();
            if (description != null && description.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go inside the brackets only when at least one of artist, album or year
                // is non-empty; otherwise the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the known details as "title (artist, album, year)":
                    String details = description + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    description = details + ")";
                }
                // For named items the URI follows the text after a single space.
                if (audioItem.hasName()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + audioItem.getUri();
                }
            } else {
                String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    description = audioItem.getUri();
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }
        // Every branch, including a null item, is formatted through listening_to.
        return getString(R.string.listening_to, description);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live source and,
     * for the ringtone type, a device with a phone; each failed check shows its own toast. Only
     * then is SetRingtoneService started with the item, folder and type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.getSource().isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE
                        // blocks the ringtone type, while notification and alarm sounds are still
                        // allowed.
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        boolean noPhone = telephonyManager != null
                                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                        if (noPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            ringtoneIntent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The request goes to the manager service; the result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent loadIntent = new Intent("quavonix.croatia.radio.ws.Radio28676.PlaylistManager.action.LOAD", null, this,
                Radio28676_PlaylistManager.class);
        loadIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28676_playlist.json");
        // onCreate passes the one-day age or 0, and onRestart the one-day age.
        loadIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(loadIntent);
    }

    /**
     * The adapter is created on the first call and later only given the new playlist; the scroll
     * position saved by saveListPosition is then restored.
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28676));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the saved scroll position:
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            // Without saved values both default to 0, which scrolls to the top.
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Only the first refresh after a fresh creation with a bound service may autostart
            // track 0; the flag is then cleared, so later refreshes never restart playback.
            // Without a bound service the flag stays set.
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||: a stopped service always autostarts, a paused one only
                // when it plays another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the reused toast has its text replaced and is shown
     * again.
     */
    private void showStatusToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The mode is applied to the local and the service playlist and persisted; the options menu
     * items pass a null message, so only the shuffle button shows a toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
        }
        SharedPreferences preferences = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so the saved mode is there before any later read.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * The repeat button reads REPEAT_MODE back from these preferences to choose the next mode, so
     * this write drives its cycle.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences preferences = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service holds this playlist.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
     * Reads the debug flag; the connection and the position updater only read it.
     */
    static boolean ensureStarted() {
        return sDebugFlag;
    }

    /**
     * Starts the blinking controls while playback is paused on this playlist.
     */
    static void resumePlayback(Radio28676 radio) {
        if (radio.controlsFader != null) {
            radio.controlsFader.start();
        }
    }

    /**
     * The refresh postponed until binding plays the first track.
     */
    static void applyPendingRefresh(Radio28676 radio) {
        radio.playTrack(0);
    }

    /**
     * Stops refreshList from autostarting track 0 on its next call.
     */
    static void resetRefreshFlag(Radio28676 radio) {
        radio.needsPlaylistRefresh = false;
    }

    /**
     * The cache sync task reads the cache service, so it is cancelled when the service goes away.
     */
    static void clearCacheState(Radio28676 radio) {
        if (radio.expandTask != null) {
            radio.expandTask.cancel(true);
            radio.expandTask = null;
        }
    }

    /**
     * Forgets the item whose track info was being fetched.
     */
    static void resetTrackInfo(Radio28676 radio) {
        radio.pendingTrackItem = null;
    }

    /**
     * Forgets the track info task once it has finished or been cancelled.
     */
    static void updateTrackInfoState(Radio28676 radio) {
        radio.trackInfoTask = null;
    }

    /**
     * A newly filled track info dialog starts scrolled to the top.
     */
    static void refreshTrackInfo(Radio28676 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the cache
     * service's path for it.
     */
    boolean isTrackCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getCachedPath(uri)).exists();
    }

    /**
     * Requires an adapter, which refreshList sets; the item is read from the adapter at the same
     * position that becomes the playlist's current index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            // Auto-play is switched off and the explicit play intent with TRACK_INDEX starts the
            // track.
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing titleView makes updateNowPlaying rewrite the title, since it only sets it
            // when the view reference is null.
            titleView = null;
            // When the service is not bound yet, the same play intent is used to bind.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * The view is looked up on first use; without a time view the text is dropped.
     */
    void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its playing track selected. A
     * service playlist that is neither the same object as this.playlist nor matching the new
     * playlist is left in place and the method returns early.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the new playlist to this.playlist first, so this compares the
                // service's playlist against the new instance.
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist:
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item is the service's current track;
                    // otherwise the current item is searched in the new playlist, first by item
                    // and then by URI, giving -1 when not found. E.g. index 2 on another track,
                    // item found at 5, gives 5.
                    if (playingIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingIndex = newPlaylist.indexOf(playingItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOf(playingItem.getUri());
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index not valid in the new playlist, such as -1, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The new playlist takes the service's player state, so rows reflect it at once.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // A service without a playlist still receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    void setTrackTitle(String text) {
        // The text is stored even when the title view is missing, so it is saved and restored
        // later.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    final void expandPlaylist() {
        Intent expandIntent = new Intent("quavonix.croatia.radio.ws.Radio28676.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio28676_PlaylistManager.class);
        // Unlike the direct build in onCreate, no track arrays are given to the builder; they
        // travel to the manager as resource ids in the intent.
        Playlist newPlaylist = new PlaylistExpander(this).setFolder("Radio28676/radio_playlist_257528_271569_28676")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(currentPlaylistMode())
                .setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
        if (newPlaylist != null) {
            // The shell is placed in the manager's static slot before the service starts, since
            // the intent carries only ids and the file name.
            Radio28676_PlaylistManager.setCurrentPlaylist(newPlaylist);
            expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio28676_track_files);
            expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio28676_track_titles);
            expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio28676_track_descriptions);
            expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio28676_track_types);
            expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28676_playlist.json");
            expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            // The spinner is hidden again by the receiver on PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status.
            showRefreshProgress();
        } else {
            // When no playlist can be built, a toast appears and the list is refreshed with the
            // existing playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    final PlaylistMode currentPlaylistMode() {
        // The mode comes from the local playlist, then the service, else sequential.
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
     * Stores the first visible row and its pixel top so setSelectionFromTop restores the exact
     * offset, e.g. row 12 with top -40; an empty list saves top 0.
     */
    private void saveListPosition() {
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                // Without a playlist only the scroll values are stored.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Requires both a bound service and a local playlist; the receivers and the controls use it to
     * ignore playback of other playlists.
     */
    final boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The text comes from the service's current track whenever it has one, even on another
     * playlist; otherwise from the local current item; otherwise the station name is used.
     */
    private Intent buildShareIntent() {
        String message = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            // The service's no_track text is not shared as if it were a track.
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            // A named item appends its URI after a space, as in describeItem.
            if (currentItem != null && currentItem.hasName()) {
                if (message.length() > 0) {
                    message = message + " ";
                }
                message = message + currentItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // An index of -1 means no local item, so this branch is skipped.
            message = describeItem(playlist.getCurrentItem());
        }
        String shareText = message.length() == 0
                ? getString(R.string.listening_to, UiHelper.getStationName(this, themeMode)) : message;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    private void showRefreshProgress() {
        // Without the menu item yet, remember to show the progress once it exists:
        if (refreshMenuItem != null) {
            // The pending flag is cleared once the spinner is attached.
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Safe to call without a menu item; the pending flag is cleared in both cases.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Does nothing unless the service plays this playlist; a position of -1 or no current track
     * shows "0:00".
     */
    final void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is only rewritten when no view reference is held, which playTrack and
                // onStop force by clearing it.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // The progress updater is posted only while playing and only when the time view
                // exists.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons follow the service's playing flag even without a current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    final void savePlaylist() {
        Intent saveIntent = new Intent("quavonix.croatia.radio.ws.Radio28676.PlaylistManager.action.SAVE", null, this,
                Radio28676_PlaylistManager.class);
        saveIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28676_playlist.json");
        // The playlist goes through the manager's static slot before the start, since the save
        // intent carries only the file name.
        Radio28676_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

}// class Radio28676
