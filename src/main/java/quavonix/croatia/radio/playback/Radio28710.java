/*
 * Shows a playlist of audio tracks in a list and controls playback through a bound AudioService,
 * mostly by sending it start intents. On creation it either asks Radio28710_PlaylistManager to
 * load or expand the playlist, or builds a fixed playlist from resource arrays and puts it in the
 * list adapter. onStart binds the service and registers three broadcast receivers, and onStop
 * undoes both. PlaylistManagerReceiver installs each loaded or expanded playlist, syncs it with
 * the service and refreshes the adapter. AudioServiceReceiver updates the buttons, seek bar, time
 * text and title, but only while the service is playing this activity's playlist. The track-info
 * lookup runs as background tasks started in onPrepareDialog, and the state shown in the UI is
 * kept across re-creation in the saved-instance bundle.
 */
package quavonix.croatia.radio.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
 * Many fields are package-private because the nested receivers and the static helpers at the end
 * of the class read and write them through a Radio28710 reference instead of through the enclosing
 * instance.
 */
public class Radio28710 extends SherlockListActivity implements View.OnClickListener {

	/** The Constant PLAYLIST_NAME. */
	private static final String PLAYLIST_NAME = "Radio28710/radio_playlist_257528_271569_28710";

	/** The Constant STATE_GETTING_TRACK_INFO. */
	public static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

	/** The Constant STATE_SHOWING_TRACK_INFO. */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	/** The Constant STATE_TRACK_INFO_TITLE. */
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";

	/** The Constant STATE_TRACK_INFO_ALBUM. */
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

	/** The Constant STATE_TRACK_INFO_ARTIST. */
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";

	/** The Constant STATE_TRACK_INFO_YEAR. */
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";

	/** The Constant STATE_TRACK_INFO_SHOUTCAST. */
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	/** The Constant STATE_TRACK_INFO_DESCRIPTION. */
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	/** The Constant STATE_TRACK_INFO_SCROLL_Y. */
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/** The Constant STATE_START_PROGRESS. */
	private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";

	/** The Constant STATE_NEED_REFRESH_ACTION. */
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

	/** The Constant STATE_PLAYLIST_IS_EXPANDABLE. */
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/** The Constant STATE_STATUS_TEXT. */
	private static final String STATE_STATUS_TEXT = "StatusText";

	/** The Constant POSITION_UPDATE_DELAY. */
	private static final long POSITION_UPDATE_DELAY = 1000;

	/** The Constant PREFS_NAME. */
	public static final String PREFS_NAME = "quavonix.croatia.radio.ws.AudioActivity";

	/** The Constant PREF_PLAYLIST_MODE. */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/** The Constant PREF_REPEAT_MODE. */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/** The enabled flag. */
	private static boolean enabledFlag = true;

	/** The audio service. */
	AudioService audioService;

	/** The audio cache service. */
	AudioCacheService audioCacheService;

	/** The style resolver. */
	private static ActionBarStyler styleResolver = new ActionBarStyler();

	/** The playlist. */
	Playlist playlist;

	/** The grid columns. */
	int gridColumns = -1;

	/** The playback type. */
	private PlayerType playbackType = PlayerType.STREAM;

	/** The toast. */
	private Toast toast = null;

	/** The service bound. */
	boolean serviceBound = false;

	/** The bind requested. */
	private boolean bindRequested = false;

	/** The showing track info. */
	boolean showingTrackInfo;

	/** The track info title. */
	String trackInfoTitle;

	/** The track info album. */
	String trackInfoAlbum;

	/** The track info artist. */
	String trackInfoArtist;

	/** The track info year. */
	String trackInfoYear;

	/** The track info shoutcast. */
	String trackInfoShoutcast;

	/** The track info description. */
	String trackInfoDescription;

	/** The track info y. */
	int trackInfoScrollY;

	/** The pending track item. */
	AudioItem pendingTrackItem;

	/** The track info task. */
	Cancelable trackInfoTask;

	/** The configuration retained. */
	private boolean configurationRetained;

	/** The track info view. */
	private View trackInfoView;

	/** The saved list state. */
	private Parcelable savedListState;

	/** The pending loader. */
	AudioCache pendingLoader;

	/** The audio service receiver. */
	private AudioServiceReceiver audioServiceReceiver;

	/** The set ringtone receiver. */
	private SetRingtoneReceiver setRingtoneReceiver;

	/** The playlist manager receiver. */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** The handler. */
	private final Handler handler = new Handler();

	/** The audio service connection. */
	private ServiceConnection audioServiceConnection = new PlayerServiceConnection(
			this);

	/** The cache service connection. */
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(
			this);

	/** The play button. */
	private ImageButton playButton;

	/** The pause button. */
	private ImageButton pauseButton;

	/** The stop button. */
	private ImageButton stopButton;

	/** The blink controller. */
	PeriodicTask progressController = new PeriodicTask(new BlinkRunnable(this));

	/** The progress runnable. */
	Runnable positionUpdater = new ProgressRunnable(this);

	/** The seek bar. */
	SeekBar seekBar;

	/** The current time view. */
	TextView currentTimeView;

	/** The track title view. */
	private TextView trackTitleView;

	/** The artwork view. */
	private ImageView artworkView;

	/** The status text. */
	String statusText;

	/** The pending restore. */
	boolean pendingRestore;

	/** The list offset. */
	private int listOffset;

	/** The ringtone enabled. */
	private boolean ringtoneEnabled = false;

	/** The notification enabled. */
	private boolean notificationEnabled = false;

	/** The alarm enabled. */
	private boolean alarmEnabled = false;

	/** The share enabled. */
	private boolean shareEnabled = true;

	/** The share available. */
	private boolean shareAvailable = false;

	/** The need initial load. */
	boolean needsInitialLoad;

	/** The auto play enabled. */
	boolean autoPlayEnabled = false;

	/** The playlist task. */
	private CacheSyncTaskAlt playlistTask;

	/** The refresh item. */
	private MenuItem refreshItem;

	/** The need refresh action. */
	private boolean needRefreshAction;

	/** Whether the playlist can be expanded. */
	private boolean playlistExpandable;

	/** The refresh progress pending. */
	private boolean refreshProgressPending;

	/**
	 * Gets the sound type label.
	 *
	 * @param soundType
	 *            the sound type
	 * @return the sound type label
	 */
	private String getSoundTypeLabel(int soundType) {
		// Maps one of the three RingtoneManager type constants to a localized label for the toasts
		// in setAsSound. Any other value throws IllegalArgumentException. The only callers are
		// onContextItemSelected (groups 1 to 3) and setAsSound, and they pass only TYPE_RINGTONE,
		// TYPE_NOTIFICATION or TYPE_ALARM.
		String soundTypeLabel;

		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundTypeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return soundTypeLabel;
	}

