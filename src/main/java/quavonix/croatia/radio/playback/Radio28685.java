/*
 * List screen for a station playlist that controls a bound audio service and talks to a playlist
 * manager service. onCreate either builds a fixed playlist from resource arrays or, for an
 * expandable playlist, asks the manager to load a saved JSON copy and then waits for its
 * broadcasts. onStart binds the audio service and registers three receivers, and onStop undoes
 * both. Fields such as playlist, audioService, seekBar, timeView and statusText are shared with
 * the receivers and callbacks through the static accessors at the end. Header buttons, the context
 * menu and the options menu become intents sent to the audio, cache, ringtone or manager services.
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

public class Radio28685 extends SherlockListActivity implements View.OnClickListener 
{
  private static boolean debugEnabled = true;
  private static ActionBarStyler styleResolver = new ActionBarStyler();

  /**
   * Created on the thread that builds the activity; onPrepareDialog uses it to post the track-info
   * error and no-item runnables.
   */
  private final Handler handler = new Handler();
  
  /**
   * Dialog ids. onCreateDialog switches on the literals 2 and 3, so these values must stay equal
   * to those cases.
   */
  private static final int PROGRESS_DLG_ID = 3;
  private static final int INFO_DLG_ID = 2;
  // Seek bar:
  SeekBar seekBar;

  // Header view (controls):
  private TextView titleView;
  private ImageView albumArtView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  TextView timeView;
  /**
   * Last text passed to setTrackTitle. It is saved in the instance state, and the receivers
   * compare it with the no-track string to decide whether to blank the title.
   */
  String statusText;
  /**
   * Offset added to every list position to get a playlist index in the menu and click handlers.
   */
  private int headerCount;
  /**
   * Set when the refresh spinner is requested before the refresh menu item exists;
   * onCreateOptionsMenu shows the spinner once the item is created.
   */
  private boolean progressPending;
  /**
   * Decides whether the refresh item stays in the options menu; it is set true only when the
   * playlist is expandable.
   */
  private boolean refreshNeeded;
  private MenuItem refreshItem;
  /**
   * Recomputed from the track-type and file arrays in onCreate, and kept across recreation through
   * the instance state.
   */
  private boolean playlistExpandable;

  // Dialog views:
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, written to the instance state.
   */
  int trackInfoScrollY;
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * Running metadata lookup for pendingItem; onDestroy cancels it and clears pendingItem.
   */
  Cancelable infoTask;
  AudioItem pendingItem;
  /**
   * Restored in onCreate; a pending lookup or an open info dialog makes the initial playlist load
   * use a maximum age of 0.
   */
  boolean showingTrackInfo;

  // Receivers:
  private Radio28685$AudioServiceReceiver audioReceiver;
  private Radio28685$SetRingtoneReceiver ringtoneReceiver;
  private Radio28685$PlaylistManagerReceiver playlistReceiver;

  // Async tasks:
  private BackgroundTask backgroundTask;

  // Context menu and share options:
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareVisible = false;

  // Service and playlist:
  private ServiceConnection audioConnection = new AudioServiceConnection3(this);
  private ServiceConnection cacheConnection = new CacheServiceConnection5(this);
  /**
   * Restarted by the receivers while the service is paused and stopped in every other player state
   * and in onDestroy.
   */
  PeriodicTask progressTimer = new PeriodicTask(new ProgressCallback(this));
  AudioService audioService;
  AudioCacheService cacheService;
  Playlist playlist;
  private PlayerType playerType = PlayerType.STREAM;

  // Misc.:
  private Parcelable listState;
  private Toast statusToast = null;
  int actionBarTheme = -1; // -1 means auto-detect
  /**
   * serviceBound marks a live binding. bindRequested stops onStart from binding a second time
   * while a bind is still pending; onStop clears both.
   */
  boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean configChanging;
  boolean loadPending = false;
  boolean ready;
  /**
   * True only on a fresh launch; bindListAdapter uses it to auto-play once and then clears it.
   */
  boolean initialLoad;
  Runnable positionUpdater = new PositionUpdater(this);

  AudioCache retainedState;

  // Playlist manager:
  private static final String FILENAME = "Radio28685_playlist.json";
  /**
   * 1000 × 60 × 60 × 24 = 86,400,000 ms. It is sent to the manager as the maximum age of the saved
   * playlist file.
   */
  private static final long MAX_AGE = 1000L * 60 * 60 * 24; // 24 hours

  //
  // Lifecycle
  //

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    TextView tv;
    View frosting, view;

    // Restores saved dialog and title state, wires the header buttons and action bar, and then
    // gets a playlist: it waits for a manager already in progress, asks the manager to load an
    // expandable playlist, or builds the fixed playlist at once.
    super.onCreate(savedInstanceState);

    setContentView(R.layout.audio_list);

    ViewStub music_controls = (ViewStub)findViewById(R.id.music_controls);
    if (music_controls != null) {
      music_controls.setLayoutResource(R.layout.radio_controls);
      // An inflated id of -1 leaves the inflated root with the id from its own layout.
      music_controls.setInflatedId(-1);
      view = music_controls.inflate();

      if (view == null) {
        // Hide the view stub if play controls can't be found.
        music_controls.setVisibility(View.GONE);
      } else {
        tv = (TextView)view.findViewById(R.id.track_title);
        if (tv != null) {
          // A parse failure is ignored, which leaves the layout's own text color.
          try { tv.setTextColor(ColorParser.parse("#bebebe")); }
          catch (IllegalArgumentException e) { }
        }
      }
    }

    // Buttons are looked up once and cached; updatePlayButtons looks them up again if they are
    // still null.
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);
    
    if (actionBarTheme == -1) actionBarTheme = UiHelper.getThemeId(this);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      UiHelper.setupActionBar(actionBar, false, styleResolver.resolve(this, "button_grid"));
      UiHelper.setActionBarTheme(actionBar, actionBarTheme);
    }

    ListView listView = getListView();
    registerForContextMenu(listView);

    frosting = findViewById(R.id.background_frosting);
    if (frosting != null) frosting.setBackgroundColor(0x7f333333);

    boolean wasShowing = false;

    // State restored here lets a pending or open track info dialog and the title text survive
    // recreation.
    if (savedInstanceState != null) {
      // Restore the saved state:
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // wasShowing marks a metadata lookup that was still in progress when the state was saved.
      if (pendingItem != null) wasShowing = true;

      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // With no saved state this is a fresh launch, so bindListAdapter may auto-play; a recreated
    // activity never does.
    initialLoad = savedInstanceState == null;

    // While the manager is still working, no new request is made; a later PLAYLIST_LOADED or
    // PLAYLIST_EXPANDED broadcast delivers the playlist to the receiver.
    if (Radio28685_PlaylistManager.isLoadingOrExpanding(this)) {
      // The playlist is currently loading or expanding.
      // Show the progress indicator and "wait" for a playlist broadcast message.
      if (savedInstanceState == null) {
        // If the activity has just been launched, assume there will be a refresh:
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio28685_track_types, R.array.Radio28685_track_files);
        this.refreshNeeded = playlistExpandable;
      }

      // Show an indicator if the playlist is currently expanding:
      if (Radio28685_PlaylistManager.isExpanding(this)) {
        // If the refresh menu item does not exist yet, this only sets progressPending.
        showRefreshProgress();
      }
    } else {
      // The playlist is not currently loading or expanding.
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio28685_track_types,
          R.array.Radio28685_track_files);
      if (this.playlistExpandable) {
        // Expandable playlist:
        this.refreshNeeded = true;

        // An open or pending info dialog gives maxAge 0; otherwise MAX_AGE is used. For example,
        // recreation while the dialog is up sends 0.
        long maxAge = wasShowing || showingTrackInfo ? 0L : MAX_AGE;
        loadPlaylist(maxAge);
      } else {
        // Statically-defined playlist:
        playlist = new PlaylistExpander(this)
            .setFolder("Radio28685/radio_playlist_257528_271569_28685")
            .setTracks(this, R.array.Radio28685_track_files, R.array.Radio28685_track_titles,
                R.array.Radio28685_track_descriptions, R.array.Radio28685_track_types)
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();
        // The fixed playlist is bound at once, because no manager broadcast will follow.
        bindListAdapter(listView);
      }      
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdsFacade.showInterstitial(this);
    AppInitializer.initialize(this);
  }
  
  /**
   * Builds the long-press menu for a row. Each entry's item id is the list position and its group
   * selects the action in onContextItemSelected.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    AudioItem audioItem;
    int position, index;

    super.onCreateContextMenu(menu, v, menuInfo);

    // The cast assumes the menu comes from the ListView registered in onCreate.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    position = info.position;
    index = position + headerCount;

    // Nothing is added for an invalid index or a missing playlist.
    if (playlist != null && playlist.isValidIndex(index)) {
      audioItem = playlist.getItem(index);
      
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.getTitle());
        // The track info entry (group 6) appears only when the item exists; the header falls back
        // to a generic title otherwise.
        menu.add(6, position, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // ringtoneEnabled, notificationEnabled and alarmEnabled start false and shareEnabled starts
      // true, and this class never changes them, so only track info and share are offered.
      if (ringtoneEnabled) {
        menu.add(1, position, 0,
            R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, position, 0,
            R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, position, 0,
            R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, position, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Inflates the radio menu and then the default menu, removing share and refresh when they are
   * not wanted.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater;
    MenuItem menuItem;
    ShareActionProvider shareActionProvider;

    inflater = getSupportMenuInflater();
    
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareVisible) {
      menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        shareActionProvider = (ShareActionProvider)menuItem.getActionProvider();
        // The provider's a methods receive a history file name and a share intent built from the
        // current track.
        shareActionProvider.a("share_history.xml");
        shareActionProvider.a(buildShareIntent());
      }
    } else {
      menu.removeItem(R.id.share);
    }

    inflater.inflate(R.menu.default_options_menu, menu);

    // refreshItem is kept so showRefreshProgress and hideRefreshProgress can swap its action view.
    // A spinner requested earlier through progressPending is shown now.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) showRefreshProgress();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Creates dialogs by id: 2 is the track info view with OK and cancel listeners, 3 is an
   * indeterminate progress dialog with its own cancel listener, and 0 comes from
   * AboutDialogs.create2.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    AlertDialog.Builder builder;
    ProgressDialog progressDialog;

    switch (id) {
    case 2: /* track info */
      // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
      // scroll position.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.track_info_dialog_title);
      builder.setView(trackInfoView);
      builder.setPositiveButton(android.R.string.ok, new InfoOkListener(this));
      builder.setOnCancelListener(new InfoCancelListener(this));
      dialog = builder.create();
      break;
    case 3: /* progress dialog */
      progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new ProgressCancelListener2(this));
      dialog = progressDialog;
      break;
    case 0:
      dialog = AboutDialogs.create2(this);
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }

    return dialog;
  }

  /**
   * For the info dialog, fills the fields from the info strings. For the progress dialog, starts a
   * metadata task for pendingItem, so each showDialog call for it starts a new lookup.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    AudioItem pendingItem;

    super.onPrepareDialog(id, dialog);
    if (id == INFO_DLG_ID) {
      // Fields are filled only while showingTrackInfo is set. Each block below shows the heading,
      // divider and text when its value is non-empty and hides all three otherwise.
      if (showingTrackInfo && trackInfoView != null) {
        // Title:
        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          // A null or empty title shows a placeholder text; this row is never hidden.
          if (infoTitle != null && infoTitle.length() > 0) tv.setText(infoTitle);
          else tv.setText(getString(R.string.track_has_no_title));
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);

        // Track artist name:
        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (infoArtist != null && infoArtist.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(infoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);

        // Album name:
        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (infoAlbum != null && infoAlbum.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (tv != null) { 
            tv.setText(infoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);

        // Album release year:
        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (infoYear != null && infoYear.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (tv != null) { 
            tv.setText(infoYear);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);

        // Shoutcast streaming server data:
        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (infoShoutcast != null && infoShoutcast.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (tv != null) { 
            tv.setText(infoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);

        // Track description:
        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (infoDescription != null && infoDescription.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(infoDescription);
            tv.setVisibility(View.VISIBLE);

            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The runnable is posted to the scroll view's queue, so it runs after the current
              // pass rather than immediately.
              scrollView.post(new ScrollToBottom(this, scrollView));
            }
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        }
      }
    } else if (id == PROGRESS_DLG_ID) {
      pendingItem = this.pendingItem;
      if (pendingItem != null) {
        // Live streams are queried by URL with UrlLoadTask. Files use MetadataTask when they are
        // assets and StreamLoadTask otherwise, each reporting to a callback bound to the item.
        if (pendingItem.getSource().isLive()) {
          // Retrieve metadata for a stream:
          this.pendingItem = pendingItem;
          LoadCallback callback = new LoadCallback(this, pendingItem);
          UrlLoadTask loadTask = new UrlLoadTask(callback);
          infoTask = loadTask;
          loadTask.execute(pendingItem.getUri());
        } else {
          // Retrieve metadata for a file:
          this.pendingItem = pendingItem;
          InfoCallback2 callback = new InfoCallback2(this, pendingItem);
          if (pendingItem.isAsset()) {
            // Read the file from the app's assets:
            MetadataTask loadTask = new MetadataTask(callback);
            infoTask = loadTask;
            try {
              String fileName = pendingItem.getUri();
              String folder = playlist != null ? playlist.getFolder() : null;
              // The playlist folder is put in front of the file name when it is non-empty; for
              // example, folder f and file t.mp3 give f/t.mp3, and no folder gives t.mp3.
              String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
              loadTask.execute(getAssets().openFd(path));
            } catch (IOException e) {
              // If the asset can't be opened, the task and field are cleared, and the error
              // runnable is posted with the local reference, which still holds the item.
              e.printStackTrace();
              infoTask = null;
              this.pendingItem = null;
              if (handler != null) {
                handler.post(new InfoErrorPoster(this, pendingItem));
              }
            }
          } else {
            StreamLoadTask loadTask = new StreamLoadTask(callback);
            infoTask = loadTask;
            loadTask.execute(pendingItem.getUri());
          }
        }
      } else if (handler != null) {
        // With no pending item, a runnable is posted instead of starting a task.
        handler.post(new NoItemPoster(this));
      }
    }
  }

  /**
   * Stops the progress timer, cancels any metadata lookup, and drops the service reference and the
   * album art drawables so they are no longer held by this activity.
   */
  @Override
  protected void onDestroy()
  {
    AudioService audioService;

    AdsFacade.onActivityPaused(this);

    super.onDestroy();
    progressTimer.stop();

    audioService = this.audioService;

    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;

    this.audioService = null;

    if (albumArtView != null) {
      albumArtView.setImageDrawable(null);
      albumArtView.setBackgroundDrawable(null);
      albumArtView = null;
    }
  }

  @Override
  public void onBackPressed()
  {
    AdsFacade.onBackPressed(this);
    super.onBackPressed();
  }

  /**
   * Runs a context menu choice by group id; the item id holds the list position, and adding
   * headerCount gives the playlist index.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    Intent intent;
    int position, index;

    boolean value = true;

    int id = item.getItemId();
    // An item id of -1 is passed straight to the superclass.
    if (id != -1) {
      position = id;
      index = position + headerCount;

      switch (item.getGroupId()) {
      // Track info stores the item in pendingItem and shows the progress dialog, whose
      // onPrepareDialog starts the lookup.
      case 6: /* track information */
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioItem.getSource().isLive();
            pendingItem = audioItem;
            showDialog(PROGRESS_DLG_ID);
          }
        }
        break;
      case 1: /* set ringtone */
        if (ringtoneEnabled) {
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2: /* set notification sound */
        if (notificationEnabled) {
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3: /* set alarm sound */
        if (alarmEnabled) {
          setRingtone(index, RingtoneManager.TYPE_ALARM);
        }
        break;
      // Groups 11 and 12 differ only in autoplay. Live streams and items that can't be downloaded
      // are skipped; otherwise the bound cache service is called, or a DOWNLOAD intent goes to
      // AudioCacheService when none is bound.
      case 11: /* download and play */
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLive()) {
            if (cacheService != null) {
              cacheService.download(audioItem.getUri(), false, true);
            } else {
              intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri());
              intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
              startService(intent);
            }
          }
        }
        break;
      case 12: /* background download */
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLive()) {
            if (cacheService != null) {
              cacheService.download(audioItem.getUri(), false, false);
            } else {
              intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri());
              intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 19: /* delete downloaded track */
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteItem(audioItem.getUri());
            } else {
              intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri());
              startService(intent);
            }
          }
        }
        break;
      // Cancelling needs a bound cache service; without one nothing happens.
      case 13: /* cancel download */
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.getUri());
          }
        }
        break;
      case 14: /* play */
        playTrack(index);
        break;
      case 15: /* resume */
        playTrack(index);
        break;
      case 16: /* pause */
        // Pause and stop act only on the service's current track in this playlist, and turn
        // autoplay off before sending the action.
        if (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.refresh();
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17: /* stop */
        if (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.refresh();
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // When the row is the service's current track, its position is reset in the service. In
      // either case a bound cache service stores position 0 for the URI, and the list is redrawn
      // only if something was changed.
      case 18: /* delete resume position */
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.refresh();
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (cacheService != null) {
              cacheService.putInt(playlist.getUri(index), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.putInt(playlist.getUri(index), 0);
            changed = true;
          }

          if (changed) {
            BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
            if (listAdapter != null) listAdapter.notifyDataSetChanged();
          }
        }
        break;
      // Share sends plain text from formatNowPlaying, with the station name used if that text is
      // empty; a missing playlist or item shows a toast instead.
      case 4: /* share */
        Intent shareIntent = null;
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              String shareText = formatNowPlaying(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    UiHelper.getStationName(this, actionBarTheme));
              }

              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      default:
        value = super.onContextItemSelected(item);
      }
    } else {
      value = super.onContextItemSelected(item);
    }

    return value;
  }

  /**
   * A tap plays the row's track; a negative index is ignored.
   */
  @Override
  protected void onListItemClick(ListView listView, View v, int position, long id)
  {
    int index = position + headerCount;
    if (index >= 0) playTrack(index);

    super.onListItemClick(listView, v, position, id);
  }

  /**
   * Handles the options menu. Any item left with value false is passed to
   * UiHelper.handleOptionsItem and then to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent intent;

    boolean value = true;

    switch (item.getItemId()) {
    case R.id.goto_current_track:
      if (playlist != null) {
        AudioService audioService = this.audioService;
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      value = true;
      break;
    // The repeat items return false without a playlist, so the fallback handlers see them.
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        value = true;
      } else value = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        value = true;
      } else value = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        value = true;
      } else value = false;
      break;
    case R.id.shuffle_mode_off:
      // The shuffle items change the mode but leave value false, so UiHelper and the superclass
      // still receive the selection.
      setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
      value = false;
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(PlaylistMode.SHUFFLE, null);
      value = false;
      break;
    case R.id.share:
      startActivity(buildShareIntent());
      value = true;
      break;
    case R.id.refresh:
      // Refresh saves the list position and then asks the manager to expand the playlist again.
      savePreferences();
      expandPlaylist();
      value = true;
      break;
    case R.id.stop:
      if (this.audioService != null) {
        intent = new Intent(this.audioService.getStopAction(), null, this,
            this.audioService.getClass());
        startService(intent);
      }
      value = true;
      break;
    default:
      value = false;
      break;
    }

    if (!value) value = UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);

    return value;
  }

  /**
   * Writes the list position and playback state to preferences each time the screen leaves the
   * foreground.
   */
  @Override
  protected void onPause()
  {
    AdsFacade.release();
    AdsFacade.resume(this);

    super.onPause();

    savePreferences();
    configChanging = false;
  }

  /**
   * For an expandable playlist, checks the manager's status on return: EXPANDED leads to a new
   * expansion, SAVED to a reload limited by MAX_AGE, and any other status to nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable) {
      AdsFacade.isEnabled();
      PlaylistStatus status = Radio28685_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(MAX_AGE);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    // The list scroll state is held here and applied once in onResume, then cleared.
    listState = savedInstanceState.getParcelable("listState");
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    configChanging = true;
    Object value = super.onRetainNonConfigurationInstance();

    return value;
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    if (listState != null) {
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }

    AdsFacade.onActivityResumed(this);
  }

  /**
   * Stores what onCreate and onRestoreInstanceState read back: list state, pending item, info
   * fields and scroll, refresh flags and title text. The keys must match the ones those methods
   * read.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    AudioItem pendingItem;

    super.onSaveInstanceState(outState);

    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);

    pendingItem = this.pendingItem;
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // Save the track information dialog box scroll position:
    if (showingTrackInfo && trackInfoView != null) {
      // The dialog's scroll offset is read only while it is showing; otherwise no scroll value is
      // written.
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoYear);
    outState.putString("TrackInfoShoutcast", infoShoutcast);
    outState.putString("TrackInfoDescription", infoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service once, and registers each of the three receivers only if it is not
   * already registered. All of them are not exported, so broadcasts from other apps do not reach
   * them. It then refreshes the header from the service.
   */
  @Override
  protected void onStart()
  {
    Intent intent;
    IntentFilter filter;

    super.onStart();

    AdsFacade.dismissAd(this);

    UiHelper.updateActionBar(getSupportActionBar(), actionBarTheme);

    playerType = PodcastPreferences.getPlayerType(this);
    // bindRequested stays true until onStop, so a second start before the connection completes
    // does not bind twice.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      intent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this, AudioService.class);
      intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
      filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
      filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
      filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new Radio28685$AudioServiceReceiver(this);
      if (audioReceiver != null) registerReceiver(audioReceiver, filter, RECEIVER_NOT_EXPORTED);
    }

    if (ringtoneReceiver == null) {
      filter = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
      filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new Radio28685$SetRingtoneReceiver(this);
      if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
    }

    if (playlistReceiver == null) {
      filter = new IntentFilter("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new Radio28685$PlaylistManagerReceiver(this);
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter, RECEIVER_NOT_EXPORTED);
      }
    }

    // With no service yet this does nothing.
    updateNowPlaying();
  }

  /**
   * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
   * expanding. Then the background task is cancelled, the service is unbound, the receivers are
   * unregistered and the cached header views are cleared.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable) {
      if (!Radio28685_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (backgroundTask != null) {
      backgroundTask.cancel(true);
      backgroundTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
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

    // The title view and seek bar are dropped; setTrackTitle and resetSeekBar find them again on
    // their next use.
    titleView = null;
    seekBar = null;

    hideRefreshProgress();

    AdsFacade.stop();
  }

  @Override
  protected void onUserLeaveHint()
  {
    AudioService audioService = this.audioService;
  }

  //
  // Helper methods
  //
  
  final void expandPlaylist()
  {
    Playlist newPlaylist;

    // Builds a playlist with this screen's folder and modes but without calling setTracks, puts it
    // in the manager's static slot, and sends the resource-array ids so the manager can expand it
    // and save the result to FILENAME. The receiver handles the PLAYLIST_EXPANDED result.
    Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Radio28685_PlaylistManager.class);

    newPlaylist = new PlaylistExpander(this)
        .setFolder("Radio28685/radio_playlist_257528_271569_28685")
        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
        .setPlaylistMode(getPlaylistMode())
        .setRepeatMode(RepeatMode.OFF)
        .setOwner(getClass().getName())
        .build();
        
    if (newPlaylist != null) {
      Radio28685_PlaylistManager.setCurrentPlaylist(newPlaylist);

      intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28685_track_files);
      intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28685_track_titles);
      intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28685_track_descriptions);
      intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28685_track_types);

      intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", FILENAME);
      intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      showRefreshProgress();
    } else {
      // If the builder returns null, a toast is shown and the current playlist is bound again so
      // the list still has an adapter.
      Toast.makeText(this, R.string.unable_to_expand_playlist,
        Toast.LENGTH_LONG).show();

      ListView listView = getListView();
      bindListAdapter(listView);
    }
  }

  /**
   * Returns the activity playlist's mode, otherwise the service's mode, otherwise SEQUENTIAL. mode
   * starts as null, so that lookup always runs.
   */
  final PlaylistMode getPlaylistMode()
  {
    PlaylistMode mode = null;

    if (mode == null) {
      // Use the same play mode as the current playlist:
      if (playlist != null) mode = playlist.getPlaylistMode();
      else if (audioService != null) mode = audioService.getPlaylistMode();
      else {
        // Use the default play mode:
        mode = PlaylistMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Stores the first visible row and its pixel offset so bindListAdapter can restore the exact
   * scroll. For example, row 5 scrolled 12 px up stores listIndex 5 and listTop -12.
   */
  private void savePreferences()
  {
    int index = getListView().getFirstVisiblePosition();
    View v = getListView().getChildAt(0);
    // An empty list has no child and stores top 0.
    int top = v == null ? 0 : v.getTop();

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);
        editor.putInt("listTop", top);

        if (playlist != null) {
          // The player state is stored by its enum name and the current track by its index, only
          // when a playlist exists.
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
      }
    }
  }

  /**
   * Shows the spinner now if the refresh item exists; otherwise progressPending defers it until
   * onCreateOptionsMenu.
   */
  private void showRefreshProgress()
  {
    if (refreshItem != null) {
      refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  final void hideRefreshProgress()
  {
    if (refreshItem != null) refreshItem.setActionView(null);
    progressPending = false;
  }

  /**
   * True only with a bound service and a playlist that matches the service's. The receivers,
   * buttons and header updates use it to ignore playback of other playlists.
   */
  final boolean isPlayingPlaylist()
  {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  final void savePlaylist()
  {
    // The playlist goes into the manager's static slot before the SAVE action starts, because the
    // intent carries only the file name.
    Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.action.SAVE", null,
        this, Radio28685_PlaylistManager.class);
    intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", FILENAME);

    Radio28685_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Applies the mode to the service and to the playlist, stores its name under REPEAT_MODE where
   * the repeat toggle in onClick reads it, and shows a toast for a non-empty status.
   */
  private void setRepeatMode(RepeatMode mode, String status)
  {
    AudioService audioService = this.audioService;
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    Playlist playlist = this.playlist;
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

    if (status != null && status.length() > 0)
      showStatus(status);
  }

  /**
   * Sets the mode on both the activity's playlist and the service's playlist, which can be
   * different objects, and stores its name under PLAYLIST_MODE.
   */
  private void setPlaylistMode(PlaylistMode mode, String status)
  {
    if (playlist != null) {
      playlist.setPlaylistMode(mode);
    }

    Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.setPlaylistMode(mode);
    }

    SharedPreferences preferences = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (status != null && status.length() > 0) showStatus(status);
  }

  /**
   * Reuses one toast, so quick toggles replace the message instead of queuing new toasts.
   */
  private void showStatus(String status)
  {
    if (status != null && status.length() > 0) {
      if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (statusToast != null) {
        statusToast.setText(status);
        statusToast.show();
      }
    }
  }

  /**
   * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist. The
   * saved scroll position is applied again each time.
   */
  private void bindListAdapter(ListView listView)
  {
    if (listView != null) {
      if (getListAdapter() == null) {
        setListAdapter(new PlaylistAdapter(this, playlist,
              R.layout.audio_list_row_radio28685));
      } else { 
        PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
        if (listAdapter != null) listAdapter.setPlaylist(playlist);
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        int index = preferences.getInt("listIndex", 0);
        int top = preferences.getInt("listTop", 0);
        getListView().setSelectionFromTop(index, top);
      }

      // Auto-play happens once per fresh launch: when the service is stopped, or when it is
      // paused and not on this playlist.
      if (initialLoad && playlist != null && audioService != null) {
        // For example, a fresh launch with the service paused on another playlist plays track 0,
        // while a service playing anything, or paused on this playlist, is left alone. initialLoad
        // is cleared once a playlist and service are both present, whether or not playback
        // started.
        boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
          playTrack(0);
        }
        initialLoad = false;
      }
    }
  }

  /**
   * Refreshes the time and buttons from the service while it plays this playlist. The title is set
   * only when titleView has not been looked up yet.
   */
  final void updateNowPlaying()
  {
    AudioService audioService = this.audioService;
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (this.titleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int seekPosition = audioService.getPosition();
        // A position of -1 is shown as 0:00.
        if (seekPosition != -1) {
          setTimeText(TimeFormatter.format(seekPosition));
        } else setTimeText("0:00");

        if (audioService.isPlaying() && timeView != null) {
          // While playing, positionUpdater is posted once, 1000 ms later, on the time view's
          // queue.
          timeView.postDelayed(positionUpdater, 1000L);
        }
      } else setTimeText("0:00");

      updatePlayButtons(audioService.isPlaying());
    }
  }

  private void loadPlaylist(long maxAge)
  {
    // Asks the manager to load FILENAME with maxAge in milliseconds. The receiver handles the
    // LOADED or NOT_LOADED broadcast that follows, and NOT_LOADED leads to an expansion.
    Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.action.LOAD", null,
      this, Radio28685_PlaylistManager.class);
    intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", FILENAME);
    intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void setTrackTitle(String title)
  {
    // statusText is updated even when no title view exists, so the text is still saved and
    // restored with the instance state.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Shows exactly one of play and pause. Pause shows only when the caller says playing and the
   * service is on this playlist; a service playing another playlist leaves play visible.
   */
  private void updatePlayButtons(boolean nowPlaying)
  {
    boolean playing = nowPlaying && isPlayingPlaylist();

    // Update the play button state:
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (playing) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }

    // Update the pause button state:
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playing) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Example: title T, artist A and no album give T (T, A), and an item with hasName adds a space
   * and its URI. An item without a title uses its URI or an empty string, as does a null item. The
   * result is always wrapped in the listening_to string.
   */
  private String formatNowPlaying(AudioItem audioItem)
  {
    // Format the item's title and details:
    String artist = "";
    String title = "";
    String nowPlaying = "";

    if (audioItem != null) {
      artist = audioItem.getTitle();
      if (artist != null && artist.length() > 0) {
        boolean hasTitle, hasArtist, hasAlbum;
        String trackTitle, trackArtist, trackAlbum;

        trackTitle = audioItem.getTitle();
        trackArtist = audioItem.getArtist();
        trackAlbum = audioItem.getAlbum();

        hasTitle = trackTitle != null && trackTitle.length() > 0;
        hasArtist = trackArtist != null && trackArtist.length() > 0;
        hasAlbum = trackAlbum != null && trackAlbum.length() > 0;

        if (hasTitle || hasArtist || hasAlbum) {
          artist += " (";
          if (hasTitle) {
            artist += trackTitle;
            if (hasArtist) artist += ", " + trackArtist;
            if (hasAlbum) artist += ", " + trackAlbum;
          } else if (hasArtist) {
            artist += trackArtist;
            if (hasAlbum) artist += ", " + trackAlbum;
          } else if (hasAlbum) {
            artist += trackAlbum;
          }
          artist += ")";
        }

        if (audioItem.hasName()) {
          if (artist.length() > 0) artist += " ";
          artist += audioItem.getUri();
        }
      } else {
        // Fall back to the item's location:
        title = audioItem.getUri();
        if (title != null && title.length() > 0) {
          artist = audioItem.getUri();
        } else {
          artist = "";
        }
      }

      nowPlaying = artist;
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Selects the index, gives the playlist to the service and starts its play action with
   * TRACK_INDEX. If the service is not bound, it binds with the same intent; otherwise it
   * refreshes the header.
   */
  private void playTrack(int index)
  {
    if (playlist != null) playlist.setCurrentIndex(index);

    ListAdapter listAdapter = getListAdapter();
    // Needs the list adapter to be set, since the item is read from it at the same index as the
    // playlist.
    AudioItem audioItem = (AudioItem)listAdapter.getItem(index);
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.refresh();
      audioService.setAutoPlay(false);
        
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);
      startService(intent);

      // Clearing titleView makes the next setTrackTitle look the view up again.
      titleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }

  private void setRingtone(int index, int type)
  {
    // External storage must be mounted, the item must exist and must not be live. A call ringtone
    // also needs a phone radio, or no TelephonyManager at all; notification and alarm sounds do
    // not. Each failed check shows its own toast.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(index) ?
          playlist.getItem(index) : null;
        if (audioItem != null) {
          if (!audioItem.getSource().isLive()) {
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            boolean onCellularNetwork = telephonyManager == null ||
              telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            if (onCellularNetwork || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
              intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                  getTypeLabel(type)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); 
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to labels; any other type throws, so callers must pass
   * one of these.
   */
  private String getTypeLabel(int type)
  {
    switch (type) {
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

  private void setTimeText(String timeText)
  {
    // The time view is looked up lazily and cached until it is found.
    if (timeView == null) timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null) timeView.setText(timeText);
  }

  /**
   * Uses the service's now-playing text unless it is the no-track string, adding the current
   * item's URI when it has a name. Without a current track in the service, the playlist's current
   * item is formatted; if the text is still empty, the station name is used.
   */
  private Intent buildShareIntent()
  {
    Intent intent;

    String extraText = "";
    if (audioService != null && audioService.hasCurrentTrack()) {
      // Format the now playing text:
      String artist = audioService.getNowPlayingText();
      if (artist != null && artist.length() > 0 && !artist.equals(getString(R.string.no_track))) {
        extraText = getString(R.string.listening_to, artist);
      }

      AudioItem audioItem = audioService.getCurrentItem();
      if (audioItem != null && audioItem.hasName()) {
        if (extraText.length() > 0) extraText += " ";
        extraText += audioItem.getUri();
      }
    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      extraText = formatNowPlaying(playlist.getCurrentItem());
    }

    if (extraText.length() == 0) {
      extraText = getString(R.string.listening_to, UiHelper.getStationName(this, actionBarTheme));
    }

    // Create the share intent:
    intent = new Intent(android.content.Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);

    return intent;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Handles header controls by view id. Play sends the playlist's current index, or 0 without a
   * playlist. Prev and next go through the service when it plays this playlist; otherwise they
   * move the playlist's own index and redraw the list.
   */
  @Override
  public void onClick(View view) 
  {
    int viewId;

    if (view != null) {
      viewId = view.getId();

      if (viewId == R.id.play) {
        // Play:
        AudioService audioService = this.audioService;
        if (audioService != null) {
          Intent intent;

          audioService.setPlaylist(playlist);
          audioService.refresh();

          intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX",
          playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
          startService(intent);
        }
      } else if (viewId == R.id.pause) {
        // Pause:
        AudioService audioService = this.audioService;
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        // Stop:
        AudioService audioService = this.audioService;
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        // Prev:
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
          if (listAdapter != null) listAdapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        // Next:
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(AdvanceMode.MANUAL);
          BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
          if (listAdapter != null) listAdapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle_box) {
        // Shuffle mode:
        PlaylistMode mode = getPlaylistMode();
        // Shuffle turns on from SEQUENTIAL and turns off from any other mode.
        if (mode == PlaylistMode.SEQUENTIAL)
          setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
        else setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
      } else if (viewId == R.id.indicator_repeat_box) {
        // Repeat mode:
        RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity",
            MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));

        // Repeat steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. It reads the current
        // mode from the REPEAT_MODE preference written by setRepeatMode, with OFF when nothing is
        // stored.
        switch (mode) {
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
        }
      }
    }
  }

  //
  // Accessors for the receivers and callbacks
  //

  static String formatTime(int position)
  {
    // Used by the audio receiver to label POSITION_CHANGED positions.
    return TimeFormatter.format(position);
  }

  static void bindListAdapter(Radio28685 activity, ListView listView)
  {
    activity.bindListAdapter(listView);
  }

  static boolean isArtworkShown()
  {
    return false;
  }

  static boolean isCached(Radio28685 activity, String uri)
  {
    // True only when the cache service is bound, the URI is non-empty and the file at the
    // service's cached path exists.
    return activity.cacheService != null && uri != null && uri.length() > 0
        && new File(activity.cacheService.getCachedPath(uri)).exists();
  }

  static void attachPlaylist(Radio28685 activity, Playlist newPlaylist)
  {
    // Gives newPlaylist to the service, first copying over the service's current track and player
    // state. When the service's playlist is not the activity's own object, it must match
    // newPlaylist or the method returns without changing the service.
    if (activity.audioService != null && newPlaylist != null) {
      Playlist audioServicePlaylist = activity.audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.prepare();
        if (!audioServicePlaylist.sameAs((Object)activity.playlist)) {
          if (!audioServicePlaylist.matches(newPlaylist)) {
            return;
          }

          // The currently playing track takes precedence over the selection:
          int trackIndex = audioServicePlaylist.getCurrentIndex();
          // Example: if the service's index 2 still holds its current item, 2 is kept. An index of
          // -1, or one pointing to another track, leads to a search for the playing item in
          // newPlaylist, first by item and then by URI; a result of -1 leaves the selection
          // unchanged.
          if (trackIndex == -1 ||
              !AudioItem.isSameTrack(audioServicePlaylist.getItem(trackIndex), activity.audioService.getCurrentItem())) {
            AudioItem playingItem = activity.audioService.getCurrentItem();
            if (playingItem != null) {
              trackIndex = newPlaylist.indexOf(playingItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOf(playingItem.getUri());
              }
            } else {
              trackIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The player state is copied whenever the service has a playlist, including when it is the
        // activity's own object.
        newPlaylist.setPlayerState(activity.audioService.getState());
      }
      // A service with no playlist simply receives newPlaylist.
      activity.audioService.setPlaylist(newPlaylist);
      activity.audioService.refresh();
    }
  }

  static void updatePlayButtons(Radio28685 activity, boolean playing)
  {
    activity.updatePlayButtons(playing);
  }

  static boolean isProgressShown()
  {
    return true;
  }

  static boolean isTitleShown()
  {
    return true;
  }

  static AudioItem clearPendingItem(Radio28685 activity)
  {
    activity.pendingItem = null;
    return null;
  }

  static boolean isCacheShown()
  {
    return false;
  }

  static int resetTrackInfoScrollY(Radio28685 activity)
  {
    activity.trackInfoScrollY = 0;
    return 0;
  }

  static RepeatMode getDefaultRepeatMode()
  {
    return RepeatMode.OFF;
  }

  static Cancelable clearInfoTask(Radio28685 activity)
  {
    activity.infoTask = null;
    return null;
  }

  static void setTrackTitle(Radio28685 activity, String title)
  {
    activity.setTrackTitle(title);
  }

  static void setTimeText(Radio28685 activity, String timeText)
  {
    activity.setTimeText(timeText);
  }

  static void stopProgressTimer(Radio28685 activity)
  {
    // Does nothing until the time view has been looked up; otherwise it stops the timer and makes
    // sure the time stays visible.
    if (activity.progressTimer != null && activity.timeView != null) {
      activity.progressTimer.stop();
      activity.timeView.setVisibility(View.VISIBLE);
    }
  }

  static void resetSeekBar(Radio28685 activity)
  {
    // Finds the seek bar again after onStop cleared it, then sets it and the time text to zero.
    if (activity.seekBar == null) {
      activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
    }
    if (activity.seekBar != null) {
      activity.seekBar.setProgress(0);
    }
    activity.setTimeText("0:00");
  }

  static void startProgressTimer(Radio28685 activity)
  {
    if (activity.progressTimer != null) {
      activity.progressTimer.start();
    }
  }

  static void playFirstTrack(Radio28685 activity)
  {
    activity.playTrack(0);
  }

  static boolean clearInitialLoad(Radio28685 activity)
  {
    activity.initialLoad = false;
    return false;
  }

  static AudioCache clearRetainedState(Radio28685 activity)
  {
    activity.retainedState = null;
    return null;
  }
}
