/*
 * Activity that lists the tracks of one radio playlist and controls playback through a bound
 * AudioService. onCreate either asks Radio28696_PlaylistManager to load or expand the saved
 * playlist or builds the playlist directly from resource arrays. The manager's results come back
 * through the playlist-manager receiver, which installs the playlist and calls updateList and
 * syncServicePlaylist. onStart binds the service and registers three receivers, and onStop
 * unregisters them, unbinds and saves an expandable playlist, so broadcasts are handled only
 * between those two calls. The package-visible fields are the state those receivers and helper
 * classes change, and the context-menu groups lead to ringtones, sharing, track info, cache
 * downloads and per-track playback.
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

public class Radio28696 extends SherlockListActivity implements
		View.OnClickListener {

	private static boolean sEnabled = true;

	private Radio28696$PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask8 cacheSync;
	/**
	 * Content view of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its scroll
	 * offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved across recreation and reset to 0 by
	 * refreshTrackInfo and resetTrackInfoScrollY.
	 */
	int trackInfoScrollY;
	/**
	 * Metadata shown in the track info dialog; a null or empty value hides that field's heading,
	 * line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up; group 6 sets it before dialog 3, and it is saved as
	 * GettingTrackInfo so a recreated activity knows a lookup was pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata lookup task, cancelled in onDestroy.
	 */
	Cancelable currentTask;
	private static ActionBarStyler styler = new ActionBarStyler();
	/**
	 * Decides whether tracks go through the playlist manager or are built directly, and whether
	 * onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start; updateList uses it once to start the first track and then clears
	 * it.
	 */
	boolean initialSync;
	private boolean retainingInstance;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, then dropped.
	 */
	private Parcelable listState;
	/**
	 * Refresh action item; null until the options menu exists, or when the refresh item was
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner should show before the menu item exists; onCreateOptionsMenu
	 * applies it, and it is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item.
	 */
	private boolean needRefresh;
	/**
	 * Restored from saved state; onPrepareDialog fills the info view only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Added to each list position to form the playlist index.
	 */
	private int listOffset;
	/**
	 * The activity's own playlist; isPlayingHere compares it with the service's playlist to decide
	 * whether broadcasts apply here.
	 */
	Playlist playlist;
	AudioCache audioCache;
	/**
	 * Cleared in onStop; the Stopped state handler looks it up again.
	 */
	SeekBar seekBar;
	TextView timeView;
	private TextView titleView;
	private ImageView albumArt;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text passed to setTrackTitle, saved as StatusText and compared against the no-track
	 * string by the receivers.
	 */
	String statusText;
	/**
	 * Cleared in onDestroy; the methods check it for null because it may not be set yet.
	 */
	AudioService audioService;
	private Radio28696$AudioServiceReceiver audioServiceReceiver;
	boolean serviceAttached;
	AudioCacheService audioCacheService;
	private Radio28696$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * -1 means not chosen yet; onCreate fills it from UiHelper.getThemeId, and it is then passed
	 * to the theme and station-name helpers.
	 */
	int actionBarColor = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	/**
	 * bindRequested stops a second bindService call while a bind is outstanding; onStop unbinds
	 * only when serviceBound is set and then resets both flags.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Context-menu switches: the ringtone, notification and alarm entries start disabled and
	 * sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share action.
	 */
	private boolean shareMenuEnabled = false;

	boolean pendingFlag = false;

	/**
	 * Created on the thread that builds the activity; onPrepareDialog posts its fallback runnables
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * audioConnection is shared by the binds in onStart and playTrack and released in onStop.
	 */
	private ServiceConnection audioConnection = new PlayerServiceConnectionAlt2(
			this);
	private ServiceConnection cacheConnection = new CacheServiceConnectionAlt(
			this);

	/**
	 * Started while playback is paused; stopped for other states and in onDestroy.
	 */
	PeriodicTask positionTicker = new PeriodicTask(
			new BlinkRunnableAlt(this));

	/**
	 * updatePlaybackUi posts it to timeView 1000 ms later while the service is playing.
	 */
	Runnable positionRunnable = new ProgressTicker(this);

	/**
	 * @param item
	 *            - an individual item in the current playlist
	 * @return the localized "listening to" text describing the item
	 */
	private String describeItem(AudioItem item) {
		// The text inside the listening_to template is the title, then a parenthesised list of the
		// non-empty artist, album and getYear values, then the URI for named items. Example: title
		// Jazz, artist A, no album and year 1999 give Jazz (A, 1999). A null item gives an empty
		// insert.
		String trackText = "";
		if (item != null) {
			trackText = item.getTitle();
			// An item without a title falls back to its URI alone, or to an empty string when the
			// URI is missing too.
			if (trackText == null || trackText.length() <= 0) {
				trackText = item.getUri();
				if (trackText != null && trackText.length() > 0) {
					trackText = item.getUri();
				} else {
					trackText = "";
				}
			} else {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String genre = item.getYear();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasGenre = (genre != null && genre.length() > 0);
				if (hasArtist || hasAlbum || hasGenre) {
					trackText = trackText + " (";
					if (hasArtist) {
						trackText = trackText + artist;
						if (hasAlbum) {
							trackText = trackText + ", " + album;
						}
						if (hasGenre) {
							trackText = trackText + ", " + genre;
						}
					} else {
						if (hasAlbum) {
							trackText = trackText + album;
							if (hasGenre) {
								trackText = trackText + ", " + genre;
							}
						} else {
							if (hasGenre) {
								trackText = trackText + genre;
							}
						}
					}
					trackText = trackText + ")";
				}
				// hasName items also get their URI appended after a space, for example Jazz (A)
				// followed by the URI.
				if (item.hasName()) {
					if (trackText.length() > 0) {
						trackText = trackText + " ";
					}
					trackText = trackText + item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Checks every precondition before handing work to SetRingtoneService: external storage must
	 * be mounted, a playlist and a valid index must exist, the item must not be live, and a device
	 * without a phone may not set a ringtone, though notification and alarm sounds are still
	 * allowed. Each failure shows a long toast. On success the item, the playlist folder and the
	 * type go to the service. getRingtoneLabel throws for any type other than the three
	 * RingtoneManager types.
	 */
	@SuppressWarnings("deprecation")
	private void setRingtone(int index, int type) {
		AudioItem item = null;
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		} else {
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item == null) {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			} else {
				if (item.getSource().isLive()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneLabel(type)), Toast.LENGTH_LONG)
							.show();
				} else {
					TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE
					// counts as none.
					boolean hasPhone = (manager != null && manager
							.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ? false
							: true;
					if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 * 
	 * @param skipExpansionTime
	 *            - maximum age in milliseconds of the saved playlist
	 */
	private void loadPlaylist(long skipExpansionTime) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which the
		// playlist-manager receiver handles. The file name is the same one that savePlaylist and
		// expandPlaylist use.
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28696.PlaylistManager.action.LOAD", null,
				this, Radio28696_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
				"Radio28696_playlist.json");
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", skipExpansionTime);
		startService(intent);
	}

	/**
	 * Update the list after the playlist might have changed and restore the
	 * saved scroll position.
	 */
	void updateList(ListView listView) {
		// Does nothing without a list view. The adapter is created once and after that only has
		// its playlist swapped. The scroll position saved by saveListState is then restored,
		// defaulting to row 0 at offset 0.
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio28696));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// Runs on a fresh start once both the playlist and the service exist. If the service
			// is stopped, or paused on a non-matching playlist, playback starts at track 0. The
			// flag is then cleared, so later calls never restart playback.
			if (initialSync && playlist != null && audioService != null) {
				boolean compatible = playlist.matches(audioService
						.getPlaylist());
				// On the first start, play from the first track when the
				// service is stopped, or paused on another playlist.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !compatible)) {
					playTrack(0); // First track
				}
				initialSync = false;
			}
		}
	}

	/**
	 * Null or empty messages are dropped without showing anything.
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
	 * Set the playlist playback mode to sequential or shuffle.
	 * 
	 * @param mode
	 *            The new playlist mode
	 * @param text
	 *            The text to display on the screen
	 */
	private void setPlaylistMode(PlaylistMode mode, String text) {
		// The mode goes to both the activity's playlist and the service's playlist so they agree.
		// It is then committed under PLAYLIST_MODE in the AudioActivity preferences, which the
		// shuffle toggle does not read back.
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.setPlaylistMode(mode);
		}
		SharedPreferences settings = getSharedPreferences(
				"quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}
	
	/**
	 * Set the default playlist repeat mode (off, repeat current track, and
	 * repeat all tracks).
	 * 
	 * @param mode
	 *            The new repeat mode
	 * @param text
	 *            The text to display on the screen
	 */
	private void setRepeatMode(RepeatMode mode, String text) {
		// The service, the playlist and the REPEAT_MODE preference are all updated. The repeat
		// toggle in onClick reads only the preference, so the preference decides the next mode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences settings = getSharedPreferences(
				"quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	void updatePlayPauseButtons(boolean playVisible) {
		// Pause shows only when playing is requested and the service plays this playlist;
		// otherwise play shows. Both buttons are looked up lazily and skipped when the layout
		// lacks them.
		boolean playingHere = false;
		if (playVisible && isPlayingHere()) {
			playingHere = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingHere) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingHere) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true if the audio cache holds a downloaded file for the URI.
	 */
	boolean isCached(String uri) {
		// The File is built only after the null and empty checks, so a missing service or URI
		// returns false without touching storage.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachedPath(uri)).exists();
	}

	/**
	 * Selects the index on the activity's playlist, gives that playlist to the service and starts
	 * the play action with TRACK_INDEX. The item is read through the list adapter that updateList
	 * installs. Nothing is sent when the adapter yields no item or the service is unset. While the
	 * service is not bound, the same intent requests a bind; otherwise the controls update at
	 * once.
	 */
	void playTrack(int index) {
		AudioItem item = null;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);
			startService(intent);
			// Look the title view up again on the next update
			titleView = null;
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
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's
	 * current track selected when the two playlists are compatible.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a playlist that is not the activity's current one but matches the
		// new one, the new playlist takes over the service's current track. The service's index is
		// used if it still points at the playing item; otherwise the item is searched in the new
		// playlist, first as an item and then by URI. Example: service index 3 no longer holds the
		// playing item, which sits at index 5 of the new list, so index 5 is selected. A
		// non-matching service playlist returns early, and the service keeps its own playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.isSameTrack(
									servicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist
										.indexOf(audioItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's selection
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied onto the new playlist before the service
				// receives it.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Any value other than the ringtone, notification or alarm type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneLabel(int type) {
		String label;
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

	void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so saved state and the receivers
		// see the latest text.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	final void expandPlaylist() {
		// Builds the playlist settings (folder, automatic load mode, current shuffle mode, repeat
		// off, owner) without calling setTracks. It publishes that playlist as the manager's
		// current one and then asks the manager to expand it from the four resource arrays and
		// save afterwards. The PLAYLIST_EXPANDED broadcast installs the result. If build returns
		// null, a toast is shown and the list is refreshed with the existing playlist.
		Intent intent = new Intent(
				"quavonix.croatia.radio.ws.Radio28696.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio28696_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist newPlaylist = expander.setFolder("Radio28696/radio_playlist_257528_271569_28696")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(currentPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			Radio28696_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio28696_track_files);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio28696_track_titles);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio28696_track_descriptions);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio28696_track_types);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
					"Radio28696_playlist.json");
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	final PlaylistMode currentPlaylistMode() {
		// mode starts null, so this branch always runs. The activity playlist's mode wins, then
		// the service's, and SEQUENTIAL applies when neither exists.
		PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else {
				mode = audioService != null ? audioService.getPlaylistMode()
						: PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	void saveListState() {
		// Records the first visible row and its pixel offset for updateList, with an offset of 0
		// when no row is laid out. With a playlist, the player state name and the current index
		// are saved too.
		int index = getListView().getFirstVisiblePosition();
		View item = getListView().getChildAt(0);
		int top = (item == null ? 0 : item.getTop());
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index); // remember index of first
													// item shown in list
				editor.putInt("listTop", top); // remember top pixel offset
				if (playlist != null) { // remember playlist state and
										// current track
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	final boolean isPlayingHere() {
		// True only when both exist and the playlists match; the receivers use it to skip
		// broadcasts meant for another playlist.
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Scrolls the track info dialog back to the top for the next track.
	 */
	final void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	static boolean showsElapsedTime() {
		return true;
	}

	/**
	 * Each of these static helpers sets one field of the given activity to null, 0 or false and
	 * returns that same value.
	 */
	static AudioItem clearTrackInfoItem(Radio28696 radio) {
		radio.trackInfoItem = null;
		return null;
	}

	static boolean showsCacheState() {
		return false;
	}

	static int resetTrackInfoScrollY(Radio28696 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static Cancelable clearTrackInfoTask(Radio28696 radio) {
		radio.currentTask = null;
		return null;
	}

	/**
	 * Starts the position ticker if it exists, as the Paused state handler does.
	 */
	static void startBlinking(Radio28696 radio) {
		if (radio.positionTicker != null) {
			radio.positionTicker.start();
		}
	}

	static void playFirstTrack(Radio28696 radio) {
		radio.playTrack(0);
	}

	static boolean clearInitialSyncPending(Radio28696 radio) {
		radio.initialSync = false;
		return false;
	}

	static AudioCache clearCacheJob(Radio28696 radio) {
		radio.audioCache = null;
		return null;
	}

	/**
	 * Build an Intent to share the current track with another app.
	 * 
	 * @return The share Intent
	 */
	private Intent buildShareIntent() {
		// Prefers the service's now-playing text when it has a track, skipping the no-track string
		// and appending the URI for named items. Otherwise it describes the playlist's selected
		// item. When both give nothing, it falls back to listening to the station name. Example:
		// the service has a track whose text is no-track and the item is unnamed, so the
		// station-name text is shared.
		String playingText = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
				playingText = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasName()) {
				if (playingText.length() > 0) {
					playingText = playingText + " ";
				}
				playingText = playingText + item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem selectedItem = playlist.getCurrentItem();
			playingText = describeItem(selectedItem);
		}
		if (playingText.length() == 0) {
			playingText = getString(R.string.listening_to,
					UiHelper.getStationName(this, actionBarColor));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
		return shareIntent;
	}

	private void showRefreshProgress() {
		// Without the menu item, progressPending defers the spinner until onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false; // Activity does not have to remember this
		} else {
			progressPending = true;
		}
	}

	@SuppressWarnings("deprecation")
	final void hideRefreshProgress() {
		// Also clears any deferred request, so a menu created later does not show the spinner.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	final void updatePlaybackUi() {
		// Acts only when the service plays this playlist. The title comes from the service only
		// while titleView is unset, as after playTrack or onStop. A position of -1 shows 0:00.
		// While playing, positionRunnable is posted to run 1000 ms later.
		if (audioService != null && isPlayingHere()) {
			if (audioService.hasCurrentTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int duration = audioService.getPosition();
				if (duration != -1) {
					setTimeText(TimeFormatter.format(duration));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeView != null) {
					timeView.postDelayed(positionRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	final void savePlaylist() {
		// Publishes the activity's playlist as the manager's current one before starting SAVE,
		// which writes the same file that loadPlaylist reads; the receiver takes no action on
		// PLAYLIST_SAVED.
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28696.PlaylistManager.action.SAVE", null,
				this, Radio28696_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
				"Radio28696_playlist.json");
		Radio28696_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		AdsFacade.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Play gives the playlist to the service and starts playing at the playlist's current
		// index, or 0 with no playlist, with PLAYER_TYPE 3. Pause and stop only send their
		// actions. Prev and next go through the service when it plays this playlist, and otherwise
		// only move the local selection and redraw the list.
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist
							.getCurrentIndex() : 0;
					intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE",
							3);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingHere()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingHere()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Toggles shuffle; any mode other than SEQUENTIAL is treated as on and turned off.
				if (currentPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							"Shuffle is off.");
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the current value
				// from the REPEAT_MODE preference with OFF as the default; a stored name that is
				// not a RepeatMode makes valueOf throw.
				RepeatMode mode = RepeatMode.valueOf(getSharedPreferences(
						"quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE)
						.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Item ids are list positions, made into playlist indices by adding listOffset. Groups 1
		// to 3 set ringtone types behind their switches, 4 shares, 6 opens track info, 11 and 12
		// download with and without autoplay, 13 cancels a download, 14 and 15 play, 16 to 18
		// pause, stop or reset only the current track, and 19 deletes the cached file.
		int groupId = item.getGroupId();
		boolean handled = false;
		int id = item.getItemId();
		if (id != -1) {
			int index = listOffset + id;
			AudioItem audio = null;
			handled = true;
			switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (notificationAllowed) {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (alarmAllowed) {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						audio = playlist.getItem(index);
						if (audio != null) {
							String playingText = describeItem(audio);
							if (playingText.length() == 0) {
								playingText = getString(R.string.listening_to,
										UiHelper.getStationName(this, actionBarColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, playingText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Stores the item and opens progress dialog 3; onPrepareDialog starts the lookup for
			// trackInfoItem.
			case 6:
				if (playlist != null) {
					audio = playlist.getItem(index);
					if (audio != null) {
						audio.getSource().isLive();
						trackInfoItem = audio;
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					audio = playlist.getItem(index);
					if (audio != null && audio.isDownloadable()
							&& !audio.getSource().isLive()) {
						// With the cache service set, the download is requested directly.
						// Otherwise the cache service is started with a DOWNLOAD intent that
						// carries the URI and the autoplay flag.
						if (audioCacheService != null) {
							audioCacheService.download(audio.getUri(), false,
									true);
						} else {
							Intent intent = new Intent(
									"quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"quavonix.croatia.radio.ws.extra.FROM_URI",
									audio.getUri());
							intent.putExtra(
									"quavonix.croatia.radio.ws.extra.AUTOPLAY",
									true);
							startService(intent);
						}
					}
				}
				break;

			// Same as group 11, except autoplay is false on both paths.
			case 12:
				if (playlist != null) {
					audio = playlist.getItem(index);
					if (audio != null && audio.isDownloadable()
							&& !audio.getSource().isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audio.getUri(), false,
									false);
						} else {
							Intent intent = new Intent(
									"quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"quavonix.croatia.radio.ws.extra.FROM_URI",
									audio.getUri());
							intent.putExtra(
									"quavonix.croatia.radio.ws.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				if (playlist != null && audioCacheService != null) {
					audio = playlist.getItem(index);
					if (audio != null) {
						audioCacheService.cancelDownload(audio.getUri());
					}
				}
				break;

			case 14:
				playTrack(index);
				break;

			case 15:
				playTrack(index);
				break;

			case 16:
				// trackFound needs this playlist to be the service's and the index to be its
				// current track, so picking another row does nothing.
				if (audioService != null && playlist != null) {
					boolean trackFound = (playlist.matches(audioService
							.getPlaylist()) && playlist
							.isCurrentIndex(index));
					if (trackFound) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean trackFound = (playlist.matches(audioService
							.getPlaylist()) && playlist
							.isCurrentIndex(index));
					if (trackFound) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
				}
				break;

			case 18:
				// For the current track the service position is reset as well; in both cases 0 is
				// stored for the track's URI through audioCacheService.putInt. The list redraws
				// only when something was written.
				if (audioService != null && playlist != null) {
					boolean trackFound = (playlist.matches(audioService
							.getPlaylist()) && playlist
							.isCurrentIndex(index));
					boolean shouldUpdate = false;
					if (trackFound) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						shouldUpdate = true;
						if (audioCacheService != null) {
							audioCacheService.putInt(
									playlist.getUri(index), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getUri(index), 0);
						shouldUpdate = true;
					}
					if (shouldUpdate) {
						BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
						if (baseAdapter != null) {
							baseAdapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					audio = playlist.getItem(index);
					if (audio != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audio.getUri());
						} else {
							Intent intent = new Intent(
									"quavonix.croatia.radio.ws.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"quavonix.croatia.radio.ws.extra.FROM_URI",
									audio.getUri());
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
		}
		// When id is -1, handled stays false and the superclass decides; every group reached here
		// returns true.
		return handled || super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the radio controls into the stub, wires the buttons, themes the action bar and
		// registers the list for context menus before any saved state is read.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView) inflated.findViewById(
						R.id.track_title);
				if (textView != null) {
					try {
						// A parse failure is ignored and the title keeps its layout colour.
						textView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// do nothing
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
		if (actionBarColor == -1) {
			actionBarColor = UiHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false,
					styler.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(actionBar, actionBarColor);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}
		boolean startTrackInfo = false;
		// Reads back what onSaveInstanceState wrote. A pending lookup item alone is enough to set
		// startTrackInfo.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			startTrackInfo = showingTrackInfo;
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				startTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh start lets updateList autoplay the first track.
		initialSync = (savedInstanceState == null);

		// While the manager is still loading or expanding for an earlier instance, no new request
		// is made and the activity waits for its broadcast.
		boolean resuming = Radio28696_PlaylistManager.isLoadingOrExpanding(this);
		if (!resuming) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Radio28696_track_types, R.array.Radio28696_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The max age is 0 while track info is shown or pending, and 86400000 ms (24
				// hours) otherwise.
				long expand = (showingTrackInfo || startTrackInfo) ? 0L
						: 86400000L;
				loadPlaylist(expand);
			} else {
				// Non-expandable tracks are built directly from the resource arrays and shown at
				// once.
				PlaylistExpander expander = new PlaylistExpander(
						this);
				playlist = expander
						.setFolder("Radio28696/radio_playlist_257528_271569_28696")
						.setTracks(this, R.array.Radio28696_track_files,
								R.array.Radio28696_track_titles,
								R.array.Radio28696_track_descriptions,
								R.array.Radio28696_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(currentPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				updateList(listView);
			}
		} else {
			// After recreation the flag comes from saved state, so it is recomputed only on a
			// fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio28696_track_types, R.array.Radio28696_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio28696_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdsFacade.showInterstitial(this);
		AppInitializer.initialize(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Items are added with the list position as their id, and onContextItemSelected adds
		// listOffset back. Nothing is added for an invalid index. Only the info entry and the
		// enabled ringtone, notification, alarm and share entries are offered.
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = (info.position + listOffset);
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				menu.add(1, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, info.position,
						ContextMenu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 0 is the about dialog, 2 the track info view with OK and cancel listeners, and 3
		// an indeterminate progress dialog with a cancel listener. The contents are filled in
		// onPrepareDialog, which runs on every showDialog call.
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = AboutDialogs.create2(this);
			break;

		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialog = dialogBuilder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new ClickResetListener(this))
					.setOnCancelListener(new CancelResetListener2(this))
					.create();
			break;

		case 3:
			ProgressDialog statusDialog = new ProgressDialog(this);
			dialog = statusDialog;
			statusDialog.setMessage(getString(R.string.getting_track_info));
			statusDialog.setIndeterminate(true);
			statusDialog.setOnCancelListener(new CancelTaskListener5(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share action stays only when shareMenuEnabled is set. The default menu is added
		// after the radio menu. The refresh item is kept only when needRefresh is set, and any
		// deferred spinner is applied now that the item exists.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				provider.a("share_history.xml");
				provider.a(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefresh) {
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
		// Stops the ticker, cancels any lookup task and drops the service, the info item and the
		// album art drawables.
		AdsFacade.onActivityPaused(this);
		super.onDestroy();
		positionTicker.stop();
		AudioService serviceToStop = audioService;
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (albumArt != null) {
			albumArt.setImageDrawable(null);
			albumArt.setBackgroundDrawable(null);
			albumArt = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View listItem,
			int listIndex, long id) {
		// Position plus listOffset is the playlist index; a negative result is ignored.
		int index = listIndex + listOffset;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(list, listItem, listIndex, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh saves the scroll position first so updateList can restore it after expansion.
		// Repeat items count as handled only when a playlist exists. Unhandled ids go to
		// UiHelper.handleOptionsItem, and to the superclass only if it declines.
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
		} else if (id == R.id.refresh) {
			saveListState();
			expandPlaylist();
			handled = true;
		} else if (id == R.id.share) {
			startActivity(buildShareIntent());
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.goto_current_track) {
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
		}
		if (!handled && !UiHelper.handleOptionsItem(this, item)) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();
		// The scroll position is saved on every pause so updateList can restore it.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For dialog 2, artist, album, year, shoutcast and description each show their heading,
		// divider line and text only when the value is non-empty, and all three are hidden
		// otherwise. A missing title shows track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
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
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null
						|| trackInfoShoutcast.length() <= 0) {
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
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription == null
						|| trackInfoDescription.length() <= 0) {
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
					
						final ScrollView scrollView2 = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView2 != null) {
							// Posting defers the scroll until the dialog's views have been laid
							// out.
							scrollView2.post(new ScrollToPosition(
									this, scrollView2));
						}
					}
				}
			}
		} else if (id == 3) {
			// For dialog 3, live items use UrlLoadTask, assets use MetadataTask on an asset file
			// descriptor, and other items use StreamLoadTask. Each task is kept in currentTask so
			// onDestroy can cancel it.
			if (trackInfoItem != null) {
				AudioItem item = trackInfoItem;
				if (item.getSource().isLive()) {
					trackInfoItem = item;
					MetadataResultCallbackAlt callback =
							new MetadataResultCallbackAlt(
							this, item);
					UrlLoadTask loadTask = new UrlLoadTask(callback);
					currentTask = loadTask;
					loadTask.execute(item.getUri());
				} else {
					trackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(
							this, item);
					if (item.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(
								callback);
						currentTask = metadataTask;
						try {
							// A playlist folder is prefixed when set; for example, folder F and
							// file a.mp3 open F/a.mp3.
							String filename = item.getUri();
							String path = playlist != null ? playlist.getFolder() : null;
							if (path != null && !"".equals(path)) {
								filename = path + "/" + filename;
							}
							AssetFileDescriptor params = getAssets()
									.openFd(filename);
							metadataTask.execute(params);
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup is abandoned and
							// DefaultTrackRunnable is posted with the item.
							e.printStackTrace();
							currentTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new DefaultTrackRunnable(
										this, item));
							}
						}
					} else {
						StreamLoadTask loadTask = new StreamLoadTask(
								callback);
						currentTask = loadTask;
						loadTask.execute(item.getUri());
					}
				}
			} else {
				// With no item to look up, a ToastOnTrackError runnable is posted instead.
				if (handler != null) {
					handler.post(new ToastOnTrackError(this));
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
		// Only expandable playlists refresh on restart. An EXPANDED status expands again, SAVED
		// reloads with a 24-hour max age, and any other status does nothing.
		if (playlistExpandable) {
			AdsFacade.isEnabled();
			PlaylistStatus status = Radio28696_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long maxAge = 86400000L; // 24 hours
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list state captured in onSaveInstanceState is applied once and then forgotten.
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
		// These keys are the ones onCreate and onRestoreInstanceState read back. The info dialog's
		// scroll offset is captured only while that dialog is showing.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds to the audio service at most once per start cycle. Each receiver is registered
		// only when not already registered and is not exported, and onStop unregisters it again.
		super.onStart();
		AdsFacade.dismissAd(this);
		UiHelper.updateActionBar(getSupportActionBar(), actionBarColor);
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"quavonix.croatia.radio.ws.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE",
					3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
					new Radio28696$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver =
					new Radio28696$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.Radio28696.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28696.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28696.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver =
					new Radio28696$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		// updatePlaybackUi does nothing until audioService is set and plays this playlist.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			boolean doSave = !Radio28696_PlaylistManager.isSavingOrExpanding(this);
			if (doSave) {
				savePlaylist();
			}
		}
		if (cacheSync != null) {
			cacheSync.cancel(true);
			cacheSync = null;
		}
		// Both flags are cleared so the next onStart binds again.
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
		// View references are cleared so they are looked up again when the activity returns.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
		AdsFacade.stop();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService serviceToStop = audioService;
	}
}
