/*
 * A list screen for one station's playlist, built from resource arrays in one asset folder.
 * onStart binds the audio service and registers three receivers that feed service state,
 * playlist-manager results and ringtone results back into the views. onStop saves an expandable
 * playlist, unbinds and unregisters. User actions go to the service as start intents for its play,
 * pause, stop, next or previous actions. Shuffle and repeat modes are written to the screen's
 * playlist, to the service and to shared preferences.
 */
package quavonix.croatia.radio.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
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

/**
 * Radio list screen: shows the playlist, drives the bound audio service through start intents, and
 * reloads, expands or saves the playlist through Radio28673_PlaylistManager.
 */
public class Radio28673 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Dialog ids passed to showDialog, built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;
	
	private static boolean debugFlag = true;
	private static ActionBarStyler styler = new ActionBarStyler();
	private Radio28673$PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask28673 cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState and read back in
	 * onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by onPrepareDialog; for each of them, a null or empty value hides its heading,
	 * line and text view.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It survives recreation under GettingTrackInfo and is
	 * cleared when its asset cannot be opened and in onDestroy.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running track info lookup, cancelled in onDestroy.
	 */
	Cancelable infoTask;
	/**
	 * True when the track arrays need expansion by the playlist manager. The playlist is then
	 * loaded or expanded asynchronously and saved in onStop, instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a launch without saved state. The first refreshListView that sees both a
	 * playlist and a service may start track 0, then clears it.
	 */
	boolean initialLoad;
	private boolean retainingConfig;
	/**
	 * List scroll state read in onRestoreInstanceState, applied once and cleared in onResume.
	 */
	private Parcelable savedListState;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner is wanted while no menu item exists yet;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshInProgress;
	/**
	 * Keeps the refresh menu item; set for expandable playlists and saved across recreation.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	// Offset added to list positions to get playlist indices
	private int listOffset;
	Playlist playlist;
	BackgroundJob backgroundJob;
	SeekBar seekBar;
	TextView timeCurrentText;
	private TextView titleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last title set through setTrackTitle, kept even when no title view exists. It is saved under
	 * StatusText and compared with no_track by the service receiver.
	 */
	String statusText;
	AudioService audioService;
	private Radio28673$AudioServiceReceiver audioServiceReceiver;
	boolean retainedFlag;
	AudioCacheService audioCacheService;
	private Radio28673$SetRingtoneReceiver ringtoneReceiver;
	/**
	 * -1 until onCreate reads the theme id.
	 */
	int themeMode = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast statusToast = null;
	/**
	 * serviceBinding marks a bind request in flight so onStart and playTrack do not bind twice.
	 * onStop clears both flags after unbinding.
	 */
	boolean isBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for context menu entries. None of them is changed in this class, so only the share
	 * entry is added and acted on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = false;
	boolean playerActive = false;
	/**
	 * Created with the activity, so runnables posted from onPrepareDialog run later on the
	 * activity's thread.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection connection = new PlayerConnectionB(this);
	private ServiceConnection cacheConnection = new CacheConnectionB(this);
	/**
	 * Repeating task behind the blinking time text while paused. startBlinking starts it;
	 * stopBlinking and onDestroy stop it.
	 */
	PeriodicTask progressIndicator = new PeriodicTask(new BlinkTaskB(this));
	/**
	 * Posted on the time text one second ahead by updateNowPlaying while the service plays.
	 */
	Runnable positionRunnable = new ProgressTaskB(this);
	
	/**
	 * Static bridge so the receivers can format positions without TimeFormatter directly.
	 */
	static String formatTime(int position) {
		return TimeFormatter.format(position);
	}
	
	/**
	 * Builds share text as the title followed by the present parts among artist, album and year in
	 * parentheses, then the URI for a named item. A titleless item uses its URI alone. Example:
	 * title Song, artist A, no album, year 1999 gives Song (A, 1999). The result always passes
	 * through the listening_to format, even for a null item with an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.getTitle();
			if ((title != null) && (title.length() > 0)) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String genre = item.getYear();
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveGenre = (genre != null) && (genre.length() > 0);
				nowPlayingText = title;
				if (haveArtist || haveAlbum || haveGenre) {
					nowPlayingText += " (";
					if (haveArtist) {
						nowPlayingText += artist;
						if (haveAlbum) {
							nowPlayingText += ", " + album;
						}
						if (haveGenre) {
							nowPlayingText += ", " + genre;
						}
					}
					else if (haveAlbum) {
						nowPlayingText += album;
						if (haveGenre) {
							nowPlayingText += ", " + genre;
						}
					}
					else if (haveGenre) {
						nowPlayingText += genre;
					}
					nowPlayingText += ")";
				}
				// A named item gets its URI appended after a space.
				if (item.hasName()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.getUri();
				}
			}
			else {
				String uri = item.getUri();
				if ((uri != null) && (uri.length() > 0)) {
					uri = item.getUri();
					nowPlayingText = uri;
				}
			}
		}
		nowPlayingText = getString(R.string.listening_to, new Object[] { nowPlayingText });
		return nowPlayingText;
	}
	
	/**
	 * Asks SetRingtoneService to apply the item at position as ringtone, notification or alarm
	 * sound. A toast refuses when external storage is not mounted, when there is no playlist, an
	 * invalid index or a live stream, or when a ringtone is asked for on a device of phone type
	 * NONE. getTypeName throws IllegalArgumentException for any type other than the three
	 * RingtoneManager constants.
	 */
	private void setAsRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				int currentIndex = position;
				if (playlist.isValidIndex(currentIndex)) {
					item = playlist.getItem(currentIndex);
				}
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else if (item.getSource().isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else {
					boolean mobileNetwork = true;
					TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
					// A missing TelephonyManager counts as a mobile device, so the ringtone
					// request goes ahead.
					if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
						mobileNetwork = false;
					}
					if (!mobileNetwork && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}				
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sends LOAD for the JSON playlist file with maxAgeMillisecs as an extra; the results are
	 * handled by the playlist manager receiver.
	 */
	private void loadPlaylistIfStale(long maxAgeMillisecs) {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.action.LOAD", null, Radio28673.this, Radio28673_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28673_playlist.json");
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * Binds playlist to the list, creating the PlaylistAdapter the first time and swapping its
	 * playlist later. It then restores the scroll position stored by savePosition, which defaults
	 * to row 0, offset 0.
	 */
	private void refreshListView(ListView listView) {
		if (listView == null) return;
		if (getListAdapter() == null) {
			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28673));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			int listTop = prefs.getInt("listTop", 0);
			getListView().setSelectionFromTop(listIndex, listTop);
		}
		// Runs only once both playlist and service exist; initialLoad is cleared only then, so the
		// auto start happens at most once per fresh launch.
		if (initialLoad && (playlist != null) && (audioService != null)) {
			boolean isCachingOrPlaying = playlist.matches(audioService.getPlaylist());
			// Example: a service paused on another playlist starts track 0 here, while one paused
			// on this playlist keeps its position.
			if (audioService.isStopped() || (audioService.isPaused() && !isCachingOrPlaying)) {				
				playTrack(0);
			}
			initialLoad = false;
		}
	}
	
	/**
	 * Reuses one toast, so repeated status messages update the same toast; null or empty text
	 * shows nothing.
	 */
	private void showStatus(String text) {
		if ((text != null) && (text.length() > 0)) {			
			if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}
	
	static void refreshList(Radio28673 radio, ListView listView) {
		radio.refreshListView(listView);
	}
	
	/**
	 * Applies the mode to the screen playlist and to the service's playlist, which may be
	 * different objects, and stores its name under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String status) {
		if (playlist != null) playlist.setPlaylistMode(playlistMode);
		Playlist savedPlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
		if (savedPlaylist != null) savedPlaylist.setPlaylistMode(playlistMode);
		SharedPreferences settings = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("PLAYLIST_MODE", playlistMode.name());
				settingsEditor.commit();
			}
		}
		if ((status != null) && (status.length() > 0)) showStatus(status);
	}
	
	/**
	 * The service receives the repeat mode directly. The name stored under REPEAT_MODE is what the
	 * repeat indicator tap reads back.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String status) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.setRepeatMode(repeatMode);
		SharedPreferences settings = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("REPEAT_MODE", repeatMode.name());
				settingsEditor.commit();
			}
		}
		if ((status != null) && (status.length() > 0)) showStatus(status);
	}
	
	private void updatePlayPauseButtons(boolean showPauseButton) {
		// Pause shows only when asked for and this screen's playlist is the service's; in every
		// other case play shows. Buttons are looked up lazily and a missing one is skipped.
		boolean playingFromList = showPauseButton && isPlaylistActive();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playingFromList) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playingFromList) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	static boolean showsAlbumArt() {
		return false;
	}
	
	/**
	 * True only with a bound cache service, a non-empty uri and an existing file at its cached
	 * path.
	 */
	boolean stayHereConnected(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getCachedPath(uri)).exists();
	}
	
	/**
	 * Makes index current and hands the playlist to the service with autoplay off. Then it sends a
	 * play intent for that index. Without an adapter item at index or a bound service, nothing
	 * reaches the service, yet the playlist's current index has already moved.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		if (((AudioItem)getListAdapter().getItem(index) != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio28673.this, audioService.getClass());
			intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updateNowPlaying write the new track title.
			titleView = null;
			// When not yet bound, the play intent is reused to bind; otherwise the display
			// refreshes at once.
			if (!isBound) {
				serviceBinding = true;
				bindService(intent, connection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlaying();
			}
		}
	}
	
	/**
	 * time_current is looked up once and kept; onStop does not clear it, unlike titleView and
	 * seekBar.
	 */
	private void setTimeText(String time) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(time);
		}
	}
	
	// Hands the new playlist to the audio service, keeping the current track where possible
	static void syncServicePlaylist(Radio28673 radio, Playlist playlist) {
		if ((radio.audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			// Without a service playlist, the new playlist is handed over as is, with no current
			// index or state carried over.
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service playlist is not sameAs the screen playlist and does not match the
				// new one, nothing is handed over. If it is sameAs, the index carry-over is
				// skipped and only the player state is copied.
				if (!servicePlaylist.sameAs(radio.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only when its item is the same track as the
					// service's current item. Otherwise the current item is searched in the new
					// playlist, first as an item and then by URI. Example: index 3 holding another
					// track while the current item sits at 5 in the new list yields 5.
					if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), radio.audioService.getCurrentItem())) {
						AudioItem currentItem = radio.audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) index = playlist.indexOf(currentItem.getUri());
						}
						else index = -1;
					}
					// -1 or an out-of-range index leaves the new playlist's current index as it
					// was.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.setPlayerState(radio.audioService.getState());
			}
			radio.audioService.setPlaylist(playlist);
			radio.audioService.refresh();
		}
	}
	
	static void switchPlayPauseButtons(Radio28673 radio, boolean showPauseButton) {
		radio.updatePlayPauseButtons(showPauseButton);
	}
	
	static boolean showsElapsedTime() {
		return true;
	}
	
	private String getTypeName(int type) {
		String typeName;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	
	/**
	 * statusText is updated before the view lookup, so it holds the title even without a
	 * track_title view.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	static boolean showsNowPlayingText() {
		return true;
	}
	
	/**
	 * Static setters that let listener classes reset fields. Each returns the value it stored.
	 */
	static AudioItem clearTrackInfoItem(Radio28673 radio) {
		radio.trackInfoItem = null;
		return null;
	}
	
	static boolean showsCacheState() {
		return false;
	}
	
	static int resetTrackInfoScrollY(Radio28673 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}
	
	/**
	 * Repeat mode given to every playlist that arrives from the playlist manager; the REPEAT_MODE
	 * preference is not read there.
	 */
	static RepeatMode getDefaultRepeatMode() {
		return RepeatMode.OFF;
	}
	
	static Cancelable clearPendingTask(Radio28673 radio) {
		radio.infoTask = null;
		return null;
	}
	
	/**
	 * Builds a playlist for the asset folder without tracks and publishes it as the manager's
	 * current playlist before the EXPAND request is sent. The request carries the four track array
	 * ids and the JSON filename, with saving after expansion. PLAYLIST_EXPANDED then installs the
	 * result. When the builder returns null, a toast shows and the list is redrawn with the
	 * existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28673_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistExpander(this)
			.setFolder("Radio28673/radio_playlist_257528_271569_28673")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlaylistMode(getPlaybackMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		if (newPlaylist != null) {
			Radio28673_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28673_track_files);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28673_track_titles);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28673_track_descriptions);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28673_track_types);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28673_playlist.json");
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListView(getListView());
		}
	}
	
	/**
	 * Returns the playlist's mode, else the service's, else SEQUENTIAL.
	 */
	final PlaylistMode getPlaybackMode() {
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
	 * Stores the first visible row and its top pixel offset for refreshListView. With a playlist
	 * it also stores the player state name and current index. Example: row 12 scrolled 30 px up
	 * saves listIndex 12 and listTop -30.
	 */
	private void savePosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				prefsEditor.putInt("listTop", top);
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.getPlayerState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}		
	}
	
	static void showTrackTitle(Radio28673 radio, String title) {
		radio.setTrackTitle(title);
	}
	
	static void updateTimeText(Radio28673 radio, String time) {
		radio.setTimeText(time);
	}
	
	/**
	 * False whenever the service or the playlist is null; otherwise whether the screen playlist
	 * matches the service's.
	 */
	final boolean isPlaylistActive() {
		boolean fromList = ((audioService != null) &&
				(playlist != null) && playlist.matches(audioService.getPlaylist()));
		return fromList;
	}
	
	/**
	 * Text comes from the service's current track when it has one: its now-playing text unless
	 * that is no_track, plus the URI for a named item. Without a current service track, the
	 * playlist's current item goes through buildNowPlayingText. An empty result falls back to
	 * listening_to with the station name.
	 */
	private Intent createShareIntent() {
		String nowPlayingText = "";
		if ((audioService != null) && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, trackTitle);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if ((currentItem != null) && currentItem.hasName()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += currentItem.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
		}
		String shareText = (nowPlayingText.length() == 0) ? getString(R.string.listening_to, UiHelper.getStationName(this, themeMode)) : nowPlayingText;
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		return shareIntent;
	}
	
	/**
	 * Does nothing until the time text has been looked up. Otherwise it stops the blinking and
	 * makes the time text visible again.
	 */
	static void stopBlinking(Radio28673 radio) {
		if ((radio.progressIndicator != null) && (radio.timeCurrentText != null)) {
			radio.progressIndicator.stop();
			radio.timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Without a menu item yet, the request is kept in refreshInProgress for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else {
			refreshInProgress = true;
		}
	}
	
	/**
	 * Clears both the spinner and any pending spinner request.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}
	
	/**
	 * The seek bar is looked up again because onStop nulls it.
	 */
	static void resetPlaybackPosition(Radio28673 radio) {
		if (radio.seekBar == null) {
			radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
		}
		if (radio.seekBar != null) {
			radio.seekBar.setProgress(0);
		}
		radio.setTimeText("0:00");
	}
	
	/**
	 * Refreshes the title, time and buttons only when this screen's playlist is the one playing.
	 * Position updates repeat every second through positionRunnable while playing.
	 */
	final void updateNowPlaying() {
		if ((audioService != null) && isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				// The title is written only when titleView is null, which playTrack and onStop
				// force. Otherwise a title already set by the receivers stays.
				if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) setTimeText(TimeFormatter.format(currentPosition));
				else setTimeText("0:00");
				if (audioService.isPlaying() && (timeCurrentText != null)) timeCurrentText.postDelayed(positionRunnable, 1000L);
			}
			else setTimeText("0:00");
			// Buttons follow the service's playing flag, and updatePlayPauseButtons checks the
			// playlist match again.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Publishes the screen playlist as the manager's current playlist, then asks the manager to
	 * save it under the JSON filename.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.action.SAVE", null, this, Radio28673_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28673_playlist.json");
		Radio28673_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	static void startBlinking(Radio28673 radio) {
		if (radio.progressIndicator != null) {
			radio.progressIndicator.start();
		}
	}
	
	/**
	 * Lets other classes start track 0 through the private playTrack.
	 */
	static void playFirstTrack(Radio28673 radio) {
		radio.playTrack(0);
	}
	
	static boolean clearNeedsListRefresh(Radio28673 radio) {
		radio.initialLoad = false;
		return false;
	}
	
	static BackgroundJob clearBackgroundJob(Radio28673 radio) {
		radio.backgroundJob = null;
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// AdsFacade gets the back press before the default handling.
		AdsFacade.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Play, pause and stop go to the bound service as start intents and do nothing without it.
	 * Prev and next go to the service only when it plays this playlist; otherwise they move the
	 * local playlist and redraw the list. The shuffle indicator toggles the mode and the repeat
	 * indicator cycles it.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio28673.this, audioService.getClass());
				// Plays from the playlist's current index, or 0 without a playlist.
				intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
				startService(intent);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null, Radio28673.this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, Radio28673.this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// isPlaylistActive guarantees a non-null audioService here.
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, 
						audioService.getClass()));
			}
			else {
				// Check the playlist
				if (playlist != null) {
					// Move to the previous track
					playlist.previous();
					// This will notify the ListView of the change
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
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
				startService(new Intent(audioService.getNextAction(), null, this, 
						audioService.getClass()));
			}
			else {
				// Check the playlist
				if (playlist != null) {
					// Move to the next track
					playlist.advance(AdvanceMode.MANUAL);
					// This will notify the ListView of the change
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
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
			// Any mode other than SEQUENTIAL counts as on, so a tap then turns shuffle off.
			if (getPlaybackMode() == PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
			}
			else {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
			}
		}
		else if (id == R.id.indicator_repeat_box) {
			// Each tap moves the saved repeat mode on to the next one.
			RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
			// The stored name must be a RepeatMode constant, since valueOf throws
			// IllegalArgumentException otherwise; a missing preference reads as OFF. Example:
			// stored ONE_TRACK moves to ALL_TRACKS, and ALL_TRACKS wraps to OFF.
			switch (repeatMode) {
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
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int itemId = item.getItemId();
		if (itemId != -1) {
			// Example: with listOffset 0, the fourth row, position 3, addresses playlist item 3.
			int listIndex = listOffset + itemId;
			switch (item.getGroupId()) {
				case 1:
					// Ringtone
					if (ringtoneEnabled) {
						setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					// Notification sound
					if (notificationEnabled) {
						setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					// Alarm sound
					if (alarmEnabled) {
						setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					// Share
					if (shareEnabled) {
						Intent shareIntent;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(listIndex);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									String appName = UiHelper.getStationName(this, themeMode);
									nowPlayingText = getString(R.string.listening_to, new Object[] { appName });
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					// Track info
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(listIndex);
						if (item2 != null) {
							item2.getSource().isLive();
							// Kept so that onPrepareDialog for the progress dialog knows which
							// item to look up.
							trackInfoItem = item2;
							showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
						}
					}
					break;
				case 11:
					// Cache and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.getSource().isLive()) {
							// A bound cache service downloads directly, with the last flag true
							// for group 11 and false for 12. Otherwise a DOWNLOAD intent starts
							// AudioCacheService with the same autoplay flag. Downloadable,
							// non-live items only.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, true);
								break;
							}
							Intent cacheIntent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri());
							cacheIntent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
					}
					break;
				case 12:
					// Cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.getSource().isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, false);
								break;
							}
							Intent cacheIntent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri());
							cacheIntent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
					break;
				case 13:
					// Cancel caching
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				// Groups 14 and 15 both start the chosen track.
				case 14:
					playTrack(listIndex);
					break;
				case 15:
					playTrack(listIndex);
					break;
				case 16:
					// Pause
					if ((audioService != null) && (playlist != null)
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, Radio28673.this, audioService.getClass()));
					}
					break;
				case 17:
					// Stop
					if ((audioService != null) && (playlist != null)
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, Radio28673.this, audioService.getClass()));
					}
					break;
				case 18:
					// Mark as unplayed
					if ((audioService != null) && (playlist != null)) {
						boolean isUnplayed;
						// For the service's current track the playback position is also reset. In
						// both paths the cache service, when bound, stores 0 for the item's URI.
						// The list redraws only if one of these ran.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.putInt(playlist.getUri(listIndex), 0);
							}
							isUnplayed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(listIndex), 0);
							isUnplayed = true;
						}
						else {
							isUnplayed = false;
						}
						if (isUnplayed) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Remove from cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							// A bound cache service deletes directly; otherwise a DELETE intent
							// starts AudioCacheService.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.getUri());
								break;
							}
							Intent cacheIntent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri());
							startService(cacheIntent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(-1);
			View view = controls.inflate();
			// A failed inflate hides the stub; a colour that fails to parse leaves the title
			// colour unchanged.
			if (view == null) controls.setVisibility(View.GONE);
			else {
				TextView helloTextView = (TextView)view.findViewById(R.id.track_title);
				if (helloTextView != null) {
					try {
						helloTextView.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e) {
						
					}
				}
			}
		}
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
		if (themeMode == -1) {
			themeMode = UiHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, styler.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(actionBar, themeMode);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}
		boolean scrollingIntoView = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			scrollingIntoView = showingTrackInfo;
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// True when the track info dialog was showing or a lookup was in progress before
			// recreation.
			scrollingIntoView = (trackInfoItem != null) || scrollingIntoView;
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
		// Only a launch without saved state may start track 0 automatically in refreshListView.
		initialLoad = (savedInstanceState == null);
		if (!Radio28673_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
				R.array.Radio28673_track_types, 
				R.array.Radio28673_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally one day, 86400000 ms; 0 while track info was being shown or fetched.
				loadPlaylistIfStale(!showingTrackInfo && !scrollingIntoView ? 86400000L : 0L);
			}
			else {
				playlist = (new PlaylistExpander(this))
				.setFolder("Radio28673/radio_playlist_257528_271569_28673")
				.setTracks(this, 
					R.array.Radio28673_track_files, 
					R.array.Radio28673_track_titles,
					R.array.Radio28673_track_descriptions, 
					R.array.Radio28673_track_types)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaybackMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
				refreshListView(listView);
			}
		}
		else {
			if (savedInstanceState == null) {
				// After recreation these flags come from the bundle; only a fresh launch computes
				// them here.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio28673_track_types,
						R.array.Radio28673_track_files);
			}
			if (Radio28673_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdsFacade.showInterstitial(this);
		AppInitializer.initialize(this);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because only the list view is registered for context menus in onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int listIndex = info.position + listOffset;
		if ((playlist != null) && playlist.isValidIndex(listIndex)) {
			AudioItem audioItem = playlist.getItem(listIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_ABOUT:
				dialog = AboutDialogs.create2(this);
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
	            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	            dialog = new AlertDialog.Builder(this)
	                .setTitle(R.string.track_info_dialog_title)
	                .setView(trackInfoView)
	                .setPositiveButton(android.R.string.ok, new DismissClickListenerB(this))
	                .setOnCancelListener(new DismissCancelListenerB(this))
	                .create();
				break;
			case DIALOG_GET_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(Radio28673.this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				OnCancelListener listener = new CancelLoadListenerB(this);
				progressDialog.setOnCancelListener(listener);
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
		// With showShareAction off, the share item is removed from the menu.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				shareProvider.a("share_history.xml");
				Intent shareIntent = createShareIntent();
				shareProvider.a(shareIntent);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// refreshMenuItem is captured here so showRefreshProgress can set its action view, and a
		// pending spinner request is replayed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) showRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		AdsFacade.onActivityPaused(this);
		super.onDestroy();
		progressIndicator.stop();
		AudioService tmp = audioService;
		Cancelable tmpTask = infoTask;
		if (tmpTask != null) {
			tmpTask.cancel(true);
			infoTask = null;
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
	protected void onListItemClick(ListView list, View view, int position, long id) {
		int listIndex = listOffset + position;
		if (listIndex >= 0) {
			playTrack(listIndex);
		}
		super.onListItemClick(list, view, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Radio28673.this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				Intent shareIntent = createShareIntent();
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// The repeat items count as handled only with a playlist; without one they fall
				// through to UiHelper.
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
					AudioService tmp = audioService;
				}
				// The no_current_track toast shows whether or not a playlist exists.
				Toast.makeText(Radio28673.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (!UiHelper.handleOptionsItem(this, item)) {
				handled = super.onOptionsItemSelected(item);
			}
			else handled = true;
		}
		return handled;
	}
	
	@Override
	protected void onPause() {
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();
		savePosition();
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText;
                if ((titleText = (TextView)trackInfoView.findViewById(R.id.title_text)) != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
    				if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView;
                        // The scroll view gets a ScrollRunnable28673, posted for a later run.
                        if ((scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview)) != null) {
                            scrollView.post(new ScrollRunnable28673(this, scrollView));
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
		}
		else if (id == DIALOG_GET_TRACK_INFO_PROGRESS) {
			// Starts a lookup that fits the item type: live streams through UrlLoadTask, assets
			// through MetadataTask on the asset file descriptor, and other URIs through
			// StreamLoadTask. The task is kept in infoTask so that onDestroy can cancel it.
			AudioItem tmpAudioItem = trackInfoItem;
			if (tmpAudioItem != null) {
				if (tmpAudioItem.getSource().isLive()) {
					trackInfoItem = tmpAudioItem;
					MetadataCallbackImpl callback = new MetadataCallbackImpl(this, tmpAudioItem);
					UrlLoadTask urlLoadTask = new UrlLoadTask(callback);
					infoTask = urlLoadTask;
					String urlString = tmpAudioItem.getUri();
					urlLoadTask.execute(new String[] { urlString });
				}
				else {
					trackInfoItem = tmpAudioItem;
					TrackInfoCallbackB callback = new TrackInfoCallbackB(this, tmpAudioItem);
					if (tmpAudioItem.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(callback);
						infoTask = metadataTask;
						try {
							String assetPath = tmpAudioItem.getUri();
							String folderPath = (playlist != null) ? playlist.getFolder() : null;
							// Example: uri track.mp3 with folder F opens F/track.mp3 from the
							// assets; a null or empty folder opens the uri alone.
							if ((folderPath != null) && (!"".equals(folderPath))) {
								assetPath = folderPath + "/" + assetPath;
							}
							AssetFileDescriptor assetFile = getAssets().openFd(assetPath);
							metadataTask.execute(new AssetFileDescriptor[] { assetFile });
						}
						catch (IOException e) {
							// The lookup state is cleared before ShowTrackTaskB is posted for the
							// item.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackTaskB(this, tmpAudioItem));
							}
						}
					}
					else {
						StreamLoadTask streamLoadTask = new StreamLoadTask(callback);
						infoTask = streamLoadTask;
						String urlString = tmpAudioItem.getUri();
						streamLoadTask.execute(new String[] { urlString });
					}
				}
			}
			else {
				// With no item to look up, ToastFailureTaskB is posted instead.
				if (handler != null) {
					handler.post(new ToastFailureTaskB(this));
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
			PlaylistStatus status = Radio28673_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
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
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		AdsFacade.onActivityResumed(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				int scrollPosition = view.getScrollY();
				trackInfoScrollY = scrollPosition;
				outState.putInt("TrackInfoScrollY", scrollPosition);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AdsFacade.dismissAd(this);	
		UiHelper.updateActionBar(getSupportActionBar(), themeMode);
		playerType = PodcastPreferences.getPlayerType(this);
		if (!isBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this, AudioService.class);
			intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio28673$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio28673$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio28673$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		updateNowPlaying();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if ((!Radio28673_PlaylistManager.isSavingOrExpanding(this))) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (isBound) {
			unbindService(connection);
			isBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
		AdsFacade.stop();
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService tmp = audioService;
	}
}
