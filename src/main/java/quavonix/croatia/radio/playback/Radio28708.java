/*
 * List screen for one radio playlist that drives AudioService playback and keeps its own controls
 * in step with it. onCreate either builds the playlist directly from resource arrays or asks
 * Radio28708_PlaylistManager to load or expand it; the manager answers with broadcasts that the
 * nested playlist receiver applies back to this activity. onStart binds to the audio service and
 * registers three receivers; onStop saves, unbinds and unregisters them. Buttons, list taps and
 * context-menu items send intents to the audio or cache service. The receivers read and write the
 * shared fields playlist, audioService, statusText, seekBar and currentTimeView, and call
 * setTrackTitle, setCurrentTime, updateProgress and updatePlayPauseButtons.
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

public class Radio28708 extends SherlockListActivity implements View.OnClickListener {

	private static boolean debugEnabled = true;

	/**
	 * Shared by all instances; onCreate uses it to resolve the "button_grid" style passed to the
	 * action bar setup.
	 */
	private static ActionBarStyler styleHelper = new ActionBarStyler();

	/**
	 * -1 means not yet resolved; onCreate fills it from UiHelper. It then styles the action bar
	 * and picks the station name used in share text.
	 */
	int themeId = -1;

	// describe the music playback mode
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Created lazily by showToast and reused, so each message updates this one Toast object.
	 */
	private Toast toast = null;

	/**
	 * Restored in onCreate and saved in onSaveInstanceState. onPrepareDialog fills the track-info
	 * dialog only when this is set. It also shortens the playlist max age in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose details the progress dialog is fetching. It is saved as "GettingTrackInfo" and
	 * cleared by resetTrackInfo, onDestroy and a failed asset open.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Track-info fields shown by dialog 2; a null or empty value hides that field's heading,
	 * divider line and text view.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Running info lookup, cancelled and cleared in onDestroy.
	 */
	Cancelable trackInfoTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState, restored in
	 * onCreate and zeroed by prepareTrackInfo.
	 */
	int trackInfoScrollY;

	/**
	 * Saved ListView state. onRestoreInstanceState sets it, and onResume applies it once and then
	 * clears it.
	 */
	private Parcelable listState;

	// The original playlist for the activity
	Playlist playlist;

	AudioCache pendingLoader;

	/**
	 * Last text given to setTrackTitle. The receivers compare it with the no-track placeholder,
	 * and it is saved as "StatusText".
	 */
	String statusText;
	/**
	 * True only when onCreate ran without saved state; updateList uses it once to start the first
	 * track and then clears it.
	 */
	boolean listNeedsRefresh;
	private boolean retainingConfiguration;

	// Added to list positions to get playlist indices
	private int positionOffset;

	// UI elements

	SeekBar seekBar;
	/**
	 * Found lazily by setCurrentTime; stopProgressBlink does nothing until this lookup has
	 * happened.
	 */
	TextView currentTimeView;
	/**
	 * Nulled by playTrack and onStop. updateProgress treats null as a sign to fetch the title from
	 * the service again.
	 */
	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Null while the menu is not built or the refresh item was removed; showRefreshProgress then
	 * only records progressPending.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Whether the options menu keeps its refresh item; it is set when the playlist is expandable.
	 */
	private boolean refreshPending;
	/**
	 * Spinner requested before the refresh item existed; onCreateOptionsMenu shows it once the
	 * item is found. It survives recreation through saved state.
	 */
	private boolean progressPending;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from the
	 * resource arrays. It decides whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;

	// Services

	AudioService audioService;
	/**
	 * Together with bindRequested, it keeps onStart and playTrack from binding twice; onStop
	 * clears both after unbinding.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	private ServiceConnection audioConnection = new PlaybackServiceConnection3(this);
	private Radio28708$AudioServiceReceiver audioServiceReceiver;

	/**
	 * May be null. The download, delete and reset actions then fall back to intents for
	 * AudioCacheService or skip the step.
	 */
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;
	private ServiceConnection cacheConnection = new CacheBindingConnection(this);

	private Radio28708$SetRingtoneReceiver ringtoneReceiver;
	private Radio28708$PlaylistManagerReceiver playlistManagerReceiver;

	// Context menu options

	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAvailable = false;

	/**
	 * Started by startProgressBlink while paused. stopProgressBlink stops it and also forces the
	 * time view visible.
	 */
	PeriodicTask progressController = new PeriodicTask(new IndicatorBlinkRunnableAlt(this));

	/**
	 * Posted on the time view one second ahead by updateProgress while the service is playing.
	 */
	Runnable positionUpdater = new ProgressTicker2(this);

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheRefreshTask3 loadTask;
	boolean autoplayPending = false;

	/**
	 * Bound to the thread that creates the activity; onPrepareDialog posts follow-up runnables
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds "title (artist, album, year)", listing only the non-empty parts in that order and
	 * adding the URI after a space when the track has a name. For example, title "Song", artist
	 * "A", no album and year "1999" gives "Song (A, 1999)". With no title, only a non-empty URI is
	 * used. The result is always wrapped in the listening_to string, even for a null track.
	 */
	private String describeTrack(AudioItem track) {
		String text = "";
		String title;
		if (track != null) {
			// Get track title
			title = track.getTitle();
			if (title != null && title.length() > 0) {
				text = title;
				String artist = track.getArtist();
				String album = track.getAlbum();
				String genre = track.getYear();

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveGenre = genre != null && genre.length() > 0;
				if (haveArtist || haveAlbum || haveGenre) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveGenre) {
							text += ", " + genre;
						}
					} else if (haveAlbum) {
						text += album;
						if (haveGenre) {
							text += ", " + genre;
						}
					} else if (haveGenre) {
						text += genre;
					}
					text += ")";
				}
				// Named tracks also append their URI, separated by a space from any text before
				// it.
				if (track.hasName()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += track.getUri();
				}

			} else {
				String uri = track.getUri();
				if (uri != null && uri.length() > 0) {
					text = track.getUri();
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not a live stream. Each failure shows a toast naming the sound type. When all
	 * checks pass, SetRingtoneService is started with the item, playlist folder and type.
	 */
	private void setAsSound(int fileIndex, int type) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(fileIndex)) {
					item = playlist.getItem(fileIndex);
				}
				if (item != null) {
					// Live streams can't be set as sounds
					if (item.getSource().isLive()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager is treated as GSM. Only a device that reports
						// PHONE_TYPE_NONE is blocked, and only for the ringtone type.
						int phoneType = phoneManager != null ? phoneManager
								.getPhoneType() : TelephonyManager.PHONE_TYPE_GSM;
						boolean isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
						if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(this,
									SetRingtoneService.class);
							serviceIntent.putExtra(
									"quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra(
									"quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							serviceIntent.putExtra(
									"quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, accepting a copy up to maxAge
	 * milliseconds old. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"quavonix.croatia.radio.ws.Radio28708.PlaylistManager.action.LOAD",
				null, this, Radio28708_PlaylistManager.class);
		intent.putExtra(
				"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
				"Radio28708_playlist.json");
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, because they
	 * can be different objects. It persists the mode under PLAYLIST_MODE and toasts only a
	 * non-empty message.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}
		Playlist servicePlaylist = audioService != null ? audioService
				.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
		}

		SharedPreferences preferences = getSharedPreferences(
				"quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						playlistMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Updates the service and the playlist, then persists the mode under REPEAT_MODE. The repeat
	 * indicator in onClick reads that stored value to pick the next mode, so the write must happen
	 * here.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences preferences = getSharedPreferences(
				"quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Exactly one of play and pause is shown. Pause appears only when the flag is true and this
	 * playlist is the service's; for example, a service playing another playlist leaves play
	 * visible.
	 */
	void updatePlayPauseButtons(boolean updatingProgress) {
		boolean playing = updatingProgress && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True if the cache service holds a file for the given URI
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachedPath(uri)).exists();
	}

	/**
	 * Moves the playlist cursor even when nothing can be played. With a list item and a service,
	 * it hands over the playlist and sends the play action with TRACK_INDEX. It then binds if not
	 * already bound, or refreshes progress otherwise.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			// Autoplay is turned off before the explicit play intent is sent.
			audioService.setAutoPlay(false);

			// Send Intent to start playing the song
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX",
					index);
			startService(intent);
			// Forces updateProgress to fetch the new title from the service.
			trackTitleView = null;
			// Bind to the service if necessary
			if (!serviceBound) {
				bindRequested = true;
				// Binds with the same play intent when no binding exists yet.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgress();
			}
		}
	}

	void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	// Hands the given playlist to the service, keeping the service's current track
	void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or a null new playlist nothing happens. With a service that has no
		// playlist, the new one is handed over without index or state adjustment.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist is not the activity's current one, it is replaced
				// only if it matches the new playlist. Otherwise the method returns and the
				// service keeps its own.
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's current index is kept while it still points at the service's
					// current item. Otherwise the item is searched for in the new playlist, first
					// as an object and then by URI, and -1 is left when it is not found.
					int matchingIndex = servicePlaylist.getCurrentIndex();
					if (matchingIndex == -1
							|| !AudioItem.isSameTrack(
									servicePlaylist.getItem(matchingIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							matchingIndex = newPlaylist.indexOf(currentItem);
							if (matchingIndex == -1) {
								matchingIndex = newPlaylist.indexOf(currentItem
										.getUri());
							}
						} else {
							matchingIndex = -1;
						}
					}
					// An invalid index such as -1 leaves the new playlist's own cursor untouched.
					if (newPlaylist.isValidIndex(matchingIndex)) {
						newPlaylist.setCurrentIndex(matchingIndex);
					}
				}
				// Copies the live player state so the rows can show playing or paused.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Maps the three RingtoneManager sound types to display names and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String typeName;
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
	 * statusText is recorded even when the view cannot be found, so saved state and the receivers
	 * still see the latest title.
	 */
	void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds a playlist shell with the folder, load mode, playlist mode and owner, and registers
	 * it as the manager's current playlist. It then starts EXPAND with the resource array ids and
	 * a request to save afterwards. The manager answers with PLAYLIST_EXPANDED or ERROR. If the
	 * shell cannot be built, a toast is shown and the existing playlist is redisplayed.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"quavonix.croatia.radio.ws.Radio28708.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Radio28708_PlaylistManager.class);

		PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;

		Playlist playlist = new PlaylistExpander(this)
				.setFolder("Radio28708/radio_playlist_257528_271569_28708")
				.setLoadMode(loadMode).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (playlist != null) {
			Radio28708_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28708_track_files);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28708_track_titles);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28708_track_descriptions);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28708_track_types);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28708_playlist.json");
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner is only recorded as pending when the menu is not built yet.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			ListView listView = getListView();
			updateList(listView);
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
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Stores the first visible row and the pixel offset of its top edge, which updateList restores
	 * with setSelectionFromTop. For example, row 5 scrolled half out of view gives listIndex 5 and
	 * a negative listTop. An empty list stores top 0.
	 */
	private void saveListState() {
		ListView list = getListView();
		int index = list.getFirstVisiblePosition();
		View firstView = list.getChildAt(0);
		int top = firstView == null ? 0 : firstView.getTop();

		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState",
							playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Uses matches rather than identity, so an equivalent playlist object held by the service also
	 * counts. The receivers use this as their gate.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Text is chosen in order: the service's now-playing text unless it is the placeholder, plus
	 * the URI of a named current item; else the activity's current track; else the station name
	 * for themeId.
	 */
	private Intent createShareIntent() {
		String volatileListeningTo = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				volatileListeningTo = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasName()) {
				if (volatileListeningTo.length() > 0) {
					volatileListeningTo += " ";
				}
				volatileListeningTo += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			volatileListeningTo = describeTrack(playlist.getCurrentItem());
		}
		if (volatileListeningTo.length() == 0) {
			volatileListeningTo = getString(R.string.listening_to, UiHelper
					.getStationName(this, themeId));
		}
		final String listeningTo = volatileListeningTo;
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
		return shareIntent;
	}

	/**
	 * Does nothing until currentTimeView has been looked up. Otherwise it forces the view visible
	 * after the blink is stopped.
	 */
	void stopProgressBlink() {
		if (progressController != null && currentTimeView != null) {
			progressController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null listView skips everything; the other steps use getListView. The adapter is created
	 * once and afterwards only given the new playlist. The scroll position is then restored from
	 * the values saved by saveListState.
	 */
	void updateList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio28708));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				ListView list = getListView();
				list.setSelectionFromTop(listIndex, listTop);
			}

			// On a fresh launch, if the service is stopped, or is paused on a different
			// playlist, playback starts at the first track of this list; the flag is cleared so
			// this happens once.
			if (listNeedsRefresh && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.matches(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				listNeedsRefresh = false;
			}
		}
	}

	/**
	 * Ignores null or empty messages.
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
	 * Without a refresh item the request is remembered in progressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, then zeroes both the bar and the time
	 * text.
	 */
	void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Acts only while this playlist is the service's. A position of -1, or no current track, shows
	 * 0:00. While playing it schedules positionUpdater one second ahead. The buttons follow
	 * isPlaying.
	 */
	final void updateProgress() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(positionUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is registered with the manager before the SAVE intent is started, so the
	 * manager saves this activity's playlist.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"quavonix.croatia.radio.ws.Radio28708.PlaylistManager.action.SAVE",
				null, this, Radio28708_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28708_playlist.json");
		Radio28708_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void startProgressBlink() {
		if (progressController != null) {
			progressController.start();
		}
	}

	static boolean ensureListReady() {
		return true;
	}

	void resetTrackInfo() {
		pendingTrackItem = null;
	}

	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}

	void notifyTrackInfoChanged() {
		trackInfoTask = null;
	}

	/**
	 * Clearing the flag stops updateList from starting the first track on its next call.
	 */
	void restoreSavedPosition() {
		listNeedsRefresh = false;
	}

	void resetCacheBinding() {
		pendingLoader = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The ads facade runs before the default back handling finishes the activity.
		AdsFacade.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands over the playlist and sends the current index, or 0 when there is no
			// playlist, with player type 3 as used when binding in onStart.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(),
							null, Radio28708.this, audioService.getClass());
					intent.putExtra(
							"quavonix.croatia.radio.ws.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, Radio28708.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, Radio28708.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// While the service plays this playlist, it moves tracks itself. Otherwise only
				// the local cursor moves and the list is redrawn so the highlight follows.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, Radio28708.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, Radio28708.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Moves the local cursor forward as a manual step.
					playlist.advance(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL is switched to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Each tap moves the saved repeat mode on to the next one.
				RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. valueOf throws if the
				// stored preference is not a RepeatMode name.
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
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Item ids hold list positions and group ids select the action; id -1 goes straight to the
		// default handling.
		boolean listenerActive = true;
		int which = item.getItemId();
		if (which == -1) {
			listenerActive = super.onContextItemSelected(item);
		} else {
			// For example, list position 2 with an offset of 0 gives track index 2.
			int fileIndex = which + positionOffset;

			int groupId = item.getGroupId();
			Intent shareIntent;
			Intent streamIntent;
			switch (groupId) {
			case 1:
				// Each sound type rechecks the same flag that decides whether onCreateContextMenu
				// adds it.
				if (ringtoneEnabled) {
					setAsSound(fileIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					setAsSound(fileIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					setAsSound(fileIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				// The share text is worked out from the chosen track rather than the one playing,
				// and falls back to the station name when empty.
				if (shareEnabled) {
					shareIntent = null;
					Playlist playlist = this.playlist;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(fileIndex);
						if (item2 != null) {
							String listeningTo = describeTrack(item2);
							if (listeningTo.length() == 0) {
								listeningTo = getString(
										R.string.listening_to,
										UiHelper.getStationName(this, themeId));
							}

							shareIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									listeningTo);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(fileIndex);
					if (track != null) {
						track.getSource().isLive();
						// pendingTrackItem must be set before showDialog, because onPrepareDialog
						// for dialog 3 reads it to start the lookup.
						pendingTrackItem = track;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(fileIndex);
					if (item2 != null && item2.isDownloadable()
							&& !item2.getSource().isLive()) {
						if (audioCacheService != null) {
							// Group 11 passes true in the argument position where the intent
							// fallback sets AUTOPLAY true; group 12 passes false in both.
							audioCacheService.download(item2.getUri(), false,
									true);
						} else {
							// Without a bound cache service, the same request goes to
							// AudioCacheService as a DOWNLOAD intent.
							streamIntent = new Intent(
									"quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							streamIntent.putExtra(
									"quavonix.croatia.radio.ws.extra.FROM_URI",
									item2.getUri());
							streamIntent
									.putExtra(
											"quavonix.croatia.radio.ws.extra.AUTOPLAY",
											true);
							startService(streamIntent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(fileIndex);
					if (item2 != null && item2.isDownloadable()
							&& !item2.getSource().isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(item2.getUri(), false,
									false);
						} else {
							streamIntent = new Intent(
									"quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							streamIntent.putExtra(
									"quavonix.croatia.radio.ws.extra.FROM_URI",
									item2.getUri());
							streamIntent
									.putExtra(
											"quavonix.croatia.radio.ws.extra.AUTOPLAY",
											false);
							startService(streamIntent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(fileIndex);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.getUri());
					}
				}
				break;
			case 14:
				playTrack(fileIndex);
				break;
			case 15:
				playTrack(fileIndex);
				break;
			case 16:
				// Be sure track is active before sending pause
				if (audioService != null
						&& playlist != null
						&& (playlist.matches(audioService.getPlaylist()) && playlist
								.isCurrentIndex(fileIndex))) {
					// The service is refreshed and autoplay turned off before the pause is sent;
					// stop in group 17 uses the same steps.
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// Be sure track is active before sending stop
				if (audioService != null
						&& playlist != null
						&& (playlist.matches(audioService.getPlaylist()) && playlist
								.isCurrentIndex(fileIndex))) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Restart position in track
				if (audioService != null && playlist != null) {
					boolean update = false;
					// For the service's current track, the service resets its position and the
					// cached position for that URI is zeroed. For any other track, only the cached
					// value is zeroed, and only when the cache service is bound. The list is
					// redrawn when either happened.
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(fileIndex)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.putInt(
									playlist.getUri(fileIndex), 0);
						}
						update = true;
					} else if (audioCacheService != null) {
						audioCacheService.putInt(
								playlist.getUri(fileIndex), 0);
						update = true;
					}
					if (update) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(fileIndex);
					if (item2 != null) {
						if (audioCacheService != null) {
							// Without a bound cache service, the delete is sent as a DELETE intent
							// instead.
							audioCacheService.deleteItem(item2.getUri());
						} else {
							streamIntent = new Intent(
									"quavonix.croatia.radio.ws.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							streamIntent.putExtra(
									"quavonix.croatia.radio.ws.extra.FROM_URI",
									item2.getUri());
							startService(streamIntent);
						}
					}
				}
				break;
			default:
				// Unknown groups go to the default handling, and its result is returned.
				listenerActive = super.onContextItemSelected(item);
			}
		}

		return listenerActive;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		boolean trackInfoPending = false;

		ViewStub toolbarStub = (ViewStub) findViewById(R.id.music_controls);
		if (toolbarStub != null) {
			// NO_ID keeps the ids inside the inflated layout, so the later findViewById calls for
			// track_title, play, pause and stop still work.
			toolbarStub.setLayoutResource(R.layout.radio_controls);
			toolbarStub.setInflatedId(View.NO_ID);
			View layout = toolbarStub.inflate();
			if (layout == null) {
				toolbarStub.setVisibility(View.GONE);
			} else {
				// Override the default title color on playback row
				TextView trackTitle = (TextView) layout
						.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// A parse failure keeps the layout's default title color.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Keep the default color
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// The play, pause and stop buttons send their clicks to onClick on this activity.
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

		if (themeId == -1) {
			themeId = UiHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false,
					styleHelper.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(actionBar, themeId);
		}

		ListView list = getListView();
		registerForContextMenu(list);

		View frosting = this.findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A lookup still in progress counts as pending track info just like an open info
			// dialog.
			trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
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
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh launch may start the first track automatically.
		listNeedsRefresh = savedInstanceState == null;

		// When the manager is idle, an expandable playlist is requested from the manager.
		// Otherwise the playlist is built straight from the four resource arrays and shown.
		if (!Radio28708_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio28708_track_types, R.array.Radio28708_track_files);
			if (playlistExpandable) {
				refreshPending = true;

				// 86400000 ms is 24 hours. The max age drops to 0 while track info was being shown
				// or fetched.
				long expirationInterval = !showingTrackInfo
						&& !trackInfoPending ? 86400000L : 0L;
				loadPlaylist(expirationInterval);
			} else {
				playlist = new PlaylistExpander(this)
						.setFolder("Radio28708/radio_playlist_257528_271569_28708")
						.setTracks(this, R.array.Radio28708_track_files, R.array.Radio28708_track_titles,
								R.array.Radio28708_track_descriptions,R.array.Radio28708_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				updateList(list);
			}
		} else {
			// The manager is already busy, so no new request is made and the result comes through
			// the receiver registered in onStart. A fresh launch recomputes the expandable flag.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio28708_track_types, R.array.Radio28708_track_files);
				refreshPending = playlistExpandable;

			}
			if (Radio28708_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Allow hardware volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsFacade.showInterstitial(this);

		AppInitializer.initialize(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position becomes the item id, and onContextItemSelected adds the same offset back
		// to find the track.
		int fileIndex = info.position + positionOffset;
		Playlist playlist = this.playlist;
		// An invalid index gives a menu with no items; a null item gets the generic title and no
		// track-info entry.
		if (playlist != null && playlist.isValidIndex(fileIndex)) {
			AudioItem item = playlist.getItem(fileIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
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
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			// Dialog ids are 0 for about, 2 for track info and 3 for the lookup progress dialog.
			dialog = AboutDialogs.create2(this);
			break;
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			View layout = factory.inflate(R.layout.audio_track_info, null);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = layout;
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(layout)
					.setPositiveButton(android.R.string.ok,
							new ClickResetListener2(this))
					.setOnCancelListener(new CancelResetListener3(this))
					.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelLoadListener2(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is removed unless shareAvailable is set.
		if (shareAvailable) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
			ShareActionProvider actionProvider = (ShareActionProvider) shareMenuItem
					.getActionProvider();
			actionProvider.a("share_history.xml");
			actionProvider.a(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is looked up after the default menu is inflated, because that is where
		// it comes from. A spinner requested earlier is shown now.
		if (refreshPending) {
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
		// Unbinding and unregistering happen in onStop; here only the blink, the info lookup and
		// the album art drawables are released.
		AdsFacade.onActivityPaused(this);
		super.onDestroy();
		progressController.stop();
		AudioService service = audioService;
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position,
			long id) {
		int fileIndex = position + positionOffset;
		// Negative indices are skipped, but the default handling still runs.
		if (fileIndex >= 0) {
			playTrack(fileIndex);
		}
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		// This item always ends with the no-current-track toast.
		if (itemId == R.id.goto_current_track) {
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			// The shuffle items leave handled false, so UiHelper and the default handler also see
			// them.
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
		} else if (itemId == R.id.repeat_mode_single) {
			// Without a playlist the repeat items fall through unchanged to the other handlers.
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.refresh) {
			// The scroll position is saved before expanding so updateList can restore it when the
			// new playlist arrives.
			saveListState();
			expandPlaylist();
			handled = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (itemId == R.id.share) {
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			handled = true;
		}

		// Unhandled items go to UiHelper first, then to the default handling.
		if (!handled) {
			handled = UiHelper.handleOptionsItem(this, item);
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();
		// Saves the scroll position every time the activity pauses.
		saveListState();
		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 fills from the saved track-info fields. Title falls back to track_has_no_title,
		// and each other field shows its heading and line only when non-empty.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {

					TextView titleTextView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
							titleTextView
									.setText(getString(R.string.track_has_no_title));
						} else {
							titleTextView.setText(trackInfoTitle);
						}
					}
					View artistHeading = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView
							.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							// The restore is posted to the scroll view's queue rather than run
							// inline, so it runs after the dialog content has been laid out.
							if (scrollView != null) {
								// Scroll to position
								scrollView.post(new ScrollToPositionRunnable4(this,
										scrollView));
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the lookup. Live sources use UrlLoadTask, bundled assets use
			// MetadataTask on an asset file descriptor, and anything else uses StreamLoadTask. The
			// task is kept in trackInfoTask so onDestroy can cancel it.
			AudioItem track = pendingTrackItem;
			if (track != null) {
				boolean live = track.getSource().isLive();
				if (live) {
					pendingTrackItem = track;
					StreamInfoCallbackAlt2 callback = new StreamInfoCallbackAlt2(this, track);
					UrlLoadTask urlTask = new UrlLoadTask(callback);
					trackInfoTask = urlTask;
					urlTask.execute(new String[] { track.getUri() });
				} else {
					pendingTrackItem = track;
					TrackInfoCallback3 callback = new TrackInfoCallback3(this, track);
					if (track.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						try {
							String filePath = track.getUri();
							// The asset path is prefixed with the playlist folder when one is set,
							// so "x.mp3" in folder "f" opens "f/x.mp3".
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							AssetFileDescriptor fileDescriptor = getAssets().openFd(filePath);
							metadataTask.execute(new AssetFileDescriptor[] { fileDescriptor });
						} catch (IOException e) {
							// On a failed open, the lookup state is cleared and a follow-up
							// runnable for the track is posted instead of running the task.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new TrackInfoRunnable2(this, track));
							}
						}
					} else {
						StreamLoadTask streamTask = new StreamLoadTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { track.getUri() });
					}
				}
			} else if (handler != null) {
				// Opening the dialog without a pending track posts an error runnable.
				handler.post(new ToastErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = super.onPrepareOptionsMenu(menu);
		return handled;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart. EXPANDED status expands again and
		// SAVED reloads with a 24-hour max age; any other status does nothing.
		if (playlistExpandable) {
			AdsFacade.isEnabled();
			PlaylistStatus status = Radio28708_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

		if (listState != null) {
			// The saved list state is applied once and then dropped so later resumes keep the
			// current scroll.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		AdsFacade.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfiguration = true;
		Object retainState = super.onRetainNonConfigurationInstance();
		return retainState;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here are the ones onCreate and onRestoreInstanceState read back.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read live only while the info dialog is showing; otherwise
		// the last stored value is written.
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
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		AdsFacade.dismissAd(this);

		UiHelper.updateActionBar(getSupportActionBar(), themeId);

		streamMode = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 3 unless a binding exists or was already
		// requested.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"quavonix.croatia.radio.ws.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for broadcasts from the audio service
		if (audioServiceReceiver == null) {
			// Each receiver is registered once per start; the null checks skip already registered
			// ones, and onStop clears them. RECEIVER_NOT_EXPORTED keeps other apps' broadcasts
			// from reaching them.
			IntentFilter filter = new IntentFilter(
					"quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new Radio28708$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new Radio28708$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"quavonix.croatia.radio.ws.Radio28708.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28708.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28708.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new Radio28708$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}

		// Until the connection delivers the service, audioService may be null and this call
		// changes nothing.
		updateProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves only expandable playlists, and only when the manager is not already saving or
		// expanding.
		if (playlistExpandable
				&& !Radio28708_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister for broadcasts from the audio service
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

		// These views are looked up again on next use; currentTimeView is kept.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();

		AdsFacade.stop();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

}
