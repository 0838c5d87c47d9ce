/*
 * Shows one station's playlist as a list and drives playback through a bound AudioService, sending
 * play, pause, stop, previous and next as service intents. The playlist is either built at once
 * from resource arrays or loaded or expanded by Radio28706_PlaylistManager, whose answers arrive
 * as broadcasts. onStart binds the service and registers the three receivers; onStop unbinds and
 * unregisters them. Receivers and helper classes reach the package-private fields and the static
 * call helpers at the end. Track details use two dialogs: a progress dialog starts a metadata
 * load, and an info dialog shows the trackInfo fields.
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
import java.util.concurrent.TimeUnit;

/**
 * Clicks on the play, pause and stop buttons reach onClick through the listeners set in onCreate.
 */
public class Radio28706 extends
		SherlockListActivity implements View.OnClickListener {

	private static boolean dialogShownOnce = true;

	/**
	 * Static and shared by every instance; onCreate uses it to resolve the action bar's
	 * button_grid resource.
	 */
	private static ActionBarStyler themeHelper = new ActionBarStyler();

	/**
	 * Each receiver is created and registered in onStart only while null, then unregistered and
	 * nulled in onStop, so none is registered twice.
	 */
	private Radio28706$PlaylistManagerReceiver playlistManagerReceiver;

	private Radio28706$AudioServiceReceiver audioServiceReceiver;

	private Radio28706$SetRingtoneReceiver setRingtoneReceiver;

	private TextView trackTitleView;

	TextView timeCurrentView;

	private ImageView albumArtView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Gates for context-menu entries and their actions: share is on while ringtone, notification
	 * and alarm are off, so only the info and share entries appear.
	 */
	private boolean shareEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareProviderEnabled = false;

	/**
	 * Keeps the refresh menu item; set when the playlist is expandable and carried across
	 * recreation in the saved state.
	 */
	private boolean needRefreshAction;

	/**
	 * Remembers a spinner request made before refreshMenuItem existed; onCreateOptionsMenu replays
	 * it.
	 */
	private boolean refreshPending;

	private MenuItem refreshMenuItem;

	private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	/**
	 * Set when a bind starts so onStart does not bind again before the connection reports; cleared
	 * together with serviceConnected after unbinding in onStop.
	 */
	private boolean bindRequested = false;
	boolean serviceConnected = false;
	private boolean retainingConfig;
	/**
	 * The activity's own playlist, compared with the service's through matches() and replaced when
	 * the manager broadcasts a loaded or expanded playlist.
	 */
	Playlist playlist;
	/**
	 * Re-read from PodcastPreferences in each onStart.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
	 * for ringtones only, telephony, showing a long toast at the first failure. Otherwise starts
	 * SetRingtoneService with the item, the playlist folder and the type. Example: TYPE_ALARM on a
	 * device whose phone type is NONE still reaches the service.
	 */
	private void setAsRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.getSource().isLive()) {
						Toast toast = Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG);
						toast.show();
					} else {
						TelephonyManager tm = (TelephonyManager) getSystemService(
								Context.TELEPHONY_SERVICE);
						boolean validPhone;
						// A missing TelephonyManager counts as a usable phone.
						if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							validPhone = false;
						} else {
							validPhone = true;
						}
						if (!validPhone && type == RingtoneManager.TYPE_RINGTONE) {
							// only refuse when telephony is known to be absent
							Toast toast = Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast toast = Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException;
	 * setAsRingtone calls this only to build its live-stream and no-storage toasts.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Inflated in onCreateDialog for TRACK_INFO_DIALOG; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * The trackInfo strings survive recreation through the saved state; in the info dialog a null
	 * or empty one hides its heading, line and text.
	 */
	String trackInfoTitle;

	String trackInfoArtist;

	String trackInfoAlbum;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Scroll offset of the info dialog, written to the saved state only while the dialog shows;
	 * resetTrackInfoScrollY sets it back to 0.
	 */
	int trackInfoScrollY;

	/**
	 * The running metadata load; onDestroy cancels it.
	 */
	Cancelable trackInfoTask;

	static final int TRACK_INFO_DIALOG = 2;

	/**
	 * Decides whether onCreate goes through the manager or builds the playlist directly; onRestart
	 * and onStop act only when it is true.
	 */
	private boolean playlistExpandable;

	/**
	 * Builds a playlist with this folder, the current shuffle mode and repeat OFF but without
	 * calling setTracks, stores it as the manager's current playlist, and only then starts the
	 * EXPAND intent naming the four resource arrays and the file to save to. The answer returns as
	 * PLAYLIST_EXPANDED or an ERROR broadcast. If the builder returns null, a toast is shown and
	 * the list is redrawn with the playlist already held.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent(
				"quavonix.croatia.radio.ws.Radio28706.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Radio28706_PlaylistManager.class);
		Playlist playlist = new PlaylistExpander(this)
				.setFolder("Radio28706/radio_playlist_257528_271569_28706")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF).setOwner(
						getClass().getName())
				.build();
		if (playlist != null) {
			Radio28706_PlaylistManager.setCurrentPlaylist(playlist);
			expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio28706_track_files);
			expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio28706_track_titles);
			expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio28706_track_descriptions);
			expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio28706_track_types);
			expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
					"Radio28706_playlist.json");
			expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);

			// The spinner stays until the expanded or error broadcast hides it.
			showRefreshProgress();
		} else {
			Toast toast = Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG);
			toast.show();

			refreshList(getListView());
		}
	}

	/**
	 * Starts at -1 and is replaced in onCreate by UiHelper.getThemeId; it then picks the action
	 * bar theme and the station name used in share texts.
	 */
	int currentIndex = -1;

	/**
	 * Returns the playlist's mode, else the service's, else SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Hands the current playlist to the manager before starting SAVE; the manager's PLAYLIST_SAVED
	 * answer is ignored by the receiver.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent(
				"quavonix.croatia.radio.ws.Radio28706.PlaylistManager.action.SAVE", null, this,
				Radio28706_PlaylistManager.class);
		saveIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
				"Radio28706_playlist.json");
		Radio28706_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stores the list scroll for refreshList: the index of the first visible row and the pixel top
	 * of its view. Example: row 5 showing with 12 px hidden above gives listIndex 5 and listTop
	 * -12. With a playlist it also stores its player state name and current index. commit() writes
	 * synchronously.
	 */
	private void savePlaybackPosition() {
		int position = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = view == null ? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is reloaded only when
	 * trackTitleView is null, which playTrack and onStop arrange, and a position of -1 shows 0:00.
	 * While playing, timeUpdateRunnable is posted to run once after 1000 ms. The buttons follow
	 * isPlaying in either branch.
	 */
	final void updatePlaybackUi() {
		if (audioService != null && isServicePlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setElapsedTime(TimeFormatter.format(seekPosition));
				} else {
					setElapsedTime("0:00"); //$NON-NLS-1$
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// tick the timers every second
						timeCurrentView.postDelayed(timeUpdateRunnable, 1000);
					}
				}
			} else {
				setElapsedTime("0:00"); //$NON-NLS-1$
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Reused so a new message replaces the text of the toast already showing instead of queueing
	 * another.
	 */
	private Toast toast = null;

	/**
	 * Runs Radio28706BlinkTask periodically; started when playback pauses, stopped by
	 * stopProgressBlink and onDestroy.
	 */
	PeriodicTask progressUpdater = new PeriodicTask(new Radio28706BlinkTask(this));

	/**
	 * Added to list positions to get playlist indices; nothing in this class assigns it, so it
	 * stays 0.
	 */
	private int listOffset;

	/**
	 * Null until resetSeekBar looks it up and again after onStop; the receivers check it before
	 * use.
	 */
	SeekBar seekBar;

	/**
	 * Last text passed to setTrackTitle; compared with no_track to decide when a stop blanks the
	 * title, and saved across recreation.
	 */
	String statusText;

	/**
	 * This class only ever sets it to null, in onDestroy; every use in this document first checks
	 * it for null or sits behind isServicePlayingPlaylist.
	 */
	AudioService audioService;

	/**
	 * Null or empty messages are dropped.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be a
	 * different object, then stores its name under PLAYLIST_MODE in the shared AudioActivity
	 * preferences.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist audioServicePlaylist;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		} else {
			audioServicePlaylist = null;
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlaylistMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Same pattern for repeat mode; the stored REPEAT_MODE is the value the repeat indicator
	 * cycles from in onClick.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Posts the no-metadata and error tasks so they run after onPrepareDialog returns rather than
	 * inside it.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Posted by updatePlaybackUi while playing.
	 */
	Runnable timeUpdateRunnable = new Radio28706ProgressTask(this);

	/**
	 * The pause button shows only when playback is on and the service holds this playlist;
	 * otherwise play shows. Example: the service playing another playlist leaves play visible
	 * here.
	 */
	private void updatePlayPauseButtons(boolean isPlayingNow) {
		boolean isServicePlayingPlaylist = isPlayingNow && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isServicePlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isServicePlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the index on the playlist first, so the service receives a playlist already pointing at
	 * the chosen track, then sends the play action with TRACK_INDEX. Nulling trackTitleView makes
	 * updatePlaybackUi reload the title. Without a connection it also binds; the UI is refreshed
	 * at once only when already connected. Nothing is sent when no service is attached or the
	 * adapter has no item at that index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceConnected) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * True when both exist and the playlists match, whether or not sound is playing.
	 */
	final boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	boolean resumed = false;

	/**
	 * Looks the view up on first use; a missing view makes this a no-op.
	 */
	void setElapsedTime(String string) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(string);
		}
	}

	/**
	 * statusText is recorded even when no title view exists, so the text can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String string) {
		statusText = string;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(string);
		}
	}

	/**
	 * Play hands the whole playlist to the service and starts the current index, or 0 without a
	 * playlist. Previous and next go through the service only when it holds this playlist;
	 * otherwise they just move the local index and redraw the rows. Shuffle toggles between
	 * SEQUENTIAL and SHUFFLE.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();

					String action = audioService.getPlayAction();

					Intent playIntent = new Intent(action, null, this, audioService.getClass());

					playIntent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on."); //$NON-NLS-1$
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off."); //$NON-NLS-1$
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Each tap moves the saved repeat mode on to the next one.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
				// Example: a stored ONE_TRACK becomes ALL_TRACKS; a stored name with no constant
				// makes valueOf throw.
				switch (repeatMode) {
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
				default:
					break;
				}
			}
		}
	}

	/**
	 * Used for every bind and unbind of the audio service.
	 */
	private ServiceConnection audioServiceConnection = new Radio28706PlaybackConnection(this);

	private ServiceConnection playlistServiceConnection = new Radio28706CacheConnection(this);

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the position savePlaybackPosition stored, or row 0 at top 0 if none.
	 */
	private void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28706));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// Runs once per fresh launch: track 0 starts if the service is stopped, or paused on
			// a different playlist, and the flag is cleared either way.
			if (initialSyncPending && playlist != null && audioService != null) {
				boolean audioServicePlaylistMatches =
						playlist.matches(audioService.getPlaylist());
				// Example: a service paused on this same playlist is left alone, while one paused
				// on another playlist starts track 0 here. If no service is attached yet, the flag
				// stays set for a later call.
				if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlaylistMatches)) {
					playTrack(0);
				}
				initialSyncPending = false;
			}
		}
	}

	boolean serviceBound;

	/**
	 * Held between onRestoreInstanceState and onResume, then applied once and cleared.
	 */
	private Parcelable listState;

	/**
	 * True only for a launch with no saved state.
	 */
	boolean initialSyncPending;

	/**
	 * Also clears refreshPending, so a later menu creation shows no spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshPending = false;
	}

	/**
	 * Without a menu item yet, the request is kept in refreshPending for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	BackgroundJob playlistLoadTask;

	/**
	 * Only for expandable playlists: an EXPANDED status expands again, SAVED loads with a one-day
	 * maximum age (86,400,000 ms), and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdsFacade.isEnabled();
			PlaylistStatus status = Radio28706_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
	 * receiver expand instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent(
				"quavonix.croatia.radio.ws.Radio28706.PlaylistManager.action.LOAD", null,
				this, Radio28706_PlaylistManager.class);
		loadIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
				"Radio28706_playlist.json");
		loadIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Item whose details the progress dialog is fetching; saved across recreation, and restoring
	 * one makes onCreate load the playlist with maximum age 0.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Saved across recreation; when true, onPrepareDialog fills the info view and
	 * onSaveInstanceState records its scroll.
	 */
	boolean showingTrackInfo;

	/**
	 * Inflates the controls, wires the play, pause and stop buttons, sets up the action bar and
	 * restores the saved dialog and refresh state. It then gets the playlist in one of three ways:
	 * build it from resources, ask the manager to load it, or, if the manager is already busy,
	 * wait for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub tray = (ViewStub) findViewById(R.id.music_controls);
		if (tray != null) {
			tray.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id.
			tray.setInflatedId(-1);
			View view = tray.inflate();
			if (view == null) {
				tray.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) view.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// ignore and use default color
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

		// -1 marks the theme as not yet chosen.
		if (currentIndex == -1) {
			currentIndex = UiHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, themeHelper.resolve(this,
					"button_grid"));
			UiHelper.setActionBarTheme(actionBar, currentIndex);
		}

		ListView listView = getListView();

		registerForContextMenu(listView);

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// ARGB 0x7F333333 is dark grey at about half opacity, alpha 127 of 255.
			frosting.setBackgroundColor(0x7F333333);
		}

		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			// showTrackInfo also turns true when a fetch was pending, so either case counts below.
			showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showTrackInfo = true;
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
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		initialSyncPending = savedInstanceState == null;
		// Example: a fresh launch loads with maximum age 86,400,000 ms; recreation with the info
		// dialog open or a fetch pending passes 0.
		if (!Radio28706_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio28706_track_types,
					R.array.Radio28706_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long freshness;
				if (!showingTrackInfo && !showTrackInfo) {
					freshness = TimeUnit.DAYS.toMillis(1);
				} else {
					freshness = 0;
				}
				loadPlaylist(freshness);
			} else {
				// Not expandable, so the full playlist is built from the four resource arrays and
				// shown at once, with no manager round trip.
				playlist = new PlaylistExpander(this)
						.setFolder("Radio28706/radio_playlist_257528_271569_28706")
						.setTracks(this,
								R.array.Radio28706_track_files,
								R.array.Radio28706_track_titles,
								R.array.Radio28706_track_descriptions,
								R.array.Radio28706_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				refreshList(listView);
			}
		} else {
			// The manager is already busy, so no second request is made and the result arrives
			// through the receiver. Only a fresh launch recomputes expandability, because
			// recreation restored it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio28706_track_types,
						R.array.Radio28706_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio28706_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsFacade.showInterstitial(this);

		AppInitializer.initialize(this);
	}

	private CacheSyncTask11 upgradeTask;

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
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative indices are skipped; the superclass call runs in every case.
		int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	static final int ABOUT_DIALOG = 0;

	static final int PROGRESS_DIALOG = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The info dialog's view is kept in trackInfoView for onPrepareDialog; both dialogs get
		// cancel listeners that receive this activity.
		switch (id) {
		case ABOUT_DIALOG:
			dialog = AboutDialogs.create2(this);
			break;
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new Radio28706ClickListener(this))
					.setOnCancelListener(new Radio28706CancelListener(this))
					.create();
			break;
		case PROGRESS_DIALOG: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Radio28706DialogCancelListener(this));
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Rebuilds the dialog content each time it is shown. In the info dialog each section appears
	 * only with a non-empty value, and the title falls back to track_has_no_title. For the
	 * progress dialog it starts the fetch for pendingTrackInfoItem: a URL loader for live sources,
	 * a metadata task on an asset file descriptor for assets, and a stream loader for other paths.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				} else {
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
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				} else {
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				} else {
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
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				} else {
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted to the scroll view, so it runs after this method returns.
							scrollView.post(new Radio28706ScrollTask(this, scrollView));
						}
					}
				} else {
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
		} else if (id == PROGRESS_DIALOG) {
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.getSource().isLive()) {
					pendingTrackInfoItem = item;
					Radio28706StreamInfoCallback loader = new Radio28706StreamInfoCallback(this, item);
					UrlLoadTask task = new UrlLoadTask(loader);
					trackInfoTask = task;
			        task.execute(item.getUri());
				} else {
					pendingTrackInfoItem = item;
					Radio28706MetadataCallback gatherer = new Radio28706MetadataCallback(this, item);
					// if file is in the assets, then we can get the stuff from the fd
					if (item.isAsset()) {
				        MetadataTask task = new MetadataTask(gatherer);
						trackInfoTask = task;
						String fileName;
						try {
							fileName = item.getUri();
							// Example: folder f and URI x.mp3 open the asset f/x.mp3; a null or
							// empty folder opens x.mp3.
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							task.execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
	            			if (uiHandler != null) {
	            				Radio28706NoMetadataTask postTask = new Radio28706NoMetadataTask(this, item);
	            				uiHandler.post(postTask);
	            			}
						}
					} else {
						StreamLoadTask task = new StreamLoadTask(gatherer);
						trackInfoTask = task;
						String path = item.getUri();
						task.execute(path);
					}
				}
			} else {
	            // With no pending item nothing is loaded and an error task is posted instead.
	            if (uiHandler != null) {
	            	Radio28706ErrorTask task = new Radio28706ErrorTask(this);
	            	uiHandler.post(task);
	            }
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, appends the URI when the item
	 * hasName, and wraps the result in listening_to. Example: title Song, no artist, album Live,
	 * year 1999 gives Song (Live, 1999). An empty title falls back to the URI or to an empty
	 * string; a null item gives listening_to with empty text.
	 */
	private String describeItem(final AudioItem item) {
		String string;
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String genre = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;
    			if (hasArtist || hasAlbum || hasGenre) {
    				title += " ("; //$NON-NLS-1$
    				if (hasArtist) {
    					title += artist;
    					if (hasAlbum) {
    						title += ", " + album; //$NON-NLS-1$
    					}
    					if (hasGenre) {
    						title += ", " + genre; //$NON-NLS-1$
    					}
    				} else if (hasAlbum) {
    					title += album;
    					if (hasGenre) {
    						title += ", " + genre; //$NON-NLS-1$
    					}
    				} else if (hasGenre) {
    					title += genre;
    				}
    				title += ")"; //$NON-NLS-1$
    			}
    			if (item.hasName()) {
    				if (title.length() > 0) {
    					title += " "; //$NON-NLS-1$
    				}
    				title += item.getUri();
    			}
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
    				title = item.getUri();
				} else {
					title = ""; //$NON-NLS-1$
				}
			}
			string = getString(R.string.listening_to, title);
		} else {
			string = getString(R.string.listening_to, "");
		}
		return string;
	}

	/**
	 * Prefers the service's now-playing text unless it is empty or equals no_track, adding the URI
	 * when the item hasName. Without a current service track it describes the playlist's current
	 * item. With no text at all it names the station from currentIndex.
	 */
	private Intent createShareIntent() {
		String body = ""; //$NON-NLS-1$
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				body = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasName()) {
				if (body.length() > 0) {
					body += " "; //$NON-NLS-1$
				}
				body += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			body = describeItem(playlist.getCurrentItem());
		}
		String text = body.length() == 0
				? getString(R.string.listening_to, UiHelper.getStationName(this, currentIndex))
				: body;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain"); //$NON-NLS-1$
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * When null, downloads and deletes go out as AudioCacheService intents instead of direct
	 * calls; cancelling and position resets need it attached.
	 */
	AudioCacheService audioCacheService;
	
	/**
	 * The menu item id holds the adapter position and the group picks the action; listOffset is
	 * added once here. Ringtone, notification and alarm also check their flags, and pause and stop
	 * act only on the service's current track of this playlist. Unknown groups and an id of -1
	 * defer to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int position = item.getItemId();
		if (position != -1) {
	        position += listOffset;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					String body = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							body = describeItem(audioItem);
							if (body.length() == 0) {
								body = getString(R.string.listening_to,
										UiHelper.getStationName(this, currentIndex));
							}
						} else {
							Toast toast = Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG);
						toast.show();
					}
					Intent intent;
					// body stays null after either error toast, so no share activity starts.
					if (body != null) {
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain"); //$NON-NLS-1$
						intent.putExtra(Intent.EXTRA_TEXT, body);
					} else {
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						boolean isLiveStream = audioItem.getSource().isLive();
						// onPrepareDialog for the progress dialog starts the fetch for this item.
						pendingTrackInfoItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;
			// Groups 11 and 12 differ only in the third download argument and the AUTOPLAY extra:
			// true here, false in 12.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.getSource().isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent cacheIntent = new Intent(
									"quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI",
									audioItem.getUri());
							cacheIntent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.getSource().isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent cacheIntent = new Intent(
									"quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI",
									audioItem.getUri());
							cacheIntent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the cache service attached; otherwise nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			case 16:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case 18:
				// Resets the saved position to 0 for that URI. For the service's current track it
				// also rewinds the service; otherwise only the cache entry is zeroed, and only
				// with the cache service attached. Rows are redrawn only if something changed.
				if (audioService != null && playlist != null) {
    				boolean refresh = false;
    				if (playlist.matches(audioService.getPlaylist())
    						&& playlist.isCurrentIndex(position)) {
    					audioService.refresh();
    					audioService.setAutoPlay(false);
    					audioService.resetPosition();
    					if (audioCacheService != null) {
    						audioCacheService.putInt(
    								playlist.getUri(position), 0);
    					}
    					refresh = true;
    				} else if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getUri(
								position), 0);
    					refresh = true;
    				}
					if (refresh) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent cacheIntent = new Intent(
									"quavonix.croatia.radio.ws.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI",
									audioItem.getUri());
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The item id is the raw adapter position, so onContextItemSelected adds listOffset once.
		// Entries are built only for a valid playlist index; the cast relies on the list view
		// registered in onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh item is kept only with needRefreshAction, and a spinner requested before the
		// menu existed is shown now. The share item is dropped unless shareProviderEnabled.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareProviderEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				provider.a("share_history.xml");
				provider.a(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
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

	@Override
	protected void onDestroy() {
		// Stops the blinking, cancels any metadata load, drops the service reference and releases
		// the album art drawables.
		AdsFacade.onActivityPaused(this);
		super.onDestroy();
		progressUpdater.stop();
		AudioService service = audioService;
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns handled, else UiHelper.handleOptionsItem, else the superclass result. Shuffle
		// items report unhandled, so those handlers still see them after the mode changes. Repeat
		// items need a playlist. Refresh stores the list scroll before expanding so refreshList
		// can restore it. goto_current_track always shows the no_current_track toast.
		boolean handled;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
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
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
			toast.show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Saves the list scroll and playlist state every time the screen leaves the foreground.
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();
		savePlaybackPosition();
		retainingConfig = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys mirror those read in onCreate and onRestoreInstanceState. The info scroll is
		// written only while the dialog shows, so otherwise onCreate restores 0.
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds with the START action once per started period, registers the receivers as not
		// exported, and ends with updatePlaybackUi so the controls reflect an already attached
		// service.
		super.onStart();
		AdsFacade.dismissAd(this);
		UiHelper.updateActionBar(getSupportActionBar(), currentIndex);
		streamingMode = PodcastPreferences.getPlayerType(this);
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio28706$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio28706$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"quavonix.croatia.radio.ws.Radio28706.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28706.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28706.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio28706$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// upgradeTask, unbinds when connected and unregisters the receivers. Nulling
		// trackTitleView and seekBar forces fresh lookups after a restart.
		super.onStop();
		if (playlistExpandable && !Radio28706_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (upgradeTask != null) {
			upgradeTask.cancel(true);
			upgradeTask = null;
		}
		if (serviceConnected) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		AdsFacade.stop();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	static String formatPosition(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Static forwarders such as this let the receivers and helper classes reach private members.
	 */
	static void callRefreshList(Radio28706 radio, ListView listView) {
		radio.refreshList(listView);
	}

	/**
	 * Constant false; callers in this document ignore the result.
	 */
	static boolean shouldShowAlbumArt() {
		return false;
	}

	/**
	 * False without a cache service or with a null or empty URI; otherwise checks that a file
	 * exists at the cache's path for the URI.
	 */
	static boolean isCached(Radio28706 radio, String uri) {
		return radio.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(radio.audioCacheService.getCachedPath(uri)).exists();
	}

	// adopts the service's current track and state into a freshly loaded playlist
	static void syncWithService(Radio28706 radio, Playlist playlist) {
		// In the receivers radio.playlist is already the new playlist, so sameAs compares the
		// service's playlist with the new one. Otherwise a service playlist that does not match
		// returns early and stays in the service. The index is the service playlist's current one
		// if it holds the service's current item, else that item's position in the new playlist,
		// searched by item and then by URI. Example: index 3 holds another item, the item is found
		// at 5 by URI, so 5 is set.
		if (radio.audioService != null && playlist != null) {
			Playlist currentPlaylist = radio.audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.sameAs(radio.playlist)) {
					if (!currentPlaylist.matches(playlist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.isSameTrack(currentPlaylist.getItem(index),
									radio.audioService.getCurrentItem())) {
						AudioItem originalItem = radio.audioService.getCurrentItem();
						if (originalItem != null) {
							index = playlist.indexOf(originalItem);
							if (index == -1) {
								// fall back to matching by uri
								index = playlist.indexOf(originalItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.setPlayerState(radio.audioService.getState());
			}
			// Reached with or without a service playlist; only the early return skips the
			// handover.
			radio.audioService.setPlaylist(playlist);
			radio.audioService.refresh();
		}
	}

	static void callUpdatePlayPauseButtons(Radio28706 radio, boolean isPlayingNow) {
		radio.updatePlayPauseButtons(isPlayingNow);
	}

	/**
	 * Constant true; callers in this document ignore the result.
	 */
	static boolean shouldUpdateProgress() {
		return true;
	}

	static boolean shouldShowNowPlaying() {
		return true;
	}

	/**
	 * This and the other clear helpers reset one field and return the cleared value.
	 */
	static AudioItem clearPendingTrackInfoItem(Radio28706 radio) {
		radio.pendingTrackInfoItem = null;
		return null;
	}

	static boolean shouldRefreshCache() {
		return false;
	}

	static int resetTrackInfoScrollY(Radio28706 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static RepeatMode getDefaultRepeatMode() {
		return RepeatMode.OFF;
	}

	static Cancelable clearTrackInfoTask(Radio28706 radio) {
		radio.trackInfoTask = null;
		return null;
	}

	static void callSetTrackTitle(Radio28706 radio, String title) {
		radio.setTrackTitle(title);
	}

	static void callSetElapsedTime(Radio28706 radio, String time) {
		radio.setElapsedTime(time);
	}

	static void stopProgressBlink(Radio28706 radio) {
		// Acts only when the time view exists and forces it visible, so stopping mid-blink leaves
		// the time shown.
		if (radio.progressUpdater != null && radio.timeCurrentView != null) {
			radio.progressUpdater.stop();
			radio.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	static void resetSeekBar(Radio28706 radio) {
		// Finds the seek bar on first use; without one the time text is still reset.
		if (radio.seekBar == null) {
			radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
		}
		if (radio.seekBar != null) {
			radio.seekBar.setProgress(0);
		}
		radio.setElapsedTime("0:00"); //$NON-NLS-1$
	}

	static void startProgressBlink(Radio28706 radio) {
		if (radio.progressUpdater != null) {
			radio.progressUpdater.start();
		}
	}

	static void playFirstTrack(Radio28706 radio) {
		radio.playTrack(0);
	}

	static boolean clearInitialSyncPending(Radio28706 radio) {
		radio.initialSyncPending = false;
		return false;
	}

	static BackgroundJob clearPlaylistLoadTask(Radio28706 radio) {
		radio.playlistLoadTask = null;
		return null;
	}
}
