/*
 * Runs a radio station list screen. It shows a playlist of tracks, drives a bound AudioService
 * through start-service intents, and keeps the play and pause controls, time text and title in
 * step with that service. The playlist is either built directly from resource arrays in onCreate
 * or, when expandable, obtained through the Radio28699_PlaylistManager service, which loads,
 * expands and saves it and replies with broadcasts handled by the receiver classes. onStart binds
 * the playback service and registers three receivers, and onStop saves, unbinds and unregisters
 * them. Shuffle and repeat modes live in shared preferences, and the track info dialog is filled
 * by background lookups started in onPrepareDialog.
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
import android.graphics.Color;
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

public class Radio28699 extends SherlockListActivity implements View.OnClickListener {
	
    private static boolean autoPlayEnabled = true;
	private static ActionBarStyler styleResolver = new ActionBarStyler();
	/**
	 * True when the track resources describe an expandable playlist. It decides whether onStop
	 * saves and onRestart reloads or expands through the manager service, and it survives
	 * recreation under PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	boolean resumeEnabled;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in every onPause.
	 */
	private boolean retainingConfig;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
	 * and then cleared.
	 */
	private Parcelable savedListState;
	/**
	 * Each context menu entry is added only when its flag is set, and onContextItemSelected checks
	 * the same flag again before acting.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	/**
	 * Chooses between wiring the share action provider and removing the share item in
	 * onCreateOptionsMenu.
	 */
	private boolean hasShareAction = false;
	/**
	 * Keeps the refresh action in the options menu. It survives recreation under
	 * NeedRefreshAction.
	 */
	private boolean refreshNeeded;
	/**
	 * Remembers a showProgress call made before the refresh menu item existed, so that
	 * onCreateOptionsMenu can show the spinner later.
	 */
	private boolean progressPending;
	/**
	 * Prevents onStart from issuing a second bindService while an earlier bind from onStart or
	 * playTrack is pending. onStop resets it together with serviceBound.
	 */
	private boolean bindRequested = false;
	private final Handler uiHandler = new Handler();
	/**
	 * The track info fields are written in onSaveInstanceState and read back in onCreate, so the
	 * track info dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. Its presence in saved state makes onCreate treat the
	 * playlist as ready and load with maxAge 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running track info lookup. onDestroy cancels it, and the static helper
	 * resetTrackInfoState clears it.
	 */
	Cancelable trackInfoTask;
	private PlayerType playerType = PlayerType.STREAM;
	private View trackInfoView;
	private TextView trackTitleView;
	private Toast toast = null;
	/**
	 * Null until the playback connection supplies it, and null again after onDestroy. The control
	 * paths check it before building intents from its action getters.
	 */
	AudioService audioService;
	boolean serviceBound = false;
	/**
	 * The list's playlist. It is compared with the service's playlist via matches to decide
	 * whether controls act on the service or only move the selection in this list.
	 */
	Playlist playlist;
	/**
	 * Added to adapter positions to turn them into playlist indexes in the click and context menu
	 * handlers.
	 */
	private int listOffset;
	TextView timeView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	SeekBar seekBar;
	/**
	 * Runs Radio28699BlinkTask periodically between startTimeBlink and stopTimeBlink. onDestroy
	 * also stops it.
	 */
	PeriodicTask seekHelper = new PeriodicTask(
		new Radio28699BlinkTask(this));
	// -1 means the theme color has not been resolved yet
	int themeColor = Color.WHITE;
	private MenuItem refreshMenuItem;
	/**
	 * Radio28699PlaybackConnection receives this activity and handles the bind callbacks for
	 * playback.
	 */
	private ServiceConnection audioServiceConnection = 
		new Radio28699PlaybackConnection(this);
	AudioCacheService cacheService;
	private ServiceConnection cacheServiceConnection = 
		new Radio28699CacheConnection(this);
	/**
	 * Cancelled and cleared in onStop.
	 */
	private Radio28699CacheSyncTask loadTask;
	AudioCache serverResolver;
	/**
	 * Last text passed to setTrackTitle. The receivers compare it with the no_track string, and it
	 * is saved under StatusText across recreation.
	 */
	String statusText;
	/**
	 * A receiver field is non-null only between its registration in onStart and its unregistration
	 * in onStop.
	 */
	private Radio28699$SetRingtoneReceiver ringtoneReceiver;
	private Radio28699$AudioServiceReceiver audioReceiver;
	private Radio28699$PlaylistManagerReceiver playlistReceiver;
	boolean reserved = false;
	
	public Radio28699() {
	}


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The controls layout is inflated into the stub at runtime. If inflation yields nothing,
		// the stub is hidden instead.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of -1, which is View.NO_ID, lets the inflated layout keep its own id.
			viewStub.setInflatedId(-1);
			View inflated = viewStub.inflate();
			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
			else
			{
				TextView textView = (TextView) inflated.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						textView.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch(IllegalArgumentException e) {
						// keep the default text color
					}
				}
			}
		}
		// Each button is looked up once and cached. updatePlayPauseButtons uses the same lazy
		// lookup, so either method can run first.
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
		
		if (themeColor == Color.WHITE) {
			this.themeColor = UiHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, styleResolver
				.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(actionBar, themeColor);
		}
		ListView listView = getListView();
		// Long presses on rows open the context menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
		View topView = findViewById(R.id.background_frosting);
		if (topView != null) {
			// semi-transparent dark gray
			topView.setBackgroundColor(0x7F333333);
		}


		// True when the restored state shows a track info lookup or dialog. It forces a maximum
		// age of 0 in the load below.
		boolean playlistReady = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			// see if track info was being shown or fetched
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			playlistReady = (pendingTrackInfoItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Restoring the title through setTrackTitle also refills statusText.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start, with no saved state, may auto-play the first track in
		// updateListAdapter.
		needsSync = savedInstanceState == null;
		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is sent.
		if (!(Radio28699_PlaylistManager.isLoadingOrExpanding(this))) {
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Radio28699_track_types,
						R.array.Radio28699_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The maximum age is 86400000 ms (24 * 60 * 60 * 1000, equal to
				// CACHE_REFRESH_INTERVAL) on a normal start, and 0 when restored track info is
				// involved. For example, showingTrackInfo true gives loadPlaylist(0).
				long maxAge = (!this.showingTrackInfo && !playlistReady) ? 86400000L : 0;
				loadPlaylist(maxAge);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown immediately, without involving the manager.
				playlist = new PlaylistExpander(this)
				.setFolder("Radio28699/radio_playlist_257528_271569_28699")
				.setTracks(
					this,
					R.array.Radio28699_track_files,
					R.array.Radio28699_track_titles,
					R.array.Radio28699_track_descriptions,
					R.array.Radio28699_track_types)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC) 
				.setPlaylistMode(this.getPlaylistMode())
				// set repeat mode
				.setRepeatMode(RepeatMode.OFF) 
				// give playlist a name based on the activity
				.setOwner(this.getClass().getName())
				.build();

				updateListAdapter(listView);
			}
		}
		else {
			// During recreation the saved flags are kept. Only a fresh start recomputes
			// expandability while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this, R.array.Radio28699_track_types,
							R.array.Radio28699_track_files);
				refreshNeeded = playlistExpandable;
			}
			// If the menu does not exist yet, showProgress defers the spinner through
			// progressPending.
			if (Radio28699_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdsFacade.showInterstitial(this);
		AppInitializer.initialize(this);
	}
	
	boolean needsSync;
	/**
	 * Pushes updatedPlaylist into the playback service and carries over the service's current
	 * track and player state. It returns without touching the service only when the service's
	 * playlist is neither the activity's playlist (sameAs) nor matches updatedPlaylist. Otherwise
	 * the current index is kept when the service playlist's item at that index is still the
	 * service's current item. If not, the current item is looked up in updatedPlaylist, first as
	 * an item and then by URI. For example, a track moved from index 2 to 5 is found again at 5.
	 * With no service playlist, updatedPlaylist is simply set.
	 */
	static void syncPlaylist(Radio28699 activity, Playlist updatedPlaylist) {
		if (activity.audioService != null && updatedPlaylist != null) {
			Playlist audioPlaylist = activity.audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				if (!audioPlaylist.sameAs((Object) activity.playlist)) {
					if (!audioPlaylist.matches(updatedPlaylist)) {
						return;
					}
					int currentIndex = audioPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(currentIndex),
							activity.audioService.getCurrentItem())) {
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = updatedPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = updatedPlaylist.indexOf(currentItem.getUri());
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index of -1 or one outside the new playlist leaves updatedPlaylist's own
					// current index unchanged.
					if (updatedPlaylist.isValidIndex(currentIndex)) {
						updatedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied whenever the service had a playlist, including the
				// sameAs case, which skips the index search.
				updatedPlaylist.setPlayerState(activity.audioService.getState());
			}
			activity.audioService.setPlaylist(updatedPlaylist);
			activity.audioService.refresh();
		}
	}
	
	/**
	 * True only when a cache service is bound, the URI is non-empty, and a file exists at the path
	 * the cache service reports for that URI.
	 */
	boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getCachedPath(uri)).exists();
	}
	
	/**
	 * One Toast is created lazily and reused, so each new message is set on the same toast rather
	 * than on a new one. Empty and null messages are ignored.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException, so callers must pass only those constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " 
				+ ringtoneType);
		}
		return typeName;
	}
	
	/**
	 * Checks external storage, the playlist, the item and the item's source in that order, and
	 * shows a long toast for the first check that fails. Only a non-live item reaches
	 * SetRingtoneService. For TYPE_RINGTONE the device must also report a phone type other than
	 * NONE.
	 */
	private void setRingtone(int position, int ringtoneType) {
		String extState = Environment.getExternalStorageState();
		// The literal "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(extState)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) 
					? playlist.getItem(position)
					: null;
				if (audioItem != null) {
					if (audioItem.getSource().isLive()) {
						String typeName = getRingtoneTypeName(ringtoneType);
						
						// can't set live stream items
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else {
						TelephonyManager tm = (TelephonyManager) 
							getSystemService(Context.TELEPHONY_SERVICE);
						// noTelephony stays false when no TelephonyManager is available, so a
						// missing service does not block the request.
						boolean noTelephony = (tm != null 
							&& tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if ((!noTelephony) 
							|| (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The service receives the item, the playlist folder and the ringtone
							// type, and its result comes back to Radio28699$SetRingtoneReceiver.
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							// a ringtone can only be set on a device with telephony
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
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
			String typeName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the manager service to load the saved playlist file with the given maximum age. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at the playlist receiver, which is
	 * only registered between onStart and onStop.
	 */
	private void loadPlaylist(long maxAgeOverride) {
		Intent intent = new Intent(
				"quavonix.croatia.radio.ws.Radio28699.PlaylistManager.action.LOAD", null,
				this, Radio28699_PlaylistManager.class);
        intent.putExtra(
        	"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28699_playlist.json");
        intent.putExtra(
            "quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeOverride);
        startService(intent);
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll position. On a fresh start it also begins track 0 when the service is
	 * stopped, or is paused on another playlist.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				this.setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio28699));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// restore list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// The index and top offset come from saveListPosition. Both default to 0, which puts
			// the list at its top.
			if (prefs != null) {
				int listIndex = 			
						prefs.getInt(LISTINDEX_KEY, 0);
				int listTop =
						prefs.getInt(LISTTOP_KEY, 0);
				ListView lv = getListView();
				lv.setSelectionFromTop(listIndex, listTop);
			}
			
			// on a fresh start, begin with the first track if the service
			// is idle or paused on another playlist
			if (needsSync && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean fromThisPlaylist = playlist.matches(servicePlaylist);
				if (audioService.isStopped()
					|| (audioService.isPaused() && !fromThisPlaylist)) {
					this.playTrack(0);
				}
				// Cleared after the first check, so later adapter updates do not auto-play again.
				needsSync = false;
			}
		}
	}
	
	/**
	 * The playlist reaches the manager through its static current-playlist slot rather than the
	 * intent, so the slot must be filled before startService.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"quavonix.croatia.radio.ws.Radio28699.PlaylistManager.action.SAVE", null, this,
				Radio28699_PlaylistManager.class);
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28699_playlist.json");
        
        // hand the playlist to the manager service for saving
        Radio28699_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
	
	boolean showingTrackInfo;
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View view) {

		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play always hands the activity's playlist to the service first, which
					// switches the service to this list. The track index is the playlist's current
					// index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), 
						null, this, audioService.getClass());
					intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, 
						audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, 
						audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				// if there is playback
				if (isPlayingPlaylist()) {
					// The service moves to the previous track itself, and the resulting broadcasts
					// update this screen.
					startService(new Intent(audioService.getPreviousAction(), null, this, 
						audioService.getClass()));
				}
				// let user jump forwards/backwards between tracks while not playing
				else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
				}
				// let user jump forwards/backwards between tracks while not playing
				else if (playlist != null) {
					// A manual advance moves only the highlighted track, without starting
					// playback, and notifyDataSetChanged redraws the rows.
					playlist.advance(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle_box) {
				PlaylistMode playlistMode = getPlaylistMode();
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE, and any other mode
				// switches to SEQUENTIAL.
				if (playlistMode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, 
						"Shuffle is on.");
				}
				else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, 
						"Shuffle is off.");
				}
			}
			else if (viewId == R.id.indicator_repeat_box) {
				// Each tap moves the saved repeat mode on to the next one.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString(REPEAT_MODE, RepeatMode.OFF.name()));
				// The cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again. The stored name must be
				// a RepeatMode constant, or valueOf throws.
				switch(repeatMode) {
				case OFF:		
					setRepeatMode(RepeatMode.ONE_TRACK, 
						getString(R.string.repeating_current_song)); break;
				case ONE_TRACK:	
					setRepeatMode(RepeatMode.ALL_TRACKS, 
						getString(R.string.repeating_all_songs)); break;
				case ALL_TRACKS: 
					setRepeatMode(RepeatMode.OFF, 
						getString(R.string.repeat_is_off)); break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, since they can
	 * be different objects. It then saves the mode name under PLAYLIST_MODE in the shared
	 * AudioActivity preferences.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode,
		String toastMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}
		Playlist audioServicePlaylist = 
			(audioService != null) ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlaylistMode(playlistMode);
		}
		
		// save shuffle mode
		String name = "quavonix.croatia.radio.ws.AudioActivity";
		SharedPreferences prefs = getSharedPreferences(name, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, playlistMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Returns the playlist's mode, else the service's, else SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			}
			else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	
	/**
	 * Sets the mode on the service itself and on the activity's playlist, then saves it under
	 * REPEAT_MODE. The repeat box in onClick reads that value back to choose the next mode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		// save repeat mode
		String name = "quavonix.croatia.radio.ws.AudioActivity";
		SharedPreferences prefs = getSharedPreferences(name, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	@Override
	public void onBackPressed() {
		AdsFacade.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * The activity counts as playing only when the service's playlist matches its own. Receivers
	 * and controls use this to ignore a service that is busy with another list.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null)
				&& (playlist != null) && 
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Sets the current index and hands the playlist to the service with auto-play off, then starts
	 * the play action for that position. trackTitleView is reset so that refreshPlaybackUi fetches
	 * the now-playing title again. If the service is not bound, it is bound with the same intent,
	 * and the UI refresh waits for the connection.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = 
			(AudioItem) getListAdapter().getItem(position);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", position);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, 
						Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

	@Override	
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = 
				(AdapterView.AdapterContextMenuInfo) menuInfo;
		// Items carry the adapter position as their id and the action as their group id.
		// onContextItemSelected adds listOffset back to rebuild the playlist index.
		int position = info.position + listOffset;
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(MENU_TRACK_INFO, info.position, 0,
					R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (canSetRingtone) {
				menu.add(MENU_SET_RINGTONE, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(MENU_SET_NOTIFICATION_TONE, info.position, 0, 
					R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(MENU_SET_ALARM_TONE, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(MENU_SHARE, info.position, 0, 
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id set in onCreateContextMenu. An item id of -1 or an unknown group
	 * goes to the superclass, and every group handled here returns true.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean eventHandled;
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			int listPosition = this.listOffset + itemId;

			switch (menuItem.getGroupId()) {

				case MENU_SET_RINGTONE:
					if (canSetRingtone) {
						setRingtone(listPosition, RingtoneManager.TYPE_RINGTONE);
					}
					break;
					
				case MENU_SET_NOTIFICATION_TONE:
					if (canSetNotificationSound) {
						setRingtone(listPosition, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
					
				case MENU_SET_ALARM_TONE:
					if (canSetAlarmSound) {
						setRingtone(listPosition, RingtoneManager.TYPE_ALARM);
					}
					break;
					
				case MENU_SHARE:
					if (canShare) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(listPosition);
							if (audioItem != null) {
								// describeTrack always wraps its text in the listening_to format,
								// and the station name is used only if that result is empty.
								String message = describeTrack(audioItem);
								if (message.length() == 0) {
									String stationName =
										UiHelper.getStationName(this, this.themeColor);
									message = this.getString(
										R.string.listening_to, stationName);
								}
								shareIntent = new Intent(
									Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, 
									R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
					
				case MENU_TRACK_INFO: {
					Playlist currentPlaylist = playlist;
					if (currentPlaylist != null) {
						AudioItem item = currentPlaylist.getItem(listPosition);
						if (item != null) {
							item.getSource().isLive();
							this.pendingTrackInfoItem = item;
							// Showing this progress dialog runs onPrepareDialog, which starts the
							// lookup for pendingTrackInfoItem.
							this.showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
					
				case MENU_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem item = playlist.getItem(listPosition);
						// Only downloadable, non-live items are fetched. A bound cache service is
						// called directly. Otherwise a DOWNLOAD intent carrying the URI and
						// AUTOPLAY true is sent to AudioCacheService.
						if (item != null && item.isDownloadable() 
							&& !item.getSource().isLive()) {
							String fromUri = item.getUri();
							if (cacheService != null) {
								cacheService.download(fromUri, false, true);
							}
							else {
								Intent intent = new Intent(
									"quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(), 
									AudioCacheService.class);
								intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI",
									fromUri);
								intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY",
									true);
								startService(intent);
							}
						}
					}
					break;
					
				case MENU_DOWNLOAD:
					if (playlist != null) {
						AudioItem item = playlist.getItem(listPosition);
						// Same path as download-and-play, but with AUTOPLAY false.
						if (item != null && item.isDownloadable() 
							&& !item.getSource().isLive()) {
							String fromUri = item.getUri();
							if (cacheService != null) {
								cacheService.download(fromUri, false, false);
							}
							else {
								Intent intent = new Intent(
									"quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(), 
									AudioCacheService.class);
								intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI",
									fromUri);
								intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY",
									false);
								startService(intent);
							}
						}
					}
					break;
					
				case MENU_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(listPosition);
						if (item != null) {
							cacheService.cancelDownload(item.getUri());
						}
					}
					break;
					
				case MENU_RESUME:
					playTrack(listPosition);
					break;
					
				case MENU_PLAY:
					playTrack(listPosition);
					break;

				case MENU_PAUSE:
					// Pause and stop act only when the service is on this playlist and the chosen
					// row is its current track. Otherwise the selection is consumed without
					// effect.
					if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(listPosition)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, 
							audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case MENU_STOP:
					if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(listPosition)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, 
							audioService.getClass());
						startService(stopIntent);
					}
					break;
					
				case MENU_CLEAR_RESUME_POINT:
					if (audioService != null && playlist != null) {
						boolean removedResume;
						// For the service's current track, the live position is reset and the
						// cache entry is set to 0. For any other row, only the cache entry is set
						// to 0. Without a cache service, only the current-track case counts as
						// removed.
						if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listPosition)) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (cacheService != null) {
								cacheService.putInt(playlist.getUri(listPosition), 0);
							}
							removedResume = true;
						}
						else if (cacheService != null) {
							cacheService.putInt(playlist.getUri(listPosition), 0);
							removedResume = true;
						}
						else {
							removedResume = false;
						}
						if (removedResume) {
							BaseAdapter adapter =
								(BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				// A bound cache service deletes directly. Otherwise a DELETE intent with the
				// item's URI goes to AudioCacheService.
				case MENU_DELETE_FROM_CACHE:
					if (playlist != null) {
						AudioItem item = playlist.getItem(listPosition);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteItem(item.getUri());
							}
							else {
								Intent intent = new Intent(
									"quavonix.croatia.radio.ws.AudioCache.action.DELETE",
									null,
									getApplicationContext(), 
									AudioCacheService.class);
								intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI",
									item.getUri());
								startService(intent);
							}
						}
					}
					break;
					
				default:
					return super.onContextItemSelected(menuItem);
			}
			eventHandled = true;
		}
		else {
			eventHandled = super.onContextItemSelected(menuItem);
		}
		return eventHandled;
	}
	
	/**
	 * Looks up the time view once and caches it. Calls made before the controls exist are ignored.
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
	 * Posted one second after refreshPlaybackUi while the service is playing.
	 */
	Runnable positionUpdater = new Radio28699ProgressTask(this);
	
	/**
	 * Does nothing unless the service is on this playlist. It sets the title only when
	 * trackTitleView has been reset to null, and shows the position, or 0:00 when the position is
	 * -1. While playing, it schedules positionUpdater after 1000 ms.
	 */
	final void refreshPlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int timeMs = audioService.getPosition();
				if(timeMs != -1) {
					this.setTimeText(TimeFormatter.format(timeMs));
				}
				else {
					this.setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeView != null) {
						// postDelayed runs only when the time view exists, so without it no
						// position updates are scheduled.
						timeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			boolean isPlaying = audioService.isPlaying();
			this.updatePlayPauseButtons(isPlaying);		
		}
	}
	
	/**
	 * The requested state is forced to false unless the service is on this playlist, so playback
	 * of another list does not show the pause button here. Whenever both buttons exist, exactly
	 * one of play and pause is visible.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isPlayingPlaylist()) {
			isPlaying = true;
		}
		else {
			isPlaying = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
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
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so saved state and the receivers'
		// checks see the latest title.
		this.statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}	
	}
	
	// stops the blinking of the time text and leaves it visible
	void stopTimeBlink() {
		if (seekHelper != null && timeView != null) {
			seekHelper.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}
	
	void startTimeBlink() {
		if (seekHelper != null) {
			seekHelper.start();
		}
	}
	
	static boolean syncPlaybackState() {
		return true;
	}
	
	static boolean getSelectedIndex() {
		return false;
	}
	
	// plays the first track once the service is bound on a fresh start
	static void restoreListState(Radio28699 activity) {
		activity.playTrack(0);
	}
	
	// ends the fresh start, so the first track is started only once
	static void restorePlayerState(Radio28699 activity) {
		activity.needsSync = false;
	}
	
	// drops the cache-side job when the cache service goes away
	static void clearCacheState(Radio28699 activity) {
		activity.serverResolver = null;
	}
	
	// forgets the item whose track info was looked up
	static void clearTrackInfo(Radio28699 activity) {
		activity.pendingTrackInfoItem = null;
	}
	
	// forgets the finished track info task
	static void resetTrackInfoState(Radio28699 activity) {
		activity.trackInfoTask = null;
	}
	
	// scrolls the track info dialog back to the top
	static void prepareTrackInfo(Radio28699 activity) {
		activity.trackInfoScrollY = 0;
	}
	
	/**
	 * Looks up the seek bar lazily, in the same way setTimeText finds the time view.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	/**
	 * Inflates the radio menu and then the default menu. The share item is kept only with
	 * hasShareAction. The refresh item is kept only when refreshNeeded, and in that case a spinner
	 * requested earlier through progressPending is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		// playback controls and now playing
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem shareMenu = null;
		if (hasShareAction) {
			shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				ShareActionProvider share = 
					(ShareActionProvider) shareMenu.getActionProvider();
				share.a("share_history.xml");
				Intent shareIntent = createShareIntent();
				share.a(shareIntent);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		
		if (this.refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				showProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Prefers the service's now-playing text, skipping the no_track placeholder, and appends the
	 * current item's URI when the item has a name. Without a current track, it describes the
	 * playlist's current item. An empty result falls back to listening_to with the station name.
	 */
	private Intent createShareIntent() {
		String message = "";
			
		if (audioService != null && 
			audioService.hasCurrentTrack()) {
			
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				String genericStatus = getString(R.string.no_track);
				if (!nowPlayingText.equals(genericStatus)) {
					message = getString(R.string.listening_to, nowPlayingText);
				}
			}
			
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null) {
				if (currentItem.hasName()) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + currentItem.getUri();
				}
			}
		}
		else if (playlist != null) {
			int index = playlist.getCurrentIndex();
			if (index != -1) {
				AudioItem item = playlist.getCurrentItem();
				message = describeTrack(item);
			}
		}
		if (message.length() == 0) {
			String stationName =
				UiHelper.getStationName(this, this.themeColor);
			message = this.getString(
				R.string.listening_to, stationName);
		}
		Intent shareIntent = new Intent(
			Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
		return shareIntent;
	}
    
	// builds "title (artist, album, year)", optionally followed by the uri
	private String describeTrack(AudioItem item) {
		String description;
		if (item != null) {
			description = item.getTitle();
			if (description != null && description.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the parts that are present appear. For example, a title T with album A and
				// year Y but no artist gives T (A, Y), and a year alone gives T (Y).
				if (hasArtist || hasAlbum || hasYear) {
					String details = description + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasYear) {
						details = details + year;
					}
					description = details + ")";
				}
				if (item.hasName()) {
					if (description.length() > 0) {
						description = description + " ";
					}
					description = description + item.getUri();
				}
			}
			else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					description = item.getUri();
				}
				else {
					description = "";
				}
			}
		}
		else {
			description = "";
		}
		// Every path, including an empty description, is wrapped in the listening_to format.
		return getString(R.string.listening_to, description);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// resultFound stays false for the shuffle items and for repeat items without a playlist.
		// Those items therefore also pass to UiHelper.handleOptionsItem and then to the
		// superclass.
		boolean resultFound = false;
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
					startService(stopIntent);
				}
				resultFound = true;
				break;

			case R.id.refresh:
				// get the current scroll position of the list so we can restore it when list is updated.
				saveListPosition();
				expandPlaylist();
				resultFound = true;
				break;
				
			case R.id.share:
				Intent shareIntent = createShareIntent();
				startActivity(shareIntent);
				resultFound = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					resultFound = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					resultFound = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					resultFound = true;
				}
				break;
				
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				resultFound = true;
				break;
			default:
				break;
			}

		if (!resultFound) {
			resultFound = UiHelper.handleOptionsItem(this, item);
		}
		if (!resultFound) {
			resultFound = super.onOptionsItemSelected(item);
		}
		return resultFound;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int itemIndex = position + this.listOffset;

		// Negative indexes are skipped. Any other index goes straight to playTrack.
		if (itemIndex >= 0) {
			playTrack(itemIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Saves the first visible row and the pixel offset of child 0, or 0 for an empty list, so
	 * updateListAdapter can restore the scroll. For example, row 12 with top -30 is restored by
	 * setSelectionFromTop(12, -30). With a playlist, it also stores the player state name and the
	 * current index.
	 */
	private void saveListPosition() {
		ListView lv = this.getListView();
		int selectedIndex = lv.getFirstVisiblePosition();
		int firstItem = 0;
		int top;
		View wholeList = lv.getChildAt(firstItem);
		if (wholeList == null) {
			top = 0;
		} else {
			top = wholeList.getTop();
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt(LISTINDEX_KEY, selectedIndex);
				edit.putInt(LISTTOP_KEY, top);
				if (this.playlist != null) {
					edit.putString(PLAYERSTATE_KEY, playlist.getPlayerState().name());
					edit.putInt(CHAPTERINDEX_KEY, playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}
	
	@Override
	protected void onPause() {
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();
		// Runs on every pause, so a later refresh or recreation restores the latest scroll
		// position.
		saveListPosition();
		retainingConfig = false;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		AdsFacade.onActivityPaused(this);
		super.onDestroy();
		seekHelper.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		this.audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, the manager's last status decides the action. An EXPANDED
		// status triggers a new expansion, and a SAVED status reloads with CACHE_REFRESH_INTERVAL
		// as the maximum age. Other statuses do nothing.
		if (playlistExpandable) {
			AdsFacade.isEnabled();
			PlaylistStatus status = 
				Radio28699_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(CACHE_REFRESH_INTERVAL);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, which applies it to the list view.
		this.savedListState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (this.savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			this.savedListState = null;
		}
		
		AdsFacade.onActivityResumed(this);
	}

	@Override	
	public Object onRetainNonConfigurationInstance() {
		this.retainingConfig = true;
	    return super.onRetainNonConfigurationInstance(); 
	}
	
	/**
	 * Stores everything onCreate and onRestoreInstanceState read back: the list state, the lookup
	 * item and track info fields, the dialog scroll offset, the progress and refresh flags,
	 * expandability and the status text. The scroll offset is refreshed only while the track info
	 * dialog is showing.
	 */
	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState) { 

		super.onSaveInstanceState(savedInstanceState);
		this.savedListState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", this.savedListState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
				.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the playback service unless a bind is already done or pending. It then registers each
	 * receiver that is not registered yet, all as not exported, and refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		AdsFacade.dismissAd(this);
		UiHelper.updateActionBar(this.getSupportActionBar(), themeColor);
		
		// get player type
   	 	playerType = PodcastPreferences.getPlayerType(this);
   	 	
		if (!serviceBound && !bindRequested) {
			// bind playback service
			bindRequested = true;
        	String action = "quavonix.croatia.radio.ws.audio.action.START";
        	Intent intent = new Intent(
        		action,
        		null, this, AudioService.class);
        	intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
    		bindService(intent, audioServiceConnection, 
    			Context.BIND_AUTO_CREATE);
		}

		// The audio receiver gets every playback broadcast action it switches on, and it must be
		// unregistered in onStop to match.
		if (audioReceiver == null) {
    		IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
    		filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
    		filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
    		filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioReceiver = new Radio28699$AudioServiceReceiver(this);
            if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
		}
		
		if (ringtoneReceiver == null) {
			// set up receiver for SetRingtoneService callback
			IntentFilter filter = new IntentFilter(
					"quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio28699$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
		}
		
		// These five actions are the ones Radio28699$PlaylistManagerReceiver branches on.
		if (playlistReceiver == null) {
			// set up receiver for playlist manager callback
			IntentFilter filter = new IntentFilter(
					"quavonix.croatia.radio.ws.Radio28699.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28699.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28699.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio28699$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
		}

		// On a first start the connection has not delivered the service yet, so this call does
		// nothing until audioService is set.
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels loadTask, unbinds, and unregisters all three receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio28699_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		if (serviceBound) {
			unbindService(audioServiceConnection);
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

		// Cached views are cleared so that setTrackTitle and resetSeekBar look them up again after
		// a restart.
		trackTitleView = null;
		seekBar = null;
		hideProgress();
		AdsFacade.stop();
	}
	
	@Override
	protected void onUserLeaveHint() {
    }
	
	/**
	 * Keys in the shared AudioActivity preferences, used by setPlaylistMode, setRepeatMode and the
	 * repeat box.
	 */
	private final static String REPEAT_MODE = "REPEAT_MODE";
	private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
       
	private final static int DIALOG_ABOUT = 0;
	private final static int DIALOG_TRACK_INFO  = 2;
	private final static int DIALOG_GETTING_TRACK_INFO  = 3;
	/**
	 * Keys in this activity's private preferences, written by saveListPosition and partly read by
	 * updateListAdapter.
	 */
	private final static String PLAYERSTATE_KEY = "playerState";
	private final static String CHAPTERINDEX_KEY = "currentTrack";
	private final static String LISTINDEX_KEY = "listIndex";
	private final static String LISTTOP_KEY = "listTop";

	/**
	 * Context menu group ids. onContextItemSelected dispatches on them, so each value must be
	 * unique.
	 */
	private final static int MENU_SET_RINGTONE = 1;
	private final static int MENU_SET_NOTIFICATION_TONE = 2;
	private final static int MENU_SET_ALARM_TONE = 3;
	private final static int MENU_SHARE = 4;
	private final static int MENU_TRACK_INFO = 6;
	private final static int MENU_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_DOWNLOAD = 12;
	private final static int MENU_CANCEL_DOWNLOAD  = 13;
	private final static int MENU_RESUME = 14;
	private final static int MENU_PLAY = 15;
	private final static int MENU_PAUSE = 16;
	private final static int MENU_STOP = 17;
	private final static int MENU_CLEAR_RESUME_POINT = 18;
	private final static int MENU_DELETE_FROM_CACHE = 19;

	/**
	 * Builds a playlist carrying the folder, modes and owner, without calling setTracks, and
	 * places it in the manager's static slot. It then sends an EXPAND request naming the four
	 * resource arrays and asking for a save afterwards, and the result returns as
	 * PLAYLIST_EXPANDED. If building yields null, the user is told and the list is refreshed with
	 * the existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
			"quavonix.croatia.radio.ws.Radio28699.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio28699_PlaylistManager.class);
		
		RepeatMode repeatMode = RepeatMode.OFF;
		Playlist newPlaylist = new PlaylistExpander(this)
		.setFolder("Radio28699/radio_playlist_257528_271569_28699")
		.setLoadMode(PlaylistLoadMode.AUTOMATIC) 
		.setPlaylistMode(this.getPlaylistMode())
		// set repeat mode
		.setRepeatMode(repeatMode) 
		// give playlist a name based on the activity
		.setOwner(this.getClass().getName())
		.build();
		
		if (newPlaylist != null) {
			Radio28699_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Radio28699_track_files);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Radio28699_track_titles);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Radio28699_track_descriptions);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Radio28699_track_types);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28699_playlist.json");
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
				.show();
			ListView listView = getListView();
			updateListAdapter(listView);
		}
	}
	
	private static final long CACHE_REFRESH_INTERVAL = 24 * 60 * 60 * 1000; // 24 hours
	
	/**
	 * Without the refresh item, the request is remembered in progressPending and replayed later by
	 * onCreateOptionsMenu.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			// show a progress spinner in place of the refresh action
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}	
	}
	
	/**
	 * Clearing progressPending keeps onCreateOptionsMenu from showing a spinner that is no longer
	 * wanted.
	 */
	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Each optional field shows its heading, its line and its text when non-empty, and
			// hides all three otherwise. A missing title shows track_has_no_title instead.
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
					if(titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else {
							titleText.setText( 
								getString(R.string.track_has_no_title) );
						}
					}
					
					View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					
					View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
					View albumLine = trackInfoView
						.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					
					View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
					View yearLine = trackInfoView
						.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							ScrollView scrollview = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
							if (scrollview != null) {
								// The description is the only field that posts a task to the
								// scroll view, and it does so only after its text is set.
								scrollview.post(new Radio28699ScrollTask(this, scrollview));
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Picks the lookup by item kind. Live items load their URI with UrlLoadTask. Asset
			// items open the file under the playlist folder, or the default folder, for
			// MetadataTask. All other items stream the URI with StreamLoadTask.
			case DIALOG_GETTING_TRACK_INFO:
				AudioItem itemToGetInfoFor = pendingTrackInfoItem;
				if (itemToGetInfoFor != null) {
					if (itemToGetInfoFor.getSource().isLive()) {
						this.pendingTrackInfoItem = itemToGetInfoFor;
						Radio28699MetadataCallback handler =
								new Radio28699MetadataCallback(this, itemToGetInfoFor);
						UrlLoadTask task = new UrlLoadTask(handler);
						this.trackInfoTask = task;
						String urlToLoad = itemToGetInfoFor.getUri();
						task.execute(urlToLoad);
					}
					else {
						this.pendingTrackInfoItem = itemToGetInfoFor;
						Radio28699TrackInfoCallback handler =
							new Radio28699TrackInfoCallback(this, itemToGetInfoFor);
						if (itemToGetInfoFor.isAsset()) {
							MetadataTask task = new MetadataTask(handler);
							this.trackInfoTask = task;
							try {
								String uri = itemToGetInfoFor.getUri();
								String folder = (playlist != null) ? playlist.getFolder()
									: "Radio28699/radio_playlist_257528_271569_28699";
								// For example, folder
								// Radio28699/radio_playlist_257528_271569_28699 with uri a.mp3
								// gives Radio28699/radio_playlist_257528_271569_28699/a.mp3. A
								// null or empty folder leaves the uri as it is.
								String path = (folder != null && !"".equals(folder)) 
									? folder + "/" + uri : uri;
                                AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(afd);
							} catch (IOException e) {
								// If the asset cannot be opened, the lookup state is cleared and
								// Radio28699TrackInfoTask is posted to the UI handler with the
								// item.
								e.printStackTrace();
								this.trackInfoTask = null;
								this.pendingTrackInfoItem = null;
								if (this.uiHandler != null) {
									uiHandler.post(
										new Radio28699TrackInfoTask(
											this, itemToGetInfoFor));
								}
							}
						}
						else {
							StreamLoadTask task = new StreamLoadTask(handler);
							this.trackInfoTask = task;
							task.execute(itemToGetInfoFor.getUri());
						}
					}
				}
				else {
					// With no pending item, an error task is posted instead of starting a lookup.
					if (this.uiHandler != null) {
						uiHandler.post(new Radio28699TrackInfoErrorTask(this));
					}
				}
				break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The track info view is inflated here and kept in trackInfoView, which onPrepareDialog
		// and onSaveInstanceState read. Cancelling the progress dialog goes to
		// Radio28699TaskCancelListener.
		Dialog dialog;
		switch (id) {
			case DIALOG_ABOUT:
				dialog = AboutDialogs.create2(this);
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new Radio28699TaskCancelListener(this));
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, 
							new Radio28699OkListener(this))
					.setOnCancelListener(new Radio28699CancelListener(this))
					.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

}
