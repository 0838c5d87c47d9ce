/*
 * Shows a radio station's playlist as a list and drives playback through a bound AudioService and
 * an AudioCacheService. onCreate builds the controls and either waits for, loads or directly
 * builds the playlist, while Radio28687_PlaylistManager loads, expands and saves it in the
 * background and reports back through broadcasts. onStart binds the service and registers three
 * receivers that call back into package-level fields and methods here; onStop saves, unbinds and
 * unregisters. Taps on rows, buttons and menus send intents to the service, and isPlaylistActive
 * decides whether the service is playing this list.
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

public class Radio28687 extends SherlockListActivity implements View.OnClickListener {

	private static boolean showPlaylistControls = true;
	/**
	 * Shared by all instances; onCreate uses it to resolve the action bar icon named button_grid.
	 */
	private static ActionBarStyler styler = new ActionBarStyler();
	/**
	 * The list shown on screen. Receivers replace it, and playTrack and onClick hand it to the
	 * service; it is null until a list is built or loaded.
	 */
	Playlist playlist;
	private ImageView albumArtView;
	/**
	 * Mirrors the track title so it survives recreation through the saved state and can be
	 * compared with the no-track string.
	 */
	String statusText;
	TextView timeCurrentView;
	SeekBar seekBar;
	/**
	 * -1 means not yet set. onCreate fills it from the theme id, and it selects the action bar
	 * theme and the station name used in share texts.
	 */
	int playerType = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast statusToast = null;
	private MenuItem refreshItem;
	/**
	 * Whether the options menu keeps the refresh item. It is set only for an expandable playlist.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Set when progress must show before the refresh menu item exists; onCreateOptionsMenu shows
	 * it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * True only after a fresh start. refreshList uses it to autoplay track 0 once the service is
	 * bound.
	 */
	boolean needsListRefresh;
	private boolean retainingConfig;
	AudioService audioService;
	boolean playerBound;
	boolean serviceBound = false;
	/**
	 * Stops onStart from binding again while a bind is outstanding. onStop clears it together with
	 * serviceBound when it unbinds.
	 */
	private boolean bindRequested = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	boolean beginningPlayback = false;
	/**
	 * Context menu entries for ringtone, notification and alarm are offered only when these flags
	 * are true; with these initial values only sharing is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * False as initialized, so onCreateOptionsMenu removes the share item instead of wiring a
	 * provider.
	 */
	private boolean hasShareProvider = false;
	private Radio28687$PlaylistManagerReceiver playlistReceiver;
	/**
	 * List scroll state taken from the saved bundle and applied once in onResume.
	 */
	private Parcelable listState;
	/**
	 * Added to adapter positions to get playlist indexes. Nothing in this class assigns it, so
	 * positions map one to one.
	 */
	private int listOffset;
	/**
	 * Posts follow-up tasks from onPrepareDialog so they run after the dialog callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * The inflated track info layout, kept so onPrepareDialog and onSaveInstanceState can find its
	 * child views.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, saved only while it is showing.
	 */
	int trackInfoScrollY;
	/**
	 * These info fields fill the dialog and go into the instance state, so the dialog can be
	 * refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. onPrepareDialog for TRACK_INFO_LOADING starts the load
	 * for it, and the saved state keeps it across recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info load, kept so onDestroy can cancel it.
	 */
	Cancelable loadTask;
	private RefreshCacheTask pendingTask;
	AudioCache pendingLoader;
	private Radio28687$SetRingtoneReceiver ringtoneReceiver;
	private Radio28687$AudioServiceReceiver audioServiceReceiver;
	private TextView trackTitleView;
	/**
	 * Connection callbacks live in PlayerServiceConnection3, which receives this activity so it can
	 * set audioService and the bound flags.
	 */
	private ServiceConnection audioConnection = new PlayerServiceConnection3(this);
	/**
	 * Set by the cache connection. While it is null, downloads and deletes are sent as
	 * startService intents instead.
	 */
	AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new CacheServiceConnection28687(this);
	/**
	 * Blinks the elapsed time while paused. startIndicator starts it, and stopIndicator and
	 * onDestroy stop it.
	 */
	PeriodicTask indicatorController = new PeriodicTask(new IndicatorBlinker(this));
	/**
	 * updatePlaybackUi posts this on the time view one second later while the service is playing.
	 */
	Runnable positionUpdater = new PlaybackProgressUpdaterAlt(this);
	/**
	 * Dialog ids and context menu group ids. Groups 1 to 4 are the ringtone, notification, alarm
	 * and share entries, which onCreateContextMenu adds by number.
	 */
	private static final int ABOUT = 0;
	private static final int TRACK_INFO = 2;
	private static final int TRACK_INFO_LOADING = 3;
	private static final int VIEW_TRACK_INFO = 6;
	private static final int DOWNLOAD_AND_PLAY_TRACK = 11;
	private static final int DOWNLOAD_TRACK = 12;
	private static final int CLEAR_CACHED_TRACK = 13;
	private static final int PLAY_TRACK = 14;
	private static final int PLAY_PAUSE_TRACK = 15;
	private static final int PAUSE_TRACK = 16;
	private static final int STOP_TRACK = 17;
	private static final int STOP_AND_RESET_TRACK = 18;
	private static final int DELETE_DOWNLOADED_TRACK = 19;
	/**
	 * Bundle keys for track info and progress state; LIST_INDEX and LIST_TOP below store the list
	 * scroll position in the activity preferences.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	private static final String LIST_STATE = "listState";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String LIST_INDEX = "listIndex";
	private static final String LIST_TOP = "listTop";
	/**
	 * Name of the shared preferences file holding the playlist and repeat modes.
	 */
	private static final String AUDIO_ACTIVITY = "quavonix.croatia.radio.ws.AudioActivity";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// Ads get the back press before the activity handles it.
		AdsFacade.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Routes taps on the playback controls and on the shuffle and repeat indicators. Play, pause
	 * and stop send intents to the bound service and do nothing while it is null.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is handed this playlist first so that the track index sent below
					// refers to it.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					// With no playlist, track 0 is requested.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					audioServiceIntent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", trackIndex);
					// The same player type 3 is also sent in the bind intent in onStart.
					audioServiceIntent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
					startService(audioServiceIntent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioServiceIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioServiceIntent);
				}
			}
			else if (id == R.id.prev) {
				// Previous and next go through the service only when it plays this list. Otherwise
				// only the current row of the local playlist moves and the list is redrawn.
				if (isPlaylistActive()) {
					Intent audioServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(audioServiceIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent audioServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(audioServiceIntent);
				}
				else {
					if (playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				PlaylistMode mode = getPlaylistMode();
				// Any mode other than SEQUENTIAL switches back to it, so taps toggle between the
				// two modes.
				if (mode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// The saved repeat mode decides the next one, so taps cycle through all three modes.
				RepeatMode mode = RepeatMode.valueOf(getSharedPreferences(AUDIO_ACTIVITY, Context.MODE_PRIVATE).getString(REPEAT_MODE, RepeatMode.OFF.name()));
				// A missing preference counts as OFF, so the first tap selects ONE_TRACK. valueOf
				// throws if the stored name is not a RepeatMode.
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
						break;
				}
			}
		}
	}
	
	/**
	 * Handles context menu picks. The item id carries the row position and the group id picks the
	 * action. Groups handled here consume the pick even when a guard skips the action, while
	 * unknown groups go to the superclass.
	 */
	@Override
		public boolean onContextItemSelected(android.view.MenuItem item) {
			boolean done = false;
			int position = item.getItemId();
			// An id of -1 is passed to the superclass as not being one of this menu's items.
			if (position != -1) {
				// Positions become playlist indexes by adding listOffset, which undoes the raw
				// position onCreateContextMenu stored as the id.
				position += listOffset;
				int groupId = item.getGroupId();
				switch (groupId) {
					case 1:
						if (ringtoneAllowed) {
							setRingtone(position, RingtoneManager.TYPE_RINGTONE);
						}
						break;
					case 2:
						if (notificationAllowed) {
							setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
						}
						break;
					case 3:
						if (alarmAllowed) {
							setRingtone(position, RingtoneManager.TYPE_ALARM);
						}
						break;
					case 4:
						if (shareAllowed) {
							Intent intent = null;
							if (playlist != null) {
								AudioItem item1 = playlist.getItem(position);
								if (item1 != null) {
									String s = describeItem(item1);
									if (s.length() == 0) {
										// A fallback that shares a listening line with the station
										// name.
										s = getString(R.string.listening_to, UiHelper.getStationName(this, playerType));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, s);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					case VIEW_TRACK_INFO:
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(position);
							if (item1 != null) {
								item1.getSource().isLive();
								// The item is stored before the loading dialog opens, because
								// onPrepareDialog reads it to start the load.
								pendingTrackItem = item1;
								showDialog(TRACK_INFO_LOADING);
							}
						}
						break;
					case DOWNLOAD_AND_PLAY_TRACK:
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(position);
							// Only downloadable items that are not live streams are cached. The
							// third argument is true here and false under DOWNLOAD_TRACK, matching
							// the AUTOPLAY extra of the intent fallback.
							if (item1 != null && item1.isDownloadable()) {
								if (!item1.getSource().isLive()) {
									// A bound cache service is called directly; otherwise the same
									// uri and autoplay flag are sent as an intent.
									if (audioCacheService != null) {
										audioCacheService.download(item1.getUri(), false, true);
									}
									else {
										Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", item1.getUri());
										intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
										startService(intent);
									}
								}
							}
						}
						break;
					case DOWNLOAD_TRACK:
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(position);
							if (item1 != null && item1.isDownloadable()) {
								if (!item1.getSource().isLive()) {
									if (audioCacheService != null) {
										audioCacheService.download(item1.getUri(), false, false);
									}
									else {
										Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", item1.getUri());
										intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
						break;
					case CLEAR_CACHED_TRACK:
						if (playlist != null && audioCacheService != null) {
							AudioItem item1 = playlist.getItem(position);
							if (item1 != null) {
								// Stops a running download of the item's uri.
								audioCacheService.cancelDownload(item1.getUri());
							}
						}
						break;
					case DELETE_DOWNLOADED_TRACK:
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(position);
							if (item1 != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteItem(item1.getUri());
								}
								else {
									Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", item1.getUri());
									startService(intent);
								}
							}
						}
						break;
					case STOP_TRACK:
						if (audioService != null && playlist != null) {
							// Stop, pause and reset act on the service only for the row it is
							// currently on, and only within this same playlist.
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.refresh();
								audioService.setAutoPlay(false);
								Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(audioServiceIntent);
							}
						}
						break;
					case PLAY_TRACK:
						playTrack(position);
						break;
					case PAUSE_TRACK:
						if (audioService != null && playlist != null) {
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.refresh();
								audioService.setAutoPlay(false);
								Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(audioServiceIntent);
							}
						}
						break;
					case PLAY_PAUSE_TRACK:
						playTrack(position);
						break;
					case STOP_AND_RESET_TRACK:
						if (audioService != null && playlist != null) {
							// For the current track the service position is also reset, and the
							// list redraws even without the cache service. For other rows only the
							// cached position keyed by uri is zeroed, and only while the cache
							// service is bound.
							boolean changedCachedPosition = false;
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.refresh();
								audioService.setAutoPlay(false);
								audioService.resetPosition();
								if (audioCacheService != null) {
									String key = playlist.getUri(position);
									audioCacheService.putInt(key, 0);
								}
								changedCachedPosition = true;
							}
							else {
								if (audioCacheService != null) {
									String key = playlist.getUri(position);
									audioCacheService.putInt(key, 0);
									changedCachedPosition = true;
								}
							}
							if (changedCachedPosition) {
								BaseAdapter adapter = (BaseAdapter) getListAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
						// Unknown groups return the superclass result directly, without setting
						// done.
						default:
							return super.onContextItemSelected(item);
				}
				done = true;
			}
			else {
				done = super.onContextItemSelected(item);
			}
			return done;
		}

	/**
	 * Builds the controls and restores any saved track info state. It then picks how to get the
	 * playlist: wait for a running manager job, load the saved JSON, or build the list directly
	 * from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.audio_list);
		// The controls stub is replaced with the radio layout; if inflating yields no view, the
		// stub is hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
			else {
				TextView trackTitleView1 = (TextView) inflatedView.findViewById(R.id.track_title);
				if (trackTitleView1 != null) {
					try {
						final String colorString = "#bebebe";
						// If parsing fails, the title keeps its default color.
						int color = ColorParser.parse(colorString);
						trackTitleView1.setTextColor(color);
					}
					catch (IllegalArgumentException e) {
					}
				}
			}
		}
		// Buttons are cached in fields; updateControls looks them up again if they are still null.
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
		
		if (playerType == -1) {
			playerType = UiHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, styler.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(actionBar, playerType);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// ARGB 0x7F333333 is dark grey at about half opacity, since alpha is 127 out of 255.
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		// Becomes true when the activity is recreated while track info is open or being fetched.
		// In that case the playlist load below uses a maximum age of 0 instead of one day.
		boolean startedTasks = false;

		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean(SHOWING_TRACK_INFO);
			pendingTrackItem = icicle.getParcelable(GETTING_TRACK_INFO);
			startedTasks = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = icicle.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = icicle.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = icicle.getString(TRACK_INFO_ARTIST);
			trackInfoYear = icicle.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = icicle.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = icicle.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = icicle.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = icicle.getString(STATUS_TEXT);
			// The title is restored only when one was saved.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = icicle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = icicle.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = icicle.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		// Only a fresh start arms the one-time autoplay in refreshList.
		needsListRefresh = icicle == null;

		// While the manager is still loading or expanding, its broadcast will deliver the list, so
		// no new job is started here. The spinner shows only for expanding.
		if (Radio28687_PlaylistManager.isLoadingOrExpanding(this)) {
			if (icicle == null) {
				// These flags are computed only on a fresh start; a restore keeps the saved ones.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio28687_track_types, R.array.Radio28687_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio28687_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio28687_track_types, R.array.Radio28687_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// a saved playlist may be up to one day old
				long maxAge = showingTrackInfo || startedTasks ? 0L : 86400000L;
				// The result arrives later through the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
				// broadcast.
				loadPlaylist(maxAge);
			}
			else {
				// A list that is not expandable is built synchronously from the four track arrays
				// and shown at once.
				playlist = new PlaylistExpander(this).setFolder("Radio28687/radio_playlist_257528_271569_28687").setTracks(this, R.array.Radio28687_track_files, R.array.Radio28687_track_titles, R.array.Radio28687_track_descriptions, R.array.Radio28687_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
				refreshList(listView);
			}
		}

		// The hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdsFacade.showInterstitial(this);
	    
	    AppInitializer.initialize(this);		
	}

	/**
	 * Fills the menu for a long-pressed row only when its index is valid in the playlist. Each
	 * entry stores the raw adapter position as its id, and the track info entry is added only when
	 * the item exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
		super.onCreateContextMenu(menu, view, menuInfoIn);

		// The cast holds because onCreate registers the menu on the list view.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
		int position = menuInfo.position;
		position += listOffset;

		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
					menu.add(VIEW_TRACK_INFO, menuInfo.position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed) {
					menu.add(1, menuInfo.position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationAllowed) {
					menu.add(2, menuInfo.position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmAllowed) {
					menu.add(3, menuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed) {
					menu.add(4, menuInfo.position, 0, R.string.audio_context_menu_share);
				}

			}
		}
	}

	/**
	 * Builds the about, track info and loading dialogs once for each id; their per-use contents
	 * are filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case ABOUT:
				dialog = AboutDialogs.create2(this);
				break;
			case TRACK_INFO:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
				// layout's views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new ClickDismissListenerAlt(this));
				builder.setOnCancelListener(new CancelResetListenerAlt(this));
				dialog = builder.create();
			}
			break;
			case TRACK_INFO_LOADING:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new CancelLoadListenerAlt(this));
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Inflates both menus, keeping share only with a provider and refresh only for an expandable
	 * playlist. A progress request made before the menu existed is applied here once refreshItem
	 * is found.
	 */
	@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.radio_list_options_menu, menu);

			if (hasShareProvider) {
				MenuItem shareItem = menu.findItem(R.id.share);
				if (shareItem != null) {
					ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
					String fileName = "share_history.xml";
					shareActionProvider.a(fileName);
					Intent shareIntent = buildShareIntent();
					shareActionProvider.a(shareIntent);
				}
			}
			else {
				menu.removeItem(R.id.share);
			}

			inflater.inflate(R.menu.default_options_menu, menu);
			if (needRefreshAction) {
				refreshItem = menu.findItem(R.id.refresh);
				if (progressPending) {
					showProgress();
				}
			}
			else {
				// A null refreshItem makes showProgress defer by setting progressPending.
				refreshItem = null;
				menu.removeItem(R.id.refresh);
			}

			return super.onCreateOptionsMenu(menu);
		}

	/**
	 * Stops the blinking, cancels any info load and drops references; unbinding and receiver
	 * cleanup happen in onStop.
	 */
	@Override
	protected void onDestroy() {
		AdsFacade.onActivityPaused(this);
		
		super.onDestroy();
		indicatorController.stop();

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	/**
	 * A tap plays the row shifted by listOffset; a negative index is ignored.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int index, long id) {
		int trackIndex = listOffset + index;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(listView, view, index, id);
	}

	/**
	 * done stays true for items handled here. Shuffle items, and repeat items with no playlist,
	 * set it to false so UiHelper and then the superclass also see the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = true;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt, so refreshList can
				// restore it.
				saveListPosition();
				expandPlaylist();
				break;
			case R.id.share:
				startActivity(buildShareIntent());
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				done = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				done = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				}
				else {
					done = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else {
					done = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else {
					done = false;
				}
				break;
			case R.id.goto_current_track:
				// This item only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				done = false;
				break;
		}
		// UiHelper sees the item only when done is false, and the superclass only when UiHelper
		// also declines it.
		return done || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll position and the current track every time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Fills the track info dialog from the trackInfo fields, or starts loading info for
	 * pendingTrackItem. Each optional field shows its heading, line and text only when non-empty
	 * and hides all three otherwise; the title falls back to a no-title string.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						}
						else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoShoutcast);
							infoTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted to run after the dialog lays out, not done
								// straight away.
								scrollView.post(new ScrollToPositionTaskAlt(this, scrollView));
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == TRACK_INFO_LOADING) {
			// Live items fetch stream info from their uri. Other items read metadata from an asset
			// or from a stream, and each task is kept in loadTask so onDestroy can cancel it.
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.getSource().isLive()) {
					pendingTrackItem = item;
					final StreamInfoLoadedHandler onLoadHandler = new StreamInfoLoadedHandler(this, item);
					final UrlLoadTask urlLoadTask = new UrlLoadTask(onLoadHandler);
					loadTask = urlLoadTask;
					String uri = item.getUri();
					String[] params = {uri};
					urlLoadTask.execute(params);
				}
				else {
					pendingTrackItem = item;
					final TrackInfoLoadedHandlerAlt onLoadHandler = new TrackInfoLoadedHandlerAlt(this, item);

					if (item.isAsset()) {
						final MetadataTask metaTask = new MetadataTask(onLoadHandler);
						loadTask = metaTask;
						AssetFileDescriptor fileDescriptor = null;
						try {
							String trackFileName = item.getUri();
							// Asset paths join the playlist folder and the file name; for example,
							// folder a and file b.mp3 give a/b.mp3. With no folder or an empty
							// one, the bare name is used.
							String folder = playlist != null ? playlist.getFolder() : null;
							String uri = null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + trackFileName;
							}
							else {
								uri = trackFileName;
							}
							fileDescriptor = getAssets().openFd(uri);
							AssetFileDescriptor[] params = {fileDescriptor};
							metaTask.execute(params);
						}
						catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								PlayItemTaskAlt task = new PlayItemTaskAlt(this, item);
								handler.post(task);
							}
						}
					}
					else {
						final StreamLoadTask streamTask = new StreamLoadTask(onLoadHandler);
						loadTask = streamTask;
						String uri = item.getUri();
						String[] params = {uri};
						streamTask.execute(params);
					}
				}
			}
			else {
				// With no pending item, an error task is posted instead of being run inside the
				// dialog callback.
				if (handler != null) {
					ShowTrackInfoErrorTaskAlt task = new ShowTrackInfoErrorTaskAlt(this);
					handler.post(task);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean done = super.onPrepareOptionsMenu(menu);

		return done;
	}

	/**
	 * When the screen returns from the background, an expandable list is refreshed according to
	 * the manager's last status. EXPANDED leads to a new expansion and SAVED to a reload with a
	 * one-day limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdsFacade.isEnabled();
			PlaylistStatus status = Radio28687_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		// The list scroll state is held for onResume, which applies it to the list.
		super.onRestoreInstanceState(icicle);
		listState = icicle.getParcelable(LIST_STATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied once and then cleared, so later resumes keep the current scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		AdsFacade.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll, any pending or shown track info with its scroll offset, the progress
	 * flags and the title text; onCreate reads them back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE, listState);

		if (pendingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				// The offset is written only while the dialog is showing; otherwise onCreate falls
				// back to 0.
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service and registers the three receivers, each only once until onStop
	 * clears it, then refreshes the playback controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		AdsFacade.dismissAd(this);

		UiHelper.updateActionBar(getSupportActionBar(), playerType);

		streamMode = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bind between this request and onStop.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this, AudioService.class);
			intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not already running.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio28687$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				// Registered as not exported, so only broadcasts from this app reach the receiver.
				registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio28687$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio28687$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}

		// Until the connection sets audioService, this call changes nothing.
		updatePlaybackUi();
	}

	/**
	 * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, then unbinds, unregisters the receivers and clears the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio28687_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			// Clearing bindRequested lets the next onStart bind again.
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

		// Cached views are dropped so that setTrackTitle and resetPosition look them up again.
		trackTitleView = null;
		seekBar = null;
		// Clears the spinner and also resets progressPending.
		hideProgress();
		AdsFacade.stop();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the manager to write the current playlist to Radio28687_playlist.json. The list is
	 * passed through the manager's static holder, which is set before the service starts.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.action.SAVE", null, this, Radio28687_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28687_playlist.json");
		Radio28687_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to read the saved list if it is younger than ageMilliseconds; the playlist
	 * receiver handles the outcome.
	 */
	private void loadPlaylist(long ageMilliseconds) {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.action.LOAD", null, this, Radio28687_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28687_playlist.json");
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
		startService(intent);
	}

	/**
	 * Starts rebuilding the list from the track resource arrays. An empty shell with folder and
	 * modes goes into the manager's holder, the intent carries the array ids and asks for a save
	 * after expanding, and progress shows until the receiver hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28687_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist playlist1 = expander.setFolder("Radio28687/radio_playlist_257528_271569_28687").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
		// If the shell cannot be built, the user is told and the current list is redrawn.
		if (playlist1 != null) {
			Radio28687_PlaylistManager.setCurrentPlaylist(playlist1);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28687_track_files);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28687_track_titles);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28687_track_descriptions);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28687_track_types);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28687_playlist.json");
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Creates or updates the adapter, restores the saved scroll position and, once after a fresh
	 * start, plays track 0 if the service is idle or paused with another playlist.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				// The adapter is created once; later calls only swap its playlist.
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28687));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
			if (state != null) {
				int index = state.getInt(LIST_INDEX, 0);
				int top = state.getInt(LIST_TOP, 0);
				// The stored index and top offset, both 0 by default, come from saveListPosition.
				getListView().setSelectionFromTop(index, top);
			}
			// While the service is unbound the flag stays set, so a later call can still autoplay.
			// Once checked, it is cleared whether or not playback started.
			if (needsListRefresh && playlist != null && audioService != null) {
				boolean isPlaylistActive = playlist.matches(audioService.getPlaylist()); 
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
					playTrack(0);
				}
				needsListRefresh = false;
			}
		}
	}

	/**
	 * Stores the first visible row and its pixel offset, plus the playlist's player state and
	 * current index, in the activity preferences; refreshList reads the position back.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		// An empty list has no child, so the offset falls back to 0.
		int top = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX, index);
				editor.putInt(LIST_TOP, top);
				if (playlist != null) {
					editor.putString(PLAYER_STATE, playlist.getPlayerState().name());
					editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}
				// commit writes the values synchronously.
				editor.commit();
			}
		}
	}

	/**
	 * A single Toast is reused, so quick status changes replace its text instead of queueing new
	 * toasts; a null or empty status shows nothing.
	 */
	private void showToast(String status) {
		if (status != null && status.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(status);
				statusToast.show();
			}
		}
	}

	/**
	 * Applies the mode both to the on-screen list and to the service's own list, which can be a
	 * different object, then stores it under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(PlaylistMode mode, String status) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist currentPlaylistToUpdate = null;
		if (audioService != null) {
			currentPlaylistToUpdate = audioService.getPlaylist();
		}
		else {
			currentPlaylistToUpdate = null;
		}
		if (currentPlaylistToUpdate != null) {
			currentPlaylistToUpdate.setPlaylistMode(mode);
		}
		SharedPreferences state = getSharedPreferences(AUDIO_ACTIVITY, Context.MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * Sets repeat on the service and on the on-screen list and stores it under REPEAT_MODE, which
	 * the repeat indicator reads to pick the next mode.
	 */
	private void setRepeatMode(RepeatMode mode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences state = getSharedPreferences(AUDIO_ACTIVITY, Context.MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * Updates the title, elapsed time and buttons from the service, but only when it plays this
	 * activity's list. A position of -1 is shown as 0:00, and while playing the position updater
	 * is posted for one second later.
	 */
	final void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlaylistActive()) {
				boolean audioServicePlaying = audioService.hasCurrentTrack();
				if (audioServicePlaying) {
					// The title is read from the service only when no title view is cached, as
					// happens after playTrack or onStop clears it.
					if (trackTitleView == null) {
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingText);
					}
					int currentTime = audioService.getPosition();
					String timeText = null;
					if (currentTime != -1) {
						timeText = TimeFormatter.format(currentTime);
						setElapsedTime(timeText);
					}
					else {
						setElapsedTime("0:00");
					}
					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							// Posted on the time view, so nothing is scheduled until that view has
							// been found.
							timeCurrentView.postDelayed(positionUpdater, 1000);
						}
					}
				}
				else {
					setElapsedTime("0:00");
				}
				updateControls(audioService.isPlaying());
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist matches the one on screen.
	 */
	final boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Shows pause while this list is playing and play otherwise, so a service playing another list
	 * still shows play here.
	 */
	void updateControls(boolean isPlaying) {
		boolean playerPlaying = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playerPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playerPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so the text still reaches
	 * onSaveInstanceState.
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
	 * Removes the spinner and also cancels any deferred request.
	 */
	final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Shows the spinner on the refresh item. Before the menu exists, it sets progressPending
	 * instead so that onCreateOptionsMenu shows it later.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * The time view is looked up on first use and cached.
	 */
	void setElapsedTime(String minutes) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(minutes);
		}
	}

	/**
	 * Does nothing while the time view is not cached; otherwise it stops the blinking and leaves
	 * the time visible.
	 */
	void stopIndicator() {
		if (indicatorController != null && timeCurrentView != null) {
			indicatorController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	void startIndicator() {
		if (indicatorController != null) {
			indicatorController.start();
		}
	}

	/**
	 * Moves the seek bar to 0, finding it first if needed, and shows 0:00.
	 */
	void resetPosition() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setElapsedTime("0:00");
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at its
	 * cached path.
	 */
	boolean isTrackCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getCachedPath(uri)).exists();
	}

	/**
	 * A flag that is always set; the connection and the position updater read it as a bare
	 * statement.
	 */
	static boolean refreshViews() {
		return true;
	}

	/**
	 * A flag that is never set; the connections read it as a bare statement.
	 */
	static boolean getStoredMode() {
		return false;
	}

	/**
	 * The cache job is forgotten when the cache service goes away.
	 */
	void resetCacheState() {
		pendingLoader = null;
	}

	/**
	 * Marks the fresh-start autoplay as done once the bound service has been given the list.
	 */
	void applyPendingListUpdate() {
		needsListRefresh = false;
	}

	/**
	 * Drops the item whose info was requested.
	 */
	void clearTrackInfo() {
		pendingTrackItem = null;
	}

	/**
	 * The track info dialog opens scrolled to the top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Forgets the track info task once it has finished or been cancelled.
	 */
	void prepareTrackInfo() {
		loadTask = null;
	}

	// Hands the new playlist to the service, keeping its current track selected when the service plays the same playlist.
	void syncServicePlaylist(Playlist receivedPlaylist) {
		if (audioService != null && receivedPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				// When the service's list is not the exact object on screen but matches the new
				// one, its current track is found in the new list: by index if that entry is the
				// track being played, else by item, then by uri.
				if (!audioServicePlaylist.sameAs((Object) playlist)) {
					if (!audioServicePlaylist.matches(receivedPlaylist)) {
						// A service list for a different playlist makes the method return before
						// anything is handed to the service.
						return;
					}
					int playTrackNum = audioServicePlaylist.getCurrentIndex();
					// For example, if the service sits on index 4 but that entry is not its
					// current item, the item is searched for in the new list. A result the new
					// list does not accept as an index leaves its current index unchanged.
					if (playTrackNum == -1 || !AudioItem.isSameTrack(audioServicePlaylist.getItem(playTrackNum), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							playTrackNum = receivedPlaylist.indexOf(item);
							if (playTrackNum == -1) {
								playTrackNum = receivedPlaylist.indexOf(item.getUri());
							}
						}
						else {
							playTrackNum = -1;
						}
					}
					if (receivedPlaylist.isValidIndex(playTrackNum)) {
						receivedPlaylist.setCurrentIndex(playTrackNum);
					}
				}
				// The player state is copied whenever the service has a list.
				receivedPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(receivedPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Sends a non-live item to SetRingtoneService with its folder and ringtone type, after
	 * checking that external storage is mounted. A device with no phone type may still set
	 * notification or alarm sounds but not ringtones, and each failure shows a toast.
	 */
	private void setRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index); 
				}
				else {
					item = null;
				}
				if (item != null) {
					boolean isStream = item.getSource().isLive();
					if (!isStream) {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having a phone.
						boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if (hasPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						String ringtoneName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneName), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}	
			}	
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String ringtoneName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types used here to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneName = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneName;
	}

	/**
	 * Builds a plain-text send intent. With a service track it uses the now-playing text, unless
	 * that is the no-track string, plus the uri for named items. Otherwise it describes the list's
	 * current item, and if nothing results it uses a listening line with the station name.
	 */
	private Intent buildShareIntent() {
		String playingText = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
				playingText = getString(R.string.listening_to, nowPlayingText);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (audioItem.hasName()) {
					if (playingText.length() > 0) {
						playingText = playingText + " ";
					}
					playingText = playingText + audioItem.getUri();
				}
			}
		}
		else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				playingText = describeItem(currentItem);
			}
		}
		if (playingText.length() == 0) {
			playingText = getString(R.string.listening_to, UiHelper.getStationName(this, playerType));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, playingText);
		return intent;
	}

	final PlaylistMode getPlaylistMode() {
		// The mode comes from the playlist, then the service, else SEQUENTIAL.
		PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
			else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Formats the title with artist, album and year in parentheses, then adds the uri for named
	 * items; an untitled item falls back to its uri. For example, title T with album A and year Y
	 * gives T (A, Y). The result is always wrapped in the listening_to format, even when empty.
	 */
	private String describeItem(AudioItem item) {
		String playingText = "";
		if (item != null) {
			playingText = item.getTitle();
			if (playingText != null && playingText.length() > 0) {
				String tagArtist = item.getArtist();
				String tagAlbum = item.getAlbum();
				String tagTitle = item.getYear();
				boolean haveTagArtist = tagArtist != null && tagArtist.length() > 0;
				boolean haveTagAlbum = tagAlbum != null && tagAlbum.length() > 0;
				boolean haveTagTitle = tagTitle != null && tagTitle.length() > 0;
				if (haveTagArtist || haveTagAlbum || haveTagTitle) {
					playingText = playingText + " (";
					if (haveTagArtist) {
						playingText = playingText + tagArtist;
						if (haveTagAlbum) {
							playingText = playingText + ", " + tagAlbum;
						}
						if (haveTagTitle) {
							playingText = playingText + ", " + tagTitle;
						}
					}
					else if (haveTagAlbum) {
						playingText = playingText + tagAlbum;
						if (haveTagTitle) {
							playingText = playingText + ", " + tagTitle;
						}
					}
					else if (haveTagTitle) {
						playingText = playingText + tagTitle;
					}
					playingText = playingText + ")";
				}
				boolean isLink = item.hasName();
				if (isLink) {
					if (playingText.length() > 0) {
						playingText = playingText + " ";
					}
					playingText = playingText + item.getUri();
				}
			}
			else {
				String filename = item.getUri();
				if (filename != null && filename.length() > 0) {
					playingText = item.getUri();
				}
				else {
					playingText = "";
				}
			}
		}
		else {
			playingText = "";
		}
		String listeningTo = getString(R.string.listening_to, playingText); 
		return listeningTo;
	}

	/**
	 * Selects the index in the list and, if the service is bound, hands it the list and sends a
	 * play intent for that index. A bind is requested if the connection is not yet up; otherwise
	 * the UI refreshes at once.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The adapter supplies the item checked here; a null item skips playback even though the
		// index has already been set.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) {
			boolean playerReady = audioService != null;
			if (playerReady) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes updatePlaybackUi read the title from the
				// service.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}
}