	/**
	 * Sets the track title.
	 *
	 * @param text
	 *            the new track title
	 */
	private void setTrackTitle(String text) {
		// statusText is stored before the view lookup, so the text is kept even when the controls
		// are not inflated yet. onSaveInstanceState saves it and the receivers compare it to the
		// no_track string.
		statusText = text;

		// The view is looked up lazily and cached. playTrack and onStop set the cache to null,
		// which forces a fresh lookup on the next call.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sets the time text.
	 *
	 * @param text
	 *            the new time text
	 */
	void setTimeText(String text) {
		// Same lazy lookup as setTrackTitle. currentTimeView is also the view that
		// updatePlaybackUi posts positionUpdater on, so this lookup affects whether the position
		// timer can be scheduled.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The Class AudioServiceReceiver.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/** The activity. */
		final Radio28710 activity;

		/**
		 * Instantiates a new audio service receiver.
		 *
		 * @param activity
		 *            the activity
		 */
		public AudioServiceReceiver(Radio28710 activity) {
			// Keeps an explicit activity reference. onReceive reaches the activity's fields
			// through it rather than through the implicit outer instance, except for the
			// findViewById, getString and getListAdapter calls.
			super();
			this.activity = activity;
		}

		/**
		 * Every broadcast is ignored unless isPlayingFromPlaylist is true, so playback of a
		 * different playlist never changes this screen. The broadcast is then dispatched on its
		 * action string: state change, position, now-playing text, or error.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (activity.isPlayingFromPlaylist()) {
				if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent
							.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
					int playerType = intent.getIntExtra(
							"quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlayerState constant, and NullPointerException when the STATE extra is
					// missing. The broadcast must therefore always carry a valid state name.
					PlayerState state = PlayerState.valueOf(stateName);

					switch (state) {
					// A new track is being prepared. The title is taken from the service when it
					// is bound, the pause button is shown, the blinking started by the Paused case
					// is stopped with the time view forced visible, and the seek bar and time are
					// reset to zero.
					case Preparing:
						if (activity.audioService != null) {
							String trackTitle = activity.audioService
									.getNowPlayingText();

							activity.setTrackTitle(trackTitle);
						}
						activity.updatePlayPauseButtons(true);

						if ((activity.currentTimeView != null)
								&& (activity.progressController != null)) {
							activity.progressController.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}

						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}

						activity.setTimeText("0:00");
						break;
					case Playing:
						// updatePlaybackUi refreshes the title and time and schedules the position
						// updater. The blinking from a pause is then stopped and the time view is
						// made visible again.
						activity.updatePlaybackUi();
						activity.updatePlayPauseButtons(true);

						if ((activity.currentTimeView != null)
								&& (activity.progressController != null)) {
							activity.progressController.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Paused shows the play button and starts progressController, the periodic
						// task that makes the time text blink until another state stops it.
						activity.updatePlayPauseButtons(false);

						if (activity.progressController != null) {
							activity.progressController.start();
						}
						break;
					case Stopped:
						// onStop sets seekBar to null, so the first Stopped broadcast after a
						// restart may arrive before anything has found the seek bar again.
						if (activity.seekBar == null) {
							// try to get the seekbar again (happens when first
							// created)
							activity.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}

						activity.setTimeText("0:00");
						activity.updatePlayPauseButtons(false);

						if ((activity.currentTimeView != null)
								&& (activity.progressController != null)) {
							activity.progressController.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared on stop unless it already shows the no_track
						// message, which stays on screen. A status such as "Song A" becomes an
						// empty title.
						if ((activity.statusText != null)
								&& (activity.statusText
										.equals(getString(R.string.no_track)) == false)) {
							activity.setTrackTitle("");
						}
						break;
					}

					// remove the progress indicator from the row
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					// Runs after every state change so the list rows are redrawn against the new
					// player state.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
					// update the play position
					if (activity.seekBar != null) {
						// The SEEK_POSITION extra defaults to 0 when missing. The same value
						// positions the seek bar and is formatted for the time text. Without a
						// seek bar, only the text is updated.
						int seekPosition = intent.getIntExtra(
								"quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);

						activity.seekBar.setProgress(seekPosition);
						activity.setTimeText(TimeFormatter
								.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra(
								"quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);

						activity.setTimeText(TimeFormatter
								.format(seekPosition));
					}
				} else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// update the now playing text
					String trackTitle = intent
							.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");

					String newTrackTitle;
					// A null or empty text becomes no_track. Otherwise the text is shown, except
					// when the service is Stopped and the title is not the no_track message, in
					// which case the title is cleared. Example: service Stopped, statusText "Song
					// A", new text "Song B" gives an empty title. Service Playing gives "Song B".
					if ((trackTitle == null) || (trackTitle.length() == 0)) {
						newTrackTitle = getString(R.string.no_track);
					} else {
						if ((activity.audioService != null)
								&& (activity.audioService.getState() == PlayerState.Stopped)
								&& (activity.statusText != null)
								&& (activity.statusText
										.equals(getString(R.string.no_track)) == false)) {
							// only erase the status text if the player is
							// stopped
							newTrackTitle = "";
						} else {
							newTrackTitle = trackTitle;
						}
					}

					activity.setTrackTitle(newTrackTitle);
				} else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
					// A missing ERROR_MESSAGE extra leaves the current title unchanged.
					String errorMessage = intent
							.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						// update the now playing status text message for this
						// error
						activity.setTrackTitle(errorMessage);
					}
				}
			}
		}
	};

	/**
	 * The Class SetRingtoneReceiver.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/** The activity. */
		final Radio28710 activity;

		/**
		 * Instantiates a new sets the ringtone receiver.
		 *
		 * @param activity
		 *            the activity
		 */
		public SetRingtoneReceiver(Radio28710 activity) {
			super();
			this.activity = activity;
		}

		/**
		 * Receives the two result actions of the SetRingtoneService that setAsSound starts. The
		 * receiver is registered in onStart and unregistered in onStop.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// neither the result nor an error is shown to the user
			if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	};

	/**
	 * The Class PlaylistManagerReceiver.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/** The activity. */
		final Radio28710 activity;

		/**
		 * Instantiates a new playlist manager receiver.
		 *
		 * @param activity
		 *            the activity
		 */
		public PlaylistManagerReceiver(Radio28710 activity) {
			super();
			this.activity = activity;
		}

		/**
		 * Handles the answers from Radio28710_PlaylistManager. The new playlist itself is read
		 * from the manager's static getCurrentPlaylist, not from the intent. LOADED and EXPANDED
		 * install it, NOT_LOADED falls back to expanding, and an ERROR with ERROR_EXPANDING stops
		 * the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("quavonix.croatia.radio.ws.Radio28710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before activity.playlist is replaced, because matches must compare
				// against the old playlist. Results: no service gives false; a service holding no
				// playlist gives true; otherwise the result is whether the service's playlist
				// matches the one being replaced.
				boolean refresh = (activity.audioService != null);
				if (refresh) {
					if (activity.audioService.getPlaylist() != null) {
						refresh = activity.audioService
								.getPlaylist().matches(
										activity.playlist);
					}
				}

				// get the playlist object
				RepeatMode repeatMode = RepeatMode.OFF;
				// Read before the replacement, so the new playlist takes over the old playlist's
				// mode, or the service's mode, or SEQUENTIAL. The repeat mode is always reset to
				// OFF here.
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist newPlaylist = Radio28710_PlaylistManager
						.getCurrentPlaylist();

				// A null playlist from the manager leaves the activity and its list unchanged.
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);

					// syncWithService must run before the adapter refresh. It moves the service's
					// current index and player state into the new playlist and hands the playlist
					// to the service, so the list draws with the right current row.
					activity.syncWithService(activity.playlist);

					// This may also start the first track when needsInitialLoad is still set; see
					// refreshListAdapter.
					activity.refreshListAdapter(getListView());

					// save the playlist for faster retrieval next time we need to
					// refresh
					activity.savePlaylist();

					// Now if we are reloading an existing current playlist, push
					// the newly loaded version to the audio service
					if (refresh) {
						activity.audioService
								.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

					activity.updatePlaybackUi();

					// When the service is paused on this playlist, the blinking time text is
					// restarted, as the Paused broadcast would do, so a reloaded screen shows the
					// same paused look.
					if ((activity.audioService != null)
							&& activity.isPlayingFromPlaylist()) {
						if (activity.audioService
								.getState() == PlayerState.Paused) {
							if (activity.progressController != null) {
								activity.progressController.start();
							}
						}
					}
				}
			} else if ("quavonix.croatia.radio.ws.Radio28710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist could be loaded, so the playlist is rebuilt from the resource
				// arrays instead. That answer comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("quavonix.croatia.radio.ws.Radio28710.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same installation steps as PLAYLIST_LOADED, minus the explicit save and the
				// playback UI refresh. expandPlaylist already asked the manager to save after
				// expanding.
				boolean refresh = (activity.audioService != null);
				if (refresh) {
					if (activity.audioService.getPlaylist() != null) {
						refresh = activity.audioService
								.getPlaylist().matches(
										activity.playlist);
					}
				}

				// get the playlist object
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist newPlaylist = Radio28710_PlaylistManager
						.getCurrentPlaylist();

				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);

					activity.syncWithService(activity.playlist);

					activity.refreshListAdapter(getListView());

					if (refresh) {
						// Tell the audio service about the newly loaded
						// playlist
						activity.audioService
								.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}

				// The spinner is hidden even when the manager returned no playlist, so the refresh
				// action never stays spinning after an expand answer.
				activity.hideRefreshProgress();
			} else if ("quavonix.croatia.radio.ws.Radio28710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("quavonix.croatia.radio.ws.Radio28710.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent
						.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");

				// Only ERROR_EXPANDING needs handling here, because it ends the spinner that
				// expandPlaylist started. valueOf throws for a status name that is not a
				// PlaylistStatus constant.
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	};

	/**
	 * The Class AudioCacheServiceReceiver.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/** The activity. */
		Radio28710 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Describe track.
	 *
	 * @param item
	 *            the item
	 * @return the string
	 */
	private String describeTrack(AudioItem item) {
		// Builds the share and listening text for a track. A title is followed by whichever of
		// artist, album and year are non-empty, inside parentheses and separated by commas.
		// Without a title, the URI alone is used. The result is passed as the argument of the
		// listening_to format string.
		String description = "";

		if (item != null) {
			String title = item.getTitle();

			if ((title != null) && (title.length() > 0)) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));

				// Example: title "Song", artist empty, album "LP", year "1999" gives "Song (LP,
				// 1999)". Title "Song" with no artist, album or year gives just "Song".
				if (haveArtist || haveAlbum || haveYear) {
					description = title + " (";

					if (haveArtist) {
						description += artist;

						if (haveAlbum) {
							description += ", " + album;
						}

						if (haveYear) {
							description += ", " + year;
						}
					} else if (haveAlbum) {
						description += album;

						if (haveYear) {
							description += ", " + year;
						}
					} else if (haveYear) {
						description += year;
					}

					description += ")";
				} else {
					description = title;
				}

				// For an item with a name, the URI is appended after a space, e.g. "Song (LP) "
				// followed by the URI.
				if (item.hasName()) {
					if (description.length() > 0) {
						description += " ";
					}

					description += item.getUri();
				}
			} else {
				// No title: the URI is used when present, otherwise the description stays empty.
				String url = item.getUri();

				if ((url != null) && (url.length() > 0)) {
					description = item.getUri();
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Sets the as sound.
	 *
	 * @param position
	 *            the position
	 * @param soundType
	 *            the sound type
	 */
	private void setAsSound(int position, int soundType) {
		// check if the sdcard is mounted
		String sdState = Environment.getExternalStorageState();

		// Checks run in this order: external storage mounted, a playlist present, a valid index, a
		// non-live source, and a phone for ringtones. Each failed check shows a toast. Otherwise
		// SetRingtoneService is started with the item, the playlist folder and the sound type.
		if (Environment.MEDIA_MOUNTED.equals(sdState)) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					if (audioItem.getSource().isLive()) {
						Toast
								.makeText(
										this,
										getString(
												R.string.unable_to_set_live_stream,
												getSoundTypeLabel(soundType)),
										Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						boolean hasTelephony;

						// A missing TelephonyManager counts as having telephony. Only
						// PHONE_TYPE_NONE marks a device as phoneless.
						if ((telephonyManager != null)
								&& (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
							hasTelephony = false;
						} else {
							hasTelephony = true;
						}

						// a device without a phone cannot use a ringtone
						if ((hasTelephony == false)
								&& (soundType == RingtoneManager.TYPE_RINGTONE)) {
							Toast
									.makeText(
											this,
											R.string.unable_to_set_ringtone_on_wifi,
											Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Radio28710.this,
									SetRingtoneService.class);

							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE",
									soundType);

							startService(intent);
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
							getSoundTypeLabel(soundType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Request playlist load.
	 *
	 * @param maxAgeMillis
	 *            the max age millis
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		// ask the playlist manager to load the saved playlist
		Intent serviceIntent = new Intent(
				"quavonix.croatia.radio.ws.Radio28710.PlaylistManager.action.LOAD",
				null, this, Radio28710_PlaylistManager.class);

		// The file name must match the one used by savePlaylist and expandPlaylist. Callers pass a
		// max age of 0 when track info is in use, or 86400000 ms (24 hours). The receiver's LOADED
		// branch installs the result, and its NOT_LOADED branch falls back to expandPlaylist.
		serviceIntent.putExtra(
				"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
				"Radio28710_playlist.json");
		serviceIntent.putExtra(
				"quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(serviceIntent);
	}

	/**
	 * Refresh list adapter.
	 *
	 * @param list
	 *            the list
	 */
	private void refreshListAdapter(ListView list) {
		// Creates the PlaylistAdapter on first use and afterwards swaps the playlist into the
		// existing adapter, so list state is kept across reloads. Then it restores the scroll
		// position and, on a fresh start, may begin playback.
		if (list != null) {
			if (getListAdapter() == null) {
				// set up a new adapter for the playlist
				PlaylistAdapter adapter = new PlaylistAdapter(
						Radio28710.this,
						playlist,
						R.layout.audio_list_row_radio28710);

				setListAdapter(adapter);
			} else {
				// use the existing adapter for the playlist
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// restore the scroll position after loading a new playlist
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				// The keys are written by savePlaybackState. When they are missing, both default
				// to 0 and the list shows its first row at the top.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);

				// Example: index 12 and top -30 put row 12 at the top, shifted up by 30 pixels.
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// on a fresh start, play the first track if the service is
			// stopped, or paused with another playlist
			if (needsInitialLoad && (playlist != null) && (audioService != null)) {
				// matches is true when the service already holds this playlist. That case is the
				// one where a paused service is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();

				// True when the service already holds this playlist, in which case a paused service
				// is left playing.
				boolean doAutoPlay = playlist.matches(servicePlaylist);

				// A stopped service always starts the first track; a paused one starts it only if it
				// is paused with another playlist.
				if (audioService.isStopped()
						|| (audioService.isPaused() && (doAutoPlay == false))) {
					// Examples: service stopped gives track 0; service paused on another playlist
					// gives track 0; service paused on this playlist does nothing; service playing
					// does nothing.
					playTrack(0);
				}

				// The flag is cleared only once both a playlist and a service are present, so a
				// call made before the service connects keeps the auto-play chance for a later
				// call.
				needsInitialLoad = false;
			}
		}
	}

	/**
	 * Show toast.
	 *
	 * @param text
	 *            the text
	 */
	private void showToast(String text) {
		// Empty or null text shows nothing. One Toast instance is reused, so repeated mode changes
		// update the same toast instead of creating a new one each time.
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(Radio28710.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Sets the playlist mode.
	 *
	 * @param playlistMode
	 *            the playlist mode
	 * @param message
	 *            the message
	 */
	private void setPlaylistMode(PlaylistMode playlistMode,
			String message) {
		// The mode is set on the activity's playlist and separately on the service's playlist,
		// because the two may be different objects. getPlaylistMode reads it back from the
		// playlist, not from the preference.
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}

		Playlist currentPlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;

		if (currentPlaylist != null) {
			currentPlaylist.setPlaylistMode(playlistMode);
		}

		// The mode name is saved under PREF_PLAYLIST_MODE in the PREFS_NAME file.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
				editor.commit();
			}
		}

		// show the user
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode.
	 *
	 * @param repeatMode
	 *            the repeat mode
	 * @param message
	 *            the message
	 */
	private void setRepeatMode(RepeatMode repeatMode,
			String message) {
		// Applied to the service and the playlist, then saved under PREF_REPEAT_MODE. The repeat
		// indicator in onClick reads this preference, not the playlist, to decide the next mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// show the user
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Update play pause buttons.
	 *
	 * @param isPlaying
	 *            the is playing
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the caller reports playing and the service holds this
		// activity's playlist. Otherwise the play button shows. Exactly one of the two is visible
		// whenever both views exist.
		boolean playing = isPlaying && isPlayingFromPlaylist();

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

	/**
	 * Checks if the track is in the audio cache.
	 *
	 * @param uri
	 *            the track uri
	 * @return true, if the cached file exists
	 */
	boolean isCached(String uri) {
		// False when the cache service is not bound or the URI is null or empty. Otherwise the
		// result is whether a file exists at the path the cache service reports for that URI.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getCachedPath(uri)).exists();
	}

	/**
	 * Keeps the track of the audio service when it plays the same playlist,
	 * then hands the new playlist to the service.
	 *
	 * @param newPlaylist
	 *            the newly loaded playlist
	 */
	private void syncWithService(Playlist newPlaylist) {
		// Does nothing unless the service is bound and a new playlist is given. When the service's
		// playlist is not the same as the activity's, the new playlist is handed over only if it
		// matches the service's playlist, and it takes the service's current track.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null) {
				Playlist.prepare();
				if (currentPlaylist.sameAs(playlist) == false) {
					if (currentPlaylist.matches(newPlaylist) == false) {
						// A new playlist that doesn't match what the service is playing is not
						// handed to it, so this leaves another screen's playback alone.
						return;
					}

					// The service playlist's index is trusted only if its item is the service's
					// current item. Otherwise the item is searched for in the new playlist, first
					// as an item and then by URI. Example: the service plays item X, and X sits at
					// index 6 of the new playlist, so the index becomes 6.
					int currentPosition = currentPlaylist.getCurrentIndex();
					if ((currentPosition == -1)
							|| (AudioItem.isSameTrack(currentPlaylist.getItem(currentPosition),
									audioService.getCurrentItem()) == false)) {
						// search the new playlist for the audio service's
						// current item
						AudioItem audioServiceItem = audioService.getCurrentItem();
						if (audioServiceItem != null) {
							currentPosition = newPlaylist.indexOf(audioServiceItem);
							if (currentPosition == -1) {
								// look by item URI instead
								currentPosition = newPlaylist.indexOf(audioServiceItem.getUri());
							}
						} else {
							currentPosition = -1;
						}
					}

					// -1 and out-of-range indexes leave the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentPosition)) {
						newPlaylist.setCurrentIndex(currentPosition);
					}
				}

				// Copies the service's player state so the rows of the new list can show the
				// playing or paused track.
				newPlaylist.setPlayerState(audioService.getState());
			}

			// The service gets the new playlist both when no playlist was held and when the same
			// playlist was reloaded; refresh must follow setPlaylist so the service works
			// from the replacement.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Play track.
	 *
	 * @param index
	 *            the index
	 */
	void playTrack(int index) {
		// The index is set on the playlist before the service gets it, so the service starts from
		// this row. getListAdapter() must already be set, or the item lookup fails.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = (AudioItem) getListAdapter().getItem(index);

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			// Auto-play is turned off, and the explicit play intent with TRACK_INDEX starts the
			// chosen track.
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(), null,
					Radio28710.this,
					audioService.getClass());
			intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);
			startService(intent);

			// Setting the cached title view to null makes updatePlaybackUi rewrite the title,
			// since it only sets the title when trackTitleView is null.
			trackTitleView = null;

			// When the service is not bound yet, the same play intent is used to bind to it.
			// bindRequested stops onStart from binding a second time.
			if (serviceBound == false) {
				bindRequested = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Expand playlist.
	 */
	final void expandPlaylist() {
		// Builds an empty working playlist with the folder, modes and owner, and publishes it as
		// the manager's current playlist. Then it sends EXPAND with the four track resource arrays
		// and asks for a save afterwards. The answer arrives as PLAYLIST_EXPANDED or as an ERROR
		// broadcast.
		PlaylistExpander expander;
		Playlist workingPlaylist;

		Intent expanderIntent = new Intent(
				"quavonix.croatia.radio.ws.Radio28710.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio28710_PlaylistManager.class);

		expander = new PlaylistExpander(this);
		workingPlaylist = expander.setFolder(PLAYLIST_NAME).setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();

		if (workingPlaylist != null) {
			// The working playlist must be published before the EXPAND intent is sent, because the
			// manager's static current playlist is where the receiver later reads the result.
			Radio28710_PlaylistManager.setCurrentPlaylist(workingPlaylist);

			expanderIntent.putExtra(
					"quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio28710_track_files);
			expanderIntent.putExtra(
					"quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio28710_track_titles);
			expanderIntent.putExtra(
					"quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio28710_track_descriptions);
			expanderIntent.putExtra(
					"quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio28710_track_types);
			expanderIntent.putExtra(
					"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
					"Radio28710_playlist.json");
			expanderIntent.putExtra(
					"quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(expanderIntent);

			// make the refresh button spin
			showRefreshProgress();
		} else {
			// When no working playlist could be built, the list is still refreshed with whatever
			// playlist the activity holds.
			Toast toast = Toast.makeText(this,
					R.string.unable_to_expand_playlist, Toast.LENGTH_LONG);
			toast.show();

			refreshListAdapter(getListView());
		}
	}

	/**
	 * Gets the playlist mode.
	 *
	 * @return the playlist mode
	 */
	final PlaylistMode getPlaylistMode() {
		// Precedence is the activity's playlist, then the service's mode, then SEQUENTIAL.
		// Example: no playlist yet and a bound service in SHUFFLE gives SHUFFLE; nothing bound
		// gives SEQUENTIAL.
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
	 * Save playback state.
	 */
	private void savePlaybackState() {
		// save the scroll position so we can restore it later
		int listIndex = getListView().getFirstVisiblePosition();
		// Saves the first visible row and the pixel offset of its top edge. refreshListAdapter
		// reads these back with setSelectionFromTop. An empty list has no child, so the offset is
		// 0.
		View listTopView = getListView().getChildAt(0);
		int listTop = (listTopView == null) ? 0 : listTopView.getTop();

		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

				// The player state and current index are saved only when a playlist exists. The
				// editor is committed once, after all values are written.
				if (playlist != null) {
					// save the playlist player state (last known playing state)
					editor.putString("playerState", playlist.getPlayerState().name());

					// save the playlist track position (last known playing
					// track)
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Checks if is playing from playlist.
	 *
	 * @return true, if is playing from playlist
	 */
	final boolean isPlayingFromPlaylist() {
		// True only when the service is bound, a playlist exists, and that playlist matches the
		// one the service holds. The receivers and play controls use this to tell whether the
		// service is playing this screen's playlist.
		return ((audioService != null) && (playlist != null))
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Builds the share intent.
	 *
	 * @return the intent
	 */
	private Intent buildShareIntent() {
		// The text comes from the first source that yields something: the service's now-playing
		// text (ignored when it is the no_track message) plus the URI for named items; otherwise
		// the playlist's current track through describeTrack; otherwise the station name in
		// listening_to.
		String trackName = "";

		if ((audioService != null) && (audioService.hasCurrentTrack())) {
			String serviceTitle = audioService.getNowPlayingText();
			if ((serviceTitle != null) && (serviceTitle.length() > 0)
					&& (serviceTitle.equals(getString(R.string.no_track)) == false)) {
				trackName = getString(R.string.listening_to, serviceTitle);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.hasName()) {
					// The URI is appended with a space only when some text comes before it. A
					// named item without usable now-playing text shares just its URI.
					if (trackName.length() > 0) {
						trackName += " ";
					}

					trackName += item.getUri();
				}
			}
		} else if (playlist != null) {
			int current = playlist.getCurrentIndex();

			if (current != -1) {
				AudioItem item = playlist.getCurrentItem();

				trackName = describeTrack(item);
			}
		}

		// Example: no service track and no current playlist index leave trackName empty, so the
		// station name from UiHelper is shared instead.
		if (trackName.length() == 0) {
			String publicName = UiHelper
					.getStationName(this, gridColumns);

			trackName = getString(R.string.listening_to, publicName);
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, trackName);
		return intent;
	}

	/**
	 * Show refresh progress.
	 */
	private void showRefreshProgress() {
		// Before onCreateOptionsMenu has run there is no refresh item, so the request is kept in
		// refreshProgressPending. onCreateOptionsMenu applies it, and onSaveInstanceState keeps it
		// across re-creation.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	/**
	 * Hide refresh progress.
	 */
	final void hideRefreshProgress() {
		// Putting back the plain action view ends the spinner. The pending flag is cleared too, so
		// a later menu creation doesn't start it again.
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}

		refreshProgressPending = false;
	}

	/**
	 * Update playback ui.
	 */
	final void updatePlaybackUi() {

		// Does nothing unless the service plays this playlist. The title is set only when the
		// cached title view is null, and a position of -1 shows 0:00.
		if (audioService != null && isPlayingFromPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					String trackTitle = audioService
							.getNowPlayingText();

					setTrackTitle(trackTitle);
				}

				int progressValue = audioService.getPosition();

				if (progressValue != -1) {
					setTimeText(TimeFormatter.format(progressValue));
				} else {
					setTimeText("0:00");
				}

				// While playing, positionUpdater is posted once, 1000 ms ahead, on the time view.
				// Without the time view nothing is scheduled.
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(positionUpdater,
								POSITION_UPDATE_DELAY);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Save playlist.
	 */
	final void savePlaylist() {
		// The playlist is published as the manager's current playlist before the SAVE intent goes
		// out, under the same file name used for loading and expanding.
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28710.PlaylistManager.action.SAVE",
				null, this, Radio28710_PlaylistManager.class);

		intent.putExtra(
				"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
				"Radio28710_playlist.json");

		Radio28710_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.Activity#onActivityResult(int,
	 * int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		AdsFacade.onBackPressed(this);
		super.onBackPressed();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Play hands the playlist to the service and starts it at the playlist's current index, or
		// 0 without a playlist. Pause and stop act only when the service is bound. Previous and
		// next go through the service when it plays this playlist, and otherwise move this
		// playlist's selection locally.
		if (v != null) {
			final int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// As in playTrack, setPlaylist followed by refresh makes the service work from
					// this playlist before the play intent arrives.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent playIntent = new Intent(
							audioService.getPlayAction(), null,
							Radio28710.this, audioService.getClass());

					playIntent.putExtra(
							"quavonix.croatia.radio.ws.extra.TRACK_INDEX",
							(playlist != null) ? playlist
									.getCurrentIndex() : 0);
					playIntent.putExtra(
							"quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);

					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
			} else if (id == R.id.prev) {
				if (isPlayingFromPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					// manually move to the previous track
					if (playlist != null) {
						// Only the local selection moves and the rows are redrawn. Nothing is sent
						// to the service, so no playback starts.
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
			} else if (id == R.id.next) {
				if (isPlayingFromPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());

					startService(intent);
				} else {
					// manually move to the next track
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
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between the two modes based on getPlaylistMode. Any mode other than
				// SEQUENTIAL switches back to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the saved
				// preference (OFF when unset). valueOf throws when the stored name is not a
				// RepeatMode constant.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
						.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
				RepeatMode tempPlayMode;

				switch (repeatMode) {
				case OFF:
					// repeat the current song
					tempPlayMode = RepeatMode.ONE_TRACK;
					setRepeatMode(tempPlayMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// repeat the whole list
					tempPlayMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(tempPlayMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// turn repeat off
					tempPlayMode = RepeatMode.OFF;
					setRepeatMode(tempPlayMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id is the row position that onCreateContextMenu stored. Adding listOffset turns
		// it into a playlist index, mirroring the menu's construction. Example: offset 0 and row 3
		// give index 3. An id of -1 goes to the superclass.
		boolean handled = true;
		int selectedIndex = item.getItemId();

		if (selectedIndex != -1) {
			selectedIndex += listOffset;

			switch (item.getGroupId()) {
			case 1: { // ringtone
				// Groups 1 to 3 act only while the matching enabled flag is set, so a menu entry
				// can't trigger a sound type that is turned off.
				if (ringtoneEnabled) {
					setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: { // notification sound
				if (notificationEnabled) {
					setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: { // alarm sound
				if (alarmEnabled) {
					setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case 4: { // share
				if (shareEnabled) {
					Intent intent;

					if (playlist != null) {
						AudioItem audioItem = playlist
								.getItem(selectedIndex);

						if (audioItem != null) {
							String trackName = describeTrack(audioItem);

							// A share text that is empty falls back to the station name, the same
							// as the last fallback in buildShareIntent.
							if (trackName.length() == 0) {
								trackName = getString(R.string.listening_to,
										UiHelper.getStationName(this, gridColumns));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackName);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						intent = null;
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6: { // track info
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(selectedIndex);

					if (audioItem != null) {
						audioItem.getSource().isLive();
						// The item is kept in pendingTrackItem before dialog 3 is shown.
						// onPrepareDialog reads it to start the lookup, and onSaveInstanceState
						// keeps it across re-creation.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 13: { // cancel download
				// A download can be cancelled only through a bound cache service. Without one,
				// nothing happens.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist
							.getItem(selectedIndex);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			}
			case 19: { // delete
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(selectedIndex);

					if (audioItem != null) {
						// A bound cache service is called directly. Otherwise the same request
						// goes out as a DELETE intent with the URI.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent(
									"quavonix.croatia.radio.ws.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"quavonix.croatia.radio.ws.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			}
			case 12: { // download
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(selectedIndex);

					if (audioItem != null) {
						// Only downloadable items that are not live are fetched. The two false
						// flags, and the AUTOPLAY false extra, mean no playback starts after the
						// download.
						if (audioItem.isDownloadable()
								&& (audioItem.getSource().isLive() == false)) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, false);
							} else {
								Intent intent = new Intent(
										"quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			case 11: { // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(selectedIndex);

					if (audioItem != null) {
						if (audioItem.isDownloadable()
								&& (audioItem.getSource().isLive() == false)) {
							// Same as download, but the third argument and the AUTOPLAY extra are
							// true.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, true);
							} else {
								Intent intent = new Intent(
										"quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			case 14: { // play
				playTrack(selectedIndex);
				break;
			}
			case 15: { // play as new
				playTrack(selectedIndex);
				break;
			}
			case 16: { // pause
				if ((audioService != null) && (playlist != null)) {
					boolean beingPlayed = playlist.matches(audioService.getPlaylist());

					// Pause and stop act only on the row that is current in the playlist the
					// service is playing. For any other row they do nothing.
					if (beingPlayed && playlist.isCurrentIndex(selectedIndex)) {
						audioService.refresh();
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}

				break;
			}
			case 17: { // stop
				if ((audioService != null) && (playlist != null)) {
					boolean beingPlayed = playlist.matches(audioService.getPlaylist());

					if (beingPlayed && playlist.isCurrentIndex(selectedIndex)) {
						audioService.refresh();
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}

				break;
			}
			case 18: { // reset
				if ((audioService != null) && (playlist != null)) {
					boolean beingPlayed = playlist.matches(audioService.getPlaylist());
					boolean changed;

					// For the current row of the playing playlist, the service position is reset
					// and the stored value for that URI is set to 0. For any other row, only the
					// stored value is reset, and only when the cache service is bound. The rows
					// are redrawn only if something changed.
					if (beingPlayed && playlist.isCurrentIndex(selectedIndex)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.resetPosition();

						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(selectedIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getUri(selectedIndex), 0);
						changed = true;
					} else {
						changed = false;
					}

					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}
			default: {
				handled = super.onContextItemSelected(item);
				break;
			}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls, the action bar and the context menu, restores saved fields, and
		// then either lets a manager load already in progress finish, asks the manager to load the
		// playlist, or builds a fixed playlist from resources.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null) {
			// setInflatedId(-1), which is View.NO_ID, lets the inflated controls keep their own id
			// instead of taking a new one.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);

			View controls = viewStub.inflate();

			if (controls == null) {
				viewStub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) controls
						.findViewById(R.id.track_title);

				if (trackTitle != null) {
					try {
						// A parse failure leaves the title in the layout's default color.
						int color = ColorParser.parse("#bebebe");

						trackTitle.setTextColor(color);
					} catch (IllegalArgumentException e) {
						// keep the default text color
					}
				}

			}
		}

		// The buttons are found once and this activity becomes their click listener. Stop is wired
		// here too, though updatePlayPauseButtons never hides it.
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

		// gridColumns is filled once from UiHelper.getThemeId and later passed to the action bar
		// and station-name helpers.
		if (gridColumns == -1) {
			gridColumns = UiHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false,
					styleResolver.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(actionBar, gridColumns);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		View background = findViewById(R.id.background_frosting);
		if (background != null) {
			background.setBackgroundColor(0x7F333333);
		}

		// trackInfoBusy is true when the info dialog was showing or a lookup was still waiting for
		// its item. It then makes the playlist load accept any age.
		boolean trackInfoBusy = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(STATE_SHOWING_TRACK_INFO);
			trackInfoBusy = showingTrackInfo;

			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				trackInfoBusy = true;
			}

			trackInfoTitle = savedInstanceState
					.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
					STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState
					.getString(STATE_STATUS_TEXT);

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshProgressPending = savedInstanceState
					.getBoolean(STATE_START_PROGRESS);

			needRefreshAction = savedInstanceState
					.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoBusy = false;
		}

		// Only a fresh start (no saved state) allows auto-playing the first track in
		// refreshListAdapter.
		needsInitialLoad = (savedInstanceState == null);

		// While the manager is already loading, no new request is sent. On a fresh start the
		// expandable flags are computed from the resource arrays, and the spinner is shown when
		// the manager is expanding.
		if (Radio28710_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist
						.isExpandable(
								this,
								R.array.Radio28710_track_types,
								R.array.Radio28710_track_files);
			}

			if (Radio28710_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist
					.isExpandable(
							this,
							R.array.Radio28710_track_types,
							R.array.Radio28710_track_files);
			// An expandable playlist is requested from the manager and arrives later through the
			// receiver. Otherwise the playlist is built here from the four resource arrays and
			// shown at once.
			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAgeMillisecs;

				// Example: after rotation with the info dialog open, the max age is 0. On a plain
				// start it is 86400000 ms, which is 24 hours.
				if (showingTrackInfo
						|| trackInfoBusy) {
					// track info is in use, load whatever playlist is there
					maxAgeMillisecs = 0;
				} else {
					// reload at most once per day
					maxAgeMillisecs = 86400000L;
				}

				requestPlaylistLoad(maxAgeMillisecs);
			} else {
				// load a static playlist from resources
				playlist = new PlaylistExpander(this).setFolder(PLAYLIST_NAME)
						.setTracks(this,
								R.array.Radio28710_track_files,
								R.array.Radio28710_track_titles,
								R.array.Radio28710_track_descriptions,
								R.array.Radio28710_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

				// add this playlist to the listview
				refreshListAdapter(listView);
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsFacade.showInterstitial(this);
		AppInitializer.initialize(this);

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
	 * android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Items are grouped by action, and each item's id is the raw row position that
		// onContextItemSelected offsets. Track info is added only for a non-null item. With the
		// initial flag values, only the track info and share entries appear.
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int menuIndex = info.position + listOffset;

		if ((playlist != null) && playlist.isValidIndex(menuIndex)) {
			AudioItem item = playlist.getItem(menuIndex);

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

			if (notificationEnabled) {
				menu.add(2, info.position,
						0, R.string.audio_context_menu_notification_sound);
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

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 keeps its inflated view in trackInfoView, because onPrepareDialog fills it and
		// onSaveInstanceState reads its scroll position. Dialog 3 is the progress shown while the
		// lookup runs, and cancelling it goes to CancelTaskListener.
		Dialog dialog = null;

		switch (id) {
		case 0: // about
			dialog = AboutDialogs.create2(this);
			break;
		case 2: // track information
			LayoutInflater factory = LayoutInflater.from(this);

			trackInfoView = factory.inflate(
					R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new ClickFlagListener(this))
					.setOnCancelListener(new CancelFlagListener(this))
					.create();

			break;
		case 3: // progress dialog for downloading track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskListener(this));
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.actionbarsherlock.app.SherlockListActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share entry is kept only when shareAvailable is set and otherwise removed. The
		// refresh item is kept only when needRefreshAction is set, and any spinner request made
		// before the menu existed is applied here.
		MenuInflater sherlockInflater = getSupportMenuInflater();

		sherlockInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareAvailable) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
				shareProvider.a("share_history.xml");
				shareProvider.a(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		sherlockInflater.inflate(R.menu.default_options_menu, menu);

		// enable the refresh button if the playlist is expandable
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.ListActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Cancels a running track-info task, drops the pending item and the service reference, and
		// clears the artwork drawables.
		AdsFacade.onActivityPaused(this);
		super.onDestroy();
		progressController.stop();

		AudioService audioService = this.audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		this.audioService = null;

		if (artworkView != null) {
			artworkView.setImageDrawable(null);
			artworkView.setBackgroundDrawable(null);
			artworkView = null;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView,
	 * android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView listView, View v, int position,
			long id) {
		// play the selected track
		int positionAdjusted = listOffset + position;

		// The list position is offset by listOffset before playing, in the same way as the context
		// menu. A negative result plays nothing.
		if (positionAdjusted >= 0) {
			playTrack(positionAdjusted);
		}

		super.onListItemClick(listView, v, position, id);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;

		// Items handled here return true. Others go to UiHelper.handleOptionsItem first and reach
		// the superclass only when UiHelper declines. The two shuffle cases leave handled false,
		// so they pass through that chain after setting the mode.
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());

				startService(stopIntent);
			}

			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so that refreshListAdapter can restore it once
			// the expanded playlist arrives.
			savePlaybackState();

			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			// turn on shuffle mode
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			// turn off shuffle mode
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// repeat off
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			// repeat the current song
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			// repeat the whole list
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService audioService = this.audioService;
			}

			Toast
					.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();

			handled = true;
			break;
		}

		if (!handled && !UiHelper.handleOptionsItem(this, item)) {
			handled = super.onOptionsItemSelected(item);
		} else {
			handled = true;
		}

		return handled;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// The scroll position and playlist state are saved on every pause, so a later
		// refreshListAdapter can restore the same view.
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();

		savePlaybackState();

		configurationRetained = false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For dialog 2, the title gets a fallback text. Each of artist, album, year,
		// trackInfoShoutcast and description shows its heading, line and text only when its string
		// is non-empty, and hides all three otherwise.
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView view = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (view != null) {
					if ((trackInfoTitle != null)
							&& (trackInfoTitle.length() > 0)) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						ScrollView scrolledView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (scrolledView != null) {
							// restore the scroll position once the dialog is
							// laid out
							scrolledView.post(new ScrollRunnable(this,
									scrolledView));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}

			break;
		case 3: {
			// Dialog 3 chooses the lookup by source: a live item uses UrlLoadTask, an asset opens
			// its file under the playlist folder for MetadataTask, and anything else uses
			// StreamLoadTask. The task is stored in trackInfoTask so onDestroy can cancel it.
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.getSource().isLive()) {
					pendingTrackItem = item;

					MetadataResultHandler resultHandler = new MetadataResultHandler(
							this, item);
					UrlLoadTask task = new UrlLoadTask(resultHandler);

					trackInfoTask = task;
					task.execute(new String[] { item.getUri() });
				} else {
					pendingTrackItem = item;

					TrackInfoResultHandler resultHandler = new TrackInfoResultHandler(this,
							item);

					if (item.isAsset()) {
						MetadataTask task = new MetadataTask(resultHandler);
						trackInfoTask = task;

						try {
							String path = item.getUri();
							String parent = playlist != null ? playlist.getFolder() : null;

							// Example: folder "tracks" and URI "a.mp3" open the asset
							// "tracks/a.mp3". A null or empty folder opens "a.mp3".
							if ((parent != null)
									&& (parent.equals("") == false)) {
								path = parent + "/" + path;
							}

							AssetFileDescriptor assetDescriptor = getAssets()
									.openFd(path);

							task.execute(new AssetFileDescriptor[] { assetDescriptor });
						} catch (IOException e) {
							e.printStackTrace();

							// When the asset can't be opened, the task and item are dropped and a
							// ShowDialogRunnable is posted for the item through the handler rather
							// than run directly.
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new ShowDialogRunnable(this, item));
							}
						}
					} else {
						StreamLoadTask task = new StreamLoadTask(resultHandler);
						trackInfoTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no pending item there is nothing to look up, so an error runnable is posted
				// instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}

			break;
		}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are checked. A manager status of EXPANDED triggers a new
		// expansion, SAVED triggers a load with the one-day age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdsFacade.isEnabled();

			// see if the saved playlist has changed
			PlaylistStatus status = Radio28710_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The list state is only kept here. onResume applies it and then discards it, so it is
		// restored once.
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

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// configurationRetained is set here and cleared in onPause.
		configurationRetained = true;

		return super.onRetainNonConfigurationInstance();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the same keys that onCreate reads. The scroll offset is refreshed only while the
		// info dialog is showing with its view. The other track-info strings are always written,
		// even when null.
		super.onSaveInstanceState(outState);

		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		if (pendingTrackItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}

		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				// save the scroll position
				trackInfoScrollY = view.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_START_PROGRESS, refreshProgressPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);

		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		// Binding happens once: serviceBound and bindRequested block a second bind until onStop
		// resets them. Each receiver is created and registered as not exported only while its
		// field is null. The UI is then refreshed from the service.
		super.onStart();

		AdsFacade.dismissAd(this);

		UiHelper.updateActionBar(getSupportActionBar(), gridColumns);

		// get the audio preferences from the preferences file
		playbackType = PodcastPreferences
				.getPlayerType(this);

		if ((serviceBound == false) && (bindRequested == false)) {
			// bind to the audio service
			bindRequested = true;

			Intent audioServiceIntent = new Intent(
					"quavonix.croatia.radio.ws.audio.action.START", null,
					this, AudioService.class);

			audioServiceIntent.putExtra(
					"quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);

			bindService(audioServiceIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter(
					"quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");

			serviceFilter
					.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");

			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// create a new audio service receiver
			audioServiceReceiver = new AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, serviceFilter, RECEIVER_NOT_EXPORTED);
			}
		}

		if (setRingtoneReceiver == null) {
			// create an intent filter that will filter for messages from the
			// set ringtone service to this activity
			IntentFilter ringtoneFilter = new IntentFilter(
					"quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");

			ringtoneFilter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// create a new ringtone receiver
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter, RECEIVER_NOT_EXPORTED);
			}
		}

		if (playlistManagerReceiver == null) {
			// create an intent filter that will filter for messages from the
			// playlist manager service to this activity
			IntentFilter managerFilter = new IntentFilter(
					"quavonix.croatia.radio.ws.Radio28710.PlaylistManager.broadcast.PLAYLIST_LOADED");

			managerFilter
					.addAction("quavonix.croatia.radio.ws.Radio28710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("quavonix.croatia.radio.ws.Radio28710.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter
					.addAction("quavonix.croatia.radio.ws.Radio28710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("quavonix.croatia.radio.ws.Radio28710.PlaylistManager.broadcast.ERROR");

			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// create a new playlist manager receiver
			playlistManagerReceiver = new PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, managerFilter, RECEIVER_NOT_EXPORTED);
			}
		}

		updatePlaybackUi();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.actionbarsherlock.app.SherlockListActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager reports that it is
		// already saving.
		if (playlistExpandable && (Radio28710_PlaylistManager.isSaving(this) == false)) {
			// save the expandable playlist unless the manager is already
			// saving it
			savePlaylist();
		}

		if (playlistTask != null) {
			playlistTask.cancel(true);
			playlistTask = null;
		}

		// Unbinding also resets bindRequested, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);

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

		// The cached title view and seek bar are set to null, so the next uses look them up again.
		// The spinner is hidden in case an expansion was still running.
		trackTitleView = null;

		seekBar = null;

		hideRefreshProgress();
		AdsFacade.stop();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

	/**
	 * Sync playback state.
	 *
	 * @return true
	 */
	static boolean syncPlaybackState() {
		return true;
	}

	/**
	 * Restore paused state: the time text blinks again.
	 *
	 * @param radio
	 *            the radio
	 */
	static void restorePausedState(Radio28710 radio) {
		// Restarts the blinking time text if the progress controller exists.
		if (radio.progressController != null) {
			radio.progressController.start();
		}
	}

	/**
	 * Restore playback state: the initial load is done.
	 *
	 * @param radio
	 *            the radio
	 * @return false
	 */
	static boolean restorePlaybackState(Radio28710 radio) {
		// Clearing needsInitialLoad stops refreshListAdapter from auto-playing the first track.
		radio.needsInitialLoad = false;
		return false;
	}

	/**
	 * Handle cache disconnect.
	 *
	 * @param radio
	 *            the radio
	 * @return null
	 */
	static AudioCache handleCacheDisconnect(Radio28710 radio) {
		// Sets pendingLoader to null and returns null.
		radio.pendingLoader = null;
		return null;
	}

	/**
	 * Reset track info: no item is waiting for its info.
	 *
	 * @param radio
	 *            the radio
	 * @return null
	 */
	static AudioItem resetTrackInfo(Radio28710 radio) {
		// With no pending item, onSaveInstanceState stores none and onCreate no longer counts a
		// lookup as busy.
		radio.pendingTrackItem = null;
		return null;
	}

	/**
	 * Refresh track info: the info text scrolls back to the top.
	 *
	 * @param radio
	 *            the radio
	 * @return 0
	 */
	static int refreshTrackInfo(Radio28710 radio) {
		// A zero offset makes the next save of the info dialog's scroll position start from the
		// top until it is read again from the view.
		radio.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Update track info dialog: the lookup task is done.
	 *
	 * @param radio
	 *            the radio
	 * @return null
	 */
	static Cancelable updateTrackInfoDialog(Radio28710 radio) {
		// Once the task field is null, onDestroy no longer has a task to cancel.
		radio.trackInfoTask = null;
		return null;
	}

}
