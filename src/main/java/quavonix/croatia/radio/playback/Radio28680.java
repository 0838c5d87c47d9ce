/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives an AudioService
 * through start intents and a bound connection. On a fresh create, the playlist is either built
 * from resource arrays or requested from Radio28680_PlaylistManager as a saved JSON file, whose
 * result arrives through the playlist receiver. onStart binds the service and registers three
 * receivers; onStop saves, unbinds and unregisters them, so receiver callbacks run only between
 * those calls. Fields such as playlist, audioService, seekBar and statusText are package-visible
 * and are shared with the receivers and helper classes. Track info is fetched when dialog 3 is
 * prepared and is shown in dialog 2.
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

public class Radio28680 extends SherlockListActivity
    implements View.OnClickListener {

    private static boolean autoStart = true;

    /**
     * Shared across instances and used in onCreate to resolve the button_grid resource for the
     * action bar.
     */
    private static ActionBarStyler helper = new ActionBarStyler();

    /**
     * True only after a create with no saved state; refreshList then starts track 0 once both the
     * playlist and the service are present.
     */
    boolean needsSync;
    /**
     * Scroll offset of the track info dialog, kept across recreation through the saved state.
     */
    int trackInfoScrollY;
    /**
     * Values shown by dialog 2, each hidden there when null or empty, and written to and read from
     * the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Added to a list position to get a playlist index, in list clicks and in the context menu.
     */
    private int listOffset;
    /**
     * While true, onPrepareDialog fills dialog 2 and onSaveInstanceState records its scroll
     * position.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Refresh menu item whose action view becomes a spinner; it is null before the menu exists or
     * when the menu has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
     * be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner is requested before refreshItem exists, so that onCreateOptionsMenu can
     * show it once the item is created.
     */
    private boolean progressPending;
    /**
     * True when the resource arrays describe a playlist that the manager loads, saves and expands,
     * rather than one built in place.
     */
    private boolean playlistExpandable;
    Playlist playlist;
    /**
     * Item whose info is being fetched; onPrepareDialog for dialog 3 reads it to start the fetch.
     */
    AudioItem pendingTrack;
    BackgroundJob pendingAction;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once.
     */
    private Parcelable listState;
    private boolean retainingConfig;
    SeekBar seekBar;
    TextView timeView;
    private TextView titleView;
    private ImageView artView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Last text passed to setTitleText, kept even when no title view exists; the receivers compare
     * it with the no-track string.
     */
    String statusText;

    private Radio28680$AudioServiceReceiver audioServiceReceiver;
    private Radio28680$SetRingtoneReceiver ringtoneReceiver;
    private Radio28680$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created with the activity, so runnables posted to it from the track info paths run on the
     * thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Reused by showMessage so that a new message replaces the text of the toast already on
     * screen.
     */
    private Toast toast = null;

    /**
     * Connection passed to bindService in onStart and playTrack and to unbindService in onStop.
     */
    private ServiceConnection audioConnection = new PlayerServiceConnection2(this);
    private ServiceConnection playlistConnection = new CacheServiceConnection3(this);
    /**
     * bindRequested blocks a second bindService while a bind is under way; onStop clears both
     * flags after unbinding.
     */
    boolean bound = false;
    private boolean bindRequested = false;
    boolean cacheBound;
    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * Each flag decides whether the matching context menu entry is added and whether its action
     * runs.
     */
    private boolean canSetRingtone = false, canSetNotification = false, canSetAlarm = false;
    private boolean canShare = true;
    private boolean hasShareAction = false;
    boolean skipAnimation = false;
    /**
     * Blinks the time view while playback is paused; startTimeBlink and stopTimeBlink control it.
     */
    PeriodicTask ticker = new PeriodicTask(new ViewBlinkRunnable(this));
    /**
     * Posted on the time view one second after updateNowPlaying finds the service playing.
     */
    Runnable positionUpdater = new ProgressUpdateRunnable2(this);
    private CacheSyncTask4 loadTask;
    /**
     * Track info task that is running, kept so that onDestroy can cancel it.
     */
    Cancelable currentTask;
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Holds -1 until onCreate resolves the theme; onStart and the share text read it.
     */
    int themeId = -1;

    /**
     * Inflates the player controls, wires the buttons and the action bar, and restores the dialog,
     * title and refresh state from a saved bundle. Then it obtains the playlist: an expandable one
     * is loaded through the playlist manager, any other is built at once from the resource arrays,
     * and if the manager is already busy only the refresh flags are recomputed. The order matters:
     * needsSync must be set before refreshList runs so that a fresh create can start track 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
        if(playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout root.
            playerStub.setInflatedId(-1);
            View v4 = playerStub.inflate();
            if(v4 == null)
                playerStub.setVisibility(View.GONE);
            else {
                TextView tview = (TextView)v4.findViewById(R.id.track_title);
                if(tview !=null) {
                    try {
                        // If parsing throws IllegalArgumentException, the title keeps the color
                        // from its layout.
                        tview.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e) { }
                }
            }
        }

        // Each button is looked up only if not yet set; updatePlayPauseButtons repeats the same
        // lazy lookup.
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);

        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);

        if(stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null) stopButton.setOnClickListener(this);

        // The theme id is resolved only once and is then reused by onStart and the share text.
        if(themeId == -1) themeId = UiHelper.getThemeId(this);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            UiHelper.setupActionBar(actionBar, false, helper.resolve(this, "button_grid"));
            UiHelper.setActionBarTheme(actionBar, themeId);
        }

        ListView lv = getListView();
        registerForContextMenu(lv);

        View frosting = findViewById(R.id.background_frosting);
        if(frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored if a fetch was pending or dialog 2 was showing
            // when the state was saved.
            restoringTrackInfo = pendingTrack != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again and also stored back into statusText.
            if(statusText != null) setTitleText(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        // A recreated activity does not auto-start track 0; only a create without saved state
        // does.
        boolean doSync = (savedInstanceState == null);
        needsSync = doSync;

        // The playlist is set up here only when the manager is not already loading or expanding;
        // otherwise its result arrives later through the playlist receiver.
        if(!Radio28680_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio28680_track_types,
                R.array.Radio28680_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the maximum age passed to the manager for a normal
                // start. A maximum age of 0 is passed when track info is showing or being
                // restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A playlist that cannot be expanded is built in place with its tracks, so
                // refreshList can show it at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                playlist = expander
                    .setFolder("Radio28680/radio_playlist_257528_271569_28680")
                    .setTracks(this,
                        R.array.Radio28680_track_files,
                        R.array.Radio28680_track_titles,
                        R.array.Radio28680_track_descriptions,
                        R.array.Radio28680_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistOrder())
                    .setRepeatMode(RepeatMode.OFF)
                    .setOwner(getClass().getName()).build();
                refreshList(lv);
            }
        }
        else {
            // Refresh flags are recomputed only for a fresh create; a recreated activity already
            // restored them from the bundle.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio28680_track_types,
                    R.array.Radio28680_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the menu does not exist yet, showRefreshProgress defers the spinner through
            // progressPending.
            if(Radio28680_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsFacade.showInterstitial(this);

        AppInitializer.initialize(this);
    }

    /**
     * Stores the text in statusText before touching any view, so the text is kept for saving and
     * comparison even with no title view. The view is looked up lazily because onStop and
     * playTrack clear the reference.
     */
    void setTitleText(String text) {
        statusText = text;

        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(text);
    }

    /**
     * Looks up the time view lazily and ignores the text when the layout has no such view.
     */
    void setTimeText(String text) {
        if(timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);
        if(timeView != null)
            timeView.setText(text);
    }

    /**
     * Builds the listening_to text for an item. An empty title falls back to the URI, or to an
     * empty name when the URI is empty too. With a title, the title is followed by the title,
     * album and artist in parentheses: for title "A", album "B" and no artist, the result is "A
     * (A, B)". When the item hasName, its URI is added after a space. A null item gives an empty
     * track name.
     */
    private final String describeTrack(AudioItem audioItem) {
        String result;
        String track;
        if(audioItem != null) {
            String contentBody;
            contentBody = audioItem.getTitle();
            track = contentBody;
            if(contentBody == null || contentBody.length() <= 0) {
                contentBody = audioItem.getUri();
                if(contentBody != null && contentBody.length() > 0)
                    track = audioItem.getUri();
                else
                    track = "";
            }
            else {
                String trackTitle = audioItem.getTitle();
                String trackAlbum = audioItem.getAlbum();
                String trackArtist = audioItem.getArtist();

                boolean hasTrackTitle = trackTitle != null && trackTitle.length() > 0;
                boolean hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;

                if(hasTrackTitle || hasTrackAlbum || hasTrackArtist) {
                    track += " (";
                    if(hasTrackTitle) {
                        track += trackTitle;
                        if(hasTrackAlbum)
                            track += ", " + trackAlbum;
                        if(hasTrackArtist)
                            track += ", " + trackArtist;
                    }
                    else if(hasTrackAlbum) {
                        track += trackAlbum;
                        if(hasTrackArtist)
                            track += ", " + trackArtist;
                    }
                    else if(hasTrackArtist)
                        track += trackArtist;
                    track += ")";
                }

                if(audioItem.hasName()) {
                    String recordingTitle;
                    recordingTitle = audioItem.getUri();

                    if(track.length() > 0)
                        track += " ";
                    track += recordingTitle;
                }
            }
        }
        else
            track = "";

        // The track text fills the format argument of listening_to, even when it is empty.
        result = getString(R.string.listening_to, track);
        return result;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the item is not a live stream. For the ringtone type it also checks that the device has
     * a phone radio. It then passes the item, the playlist folder and the type to
     * SetRingtoneService. Each failed check shows a long toast instead.
     */
    private void setAsRingtone(int itemIndex, int type) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem audioItem = null;
                if(playlist.isValidIndex(itemIndex))
                    audioItem = playlist.getItem(itemIndex);
                if(audioItem != null) {
                    if(audioItem.getSource().isLive()) {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream,
                            typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean phoneSupportsCalls = false;

                        // A missing TelephonyManager counts as a device without calls.
                        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        if(tm != null) {
                            int phoneType = tm.getPhoneType();
                            phoneSupportsCalls = phoneType != TelephonyManager.PHONE_TYPE_NONE;
                        }

                        // Notification and alarm sounds need no telephony; only the ringtone type
                        // is refused on devices without calls.
                        if(phoneSupportsCalls || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
                            service.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            service.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(service);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage,
                typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are accepted, and those are the only values
     * passed here; any other type throws.
     */
    private String getRingtoneTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * mode starts as null, so the fallback chain always runs: the activity's playlist, then the
     * service, then SEQUENTIAL. The saved PLAYLIST_MODE preference is not read here.
     */
    final PlaylistMode getPlaylistOrder() {
        PlaylistMode mode;
        mode = null;
        if(mode == null) {
            if(playlist != null)
                mode = playlist.getPlaylistMode();
            else if(audioService != null)
                mode = audioService.getPlaylistMode();
            else
                mode = PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Null or empty messages are ignored; the single toast is created on first use and then
     * reused.
     */
    private void showMessage(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which can be
     * different objects, then saves the mode name under PLAYLIST_MODE. A null or empty
     * toastMessage shows nothing, which is how the menu items call it.
     */
    private void setPlaylistOrder(PlaylistMode mode, String toastMessage) {
        if(playlist != null)
            playlist.setPlaylistMode(mode);
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(currentPlaylist != null)
            currentPlaylist.setPlaylistMode(mode);
        SharedPreferences sp = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if(spe != null) {
                spe.putString("PLAYLIST_MODE",
                    mode.name());
                // commit writes synchronously, so the saved value is in place before the method
                // returns.
                spe.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
            showMessage(toastMessage);
    }

    /**
     * Sets the mode on the service and on the activity's playlist and saves it under REPEAT_MODE,
     * the key that the repeat indicator in onClick reads back to choose the next mode.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.setRepeatMode(mode);
        SharedPreferences sp = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if(spe != null) {
                spe.putString("REPEAT_MODE",
                    mode.name());
                spe.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
            showMessage(toastMessage);
    }

    /**
     * Acts only when the service plays this playlist. The title is refreshed only when titleView
     * is null, which happens after onStop or playTrack. A position of -1 shows 0:00, and a service
     * without a current track also shows 0:00. While playing, positionUpdater is posted once, one
     * second later, on the time view.
     */
    final void updateNowPlaying() {
        if(audioService != null) {
            if(isPlayingPlaylist()) {
                if(audioService.hasCurrentTrack()) {
                    if(titleView == null)
                        setTitleText(audioService.getNowPlayingText());
                    int millis = audioService.getPosition();
                    if(millis != -1)
                        setTimeText(TimeFormatter.format(millis));
                    else
                        setTimeText("0:00");
                    boolean playing = audioService.isPlaying();
                    if(playing) {
                        if(timeView != null)
                            timeView.postDelayed(positionUpdater, 1000L);
                    }
                }
                else
                    setTimeText("0:00");
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Shows the pause button while this playlist is playing, the play button otherwise.
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the cached path for that
     * URI exists on disk.
     */
    boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getCachedPath(uri)).exists();
    }

    /**
     * Selects the index in the playlist, hands the playlist to the service and sends a play intent
     * with TRACK_INDEX. The item is read from the list adapter, so the index must be a valid
     * adapter position. Nothing is sent without a service. Clearing titleView lets
     * updateNowPlaying set the title again. If not bound, the same intent is used to bind;
     * otherwise the display is refreshed at once.
     */
    private void playTrack(int index) {
        if(playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoPlay(false);

                Intent play = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                play.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);
                startService(play);

                titleView = null;

                if(!bound) {
                    bindRequested = true;
                    bindService(play, audioConnection, BIND_AUTO_CREATE);
                }
                else updateNowPlaying();
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into it. It then
     * restores the first visible row and its pixel offset from the listIndex and listTop values
     * written by savePlaybackPosition. A null ListView makes the whole call do nothing, including
     * the sync below.
     */
    void refreshList(ListView lv) {
        if(lv != null) {
            if(getListAdapter() == null)
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28680));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if(sp != null) {
                int idx = sp.getInt("listIndex", 0);
                int top = sp.getInt("listTop", 0);
                getListView().setSelectionFromTop(idx, top);
            }

            // On the first sync after a fresh create, track 0 starts if the service is stopped, or
            // if it is paused on another playlist. needsSync is only cleared when both playlist and
            // service exist, so a later call can still perform the sync.
            if(needsSync && playlist != null && audioService != null) {
                // True when the service already holds this playlist's content; a paused service on
                // this same playlist is left as it is.
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(0);
                needsSync = false;
            }
        }
    }

    // Hands the new playlist to the service, keeping its current track selected when possible.
    void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            // When the service has no playlist, the new one is installed without any index or
            // state sync.
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // The current index is carried over only when the service's playlist is not the
                // activity's playlist but matches the new one. The service index is kept if it
                // still holds the playing item. For example, index 4 still holding the playing
                // item gives newPlaylist index 4; if it does not, the item is searched in
                // newPlaylist by item and then by URI.
                if(!servicePlaylist.sameAs(playlist)) {
                    // A service playing different content is left alone, and the new playlist is
                    // not handed to it.
                    if(!servicePlaylist.matches(newPlaylist))
                        return;
                    int pos = servicePlaylist.getCurrentIndex();
                    if(pos == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null) {
                            pos = newPlaylist.indexOf(audioItem);
                            if(pos == -1)
                                pos = newPlaylist.indexOf(audioItem.getUri());
                        }
                        else
                            pos = -1;
                    }
                    // A position of -1 or one out of range leaves newPlaylist's own index
                    // unchanged.
                    if(newPlaylist.isValidIndex(pos))
                        newPlaylist.setCurrentIndex(pos);
                }
                // The service's player state is copied whenever the service had a playlist.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Builds a playlist with the folder, order and repeat settings but no tracks, publishes it as
     * the manager's current playlist and starts EXPAND with the resource array ids, the JSON file
     * name and SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED. If the builder
     * returns null, a toast is shown and the existing playlist is redrawn.
     */
    final void expandPlaylist() {
        Intent launchIntent = new Intent(
            "quavonix.croatia.radio.ws.Radio28680.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio28680_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist newPlaylist = expander
            .setFolder("Radio28680/radio_playlist_257528_271569_28680")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistOrder())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(getClass().getName()).build();

        if(newPlaylist != null) {
            // The manager reads the playlist from this static slot rather than from the intent, so
            // it must be set before startService.
            Radio28680_PlaylistManager.setCurrentPlaylist(newPlaylist);

            launchIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio28680_track_files);
            launchIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio28680_track_titles);
            launchIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio28680_track_descriptions);
            launchIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio28680_track_types);
            launchIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
                "Radio28680_playlist.json");
            launchIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

            startService(launchIntent);
            showRefreshProgress();
        }
        else {
            String msg = getString(R.string.unable_to_expand_playlist);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

            ListView lv = getListView();
            refreshList(lv);
        }

    }

    /**
     * The playlist goes to the manager through its static current playlist, which is set just
     * before the SAVE intent starts, under the same file name that loadPlaylist reads.
     */
    final void savePlaylist() {
        Intent launchIntent = new Intent(
            "quavonix.croatia.radio.ws.Radio28680.PlaylistManager.action.SAVE",
            null,
            this,
            Radio28680_PlaylistManager.class);
        launchIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
            "Radio28680_playlist.json");
        Radio28680_PlaylistManager.setCurrentPlaylist(playlist);
        startService(launchIntent);
    }

    /**
     * Asks the manager to load the saved JSON, passing the maximum age in milliseconds; the
     * playlist receiver handles the outcome as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent launchIntent = new Intent(
            "quavonix.croatia.radio.ws.Radio28680.PlaylistManager.action.LOAD",
            null,
            this,
            Radio28680_PlaylistManager.class);
        launchIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
            "Radio28680_playlist.json");
        launchIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(launchIntent);
    }

    /**
     * Saves the list's first visible position and the pixel top of its first child (0 when the
     * list has no children), which refreshList reads back. With a playlist, it also saves the
     * player state name and the current track index.
     */
    private void savePlaybackPosition() {
        int firstVisibleItem = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int firstChildTop = (firstChild == null ? 0 : firstChild.getTop());
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if(spe != null) {
                spe.putInt("listIndex", firstVisibleItem);
                spe.putInt("listTop", firstChildTop);
                if(playlist != null) {
                    spe.putString("playerState", playlist.getPlayerState().name());
                    spe.putInt("currentTrack", playlist.getCurrentIndex());
                }
                spe.commit();
            }
        }
    }

    /**
     * False when either the service or the playlist is missing, which is the guard most display
     * updates rely on.
     */
    final boolean isPlayingPlaylist() {
        boolean playingPlaylist;
        playingPlaylist =
            (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
        return playingPlaylist;
    }

    /**
     * Uses the service's now-playing text when the service has a current track, ignoring text that
     * is empty or equals the no-track string, and adds the current item's URI when it hasName.
     * Without a current service track, it describes the playlist's current item if one is
     * selected. Any empty result falls back to listening_to with the station name. The text is
     * sent as a plain-text ACTION_SEND.
     */
    private Intent buildShareIntent() {
        String statusMsg = "";
        if(audioService != null && audioService.hasCurrentTrack()) {
            String songTitle = audioService.getNowPlayingText();
            if(songTitle == null || songTitle.length() <= 0 || songTitle.equals(getString(R.string.no_track)))
                statusMsg = "";
            else {
                statusMsg = getString(R.string.listening_to, songTitle);
            }

            AudioItem ai = audioService.getCurrentItem();
            if(ai != null && ai.hasName()) {
                String recordingTitle;
                recordingTitle = ai.getUri();

                if(statusMsg.length() > 0)
                    statusMsg += " ";
                statusMsg += recordingTitle;
            }
        }
        else {
            if(playlist != null) {
                if(playlist.getCurrentIndex() != -1)
                    statusMsg = describeTrack(playlist.getCurrentItem());
                else statusMsg = "";
            }
            else statusMsg = "";
        }

        if(statusMsg.length() == 0)
            statusMsg = getString(R.string.listening_to,
                UiHelper.getStationName(this, themeId));

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, statusMsg);

        return sendIntent;
    }

    /**
     * Does nothing until the time view has been looked up; after stopping the ticker it makes the
     * time visible.
     */
    void stopTimeBlink() {
        if(ticker != null && timeView != null) {
            ticker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    void startTimeBlink() {
        if(ticker != null)
            ticker.start();
    }

    /**
     * Looks up the seek bar lazily, since onStop clears the reference, and resets both the bar and
     * the time text to zero.
     */
    void resetProgress() {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    // The flags and resets the helpers read through the class: the connection's pending sync
    // plays track 0 once, and a finished or failed track-info fetch drops its item and task.
    static boolean syncPlaybackState() {
        return true;
    }

    /**
     * Always returns false.
     */
    static boolean getSavedIndex() {
        return false;
    }

    /**
     * Starts track 0 for the pending sync.
     */
    static void performPendingSync(Radio28680 radio) {
        radio.playTrack(0);
    }

    /**
     * Clears needsSync so refreshList does not start track 0 again; it always returns false.
     */
    static boolean refreshPlaylistView(Radio28680 radio) {
        radio.needsSync = false;
        return false;
    }

    /**
     * Drops the pending background job; it always returns null.
     */
    static BackgroundJob onCacheDisconnected(Radio28680 radio) {
        radio.pendingAction = null;
        return null;
    }

    /**
     * Forgets the item whose info was being fetched; it always returns null.
     */
    static AudioItem clearTrackInfoTask(Radio28680 radio) {
        radio.pendingTrack = null;
        return null;
    }

    /**
     * Forgets the track info task without cancelling it; it always returns null.
     */
    static Cancelable resetTrackInfoState(Radio28680 radio) {
        radio.currentTask = null;
        return null;
    }

    /**
     * Resets the saved dialog scroll offset to 0 and returns 0.
     */
    static int applyTrackInfoViews(Radio28680 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Inflates the radio menu and then the default menu. The share item is removed unless
     * hasShareAction is true. The refresh item is kept only when needRefreshAction is true, and a
     * spinner deferred by progressPending is applied as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(hasShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                ShareActionProvider shareProvider =
                    (ShareActionProvider)shareItem.getActionProvider();
                shareProvider.a("share_history.xml");
                // The share intent is built now, so it reflects the track playing when the menu is
                // created.
                Intent shareIntent = buildShareIntent();
                shareProvider.a(shareIntent);
            }
        }
        else
            menu.removeItem(R.id.share);

        inflater.inflate(R.menu.default_options_menu, menu);

        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending)
                showRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        AdsFacade.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and sends the current index, or 0 without a playlist,
     * with PLAYER_TYPE 3. Pause and stop go straight to the service. Previous and next go to the
     * service while it plays this playlist; otherwise they only move the local selection and
     * redraw the list. The indicator boxes toggle shuffle and cycle the repeat mode.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent play = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    play.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    play.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
                    startService(play);
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if(id == R.id.stop) {
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if(id == R.id.prev) {
                if(isPlayingPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if(playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.next) {
                if(isPlayingPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if(playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as shuffled, so this press turns shuffle
                // off.
                if(getPlaylistOrder() == PlaylistMode.SEQUENTIAL)
                    setPlaylistOrder(PlaylistMode.SHUFFLE, "Shuffle is on.");
                else
                    setPlaylistOrder(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
            }
            else if(id == R.id.indicator_repeat_box) {
                // Reads the saved mode, defaulting to OFF, and cycles OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF. valueOf throws if the saved name is not a
                // RepeatMode.
                RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch(repeatMode) {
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
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Negative indexes are ignored; the click is still passed to the superclass.
        int index = listOffset + position;

        if(index >= 0)
            playTrack(index);

        super.onListItemClick(list, view, position, id);
    }

    /**
     * Items that set complete are consumed here. The shuffle items apply their mode but still fall
     * through to UiHelper and the superclass to decide whether they count as handled. The repeat
     * items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        boolean complete = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // This item always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                complete = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    complete = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    complete = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    complete = true;
                }
                break;
            case R.id.share:
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                complete = true;
                break;
            case R.id.refresh:
                // The list position is saved first so that refreshList can restore it after
                // PLAYLIST_EXPANDED redraws the list.
                savePlaybackPosition();
                expandPlaylist();
                complete = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                complete = true;
                break;
        }
        if(complete || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item))
            handled = true;
        return handled;
    }

    /**
     * The item id carries the list position given in onCreateContextMenu, and listOffset turns it
     * into a playlist index; the group id selects the action. Unknown groups go to the superclass.
     * Every known group reports handled, even when a missing playlist, service or flag made it do
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int actualIndex = item.getItemId();
        if(actualIndex != -1) {
            int index = listOffset + actualIndex;
            switch(item.getGroupId()) {
                case 14: {
                    // "Play"
                    playTrack(index);
                }
                    break;
                case 1: {
                    // "Set As Ringtone"
                    if(canSetRingtone) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                    break;
                case 2: {
                    // "Set As Notification Sound"
                    if(canSetNotification) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                    break;
                case 3: {
                    // "Set As Alarm Sound"
                    if(canSetAlarm) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                }
                    break;
                case 4: {
                    // Share
                    Intent intent = null;
                    // The share text is built with describeTrack, with the station name as the
                    // fallback when it is empty.
                    if(canShare) {
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if(audioItem != null) {
                                String statusMsg = describeTrack(audioItem);

                                if(statusMsg.length() == 0)
                                    statusMsg = getString(R.string.listening_to,
                                        UiHelper.getStationName(this, themeId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, statusMsg);
                            }
                            else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                    break;
                case 6: {
                    // "Track Info"
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            audioItem.getSource().isLive();
                            pendingTrack = audioItem;
                            // Dialog 3 starts the fetch in onPrepareDialog from pendingTrack, so
                            // the item must be stored before the dialog is shown.
                            showDialog(3);
                        }
                    }
                }
                    break;
                case 11:
                    // "Download and play"
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            // Live streams and items that cannot be downloaded are skipped. A
                            // bound cache service is called directly; otherwise a DOWNLOAD intent
                            // starts AudioCacheService with AUTOPLAY set to match the direct call.
                            if(audioItem.isDownloadable() && !audioItem.getSource().isLive()) {
                                if(cacheService != null) {
                                    cacheService.download(audioItem.getUri(), false, true);
                                }
                                else {
                                    Intent intent = new Intent(
                                        "quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12: {
                    // "Download"
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            if(audioItem.isDownloadable() && !audioItem.getSource().isLive()) {
                                if(cacheService != null) {
                                    cacheService.download(audioItem.getUri(), false, false);
                                }
                                else {
                                    Intent intent = new Intent(
                                        "quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                    break;
                case 13: {
                    if(playlist != null) {
                        // Cancelling needs the bound cache service; unlike download and delete,
                        // there is no intent fallback.
                        if(cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if(audioItem != null) {
                                cacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                }
                    break;
                case 18: {
                    // "Save to On Device"
                    if(audioService != null && playlist != null) {
                        boolean error = true;
                        // The current track means this playlist is the one the service holds and
                        // the index is its current one.
                        boolean currentTrack = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                        // For the current track, the service position is reset as well. When the
                        // track is not current and no cache service is bound, error stays true and
                        // the list is not redrawn.
                        if(currentTrack) {
                            error = false;

                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if(cacheService != null) {
                                cacheService.putInt(playlist.getUri(index), 0);
                                error = false;
                            }
                        }
                        else if(cacheService != null) {
                            cacheService.putInt(playlist.getUri(index), 0);
                            error = false;
                        }
                        if(!error) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                    break;
                case 17: {
                    // "Stop"
                    if(audioService != null && playlist != null) {
                        // Stop and pause act only on the current track of the playlist the service
                        // is playing; other rows are ignored.
                        boolean currentTrack = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                        if(currentTrack) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                    break;
                case 16: {
                    // "Pause"
                    if(audioService != null && playlist != null) {
                        boolean currentTrack = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                        if(currentTrack) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                    break;
                case 15:
                    playTrack(index);
                    break;
                case 19:
                    // "Remove from Cache"
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            if(cacheService != null) {
                                cacheService.deleteItem(audioItem.getUri());
                            }
                            else {
                                Intent intent = new Intent(
                                    "quavonix.croatia.radio.ws.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Entries use info.position as their item id, and onContextItemSelected adds listOffset back.
     * No entries are added for an invalid index. Only track info, the three sound types and share
     * are added here, each share or sound entry gated by its flag. Track info is offered only for
     * a non-null item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = info.position + listOffset;
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if(audioItem != null) {
                String songTitle = audioItem.getTitle();
                menu.setHeaderTitle(songTitle);
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if(canSetRingtone)
                menu.add(1, info.position, 0,	R.string.audio_context_menu_ringtone);
            if(canSetNotification)
                menu.add(2, info.position, 0,	R.string.audio_context_menu_notification_sound);
            if(canSetAlarm)
                menu.add(3, info.position, 0,	R.string.audio_context_menu_alarm_sound);
            if(canShare)
                menu.add(4, info.position, 0,	R.string.audio_context_menu_share);
        }
    }

    // Dialog 2 shows the track info, dialog 3 is shown while it is being fetched.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 0:
                dialog = AboutDialogs.create2(this);
                break;
            case 2:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                    .setOnCancelListener(new DialogCancelListener(this))
                    .create();
                break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog is handled by TaskCancelListener.
                progress.setOnCancelListener(new TaskCancelListener(this));
            }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, nothing is filled unless showingTrackInfo is true. The title falls back to
     * track_has_no_title, and each other field's heading, rule and text are shown only for a
     * non-empty value. For dialog 3, a fetch for pendingTrack starts, chosen by the item's source.
     * The task is stored in currentTask so that onDestroy can cancel it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if(artistLine != null) artistLine.setVisibility(View.GONE);
                    if(artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if(albumLine != null) albumLine.setVisibility(View.GONE);
                    if(albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if(yearLine != null) yearLine.setVisibility(View.GONE);
                    if(yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(sv != null)
                            sv.post(new ScrollToBottomRunnable(this, sv));
                    }
                }
                else {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3) {
            AudioItem audioItem = pendingTrack;
            if(audioItem != null) {
                // Live streams are fetched by URI through UrlLoadTask with RadioStreamInfoHandler.
                if(audioItem.getSource().isLive()) {
                    pendingTrack = audioItem;
                    RadioStreamInfoHandler callback = new RadioStreamInfoHandler(this, audioItem);
                    UrlLoadTask task = new UrlLoadTask(callback);
                    currentTask = task;
                    task.execute(new String[] { audioItem.getUri() });
                }
                else {
                    pendingTrack = audioItem;
                    TrackInfoHandler callback = new TrackInfoHandler(this, audioItem);
                    // Asset items are read through MetadataTask from an asset file descriptor;
                    // other items use StreamLoadTask with the URI.
                    if(audioItem.isAsset()) {
                        MetadataTask task = new MetadataTask(callback);
                        currentTask = task;
                        try {
                            String fileName = audioItem.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // Folder "F" and file "a.mp3" give "F/a.mp3"; a null or empty folder
                            // uses the file name alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;
                            if(handler != null)
                                handler.post(new ResetDisplayRunnable(this, audioItem));
                        }
                    }
                    else {
                        StreamLoadTask task = new StreamLoadTask(callback);
                        currentTask = task;
                        task.execute(new String[] { audioItem.getUri() });
                    }
                }
            }
            else if(handler != null)
                handler.post(new TrackInfoErrorRunnable2(this));
        }
    }

    /**
     * If the menu has not created refreshItem yet, progressPending records the request so that
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        if(refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else progressPending = true;
    }

    /**
     * progressPending is cleared even without a menu item, so a spinner requested earlier is not
     * shown afterwards.
     */
    final void hideRefreshProgress() {
        if(refreshItem != null)
            refreshItem.setActionView(null);
        progressPending = false;
    }

    /**
     * Stops the blink, cancels any track info task, drops pendingTrack and the service reference,
     * and clears the album art drawables.
     */
    @Override
    protected void onDestroy() {
        AdsFacade.onActivityPaused(this);

        super.onDestroy();
        ticker.stop();

        if(currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;

        audioService = null;

        if(artView != null) {
            artView.setImageDrawable(null);
            artView.setBackgroundDrawable(null);
            artView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected  void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is applied in onResume, once the list has been refilled.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: status EXPANDED expands again, and
        // status SAVED reloads the file.
        if(playlistExpandable) {
            AdsFacade.isEnabled();

            PlaylistStatus status = Radio28680_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                // Only auto-refresh once a day...
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                // 24 * 60 * 60 * 1000 is 86400000, small enough for int arithmetic before it is
                // widened, and the same age used by onCreate.
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(listState != null) {
            // Cleared after use so that later resumes do not jump back to an old scroll position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        AdsFacade.onActivityResumed(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        AdsFacade.release();
        AdsFacade.resume(this);
        super.onPause();

        // The list position is saved on every pause, so refreshList restores it even after the
        // activity is recreated.
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * Writes the keys that onCreate and onRestoreInstanceState read back. GettingTrackInfo is
     * written only while a fetch is pending, and the dialog's scroll offset is read from its view
     * only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();

        outState.putParcelable("listState", listState);

        if(pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once with PLAYER_TYPE 3, guarded by bindRequested. It then registers
     * the audio, ringtone and playlist receivers as not exported, so they get only this app's
     * broadcasts, each only if not already registered, and refreshes the now-playing display.
     */
    @Override
    protected void onStart() {
        super.onStart();

        AdsFacade.dismissAd(this);

        UiHelper.updateActionBar(getSupportActionBar(), themeId);

        // The player type is read from preferences on every start.
        playbackSource = PodcastPreferences.getPlayerType(this);

        if(!bound && !bindRequested) {
            bindRequested = true;
            Intent start = new Intent("quavonix.croatia.radio.ws.audio.action.START", null,
                this, AudioService.class);
            start.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(start, audioConnection, BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio28680$AudioServiceReceiver(this);
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio28680$SetRingtoneReceiver(this);
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "quavonix.croatia.radio.ws.Radio28680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28680.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio28680$PlaylistManagerReceiver(this);
            if(playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
        }

        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding.
        if(playlistExpandable && !Radio28680_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinding happens only after a bind has completed; bindRequested is cleared together
        // with bound.
        if(bound) {
            unbindService(audioConnection);
            bound = false;
            bindRequested = false;
        }
        
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are cleared so that they are looked up again after a restart, which also
        // lets updateNowPlaying refresh the title.
        titleView = null;

        seekBar = null;

        // Also clears progressPending, so a spinner request does not outlive the visible period.
        hideRefreshProgress();

        AdsFacade.stop();
    }
}
