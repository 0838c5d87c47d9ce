/*
 * Runs the station's playlist screen: a track list with play, pause, stop, previous and next
 * controls, backed by a bound player service, an optional cache service and a playlist manager
 * service reached through intents. onCreate either asks the manager to load a saved playlist or
 * builds one straight from resource arrays. onStart binds the player service and registers three
 * receivers that write back into this activity's package-visible fields; onStop saves, unbinds and
 * unregisters. Nearly every method checks the playlist and audioService fields, and
 * isPlaylistActive decides whether service broadcasts and controls apply to this list.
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

public class Radio28688 extends SherlockListActivity implements
View.OnClickListener {

	private static boolean debugEnabled = true;

	// UI state.
	private Radio28688$PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop when set.
	 */
	private SyncCacheTask loadTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. It is saved across recreation and reset to 0 by
	 * prepareTrackInfo.
	 */
	int trackInfoScrollY;
	/**
	 * The metadata shown by the track-info dialog (id 2). Each value is saved in
	 * onSaveInstanceState, and a null or empty value hides its heading, rule and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata the progress dialog (id 3) is fetching. A non-null value is saved
	 * across recreation and makes onCreate load the playlist with a maximum age of 0.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running metadata fetch; onDestroy cancels it.
	 */
	Cancelable infoTask;
	/**
	 * True when the resource arrays can be expanded through the playlist manager. It decides
	 * whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh start with no saved state. refreshListView then plays track 0 once, if
	 * the service is stopped or is paused on a non-matching list, and clears the flag.
	 */
	boolean pendingSync;
	private boolean configRetained;
	/**
	 * List scroll state saved in onSaveInstanceState and reapplied once in onResume.
	 */
	private Parcelable savedListState;
	/**
	 * The refresh action item. It is null until the options menu is built, and stays null when
	 * refresh isn't available.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before refreshItem existed, so that onCreateOptionsMenu can
	 * replay it.
	 */
	private boolean refreshInProgress;
	private boolean refreshAvailable;
	/**
	 * -1 until onCreate fills it from UiHelper.getThemeId. It is then passed to the action bar and
	 * station-name helpers.
	 */
	int gridColumns = -1;
	boolean showingTrackInfo;
	/**
	 * Added to list positions to form playlist positions. Nothing in this class assigns it, so
	 * list and playlist positions are equal.
	 */
	private int playlistOffset;
	private static ActionBarStyler styleResolver = new ActionBarStyler();
	
	// Playlist state.
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * The list this screen shows. The playlist receiver replaces it on load or expansion, and it
	 * is handed to the service before playing.
	 */
	Playlist playlist;
	BackgroundJob pendingTask;
	
	// Service state.
	AudioService audioService;
	private Radio28688$AudioServiceReceiver audioReceiver;
	boolean stateRestored;
	private Radio28688$SetRingtoneReceiver ringtoneReceiver;

	// UI components.
	AudioCacheService cacheService;
	/**
	 * The last text passed to setTrackTitle. The receivers compare it with the no-track string,
	 * and it is saved across recreation.
	 */
	String statusText;
	private TextView titleView;
	private ImageView albumArtView;
	TextView timeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Cleared in onStop; the Stopped handler in the service receiver looks it up again.
	 */
	SeekBar seekBar;
	/**
	 * Reused by showToast, so a new message replaces the text of the same toast instead of
	 * creating another.
	 */
	private Toast toast = null;
	
	// Binding state.
	boolean serviceBound = false;
	/**
	 * Set before bindService so that onStart and playTrack don't bind again while a connection is
	 * pending; onStop resets it along with serviceBound.
	 */
	private boolean bindRequested = false;
	
	// Feature switches.
	private boolean ringtoneEnabled = false;
	/**
	 * These switches gate both the context-menu entries and their handlers. With the values set
	 * here, share (group 4) is the only switched entry added, and the options-menu share item is
	 * removed.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	
	boolean dirty = false;
	
	// Threading and plumbing.
	private final Handler handler = new Handler();
	private ServiceConnection audioConnection = new PlaylistServiceConnection28688(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection28688(this);
    /**
     * A periodic task that is started while the player is paused, and stopped on the other states
     * and in onDestroy.
     */
    PeriodicTask playbackTimer = new PeriodicTask(new BlinkRunnable28688(this));
    /**
     * Posted on timeView one second after updatePlaybackUi finds the service playing.
     */
    Runnable positionUpdater = new PositionUpdater28688(this);

	/**
	 * Builds the title from the item's title, then "(artist, album, year)" with only the non-empty
	 * parts, then the URI when the item has a name, and wraps the result in the listening-to
	 * string. An item without a title uses its URI alone, and a null item wraps an empty string.
	 */
	private String buildTrackTitle(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String baseTitle = item.getTitle();
			if (baseTitle != null && baseTitle.length() > 0) {
				trackTitle += baseTitle;
				String title1 = item.getArtist();
				boolean hasTitle1 = title1 != null && title1.length() > 0;
				String title2 = item.getAlbum();
				boolean hasTitle2 = title2 != null && title2.length() > 0;
				String title3 = item.getYear();
				boolean hasTitle3 = title3 != null && title3.length() > 0;
				// For example, a title T with an empty artist, album B and year Y gives "T (B,
				// Y)"; with all three empty, the parentheses are left out.
				if (hasTitle1 || hasTitle2 || hasTitle3) {
					trackTitle += " (";
					if (hasTitle1) {
						trackTitle += title1;
						if (hasTitle2) {
							trackTitle += ", " + title2;
						}
						if (hasTitle3) {
							trackTitle += ", " + title3;
						}
					} else if (hasTitle2) {
						trackTitle += title2;
						if (hasTitle3) {
							trackTitle += ", " + title3;
						}
					} else if (hasTitle3) {
						trackTitle += title3;
					}
					trackTitle += ")";
				}
				// When hasName is true, the URI is appended after a space even though a title is
				// present.
				if (item.hasName()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.getUri();
				}
			} else {
				String title = item.getUri();
				if (title != null && title.length() > 0) {
					trackTitle = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}
	
	/**
	 * Checks external storage, the playlist, the item and whether it is live, in that order, and
	 * shows a long toast for the first check that fails. Otherwise it hands the item, the folder
	 * and the type to SetRingtoneService, whose result arrives at the ringtone receiver.
	 */
	private void setRingtoneByType(int position, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem newRingtone = null;
				if (playlist.isValidIndex(position)) {
					newRingtone = playlist.getItem(position);
				}
				if (newRingtone != null) {
					if (newRingtone.getSource().isLive()) {
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						int duration = Toast.LENGTH_LONG;
						String text = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(this, text, duration).show();
					} else {
						TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A device whose phone type is PHONE_TYPE_NONE can't take a ringtone, but
						// notification and alarm sounds are still allowed on it.
						boolean wifiOnly = manager != null && TelephonyManager.PHONE_TYPE_NONE == manager.getPhoneType();
						if (!wifiOnly || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", newRingtone);
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							int duration = Toast.LENGTH_LONG;
							String text = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, text, duration).show();
						}
					}
				} else {
					int duration = Toast.LENGTH_LONG;
					String text = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, text, duration).show();
				}
			} else {
				int duration = Toast.LENGTH_LONG;
				String text = getString(R.string.error_no_playlist);
				Toast.makeText(this, text, duration).show();
			}
		} else {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			int duration = Toast.LENGTH_LONG;
			String text = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(this, text, duration).show();
		}
	}
	
	/**
	 * Asks the playlist manager to read the saved JSON file with the given maximum age. onCreate
	 * passes 0 when track info was showing or being fetched. The result arrives at the playlist
	 * receiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28688.PlaylistManager.action.LOAD", null, this, Radio28688_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28688_playlist.json");
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * restores the row and pixel offset that saveListPosition stored, defaulting to the top.
	 */
	void refreshListView(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28688));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences state = getPreferences(0);
			if (state != null) {
				int position = state.getInt("listIndex", 0);
				int offset = state.getInt("listTop", 0);
				getListView().setSelectionFromTop(position, offset);
			}
			// The fresh-start autoplay. Track 0 plays if the service is stopped, or if it is
			// paused on a list that doesn't match, and pendingSync is cleared either way so it
			// runs at most once.
			if (pendingSync && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean packageMatches = playlist.matches(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !packageMatches)) {
					playTrack(0);
				}
				pendingSync = false;
			}
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Applies the mode to both the activity's list and the service's list to keep them in step,
	 * then stores the mode name under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}
		SharedPreferences preferences = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The REPEAT_MODE value stored here is what the repeat indicator reads to pick the next mode.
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
			showToast(message);
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause shows only when playing is true and this list is
	 * the service's list, so while the service plays another list, play stays visible.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean playingAudible = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!playingAudible) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingAudible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the current index first and then reads the track from the adapter, so the adapter must
	 * already be set. With a service, it syncs the list, turns autoplay off and starts the play
	 * action with the index.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem track = (AudioItem)getListAdapter().getItem(position);
		if (track != null && audioService != null) {
			//
			// Send the track to the audio service.
			//
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", position);
			startService(intent);
			//
			// Get ready to update the UI.
			//
			titleView = null;
			// While unbound, the UI update is left to the connection. bindRequested stops onStart
			// from binding a second time.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = null;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * The text is stored in statusText even when the view isn't found, so it is still saved and
	 * compared.
	 */
	void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	/**
	 * Builds a playlist with the folder, order mode and owner but without calling setTracks, and
	 * publishes it as the manager's current playlist. It then asks the manager to fill the
	 * playlist from the four resource arrays and save it. The spinner stays until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28688.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28688_PlaylistManager.class);
		Playlist expandedPlaylist = new PlaylistExpander(this)
		.setFolder("Radio28688/radio_playlist_257528_271569_28688")
		.setLoadMode(PlaylistLoadMode.AUTOMATIC)
		.setPlaylistMode(getPlaylistMode())
		.setRepeatMode(RepeatMode.OFF)
		.setOwner(getClass().getName())
		.build();
		if (expandedPlaylist != null) {
			Radio28688_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28688_track_files);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28688_track_titles);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28688_track_descriptions);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28688_track_types);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28688_playlist.json");
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListView(getListView());
		}
	}

	/**
	 * Reads the order mode from the playlist, then from the service, and falls back to
	 * SEQUENTIAL when neither is available.
	 */
	final PlaylistMode getPlaylistMode() {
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
	 * Stores the first visible row and its pixel offset so refreshListView can restore the exact
	 * scroll. When a playlist exists, it also stores the player state and current index.
	 */
	private void saveListPosition() {
		int curIndex = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		// When no rows are shown, the offset is 0.
		int curTop = firstView == null ? 0 : firstView.getTop();
		SharedPreferences state = getPreferences(0);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putInt("listIndex", curIndex);
				editor.putInt("listTop", curTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service and the playlist both exist and this playlist matches the
	 * service's. The receivers and the prev/next buttons use it to choose between the service and
	 * the local list.
	 */
	final boolean isPlaylistActive() {
		boolean active = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
		return active;
	}

	//
	// Tells whether the cache holds a file for the given URI.
	//
	boolean isCached(String uri) {
		// Short-circuits, so getCachedPath is called only with a bound cache service and a
		// non-empty URI.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getCachedPath(uri)).exists();
	}

	/**
	 * A flag that is always set; the connection and the position updater read it as a bare
	 * statement.
	 */
	static boolean showsElapsedTime() {
		return true;
	}

	/**
	 * A flag that is never set; the connections read it as a bare statement.
	 */
	static boolean showsCacheState() {
		return false;
	}

	/**
	 * Starts the blinking time display for a paused player.
	 */
	static void startBlinking(Radio28688 radio) {
		if (radio.playbackTimer != null) {
			radio.playbackTimer.start();
		}
	}

	/**
	 * On a fresh start, plays the first track once the service is bound.
	 */
	static void playFirstTrack(Radio28688 radio) {
		radio.playTrack(0);
	}

	/**
	 * Marks the fresh-start autoplay as done.
	 */
	static void clearInitialSyncPending(Radio28688 radio) {
		radio.pendingSync = false;
	}

	/**
	 * The cache job is forgotten when the cache service goes away.
	 */
	static void clearCacheJob(Radio28688 radio) {
		radio.pendingTask = null;
	}

	/**
	 * Forgets the item whose track info was being fetched.
	 */
	static void resetTrackInfo(Radio28688 radio) {
		radio.pendingInfoItem = null;
	}

	/**
	 * Forgets the track info task once it has finished or been cancelled.
	 */
	static void refreshTrackInfo(Radio28688 radio) {
		radio.infoTask = null;
	}

	/**
	 * The track info dialog opens scrolled to the top.
	 */
	static void prepareTrackInfo(Radio28688 radio) {
		radio.trackInfoScrollY = 0;
	}
	
	/**
	 * Prefers the service's now-playing text, followed by the current item's URI when the item has
	 * a name. Without a current service track it uses the playlist's current item, and if both
	 * give nothing it uses the station name.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		if (audioService == null || !audioService.hasCurrentTrack()) {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem playing = playlist.getCurrentItem();
				shareText = buildTrackTitle(playing);
			}
		} else {
			//
			// Get now-playing info.
			//
			String statusText = audioService.getNowPlayingText();
			// The no-track placeholder is never shared as a title.
			if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))){
				shareText = getString(R.string.listening_to, statusText);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.hasName()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += audioItem.getUri();
			}
		}
		if (shareText.length() == 0) {
			String appTitle = UiHelper.getStationName(this, gridColumns);
			shareText = getString(R.string.listening_to, appTitle);
		}
		//
		// Create intent.
		//
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		return shareIntent;
	}

	/**
	 * Before the menu exists, only the flag is set, and onCreateOptionsMenu calls back here once
	 * refreshItem is found. Once the spinner is actually shown, the flag is cleared.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * The flag is cleared as well, so a spinner requested before the menu existed won't appear
	 * later.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Does nothing unless this list is the service's list. The title is rewritten only when
	 * titleView is null, and a position of -1 shows 0:00.
	 */
	final void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				//
				// Update track title.
				//
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				//
				// Get playback position.
				//
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				//
				// Set up a timer to update screen fields.
				//
				if (audioService.isPlaying() && timeView != null) {
					// Posts a single position update one second later, and only while the service
					// is playing and the time view is known.
					timeView.postDelayed(positionUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			//
			// Update pause/stop button.
			//
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is published to the manager before the save starts, because the intent carries
	 * only the file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28688.PlaylistManager.action.SAVE", null, this, Radio28688_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28688_playlist.json");
		Radio28688_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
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
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play first hands this list to the service so the index refers to it; without
					// a playlist, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service holds another list, prev and next only move the local current
				// index and redraw the rows; playback isn't touched.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						int duration = Toast.LENGTH_LONG;
						String text = getString(R.string.error_no_playlist);
						Toast.makeText(this, text, duration).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						AdvanceMode advanceMode = AdvanceMode.MANUAL;
						playlist.advance(advanceMode);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						int duration = Toast.LENGTH_LONG;
						String text = getString(R.string.error_no_playlist);
						Toast.makeText(this, text, duration).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
				// becomes SEQUENTIAL.
				PlaylistMode mode = getPlaylistMode();
				String toastText = null;
				if (mode == PlaylistMode.SEQUENTIAL) {
					toastText = "Shuffle is on.";
					mode = PlaylistMode.SHUFFLE;
				} else {
					toastText = "Shuffle is off.";
					mode = PlaylistMode.SEQUENTIAL;
				}
				setPlaylistMode(mode, toastText);
			} else if (viewId == R.id.indicator_repeat_box) {
				String toastText = null;
				// Starts from the last saved repeat mode and moves to the next one.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				// The cycle runs OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A stored
				// name that isn't a RepeatMode makes valueOf throw.
				switch (repeatMode) {
				case OFF:
					toastText = getString(R.string.repeating_current_song);
					repeatMode = RepeatMode.ONE_TRACK;
					break;
				case ONE_TRACK:
					toastText = getString(R.string.repeating_all_songs);
					repeatMode = RepeatMode.ALL_TRACKS;
					break;
				case ALL_TRACKS:
					toastText = getString(R.string.repeat_is_off);
					repeatMode = RepeatMode.OFF;
					break;
				}
				setRepeatMode(repeatMode, toastText);
			}
		}
	}
	
	/**
	 * The item id carries the list position and the group id selects the action.
	 * onCreateContextMenu adds groups 1 to 4 and group 6.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int listPosition = item.getItemId();
		// An id of -1 carries no list position, so the item goes to the superclass.
		if (listPosition != -1) {
			//
			// Translate list position to playlist position.  The group ID
			// selects the action.
			//
			int playlistPosition = listPosition + playlistOffset;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setRingtoneByType(playlistPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setRingtoneByType(playlistPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setRingtoneByType(playlistPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(playlistPosition);
						if (selectedItem != null) {
							String shareText = buildTrackTitle(selectedItem);
							if (shareText.length() == 0) {
								String appTitle = UiHelper.getStationName(this, gridColumns);
								shareText = getString(R.string.listening_to, appTitle);
							}
							//
							// Build share intent.
							//
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain"); 
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText); 
						} else {
							int duration = Toast.LENGTH_LONG;
							String text = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, text, duration).show();
							shareIntent = null;
						}
					} else {
						int duration = Toast.LENGTH_LONG;
						String text = getString(R.string.error_no_playlist);
						Toast.makeText(this, text, duration).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			
			//
			// Get per-track information.
			//
			case 6:
				// Stores the item and opens the progress dialog; onPrepareDialog starts the fetch.
				if (playlist != null) {
					AudioItem pendingItem = playlist.getItem(playlistPosition);
					if (pendingItem != null) {
						pendingItem.getSource().isLive();
						pendingInfoItem = pendingItem;
						showDialog(3);
					}
				}
				break;

			//
			// Get audio file from cache.
			//
			case 11:
				// Only downloadable, non-live items are fetched, through the bound cache service
				// or otherwise by starting it with an intent. Group 11 asks for autoplay and group
				// 12 does not.
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(playlistPosition);
					if (currentItem != null && currentItem.isDownloadable() && !currentItem.getSource().isLive()) {
						if (cacheService != null) {
							boolean highPriority = false;
							boolean autoPlay = true;
							cacheService.download(currentItem.getUri(), highPriority, autoPlay);
						} else {
							String url = currentItem.getUri();
							Context context = getApplicationContext();
							Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
							intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", url);
							intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(playlistPosition);
					if (currentItem != null && currentItem.isDownloadable() && !currentItem.getSource().isLive()) {
						if (cacheService != null) {
							boolean highPriority = false;
							boolean autoPlay = false;
							cacheService.download(currentItem.getUri(), highPriority, autoPlay);
						} else {
							String url = currentItem.getUri();
							Context context = getApplicationContext();
							Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
							intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", url);
							intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem currentItem = playlist.getItem(playlistPosition);
					if (currentItem != null) {
						String url = currentItem.getUri();
						cacheService.cancelDownload(url);
					}
				}
				break;
			case 14:
				playTrack(playlistPosition);
				break;
			case 15:
				playTrack(playlistPosition);
				break;
			case 16:
				// Pause (16) and stop (17) act only on the current track of the service's own
				// list.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					// For the track that is playing, the service's position is reset too. For any
					// other track, 0 is only stored under its URI, which needs the cache service.
					// The rows are redrawn only when something changed.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (cacheService != null) {
							cacheService.putInt(playlist.getUri(playlistPosition), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.putInt(playlist.getUri(playlistPosition), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(playlistPosition);
					if (currentItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(currentItem.getUri());
						} else {
							String url = currentItem.getUri();
							Context context = getApplicationContext();
							Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null, context, AudioCacheService.class);
							intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", url);
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the superclass result directly and skip setting handled.
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		//
		// Set up the playback controls.
		//
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated layout keep its own id.
			musicControls.setInflatedId(ViewStub.NO_ID);
			View music = musicControls.inflate();
			if (music == null) {
				musicControls.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView)music.findViewById(R.id.track_title);
				if (titleView != null) {
					// A color that can't be parsed leaves the layout's default text color.
					try {
						final int titleBarColor = ColorParser.parse("#bebebe");
						titleView.setTextColor(titleBarColor);
					} catch(IllegalArgumentException e) {
						// Keep the default text color.
					}
				}
			}
		}
		//
		// Listen to the playback controls.
		//
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		//
		// Set up the action bar.
		//
		if (gridColumns == -1) {
			gridColumns = UiHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			boolean backNavEnabled = false;
			UiHelper.setupActionBar(actionBar, backNavEnabled, styleResolver.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(actionBar, gridColumns);
		}
		//
		// Enable context menu.
		//
		ListView listView = getListView();
		registerForContextMenu(listView);
		//
		// Set the background frosting.
		//
		View background = findViewById(R.id.background_frosting);
		if (background != null) {
			int startBgColor = 0x7F333333;
			background.setBackgroundColor(startBgColor);
		}
		//
		// Restore saved state.
		//
		boolean canceledMetadata = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			//
			// Restore other track information state.
			//
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Remembers that a fetch was in progress, so the load below uses a maximum age of 0.
			if (pendingInfoItem != null) {
				//
				// A track info fetch was in progress.
				//
				canceledMetadata = true;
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
			//
			// Other UI state.
			//
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh start arms the one-time autoplay in refreshListView.
		pendingSync = savedInstanceState == null;
		//
		// Load the playlist file, or build the playlist from the resource
		// arrays when it can't be expanded.
		//
		boolean managerBusy = Radio28688_PlaylistManager.isLoadingOrExpanding(this);
		// While the manager is already loading or expanding, nothing new is started: its broadcast
		// will deliver the playlist, and only the spinner is restored for an expansion.
		if (!managerBusy) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio28688_track_types, R.array.Radio28688_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				// One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
				long maxAgeMillis = 1000 * 60 * 60 * 24;
				if (showingTrackInfo) {
					maxAgeMillis = 0;
				}
				if (canceledMetadata) {
					maxAgeMillis = 0; 
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Context context = this;
				PlaylistExpander expander = new PlaylistExpander(context);
				PlaylistMode orderMode = getPlaylistMode();
				RepeatMode repeatMode = RepeatMode.OFF;
				// A non-expandable list is built at once from the resource arrays, with no manager
				// round trip, and onStop doesn't save it.
				playlist = expander
				.setFolder("Radio28688/radio_playlist_257528_271569_28688")
				.setTracks(context, R.array.Radio28688_track_files, R.array.Radio28688_track_titles, R.array.Radio28688_track_descriptions, R.array.Radio28688_track_types)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(orderMode)
				.setRepeatMode(repeatMode)
				.setOwner(getClass().getName())
				.build();
				refreshListView(listView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio28688_track_types, R.array.Radio28688_track_files);
				refreshAvailable = playlistExpandable;
			}
			if (Radio28688_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		//
		// Activate volume controls.
		//
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdsFacade.showInterstitial(this);
		AppInitializer.initialize(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast relies on the menu coming from the registered list view, whose menu info is an
		// AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int listPosition = adapterMenuInfo.position;
		int playlistPosition = listPosition + playlistOffset;
		if (playlist != null && playlist.isValidIndex(playlistPosition)) {
			//
			// Determine track type-dependent characteristics.
			//
			AudioItem currentItem = playlist.getItem(playlistPosition);
			if (currentItem != null) {
				String currentTitle = currentItem.getTitle();
				menu.setHeaderTitle(currentTitle);
				// The list position, not the playlist position, goes in the item id;
				// onContextItemSelected adds playlistOffset back.
				menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				int titleId = R.string.audio_context_menu_title;
				menu.setHeaderTitle(titleId);
			}
			//
			// Add context menu items.
			//
			if (ringtoneEnabled) {
				menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Id 2 is the track-info dialog, filled in by onPrepareDialog. Id 3 is the progress dialog
	 * whose preparation starts the fetch, and cancelling it goes to TaskCancelListener28688.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = AboutDialogs.create2(this);
			break;
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach
			// its fields and scroll view.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogOkListener28688(this))
			.setOnCancelListener(new DialogCancelListener28688(this))
			.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			String message = getString(R.string.getting_track_info);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TaskCancelListener28688(this));
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item gets its history file name and current intent only when the share menu is
		// enabled; otherwise the item is removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
				String shareHistoryFilename = "share_history.xml";
				provider.a(shareHistoryFilename);
				provider.a(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		menuInflater.inflate(R.menu.default_options_menu, menu);
		// Refresh stays only when the playlist is expandable, and a spinner requested earlier is
		// shown now that the item exists.
		if (refreshAvailable) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		AdsFacade.onActivityPaused(this);
		super.onDestroy();
		// Unbinding happens in onStop; here the timer and any metadata fetch are stopped and
		// references are released.
		playbackTimer.stop();
		//
		// Clean up audio service.
		//
		AudioService service = audioService;
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		//
		// Clean up UI.
		//
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative playlist positions are skipped.
		int playlistPosition = position + playlistOffset;
		if (playlistPosition >= 0) {
			playTrack(playlistPosition);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			handled = true;
			// The scroll is saved first so refreshListView can restore it when the expanded list
			// arrives.
			saveListPosition();
			expandPlaylist();
			break;
		case R.id.share:
			handled = true;
			startActivity(createShareIntent());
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
		}
		// Items not handled here go to UiHelper and then to the superclass. The shuffle items
		// leave handled false, so they also reach both after the mode changes.
		return handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();
		//
		// Save player state.
		//
		saveListPosition();
		//
		// Clear waiting state.
		//
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id != 2) {
			// Id 3 starts a metadata fetch for pendingInfoItem, chosen by source: live streams use
			// UrlLoadTask, bundled assets use MetadataTask on an asset descriptor, and other items
			// use StreamLoadTask.
			if (id == 3) {
				AudioItem getInfoItem = pendingInfoItem;
				if (getInfoItem != null) {
					if (getInfoItem.getSource().isLive()) {
						//
						// Read the live stream's metadata.
						//
						pendingInfoItem = getInfoItem;
						StreamInfoListener28688 streamCallback = new StreamInfoListener28688(this, getInfoItem);
						UrlLoadTask streamTask = new UrlLoadTask(streamCallback);
						infoTask = streamTask;
						streamTask.execute(getInfoItem.getUri());
					} else {
						pendingInfoItem = getInfoItem;
						TrackInfoHandler28688 callback = new TrackInfoHandler28688(this, getInfoItem);
						if (getInfoItem.isAsset()) {
							MetadataTask task = new MetadataTask(callback);
							infoTask = task;
							//
							// Read the metadata from the bundled asset.
							//
							try {
								String resourceName = getInfoItem.getUri();
								// Asset paths sit under the playlist folder when one is set; for
								// example, folder F and URI a.mp3 open F/a.mp3.
								String prefix = playlist != null ? playlist.getFolder() : null;
								if (prefix != null && !"".equals(prefix)) {
									resourceName = prefix + "/" + resourceName;
								}
								AssetFileDescriptor desc = getAssets().openFd(resourceName);
								task.execute(desc);
							} catch (IOException e) {
								//
								// Inform the user.
								//
								e.printStackTrace();
								// When the asset can't be opened, both references are cleared and
								// the fallback is posted, so it runs after this preparation
								// returns.
								infoTask = null;
								pendingInfoItem = null;
								if (handler != null) {
									handler.post(new TrackInfoFallback28688(this, getInfoItem));
								}
							}
						} else {
							//
							// Load from the server.
							//
							StreamLoadTask task = new StreamLoadTask(callback);
							infoTask = task;
							task.execute(getInfoItem.getUri());
						}
					}
				} else if (handler != null) {
					// With no pending item, an error toast is posted instead.
					handler.post(new ErrorToast28688(this));
				}
			}
		} else if (showingTrackInfo && trackInfoView != null) {
			TextView trackInfoTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (trackInfoTitleText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					trackInfoTitleText.setText(trackInfoTitle);
				} else {
					trackInfoTitleText.setText(getString(R.string.track_has_no_title));
				}
			}
			// Each metadata section follows the same pattern: non-empty text shows its heading,
			// rule and value, and otherwise all three are hidden.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistHeadingRule = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistHeadingRule != null) {
					artistHeadingRule.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistHeadingRule != null) {
					artistHeadingRule.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumHeadingRule = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text); 
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumHeadingRule != null) {
					albumHeadingRule.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumHeadingRule != null) {
					albumHeadingRule.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearHeadingRule = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearHeadingRule != null) {
					yearHeadingRule.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearHeadingRule != null) {
					yearHeadingRule.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastHeadingRule = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastHeadingRule != null) {
					shoutcastHeadingRule.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastHeadingRule != null) {
					shoutcastHeadingRule.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionHeadingRule = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionHeadingRule != null) {
					descriptionHeadingRule.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll runnable is posted so that it runs after the dialog has been
						// laid out.
						scrollView.post(new ScrollRunnable28688(this, scrollView));
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionHeadingRule != null) {
					descriptionHeadingRule.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Resumes from the manager's last status: EXPANDED expands again, SAVED reloads the file with
	 * the one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdsFacade.isEnabled();
			PlaylistStatus status = Radio28688_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied once and then cleared, so later resumes keep the user's own scrolling.
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		AdsFacade.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list state is also kept in the field, so a resume without recreation reapplies it.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is captured only while the track-info dialog shows.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		//
		// Save UI state.
		//
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AdsFacade.dismissAd(this);
		//
		// Refresh the action bar.
		//
		UiHelper.updateActionBar(getSupportActionBar(), gridColumns);
		//
		// Read the player type preference.
		//
		Context context = this;
		streamMode = PodcastPreferences.getPlayerType(context);
		//
		// If we're not bound to the audio service and haven't asked to be,
		// bind to it.
		//
		if (!serviceBound && !bindRequested) {
			// The flag is set before binding so a second onStart doesn't bind again while the
			// connection is pending.
			bindRequested = true;
			Context bindContext = this;
			Intent intent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, bindContext, AudioService.class);
			intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		//
		// Listen to audio service notifications.
		//
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Radio28688$AudioServiceReceiver(this);
			// Each receiver is created and registered once behind its null check, and
			// RECEIVER_NOT_EXPORTED keeps other apps from sending to it. onStop unregisters each
			// one and sets it to null, so the next onStart registers a fresh one.
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		//
		// Listen to ringtone setting notifications.
		//
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio28688$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter, RECEIVER_NOT_EXPORTED);
			}	
		}
		//
		// Listen to playlist changes.
		//
		if (playlistReceiver == null) {
			IntentFilter playlistMgrFilter = new IntentFilter("quavonix.croatia.radio.ws.Radio28688.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistMgrFilter.addAction("quavonix.croatia.radio.ws.Radio28688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistMgrFilter.addAction("quavonix.croatia.radio.ws.Radio28688.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistMgrFilter.addAction("quavonix.croatia.radio.ws.Radio28688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistMgrFilter.addAction("quavonix.croatia.radio.ws.Radio28688.PlaylistManager.broadcast.ERROR");
			playlistMgrFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio28688$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistMgrFilter, RECEIVER_NOT_EXPORTED);
			}
		}
		// This only takes effect when the service is already connected and active for this list.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		//
		// Persist the playlist unless the playlist manager is busy.
		//
		boolean busy = Radio28688_PlaylistManager.isSavingOrExpanding(this);
		// Skipped while the manager is saving or expanding, so a save isn't started on top of one
		// already running.
		if (playlistExpandable && !busy) {
			savePlaylist();
		}
		//
		// Clean up the loadTask.
		//
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (serviceBound) {
			//
			// Unbind from the service.
			//
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		//
		// Stop listening to audio service notifications.
		//
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		//
		// Stop listening to ringtone setting notifications.
		//
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		//
		// Stop listening to playlist notifications.
		//
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		//
		// Clean up the player UI.
		//
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
		AdsFacade.stop();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

}
