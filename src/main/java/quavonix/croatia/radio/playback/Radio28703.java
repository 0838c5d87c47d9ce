/*
 * An activity that shows the station's playlist as a list with play, pause and stop controls. It
 * drives a separate AudioService by starting it with intents, and reads the service's state
 * through the bound instance. On start it binds the service and registers three broadcast
 * receivers. On stop it saves the playlist when it is expandable, unbinds and unregisters the
 * receivers. The playlist is either built straight from resource arrays or, when expandable,
 * loaded or expanded by Radio28703_PlaylistManager, whose broadcasts come back through the
 * playlist-manager receiver. isPlaylistActive gates most UI updates: the buttons, time label and
 * seek bar follow the player only while the service plays this activity's playlist.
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

/**
 * Implements OnClickListener so that a single onClick routes the transport, shuffle and repeat
 * clicks by view id.
 */
public class Radio28703 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Dialog ids passed to showDialog. onCreateDialog builds the dialog for each id, and
	 * onPrepareDialog fills it in each time it is shown.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final boolean USE_SHINY_UI = true;
	// Context menu groups.
	private static final int SET_RINGTONE_CONTEXT           = 1;
	/**
	 * An item id in these groups is the list position, not the playlist index.
	 * onContextItemSelected adds listOffset back.
	 */
	private static final int SET_NOTIFICATION_CONTEXT       = 2;
	private static final int SET_ALARM_SOUND_CONTEXT        = 3;
	private static final int SHARE_TRACK_CONTEXT            = 4;
	private static final int TRACK_INFO_CONTEXT             = 6;
	private static final int DOWNLOAD_AND_PLAY_CONTEXT      = 11;
	private static final int DOWNLOAD_CONTEXT               = 12;
	private static final int CANCEL_DOWNLOAD_CONTEXT        = 13;
	static final int PLAY_TRACK_CONTEXT                     = 14;
	private static final int PLAY_STREAM_TRACK_CONTEXT      = 15;
	private static final int PAUSE_STREAM_TRACK_CONTEXT     = 16;
	private static final int STOP_STREAM_TRACK_CONTEXT      = 17;
	private static final int RESET_TRACK_CONTEXT            = 18;
	private static final int DELETE_TRACK_CONTEXT           = 19;
	// Action bar button grouping.
	private static ActionBarStyler actionBarStyler = new ActionBarStyler();
	// UI.
	private CacheSyncTask10 downloadTask;
	private static boolean trackInfoEnabled = true;
	/**
	 * Set in onCreate from Playlist.isExpandable and carried across recreation in the instance
	 * state. It decides whether onRestart reloads or re-expands the playlist and whether onStop
	 * saves it.
	 */
	private boolean playlistExpandable;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private ImageView artworkView;
	private TextView trackTitleView;
	/**
	 * Looked up lazily by setCurrentTimeText. It is package-visible because the receiver shows and
	 * hides it.
	 */
	TextView timeCurrentView;
	private Radio28703$AudioServiceReceiver audioServiceReceiver;
	private Radio28703$SetRingtoneReceiver setRingtoneReceiver;
	private Radio28703$PlaylistManagerReceiver playlistManagerReceiver;
	private boolean needRefreshAction; // Does the app-bar have a Refresh action on it?
	/**
	 * Set when the spinner is requested before the options menu exists. onCreateOptionsMenu then
	 * shows it once the refresh item is found.
	 */
	private boolean progressActionPending; // Does a Progress action need to be displayed?
	private MenuItem refreshMenuItem; // Refresh action item, if shown.
	private Parcelable savedListState; // State of the track list.
	private boolean configChanging; // Set when the instance is retained for a configuration change; cleared on pause.
	// State.
	int layoutMode = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int listOffset; // Added to list positions to get playlist indexes.
	boolean serviceBound = false;
	private boolean bindRequested = false; // To prevent rebinding if already binding.
	// Configuration.
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = false;
	/**
	 * True only when onCreate ran without saved state. updateListView uses it for a one-time
	 * auto-play of track 0.
	 */
	boolean needsInitialLoad; // Fresh start; may start playing once the list is shown.
	// Current playback info.
	Cancelable trackInfoTask;
	BackgroundJob backgroundTask;
	/**
	 * The item whose info is being fetched. onSaveInstanceState stores it as GettingTrackInfo, so
	 * the fetch can be shown again after recreation.
	 */
	AudioItem pendingTrackItem;
	// Services.
	AudioService audioService;
	AudioCacheService audioCacheService;
	// Playlist.
	Playlist playlist;
	int trackInfoScrollY; // State of track info scroll view.
	// Track info.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Gates both filling the track info dialog and saving its scroll position.
	 */
	boolean showingTrackInfo;
	boolean forceReload;
	/**
	 * Created on the thread that constructs the activity, so runnables posted here run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	boolean ignoreUpdates = false;

	// Service connections.
	private ServiceConnection audioConnection = new StreamConnection(this);
	private ServiceConnection audioCacheConnection = new CacheStreamConnection(this);
	/**
	 * The receiver starts this on Paused and stops it on the other states. onDestroy also stops
	 * it.
	 */
	PeriodicTask progressController = new PeriodicTask(new StreamBlinkTask(this));

	/**
	 * Runnable to update time label.
	 */
	Runnable updateTimeRunnable = new StreamProgressTask(this);

	/**
	 * The last title passed to setTrackTitle. It is saved as StatusText and compared with no_track
	 * to decide whether a stop clears the title.
	 */
	String statusText;
	/**
	 * Set to null in onStop so a view from an old layout is not kept. The Stopped branch of the
	 * receiver looks it up again.
	 */
	SeekBar seekBar;

	/**
	 * Gets track description.
	 * 
	 * @param item
	 *          Audio item describing track.
	 * @return description.
	 */
	private String describeTrack(AudioItem item) {
		// Builds "title (album, artist, year)", dropping missing parts, and appends the URI when
		// the item has a name. Without a title it uses only the URI. For example, title T, album A
		// and artist R with no year give "T (A, R)". A null item leaves status as "".
		String status = "";

		if (item != null) {
			String description;

			description = item.getTitle();

			if ((description != null) && (description.length() > 0)) {
				String album;
				String artist;
				String year;
				boolean hasAlbum;
				boolean hasArtist;
				boolean hasYear;

				album = item.getAlbum();
				artist = item.getArtist();
				year = item.getYear();

				hasAlbum = ((album != null) && (album.length() > 0));
				hasArtist = ((artist != null) && (artist.length() > 0));
				hasYear = ((year != null) && (year.length() > 0));

				// The parentheses are added only when at least one of the three parts is present.
				// With none of them, only the title remains.
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";

					if (hasAlbum) {
						description += album;

						if (hasArtist) {
							description += ", " + artist;
						}

						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasArtist) {
						description += artist;

						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasYear) {
						description += year;
					}

					description += ")";
				}

				// Named items also show their URI after a space.
				if (item.hasName()) {
					if (description.length() > 0) {
						description += " ";
					}

					description += item.getUri();
				}
			}
			else {
				// No title, so the URI stands alone. A null or empty URI gives "".
				description = item.getUri();

				if ((description == null) || (description.length() <= 0)) {
					description = "";
				}
				else {
					description = item.getUri();
				}
			}

			status = description;
		}

		// The result is always wrapped in the listening_to format, even when status is empty.
		return getString(R.string.listening_to, status);
	}

	/**
	 * Make the media player use a track as a ringtone, notification sound, or alarm sound.
	 * 
	 * @param index
	 *          The position of the track in the list.
	 * @param ringtoneType
	 *          The type of sound to set (ringtone, notification sound, and/or alarm sound).
	 */
	private void setItemAsSound(int index, int ringtoneType) {
		// Setting a sound needs mounted external storage. Without it the user sees a toast naming
		// the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;

				// An out-of-range index gives a null item, which ends in the "could not get
				// selected item" toast.
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				else {
					item = null;
				}

				if (item != null) {
					// Live stream items are refused, because a stream can't be set as a sound.
					if (item.getSource().isLive()) {
						Toast
						.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
										.show();
					}
					else {
						TelephonyManager telephonyManager =
								(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A phone type of NONE is treated as a Wi-Fi-only device. Only the
						// ringtone type is blocked there; notification and alarm sounds still go
						// ahead.
						boolean isWifiOnly = (telephonyManager != null)
								&& (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

						if (isWifiOnly && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent;

							// The work is handed to SetRingtoneService. Its RINGTONE_SET and ERROR
							// broadcasts reach SetRingtoneReceiver.
							intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent;

		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 0 from
		// onCreate when a track info dialog must be restored, and 86400000 ms (24 h) otherwise.
		intent = new Intent("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.action.LOAD", null, this, Radio28703_PlaylistManager.class);

		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28703_playlist.json");
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Updates and sets up the track list view.
	 * 
	 * @param listView
	 *          the list view to update.
	 */
	void updateListView(ListView listView) {
		if (listView != null) {

			boolean isPlaying;

			// Set list items.
			if (getListAdapter() == null) {
				// The first call creates the adapter. Later calls swap the playlist into the same
				// adapter.
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio28703));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore previous position.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null) {
				// Restores the first visible row and its pixel offset written by
				// savePlaybackState. Both default to 0, the top of the list.
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);

				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// On a fresh start, maybe begin playing.
			if (needsInitialLoad && (playlist != null) && (audioService != null)) {
				// True when the service is already on this playlist, compared by content.
				isPlaying = playlist.matches(audioService.getPlaylist());

				// Auto-play starts at track 0 when the service is stopped, or when it is
				// paused and not already on this one.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}

				// Cleared only after the check has run. If the playlist or the service is still
				// null, the flag stays true, so the auto-play waits for a later call.
				needsInitialLoad = false;
			}
		}
	}

	/**
	 * Shows a short status toast.
	 * 
	 * @param message
	 *          status text to show.
	 */
	private void showToast(String message) {
		// Null or empty messages are ignored. One Toast is reused, so quick changes replace the
		// text instead of queueing toasts.
		if ((message != null) && (message.length() > 0)) {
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
	 * Sets playlist playback mode.
	 * 
	 * @param playlistMode
	 *          playback order options for the playlist.
	 * @param message
	 *          Message to display.
	 */
	private void applyPlaylistMode(PlaylistMode playlistMode, String message) {
		// Update the playlist so the change persists.
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}

		// Update the player so the change is immediate.
		Playlist playerPlaylist;

		if (audioService != null) {
			playerPlaylist = audioService.getPlaylist();
		}
		else {
			playerPlaylist = null;
		}

		// The service's playlist may be a different object from this.playlist, so both are
		// updated.
		if (playerPlaylist != null) {
			playerPlaylist.setPlaylistMode(playlistMode);
		}

		// Save for later use as well.
		SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// Stored by enum name.
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		// Display status.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Sets playlist repeat mode.
	 * 
	 * @param repeatMode
	 *          New repeat mode.
	 * @param message
	 *          Message to display.
	 */
	private void applyRepeatMode(RepeatMode repeatMode, String message) {
		// Update the player so the change is immediate.
		if (audioService != null) {
			// Pushing the mode to the service makes it apply to the track now playing.
			audioService.setRepeatMode(repeatMode);
		}

		// Update the playlist so the change persists.
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		// Save for later use as well.
		SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// onClick reads REPEAT_MODE back to pick the next mode in its cycle, so this write
				// is what moves the cycle on.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Display status.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Updates UI to show correct player buttons.
	 * 
	 * @param playerPlaying
	 *          Player playing?
	 */
	void updatePlayPauseButtons(boolean playerPlaying) {
		// The pause button shows only when the player is playing and this playlist is active.
		// Otherwise the play button shows, so at most one of the two is visible.
		boolean playing = playerPlaying && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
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
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Play a track.
	 * 
	 * @param index
	 *          Position of track in playlist.
	 */
	private void playTrack(int index) {
		// The index is set before setPlaylist below, so the service receives a playlist already
		// pointing at the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the list adapter, so the adapter must exist. updateListView creates
		// it.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);

				// The intent uses the bound service's own play action and class, so the started
				// service is the same one this activity is bound to.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);

				startService(intent);

				// Setting trackTitleView to null makes the next updatePlaybackUi reload the title
				// from the service, because that method sets the title only when the view is null.
				trackTitleView = null;

				// When not bound, this binds with the same play intent. Otherwise it syncs the UI
				// at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Sets text to display for current time.
	 * 
	 * @param timeString
	 *          text for current time.
	 */
	void setCurrentTimeText(String timeString) {
		// Looked up lazily. The call is a no-op if the layout has no time view.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * Returns true if the audio cache holds a file for the given URI.
	 * 
	 * @param uri
	 *          URI of the track.
	 */
	boolean isCached(String uri) {
		// Needs the cache service bound and a non-empty URI. Otherwise it returns false without
		// touching the file system.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getCachedPath(uri)).exists();
	}

	/**
	 * Makes the audio service use the activity's playlist, keeping the current track where possible.
	 * 
	 * @param podcastActivity
	 *          Activity whose audio service is updated.
	 * @param androidPlaylist
	 *          Playlist to give to the audio service.
	 */
	static void syncPlayerPlaylist(Radio28703 podcastActivity, Playlist androidPlaylist) {
		// Hands the activity's playlist to the service. If the service already has a playlist with
		// the same content but is a different object, the current track is carried over. A
		// playlist that doesn't match leaves the service untouched. When the service has no
		// playlist, the new one is handed over directly.
		if ((podcastActivity.audioService != null) && (androidPlaylist != null)) {
			Playlist playerPlaylist = podcastActivity.audioService.getPlaylist();

			if (playerPlaylist != null) {
				Playlist.prepare();

				if (!playerPlaylist.sameAs(podcastActivity.playlist)) {
					if (playerPlaylist.matches(androidPlaylist)) {
						int playIndex;

						playIndex = playerPlaylist.getCurrentIndex();

						// The service's own index is kept if it points at the item the service is
						// playing. Otherwise the item is searched for in the new playlist, first
						// as an item and then by URI. For example, a player index of 3 whose item
						// now sits at index 5 gives 5.
						if ((playIndex == -1)
								|| !AudioItem.isSameTrack(playerPlaylist.getItem(playIndex),
										podcastActivity.audioService.getCurrentItem())) {
							AudioItem playItem;

							playItem = podcastActivity.audioService.getCurrentItem();

							if (playItem != null) {
								playIndex = androidPlaylist.indexOf(playItem);

								if (playIndex == -1) {
									playIndex = androidPlaylist.indexOf(playItem.getUri());
								}
							}
							else {
								playIndex = -1;
							}
						}

						// Restore current audio item and position.
						if (androidPlaylist.isValidIndex(playIndex)) {
							androidPlaylist.setCurrentIndex(playIndex);
						}
					}
					else {
						// Playlists are different; leave the player as it is.
						return;
					}
				}

				// Carry the player state over to the Android playlist.
				androidPlaylist.setPlayerState(podcastActivity.audioService.getState());
			}

			// Update player with Android playlist.
			podcastActivity.audioService.setPlaylist(androidPlaylist);
			podcastActivity.audioService.refresh();
		}
	}

	/**
	 * Displays a track title.
	 * 
	 * @param title
	 *          text of the title.
	 */
	void setTrackTitle(String title) {
		// statusText is updated even when there is no view yet, so saved state and the no_track
		// checks still see the latest title.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Static helpers that give other classes in this package access to private state and methods
	 * of the activity.
	 */
	static String formatPosition(int position) {
		return TimeFormatter.format(position);
	}

	static boolean showsElapsedTime() {
		return true;
	}

	/**
	 * Each clear or reset helper sets a field to null, 0 or false and returns that same value, so
	 * a caller can reset the field and assign the result in one expression.
	 */
	static AudioItem clearPendingTrackItem(Radio28703 activity) {
		activity.pendingTrackItem = null;
		return null;
	}

	static boolean showsCacheState() {
		return false;
	}

	static int resetTrackInfoScrollY(Radio28703 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static Cancelable clearTrackInfoTask(Radio28703 activity) {
		activity.trackInfoTask = null;
		return null;
	}

	static void showTimeText(Radio28703 activity, String timeString) {
		activity.setCurrentTimeText(timeString);
	}

	static void startBlinking(Radio28703 activity) {
		if (activity.progressController != null) {
			activity.progressController.start();
		}
	}

	/**
	 * playTrack is private. This lets the package's helper classes start track 0.
	 */
	static void playFirstTrack(Radio28703 activity) {
		activity.playTrack(0);
	}

	static boolean clearNeedsInitialLoad(Radio28703 activity) {
		activity.needsInitialLoad = false;
		return false;
	}

	static BackgroundJob clearBackgroundTask(Radio28703 activity) {
		activity.backgroundTask = null;
		return null;
	}

	/**
	 * Returns friendly name for the given sound type.
	 * 
	 * @param soundType
	 *          One of the RingtoneManager TYPE_* constants.
	 * 
	 * @return Friendly name for the given sound type.
	 */
	private String getSoundTypeName(int soundType) {
		String name;

		// Only the three RingtoneManager types have a name. Any other value throws
		// IllegalArgumentException, and the callers here pass only these three.
		switch (soundType) {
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	/**
	 * Create a new playlist from the list of tracks in a folder.
	 */
	final void expandPlaylist() {
		Intent intent;

		// Uses the application context, so the intent does not hold on to this activity.
		intent =
				new Intent("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Radio28703_PlaylistManager.class);

		// Builds a playlist holding only its folder, modes and owner. It is stored as the
		// manager's current playlist before EXPAND is sent, and the receiver reads it back when
		// PLAYLIST_EXPANDED arrives.
		Playlist expandedPlaylist = new PlaylistExpander(this).setFolder("Radio28703/radio_playlist_257528_271569_28703").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

		if (expandedPlaylist != null) {
			Radio28703_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28703_track_files);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28703_track_titles);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio28703_track_descriptions);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28703_track_types);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28703_playlist.json");
			// With save-after-expanding set, the receiver's PLAYLIST_EXPANDED branch does not save
			// again.
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);
			// The spinner stays on until the receiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
			showRefreshProgress();
		}
		else {
			// If the builder returns null, the existing playlist stays on screen.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}

	/**
	 * Returns playlist mode for current player.
	 * 
	 * @return playlist mode.
	 */
	final PlaylistMode getPlaylistMode() {
		// The mode comes from the playlist, then the player, and falls back to SEQUENTIAL.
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
	 * Save the current playback state.
	 */
	private void savePlaybackState() {
		// Save position in list.
		int topIndex = getListView().getFirstVisiblePosition();
		// The first visible row's top offset, or 0 when the list has no children. It pairs with
		// setSelectionFromTop in updateListView. For example, row 12 scrolled 30 px up saves
		// listIndex 12 and listTop -30.
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putInt("listIndex", topIndex);
				editor.putInt("listTop", top);
				if (playlist != null) {
					// The playlist's player state and current index are saved only when a playlist
					// exists.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}

	}

	/**
	 * Returns true if the player is using this activity's playlist.
	 */
	final boolean isPlaylistActive() {
		boolean isPlaylistActive;

		// matches compares content rather than identity. The result is false while the service is
		// unbound.
		isPlaylistActive = (audioService != null) && (playlist != null)
				&& playlist.matches(audioService.getPlaylist());

		return isPlaylistActive;
	}

	/**
	 * Returns an intent to share what the user is listening to.
	 * 
	 * @return Intent describing what is playing.
	 */
	private Intent createShareIntent() {
		String trackStatus;
		String intentText;
		Intent intent;

		trackStatus = "";

		// Precedence: first the service's now-playing text (unless it is the no_track text) plus
		// the URI of a named item, then the description of the playlist's current item, then the
		// station name.
		if ((audioService != null) && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();

			if ((title != null) && (title.length() > 0)
					&& !title.equals(getString(R.string.no_track))) {
				trackStatus = getString(R.string.listening_to, title);
			}

			AudioItem item = audioService.getCurrentItem();

			if ((item != null) && item.hasName()) {
				if (trackStatus.length() > 0) {
					trackStatus += " ";
				}

				trackStatus += item.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			trackStatus = describeTrack(playlist.getCurrentItem());
		}

		if (trackStatus.length() == 0) {
			trackStatus = getString(R.string.listening_to, UiHelper.getStationName(this, layoutMode));
		}

		intentText = trackStatus;

		intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, intentText);

		return intent;
	}

	/**
	 * Shows indeterminate progress for the action bar.
	 */
	private void showRefreshProgress() {
		// If the options menu is not built yet, the request is remembered in progressActionPending
		// and applied in onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressActionPending = false;
		}
		else {
			progressActionPending = true;
		}
	}

	/**
	 * Hides custom action bar progress indeterminate view.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		// Also clears a pending request, so a menu built later doesn't show a stale spinner.
		progressActionPending = false;
	}

	/**
	 * Updates playback UI if current track is in the current playlist.
	 */
	final void updatePlaybackUi() {
		if ((audioService != null) && isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				// The title is reloaded only when the view reference is null, for example after
				// playTrack or onStop cleared it. Otherwise the receiver keeps the title up to
				// date.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				// A position of -1 shows as "0:00".
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying() && (timeCurrentView != null)) {
					// Posts updateTimeRunnable once after 1000 ms, and only while playing with a
					// time view present.
					timeCurrentView.postDelayed(updateTimeRunnable, 1000);
				}
			}
			else {
				// Nothing is playing.
				setCurrentTimeText("0:00");
			}

			// Update buttons - may have switched track in playlist.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Save the playlist to a file.
	 */
	final void savePlaylist() {
		Intent intent;

		intent =
				new Intent("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.action.SAVE", null, this, Radio28703_PlaylistManager.class);

		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28703_playlist.json");

		// The manager takes the playlist from its static current playlist, so this must be set
		// before the SAVE intent starts.
		Radio28703_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Notifies the ads helper, then handles the Back key.
	 */
	@Override
	public void onBackPressed() {
		AdsFacade.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Called when one of the play buttons is pressed.
	 * 
	 * @param view
	 *          the button pressed.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id;

			id = view.getId();

			// Play sends this playlist to the service again, then plays its current index, or 0
			// when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent intent =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					intent
					.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", (playlist != null) ? playlist
							.getCurrentIndex() : 0);

					intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);

					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// If this playlist isn't the active one, prev and next only move the local index
				// and redraw the rows; no playback starts.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();

					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					// The MANUAL advance mode marks the step as a user action.
					playlist.advance(AdvanceMode.MANUAL);

					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// SEQUENTIAL switches to SHUFFLE. Any other mode switches to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					applyPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else {
					applyPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// The saved repeat mode is read, and this switch moves it on to the next one.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));

				switch (repeatMode) {
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					applyRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					applyRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					applyRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Handles a context menu item selection.
	 * 
	 * @param item
	 *          menu item selected.
	 * @return true if handled by this method.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int id;

		id = item.getItemId();

		// Items without an id go to the superclass.
		if (id != -1) {
			int groupId;

			// Turns the list position stored as the item id into a playlist index.
			id += listOffset;
			groupId = item.getGroupId();

			switch (groupId) {
			case SET_RINGTONE_CONTEXT:
				if (ringtoneEnabled) {
					setItemAsSound(id, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_NOTIFICATION_CONTEXT:
				if (notificationSoundEnabled) {
					setItemAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_ALARM_SOUND_CONTEXT:
				if (alarmSoundEnabled) {
					setItemAsSound(id, RingtoneManager.TYPE_ALARM);
				}
				break;

			case SHARE_TRACK_CONTEXT:
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem item2;

						item2 = playlist.getItem(id);

						if (item2 != null) {
							String trackStatus = describeTrack(item2);

							if (trackStatus.length() == 0) {
								trackStatus =
										getString(R.string.listening_to, UiHelper.getStationName(this, layoutMode));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, trackStatus);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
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

			case TRACK_INFO_CONTEXT:
				if (playlist != null) {
					AudioItem item2;

					item2 = playlist.getItem(id);

					if (item2 != null) {
						item2.getSource().isLive();
						pendingTrackItem = item2;
						// The dialog's onPrepareDialog starts the metadata load for
						// pendingTrackItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case DOWNLOAD_AND_PLAY_CONTEXT:
				if (playlist != null) {
					AudioItem item2;

					item2 = playlist.getItem(id);

					// Only downloadable, non-live items are fetched. The cache service is called
					// directly when bound and is started with an intent otherwise.
					if ((item2 != null) && item2.isDownloadable() && !item2.getSource().isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(item2.getUri(), false, true);
						}
						else {
							Intent intent2 =
									new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", item2.getUri());
							intent2.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);

							startService(intent2);
						}
					}
				}
				break;

			case DOWNLOAD_CONTEXT:
				if (playlist != null) {
					AudioItem item2;

					item2 = playlist.getItem(id);

					if ((item2 != null) && item2.isDownloadable() && !item2.getSource().isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(item2.getUri(), false, false);
						}
						else {
							Intent intent2 =
									new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", item2.getUri());
							intent2.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);

							startService(intent2);
						}
					}
				}
				break;

			case CANCEL_DOWNLOAD_CONTEXT:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem item2 = playlist.getItem(id);

					if (item2 != null) {
						audioCacheService.cancelDownload(item2.getUri());
					}
				}
				break;

			case PLAY_TRACK_CONTEXT:
				playTrack(id);
				break;

			case PLAY_STREAM_TRACK_CONTEXT:
				playTrack(id);
				break;

			case PAUSE_STREAM_TRACK_CONTEXT:
				if ((audioService != null) && (playlist != null)) {
					// Pause and stop act only when the selected row is the current track of the
					// playlist the service is playing.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case STOP_STREAM_TRACK_CONTEXT:
				if ((audioService != null) && (playlist != null)) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case RESET_TRACK_CONTEXT:
				if ((audioService != null) && (playlist != null)) {
					boolean save = false;

					// For the active current track, the player's position is reset as well as the
					// cache's stored int for that URI. For other tracks only the stored int is set
					// to 0.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.refresh();
						audioService.setAutoPlay(false);

						audioService.resetPosition();

						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(id), 0);
						}

						save = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getUri(id), 0);

						save = true;
					}

					if (save) {
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case DELETE_TRACK_CONTEXT:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(id);

					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item2.getUri());
						}
						else {
							Intent intent2 =
									new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", item2.getUri());

							startService(intent2);
						}
					}
				}
				break;

			default:
				// An unknown group returns the superclass result at once. Every known group counts
				// as handled, even when its feature flag skipped the action.
				return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Called when the activity is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		{
			// Inflate the radio controls.

			{
				View controlsStub;

				// Swaps the music_controls stub for the radio controls layout.
				controlsStub = findViewById(R.id.music_controls);

				if (controlsStub != null) {
					ViewStub viewStub = (ViewStub) controlsStub;

					viewStub.setLayoutResource(R.layout.radio_controls);
					// setInflatedId(-1), which is View.NO_ID, keeps the inflated layout's own root
					// id.
					viewStub.setInflatedId(-1);

					controlsStub = viewStub.inflate();

					// If inflating returns no view, the stub is hidden.
					if (controlsStub == null) {
						viewStub.setVisibility(View.GONE);
					}
					else {
						TextView textView;

						textView = (TextView) controlsStub.findViewById(R.id.track_title);

						if (textView != null) {
							try {
								textView.setTextColor(ColorParser.parse("#bebebe"));
							}
							catch (IllegalArgumentException e) {
							}
						}
					}
				}
			}

			// Set up button callbacks.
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

			// Resolved only once, so an earlier value is kept.
			if (layoutMode == -1) {
				layoutMode = UiHelper.getThemeId(this);
			}

			{
				ActionBar actionBar = getSupportActionBar();

				if (actionBar != null) {
					UiHelper.setupActionBar(actionBar, false, actionBarStyler
							.resolve(this, "button_grid"));
					UiHelper.setActionBarTheme(actionBar, layoutMode);
				}
			}

			ListView listView = getListView();

			// View list context menu.
			registerForContextMenu(listView);

			if (USE_SHINY_UI) {
				View sb;

				sb = findViewById(R.id.background_frosting);

				if (sb != null) {
					sb.setBackgroundColor(0x7F333333);
				}
			}

			boolean pendingTrackInfo = false;

			// Brings back the track info dialog state, the title and the menu flags saved by
			// onSaveInstanceState.
			if (savedInstanceState != null) {
				// Restore track info dialog, if needed.
				showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
				pendingTrackInfo = showingTrackInfo;
				pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
				// A fetch still in progress also counts as a pending dialog.
				pendingTrackInfo = pendingTrackInfo || (pendingTrackItem != null);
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

				progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
				needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
				playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}

			// Only a fresh start may auto-play. A recreated activity keeps the playback it had.
			needsInitialLoad = (savedInstanceState == null);

			// While the manager is already loading or expanding, its broadcast will deliver the
			// playlist later. In that case only the flags are recomputed, and only on a fresh
			// start, and the spinner is shown if an expansion is running.
			if (!Radio28703_PlaylistManager.isLoadingOrExpanding(this)) {
				// Check whether the playlist can be expanded.
				if (playlistExpandable = Playlist.isExpandable(this, R.array.Radio28703_track_types, R.array.Radio28703_track_files)) {
					needRefreshAction = true;

					// Max age 0 when a track info dialog is to be restored, otherwise 24 hours.
					loadPlaylist((showingTrackInfo || pendingTrackInfo) ? 0
							: 86400000L);
				}
				else {
					// Build the playlist from resources.
					playlist =
							new PlaylistExpander(this).setFolder("Radio28703/radio_playlist_257528_271569_28703")
							.setTracks(this, R.array.Radio28703_track_files,
									R.array.Radio28703_track_titles, R.array.Radio28703_track_descriptions,
									R.array.Radio28703_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC)
									.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName())
									.build();

					// The playlist exists now, so the list is filled and the first-start auto-play
					// may run.
					updateListView(listView);
				}
			}
			else {
				if (savedInstanceState == null) {
					// Check whether the playlist can be expanded.
					needRefreshAction = Playlist.isExpandable(this, R.array.Radio28703_track_types,
							R.array.Radio28703_track_files);
					playlistExpandable = needRefreshAction;
				}

				if (Radio28703_PlaylistManager.isExpanding(this)) {
					showRefreshProgress();
				}
			}

			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			AdsFacade.showInterstitial(this);
			
			AppInitializer.initialize(this);
		}
	}

	/**
	 * Callback to create context menu for track item.
	 * 
	 * @param menu
	 *          the menu to add an item to.
	 * @param v
	 *          the view for which the context menu is being constructed.
	 * @param menuInfo
	 *          extra information about the menu item for which this method is called.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int id;

		// Adds listOffset only to check the index. The menu items carry the raw list position.
		id = info.position + listOffset;

		if ((playlist != null) && playlist.isValidIndex(id)) {
			AudioItem item;

			item = playlist.getItem(id);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// Track info is offered only when the item is non-null.
				menu.add(TRACK_INFO_CONTEXT, info.position, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				menu.add(SET_RINGTONE_CONTEXT, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				menu.add(SET_NOTIFICATION_CONTEXT, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				menu.add(SET_ALARM_SOUND_CONTEXT, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(SHARE_TRACK_CONTEXT, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates a dialog.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogs.create2(this);
			break;

		case DIALOG_TRACK_INFO:
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog =
					new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok,
							new ClearFlagClickListener(this)).setOnCancelListener(
							new DismissFlagCancelListener(this)).create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog progressDialog;

			progressDialog = new ProgressDialog(this);

			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Canceling the progress dialog goes to a listener built with this activity.
			progressDialog.setOnCancelListener(new CancelTaskCancelListener(this));

			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Creates menu for the activity.
	 * 
	 * @param menu
	 *          the Options menu to which menu items are added.
	 * @return true if menu was created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With the share provider disabled, the share item is removed and sharing is not offered
		// in this menu.
		if (shareProviderEnabled) {
			ShareActionProvider shareActionProvider;
			MenuItem item;

			item = menu.findItem(R.id.share);

			if (item != null) {
				shareActionProvider = (ShareActionProvider) item.getActionProvider();
				shareActionProvider.a("share_history.xml");
				shareActionProvider.a(createShareIntent());
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item exists only when needRefreshAction is set. A spinner requested earlier
		// is shown now that the item can be found.
		if (needRefreshAction) {
			// Keep a handle for showing/hiding spinner in action bar.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressActionPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Performs any final cleanup before the activity is destroyed by Android.
	 */
	@Override
	protected void onDestroy() {
		AdsFacade.onActivityPaused(this);

		super.onDestroy();
		// Stops the progress controller, so it doesn't keep running after the activity is gone.
		progressController.stop();

		AudioService service;

		service = audioService;

		// Cancels any metadata load, so its listener doesn't act on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		if (artworkView != null) {
			// Releases the artwork drawables held by the view.
			artworkView.setImageDrawable(null);
			artworkView.setBackgroundDrawable(null);
			artworkView = null;
		}
	}

	/**
	 * Starts playing the selected track.
	 * 
	 * @param l
	 *          The activity ListView
	 * @param v
	 *          The view that was clicked within the list
	 * @param position
	 *          The position of the view in the list
	 * @param id
	 *          The row id of the item that was clicked
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index;

		index = position + listOffset;

		// Negative indexes are ignored.
		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Handles a menu item selection.
	 * 
	 * @param item
	 *          the selected menu id.
	 * @return true if item selection was handled in this method.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			isHandled = true;
			break;

		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			isHandled = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			isHandled = true;
			break;

		// The shuffle cases leave isHandled false, so the item is still passed to UiHelper and to
		// the superclass below.
		case R.id.shuffle_mode_on:
			applyPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			applyPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		// The repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.OFF, null);
				isHandled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ONE_TRACK, null);
				isHandled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				isHandled = true;
			}
			break;

		case R.id.goto_current_track:
		{
			if (playlist != null) {
				AudioService audioService2;

				audioService2 = audioService;
			}

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}

		// Set for the goto_current_track case, which ends after its toast.
		isHandled = true;
		break;

		default:
			break;
		}

		// The result is true if this switch, UiHelper or the superclass handled the item.
		// Short-circuiting skips the later ones once one succeeds.
		if (!(isHandled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item))) {
			isHandled = false;
		}
		else {
			isHandled = true;
		}

		return isHandled;
	}

	/**
	 * Called when the activity is no longer to needed be displayed.
	 */
	@Override
	protected void onPause() {
		AdsFacade.release();

		AdsFacade.resume(this);

		super.onPause();

		// Saves the list position on every pause, so updateListView can restore it.
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Gets ready to display a dialog.
	 * 
	 * @param dialog
	 *          the dialog to prepare.
	 * @param id
	 *          id of the dialog to prepare.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each of the five fields shows its heading, line and text when non-empty, and hides all
		// three otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText;

				titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (infoText != null) {
						infoText.setText(trackInfoArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (infoText != null) {
						infoText.setText(trackInfoAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (infoText != null) {
						infoText.setText(trackInfoYear);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (infoText != null) {
						infoText.setText(trackInfoShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (infoText != null) {
						infoText.setText(trackInfoDescription);
						infoText.setVisibility(View.VISIBLE);

						ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Call later, so it is called after the view is laid out.
							scrollView.post(new ScrollToPositionRunnable2(this, scrollView));
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses the loader by source. Live streams use a URL load, packaged assets are
			// opened from the playlist folder, and anything else uses a stream load. The task is
			// stored so onDestroy can cancel it.
			AudioItem item = pendingTrackItem;

			if (item != null) {
				if (item.getSource().isLive()) {
					pendingTrackItem = item;

					StreamMetadataListener trackInfoListener =
							new StreamMetadataListener28703(this, item);

					UrlLoadTask urlLoadTask = new UrlLoadTask(trackInfoListener);
					trackInfoTask = urlLoadTask;
					urlLoadTask.execute(new String[] { item.getUri() });
				}
				else {
					pendingTrackItem = item;

					StreamTrackInfoListener trackInfoListener =
							new StreamTrackInfoListener(this, item);

					if (item.isAsset()) {
						AssetFileDescriptor assetFileDescriptor = null;
						MetadataTask metadataTask = new MetadataTask(trackInfoListener);
						trackInfoTask = metadataTask;

						try {
							String track;
							String folder;
							String assetPath;

							// Get the full file name for the track file.
							track = item.getUri();
							folder = playlist != null ? playlist.getFolder() : null;

							if ((folder != null) && !"".equals(folder)) {
								// For example, folder F and track t.mp3 give F/t.mp3. With no
								// folder, the track name is used alone.
								assetPath = folder + "/" + track;
							}
							else {
								assetPath = track;
							}

							// Open the track file.
							assetFileDescriptor = getAssets().openFd(assetPath);

							metadataTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
						}
						catch (IOException e) {
							// On an open failure the task and the pending item are cleared, and a
							// reset for the item is posted to run on the UI thread.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new StreamTrackResetTask(this, item));
							}
						}
					}
					else {
						StreamLoadTask streamLoadTask = new StreamLoadTask(trackInfoListener);

						trackInfoTask = streamLoadTask;

						streamLoadTask.execute(new String[] { item.getUri() });
					}
				}
			}
			else
			{
				// Notify handler to reset on UI thread.
				if (handler != null) {
					// There is no item to fetch, so an error runnable is posted to run on the UI
					// thread.
					handler.post(new TrackInfoErrorRunnable5(this));
				}
			}
		}
	}

	/**
	 * Prepares menu before it is displayed.
	 * 
	 * @param menu
	 *          the menu to prepare.
	 * @return true if the menu was prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reloads or re-expands the playlist when the activity restarts.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Status EXPANDED re-expands the playlist, and SAVED reloads it with a 24-hour max age.
		// Any other status does nothing.
		if (playlistExpandable) {
			PlaylistStatus status;

			AdsFacade.isEnabled();

			status = Radio28703_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Restores the saved list state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restore the list state after any resources it may need are initialized.
		savedListState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Called when the activity is ready to be displayed.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Restore the list state now.
		if (savedListState != null) {
			// Applied once, then cleared, so a later resume doesn't jump back.
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}

		AdsFacade.onActivityResumed(this);
	}

	/**
	 * Called when activity is being re-created for a configuration change.
	 * 
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Cleared again in onPause.
		configChanging = true;

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves instance state while activity is still running.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the list state after any resources it may need are updated.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			View sv = trackInfoView.findViewById(R.id.scrollview);

			if (sv != null) {
				// The scroll position is read only while the dialog is showing. Otherwise the last
				// known value stays in the field.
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
		// These keys match the reads in onCreate.
		outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		AdsFacade.dismissAd(this);

		UiHelper.updateActionBar(getSupportActionBar(), layoutMode);

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor already binding. onStop resets both flags.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent;

			intent =
					new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this, AudioService.class);
			intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Each receiver is created only while null, and onStop sets it to null after
			// unregistering, so each start and stop pair registers it once.
			IntentFilter audioServiceIntentFilter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");

			audioServiceIntentFilter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Radio28703$AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				// RECEIVER_NOT_EXPORTED keeps other apps from sending broadcasts to this receiver.
				registerReceiver(audioServiceReceiver, audioServiceIntentFilter, RECEIVER_NOT_EXPORTED);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter =
					new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");

			setRingtoneIntentFilter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Radio28703$SetRingtoneReceiver(this);

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter, RECEIVER_NOT_EXPORTED);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter =
					new IntentFilter("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Radio28703$PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter, RECEIVER_NOT_EXPORTED);
			}
		}

		// Brings the UI in line with the service's current state, if the service is already bound.
		updatePlaybackUi();
	}

	/**
	 * Saves the playlist if needed, unbinds from the audio service and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skips the save while the manager is already saving or expanding.
		if (playlistExpandable && !Radio28703_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if ((downloadTask != null)) {
			downloadTask.cancel(true);
			downloadTask = null;
		}

		// Unbinding also resets bindRequested, so the next onStart binds again.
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

		// Don't refer to old views, e.g., in case of configuration change.
		trackTitleView = null;
		seekBar = null;
		// Hide the refresh spinner.
		hideRefreshProgress();

		AdsFacade.stop();
	}

	/**
	 * Called when the user leaves the activity; does nothing.
	 */
	@Override
	protected void onUserLeaveHint() {
		AudioService audioService;

		audioService = this.audioService;
	}
}
