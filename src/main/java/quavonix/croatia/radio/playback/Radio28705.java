/*
 * Runs a radio station's track-list screen: it gets a playlist, shows it in a list, and turns taps
 * and menu choices into intents and calls on the bound AudioService. The playlist is built at once
 * from resource arrays. When it is expandable, it is requested from Radio28705_PlaylistManager
 * with LOAD and EXPAND intents, and that manager's broadcasts are handled by
 * Radio28705$PlaylistManagerReceiver, while Radio28705$AudioServiceReceiver mirrors playback
 * broadcasts onto the controls. onStart binds the service and registers the receivers; onStop may
 * save the playlist, unbinds, unregisters and clears cached views so later calls look them up
 * again. Receivers and helper tasks share state through package-visible fields, and repeat and
 * playlist modes persist in shared preferences.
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

public class Radio28705 extends SherlockListActivity
		implements View.OnClickListener 
{
	/**
	 * Context-menu group ids; each item also carries its unmapped list row as item id, and
	 * onContextItemSelected switches on the group.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private final static int MENU_GROUP_ALARM = 3;
	private final static int MENU_GROUP_SHARE = 4;
	private final static int MENU_GROUP_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_DELETE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_WHEN_PREPARED = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_PREFETCH = 18;
	private static final int MENU_GROUP_PURGE = 19;

	/**
	 * Dialog ids for showDialog, built in onCreateDialog and filled in onPrepareDialog; id 0 is
	 * the About dialog.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; each read must use the key its value
	 * was written under.
	 */
	protected static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	protected static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	protected static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	protected static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	protected static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	protected static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	protected static final String TRACK_INFO_YEAR = "TrackInfoYear";
	protected static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	protected static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	protected static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static boolean sDebugFlag = true;
	private static ActionBarStyler sResourceHelper = new ActionBarStyler();
	/**
	 * -1 means no theme chosen yet; onCreate fills it once from UiHelper.getThemeId, and the
	 * action bar and share text use it.
	 */
	private int displayMode = -1;

	AudioCache pendingTask;
	/**
	 * Last text given to setTrackTitle; saved in the bundle and compared against the no_track
	 * placeholder by the service receiver.
	 */
	String statusText;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track the progress dialog should fetch details for; set by the info menu entry, kept in the
	 * bundle, and cleared when its asset cannot be opened and in onDestroy.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Player type read from preferences on each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private MenuItem refreshItem;
	Playlist playlist;
	private Toast statusToast = null;
	private ImageView artView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView titleView;
	/**
	 * Package-visible so the service receiver can update them; both are looked up lazily, and
	 * onStop nulls seekBar so it is found again.
	 */
	TextView timeView;
	SeekBar seekBar;
	boolean showingTrackInfo;
	/**
	 * serviceBound guards unbindService in onStop. serviceBindRequested marks a bind already asked
	 * for, so onStart does not ask again; when bound, onStop unbinds and resets both.
	 */
	boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Running metadata loader, cancelled in onDestroy.
	 */
	Cancelable trackInfoTask;
	AudioCacheService audioCacheService;
	AudioService audioService;
	boolean cacheServiceBound;
	private boolean configRetained;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio28705CacheTask loadTask;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume.
	 */
	private Parcelable listState;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = false;
	boolean resumed = false;
	private Radio28705$AudioServiceReceiver audioServiceReceiver;
	private Radio28705$SetRingtoneReceiver ringtoneReceiver;
	private Radio28705$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Posts the no-metadata and error tasks from onPrepareDialog onto the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection trackConnection = new AudioServiceConnectionC(this);
	private ServiceConnection ringtoneConnection = new CacheServiceConnectionC(this);
	/**
	 * Started when playback pauses, and stopped on play, prepare or stop and in onDestroy.
	 */
	PeriodicTask toolbarHelper = new PeriodicTask(new Radio28705BlinkTask(this));
	
	/**
	 * Posted on timeView one second ahead by updateNowPlaying while the service is playing.
	 */
	Runnable positionUpdater = new Radio28705ProgressTask(this);
	/**
	 * A spinner request made before the refresh menu item existed; onCreateOptionsMenu shows it
	 * once the item exists, and it survives recreation in the bundle.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start with no saved state; refreshList uses it to auto-play once, then
	 * clears it.
	 */
	boolean initialLoad;
	/**
	 * Added to a list row to get the playlist index, e.g. with an offset of 2 the row 3 maps to
	 * item 5.
	 */
	private int listOffset;
	/**
	 * Content view of the track-info dialog, created in onCreateDialog and read by onPrepareDialog
	 * and onSaveInstanceState.
	 */
	private View trackInfoView;

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds "title (artist, album, year)" from the present parts only, e.g. title Song, artist A
	 * and year 1999 give "Song (A, 1999)". Named items add their URI, a missing title falls back
	 * to the URI, and the result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			description = item.getTitle();
			if (description != null && description.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				// Named items also get their URI after a space.
				if (item.hasName()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.getUri();
				}
			} else {
				description = item.getUri();
				if (description == null || description.length() <= 0) {
					description = "";
				} else {
					description = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * True only with a service and a local playlist that matches the service's; the receivers and
	 * controls use it to tell whether this screen owns playback.
	 */
	boolean isPlayingPlaylist() {
		return (audioService != null
				&& playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Needs a bound cache service and a non-empty URI; the result is whether a file exists at the
	 * cache path for that URI.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachedPath(uri)).exists();
	}

	/**
	 * The text is picked in order: the service's now-playing text, skipped if it is the no_track
	 * placeholder, plus the URI of a named current item. Failing that, the local playlist's
	 * current item through describeTrack; failing that, a line naming the station.
	 */
	private Intent createShareIntent() {
		Intent shareIntent = null;
		String description = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String nowPlayingTitle = audioService.getNowPlayingText();
			if (nowPlayingTitle != null && nowPlayingTitle.length() > 0
					&& !nowPlayingTitle.equals(getString(R.string.no_track))) {
				description = getString(R.string.listening_to, nowPlayingTitle);
			}
			AudioItem nowPlayingItem = audioService.getCurrentItem();
			if (nowPlayingItem != null && nowPlayingItem.hasName()) {
				if (description.length() > 0) {
					description += " ";
				}
				description += nowPlayingItem.getUri();
			}
		} else if (playlist != null
				&& playlist.getCurrentIndex() != -1) {
			description = describeTrack(playlist.getCurrentItem());
		}
		if (description.length() == 0) {
			description = getString(R.string.listening_to,
					UiHelper.getStationName(this, displayMode));
		}
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, description);
		return shareIntent;
	}

	/**
	 * Asks SetRingtoneService to set a playlist item as ringtone, notification or alarm sound.
	 * External storage must be mounted, the index valid and the item not a live stream; each
	 * refusal shows a toast instead.
	 */
	private void setTrackAs(int unmappedPosition, int type) {
		String sdcardState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(unmappedPosition) ? playlist
						.getItem(unmappedPosition) : null;
				if (item != null) {
					if (item.getSource().isLive()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)), Toast.LENGTH_LONG)
								.show();
					} else {
						// A phone type of NONE means no voice calls, so only the ringtone type is
						// refused then; notification and alarm sounds go ahead.
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						boolean voiceCapable = (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						if (voiceCapable || type != RingtoneManager.TYPE_RINGTONE) {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							setRingtoneIntent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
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
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// The service gets this playlist before play starts, and the track index is the
			// playlist's current one, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, the service moves the track; otherwise
				// only the local cursor moves and the rows are redrawn.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Each tap moves the saved repeat mode on to the next one.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				// The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF; valueOf throws if the
				// stored string is not a RepeatMode name.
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
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuitem) {
		// The item id is the unmapped list row set in onCreateContextMenu; -1 goes to the
		// superclass.
		int position = menuitem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuitem);
		}
		int mappedPosition = position + listOffset;
		// Every group handled here returns true, even when its guard skips the action.
		switch (menuitem.getGroupId()) {
		case MENU_GROUP_RINGTONE:
			if (ringtoneEnabled) {
				setTrackAs(mappedPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MENU_GROUP_NOTIFICATION:
			if (notificationEnabled) {
				setTrackAs(mappedPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case MENU_GROUP_ALARM:
			if (alarmEnabled) {
				setTrackAs(mappedPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		case MENU_GROUP_SHARE:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(mappedPosition);
					if (item != null) {
						String description = describeTrack(item);
						if (description.length() == 0) {
							description = getString(R.string.listening_to,
									UiHelper.getStationName(this, displayMode));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, description);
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
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case MENU_GROUP_INFO:
			if (playlist != null) {
				AudioItem item = playlist.getItem(mappedPosition);
				if (item != null) {
					item.getSource().isLive();
					// onPrepareDialog reads this item when the progress dialog is shown and starts
					// its loader.
					pendingTrackInfoItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		// Only downloadable, non-live items are fetched. A bound cache service is called directly,
		// otherwise it is started with a DOWNLOAD intent; AUTOPLAY is true here and false for the
		// plain download group.
		case MENU_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem item = playlist.getItem(mappedPosition);
				if (item != null && item.isDownloadable()) {
					if (!item.getSource().isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.getUri(), false,
									true);
						} else {
							Intent loadIntent = new Intent(
									"quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							loadIntent.putExtra(
									"quavonix.croatia.radio.ws.extra.FROM_URI",
									item.getUri());
							loadIntent.putExtra(
									"quavonix.croatia.radio.ws.extra.AUTOPLAY",
									true);
							startService(loadIntent);
						}
					}
				}
			}
			break;
		case MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem item = playlist.getItem(mappedPosition);
				if (item != null && item.isDownloadable()) {
					if (!item.getSource().isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.getUri(), false,
									false);
						} else {
							Intent loadIntent = new Intent(
									"quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							loadIntent.putExtra(
									"quavonix.croatia.radio.ws.extra.FROM_URI",
									item.getUri());
							loadIntent.putExtra(
									"quavonix.croatia.radio.ws.extra.AUTOPLAY",
									false);
							startService(loadIntent);
						}
					}
				}
			}
			break;
		case MENU_GROUP_DELETE:
			// Needs the bound cache service; cancels any download of the row's URI.
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(mappedPosition);
				if (item != null) {
					audioCacheService.cancelDownload(item.getUri());
				}
			}
			break;
		case MENU_GROUP_PLAY:
			playTrack(mappedPosition);
			break;
		case MENU_GROUP_PLAY_WHEN_PREPARED:
			playTrack(mappedPosition);
			break;
		case MENU_GROUP_PAUSE:
			// Pause and stop act only when the row is the service's current track on this same
			// playlist; auto-play is turned off before the intent is sent.
			if (audioService != null && playlist != null) {
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(mappedPosition)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService
							.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null) {
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(mappedPosition)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService
							.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
		case MENU_GROUP_PREFETCH:
			// Stores 0 under the row's URI in the cache service; when the row is the current
			// track, the service's position is reset as well. Rows are redrawn only if something
			// was stored.
			if (audioService != null && playlist != null) {
				boolean prefetched = false;
				if (playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(mappedPosition)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					// Playback stops first so the reset of its saved position is not
					// overwritten.
					audioService.resetPosition();
					if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getUri(mappedPosition),
								0);
					}
					prefetched = true;
				} else if (audioCacheService != null) {
					audioCacheService.putInt(playlist.getUri(mappedPosition),
							0);
					prefetched = true;
				}
				if (prefetched) {
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Same bound-or-start pattern as downloading, with a DELETE intent.
		case MENU_GROUP_PURGE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(mappedPosition);
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(item.getUri());
					} else {
						Intent purgeIntent = new Intent(
								"quavonix.croatia.radio.ws.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						purgeIntent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI",
								item.getUri());
						startService(purgeIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuitem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The controls stub is inflated with the radio layout; an inflated id of -1 (View.NO_ID)
		// lets the inflated root keep its own id.
		ViewStub inflatedControls = (ViewStub) findViewById(R.id.music_controls);
		if (inflatedControls != null) {
			inflatedControls.setLayoutResource(R.layout.radio_controls);
			inflatedControls.setInflatedId(-1);
			View controlsView = inflatedControls.inflate();
			if (controlsView == null) {
				inflatedControls.setVisibility(View.GONE);
			} else {
				TextView titleText = (TextView) controlsView
						.findViewById(R.id.track_title);
				if (titleText != null) {
					// An unparsable colour leaves the title at its layout colour.
					try {
						titleText.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// an unparsable color leaves the default
					}
				}
			}
		}
		// Buttons are looked up only if not already cached; this activity is their click listener.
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
		if (displayMode == -1) {
			displayMode = UiHelper.getThemeId(this);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			UiHelper.setupActionBar(ab, false, sResourceHelper
					.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(ab, displayMode);
		}

		ListView listView = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(2134061875);
		}
		// A pending or open track-info dialog counts as requested, which makes the playlist load
		// below ask for a maximum age of 0.
		boolean trackInfoRequested = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO);
			pendingTrackInfoItem = savedInstanceState
					.getParcelable(GETTING_TRACK_INFO);
			trackInfoRequested = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState
					.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
					TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState
					.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState
					.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		// Only a fresh start auto-plays; a recreated activity leaves playback as it is.
		initialLoad = (savedInstanceState == null);
		// When the manager is idle, the playlist is loaded or built here; when it is busy, nothing
		// is loaded here and the spinner shows if it is expanding.
		if (!Radio28705_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
							R.array.Radio28705_track_types,
									R.array.Radio28705_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is 1000*60*60*24 = 86,400,000 ms, one day, or 0 while track info
				// is showing or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 1000 * 60 * 60 * 24 : 0);
			} else {
				// A non-expandable playlist is built at once from the resource arrays and shown.
				PlaylistExpander source = new PlaylistExpander(this);
				playlist = source.setFolder(
						"Radio28705/radio_playlist_257528_271569_28705")
						.setTracks(
								this,
								R.array.Radio28705_track_files,
								R.array.Radio28705_track_titles,
								R.array.Radio28705_track_descriptions,
								R.array.Radio28705_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				refreshList(listView);
			}
		} else {
			// Expandability is recomputed only on a fresh start; after recreation it came from the
			// bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio28705_track_types,
						R.array.Radio28705_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio28705_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdsFacade.showInterstitial(this);
		AppInitializer.initialize(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The cast holds because the context menu is registered only for the list view in
		// onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int mappedPosition = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(mappedPosition)) {
			AudioItem item = playlist.getItem(mappedPosition);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// Only rows with a valid index get a menu; the item id is the unmapped row, so
				// onContextItemSelected adds listOffset itself.
				menu.add(MENU_GROUP_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				menu.add(MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, no older than maxAgeMillis.
	 * PlaylistManagerReceiver handles PLAYLIST_LOADED and falls back to expandPlaylist on
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.action.LOAD",
				null, this, Radio28705_PlaylistManager.class);
		loadIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28705_playlist.json");
		loadIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share provider entry is kept only when shareProviderEnabled; otherwise the item is
		// removed.
		if (shareProviderEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareProvider.a("share_history.xml");
				shareProvider.a(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// refreshItem must be set before showRefreshProgress, so that a pending spinner request
		// can attach to it.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		// Shuffle items report unhandled, so UiHelper and the superclass also see them.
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
				AudioService currentService = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		// Items not handled here go to UiHelper first, then to the superclass.
		return handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the playlist's mode, else the service's, else SEQUENTIAL.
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
	 * Applies the mode to the service and the local playlist and saves it under REPEAT_MODE, which
	 * the repeat indicator reads to pick the next mode; a null or empty status shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences state = getSharedPreferences(
				"quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the next tap reads the new value.
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showStatus(status);
		}
	}

	/**
	 * One toast is reused, so quick taps replace its text instead of queueing more toasts.
	 */
	private void showStatus(String status) {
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
	 * Without a refresh item yet, the request is remembered in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

		
	/**
	 * Pause shows and play hides only when update is true and this playlist is the service's; in
	 * every other case play shows and pause hides.
	 */
	void updatePlayPauseButtons(boolean update) {
		boolean playing = (update && isPlayingPlaylist());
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
	 * Also clears any pending request, so a later menu creation does not bring the spinner back.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Stores the first visible row and its pixel offset, plus the playlist's player state and
	 * current track, in this activity's own preferences file. refreshList reads the row and offset
	 * back through setSelectionFromTop.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor
							.putInt("currentTrack", playlist
									.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/*
	 * Fills the list if first time creating activity.
	 */
	void refreshList(ListView listView) {
		// The adapter is created once; later calls only swap its playlist, so the list view keeps
		// the same adapter.
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28705));
			} else {
				PlaylistAdapter trackSource = (PlaylistAdapter) getListAdapter();
				if (trackSource != null) {
					trackSource.setPlaylist(playlist);
				}
			}
			// Restores the position saved by saveListPosition, or the top when none was saved.
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				int index = state.getInt("listIndex", 0);
				int top = state.getInt("listTop", 0);

				getListView().setSelectionFromTop(index, top);
			}
			// Auto-play happens once, on first creation. It starts track 0 when the service is
			// stopped, or paused on another playlist.
			if (initialLoad && playlist != null && audioService != null) {
				boolean isCurrentList = playlist
						.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}
	/**
	 * Sets the mode on the local playlist and on the service's own playlist object, then saves it
	 * under PLAYLIST_MODE; a null or empty status shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode repeatMode, String status) {
		if (playlist != null) {
			playlist.setPlaylistMode(repeatMode);
		}
		Playlist currentPl = null;
		if (audioService != null) {
			currentPl = audioService.getPlaylist();
		}
		if (currentPl != null) {
			currentPl.setPlaylistMode(repeatMode);
		}
		SharedPreferences state = getSharedPreferences(
				"quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showStatus(status);
		}

	}

	/*
	 * Hands a new playlist to the service, keeping its current track where possible.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service is on neither the current nor the new playlist, it keeps its own
				// list and the method returns early.
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the service's current
					// item; otherwise that item is looked up in the new list by item, then by URI.
					// E.g. index -1 with the item at 6 in the new list gives 6; a miss leaves -1,
					// applied only if isValidIndex accepts it.
					int currentPosition = servicePlaylist.getCurrentIndex();
					if (currentPosition == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentPosition = newPlaylist.indexOf(currentTrack);
							if (currentPosition == -1) {
								currentPosition = newPlaylist.indexOf(currentTrack.getUri());
							}
						} else {
							currentPosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentPosition)) {
						newPlaylist.setCurrentIndex(currentPosition);
					}
				}
				// The new list takes the service's player state.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * Makes the row current, hands the playlist to the service and starts playback on that index;
	 * auto-play is switched off first.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// Needs the list adapter set by refreshList, and position must be one of its rows.
		AudioItem track = ((AudioItem) getListAdapter().getItem(position));
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					(audioService.getPlayAction()),
					null, this, audioService
							.getClass());
			intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing titleView makes updateNowPlaying take the service's now-playing text again;
			// setTrackTitle then finds the view once more.
			titleView = null;
			// Binds with the same play intent if not yet bound, marking the request so onStart
			// does not bind again.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, trackConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative mapped positions are ignored.
		final int mappedPosition = position + listOffset;
		if (mappedPosition >= 0) {
			playTrack(mappedPosition);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * The scroll position is stored on every pause so refreshList can restore it.
	 */
	@Override
	protected void onPause() {
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();
		saveListPosition();
		configRetained = false;
	}

	/**
	 * Expandable playlists are refreshed on return: an EXPANDED status expands again, a SAVED one
	 * reloads the file with a one-day age limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdsFacade.isEnabled();
			PlaylistStatus status = Radio28705_PlaylistManager.readStoredStatus(this);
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
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Acts only when this playlist is the service's. The title is read only when titleView is
	 * null, a position of -1 shows 0:00, and while playing the position updater is posted one
	 * second ahead.
	 */
	void updateNowPlaying() {
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (timeView != null) {
							timeView.postDelayed(positionUpdater, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The playlist is put in the manager's static holder before the SAVE intent is sent.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.action.SAVE",
				null, this, Radio28705_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28705_playlist.json");
		Radio28705_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Records the text in statusText even when the title view cannot be found.
	 */
	void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Looks the time view up lazily; nothing is shown if the layout has none.
	 */
	void setTimeText(String timeText) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(timeText);
		}
	}

	/**
	 * Read by the helpers as a flag; it is always true.
	 */
	static boolean initUi() {
		return true;
	}

	/**
	 * Read by the helpers as a flag; it is always false.
	 */
	static boolean currentPlaybackMode() {
		return false;
	}

	/**
	 * Read by the progress task as a flag; it is always true.
	 */
	boolean syncServiceState() {
		return true;
	}

	/**
	 * Restarts the periodic toolbar task, as a pause does.
	 */
	static void resumePlayback(Radio28705 activity) {
		if (activity.toolbarHelper != null) {
			activity.toolbarHelper.start();
		}
	}

	/**
	 * Ends the first load once the connection has started track 0.
	 */
	static void restoreState(Radio28705 activity) {
		activity.initialLoad = false;
	}

	/**
	 * Drops the cache-side object when the cache service goes away.
	 */
	static void clearServiceState(Radio28705 activity) {
		activity.pendingTask = null;
	}

	/**
	 * Clears the pending track-info item; the return value is always null.
	 */
	static AudioItem clearPendingTrackItem(Radio28705 radio) {
		radio.pendingTrackInfoItem = null;
		return null;
	}

	void prepareTrackInfo() {
		trackInfoTask = null;
	}

	void refreshTrackInfoDisplay() {
		trackInfoScrollY = 0;
	}

	/**
	 * Builds a playlist with no tracks set, only folder, modes and owner, and publishes it through
	 * the manager's static holder. It then sends EXPAND with the resource ids of the track arrays
	 * and asks for a save afterwards. If no playlist can be built, a toast shows and the list is
	 * redrawn with the current playlist.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio28705_PlaylistManager.class);
		PlaylistExpander source = new PlaylistExpander(this);
		Playlist newPlaylist = source.setFolder(
				"Radio28705/radio_playlist_257528_271569_28705")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			Radio28705_PlaylistManager.setCurrentPlaylist(newPlaylist);
			expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio28705_track_files);
			expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio28705_track_titles);
			expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio28705_track_descriptions);
			expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio28705_track_types);
			expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28705_playlist.json");
			expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
			Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Applies the list state restored in onRestoreInstanceState once, then drops it.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		AdsFacade.onActivityResumed(this);
	}

	/**
	 * Marks the activity as being kept across a configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here are the ones onCreate reads back, plus listState, which
		// onRestoreInstanceState reads.
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The dialog's scroll offset is saved only while the dialog is showing and its view
		// exists.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST,
				trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION,
				trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
				progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);

	}

	@Override
	protected void onStart() {
		super.onStart();
		AdsFacade.dismissAd(this);
		UiHelper.updateActionBar(getSupportActionBar(), displayMode);
		streamMode = PodcastPreferences.getPlayerType(this);
		// Binds to AudioService once; the request flag blocks a second bind until onStop unbinds.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(
					"quavonix.croatia.radio.ws.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(intent, trackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when null; onStop unregisters and nulls them, so each
		// start registers them once. RECEIVER_NOT_EXPORTED means other apps cannot send to them.
		if (audioServiceReceiver == null) {
			IntentFilter completeFilter = new IntentFilter(
					"quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
			completeFilter
					.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			completeFilter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			completeFilter
					.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			completeFilter
					.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
			completeFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio28705$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, completeFilter, RECEIVER_NOT_EXPORTED);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio28705$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"quavonix.croatia.radio.ws.Radio28705.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio28705$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		// Brings the controls up to date with the service once the receivers are in place.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio28705_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbinds only if bound, and resets both flags so onStart binds again.
		if (serviceBound) {
			unbindService(trackConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		// Cached views are cleared so they are looked up again after a restart, and the spinner is
		// hidden.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
		AdsFacade.stop();
	}

	@Override
	protected void onDestroy() {
		AdsFacade.onActivityPaused(this);
		super.onDestroy();
		// Stops the periodic task, cancels any metadata load and drops the references to the
		// pending item, the service and the art view.
		toolbarHelper.stop();
		AudioService oldService = audioService;
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (artView != null) {
			artView.setImageDrawable(null);
			artView.setBackgroundDrawable(null);
			artView = null;
		}
	}

	@Override
	public void onBackPressed() {
		AdsFacade.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each detail row (artist, album, year, shoutcast, description) shows its heading, line
		// and text only for a non-empty value, and hides all three otherwise; an empty title shows
		// the track_has_no_title text.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView
							.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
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
					View albumHeading = trackInfoView
							.findViewById(R.id.album_heading);
					View albumLine = trackInfoView
							.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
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
					View yearHeading = trackInfoView
							.findViewById(R.id.year_heading);
					View yearLine = trackInfoView
							.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView
							.findViewById(R.id.year_text);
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
					View shoutcastHeading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText
									.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading
									.setVisibility(View.GONE);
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
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading
									.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText
									.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll restore is posted to the scroll view's queue instead
								// of run at once.
								scrollView.post(new Radio28705ScrollTask(this, scrollView));
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading
									.setVisibility(View.GONE);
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Picks a loader for the pending item: live streams go to UrlLoadTask with the URI,
			// assets to MetadataTask with an asset file descriptor, and anything else to
			// StreamLoadTask. The task is kept in trackInfoTask so onDestroy can cancel it.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.getSource().isLive()) {
					pendingTrackInfoItem = item;
					MetadataDialogCallbackB callback = new MetadataDialogCallbackB(
							this,
							item);
					UrlLoadTask task = new UrlLoadTask(callback);
					trackInfoTask = task;
					task.execute(new String[] { item.getUri() });
				} else {
					pendingTrackInfoItem = item;
					Radio28705MetadataCallback dialogCallback = new Radio28705MetadataCallback(
							this, item);
					if (item.isAsset()) {
						MetadataTask task = new MetadataTask(
								dialogCallback);
						trackInfoTask = task;
						try {
							String fileUri = item.getUri();
							// The asset path is folder + "/" + URI, e.g. folder F and URI a.mp3
							// give F/a.mp3; an empty folder leaves the URI alone.
							String folder = playlist != null ? playlist.getFolder()
									: "Radio28705/radio_playlist_257528_271569_28705";
							if (folder != null && !"".equals(folder)) {
								fileUri = folder + "/" + fileUri;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileUri);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio28705NoMetadataTask(this, item));
							}
						}
					} else {
						StreamLoadTask task = new StreamLoadTask(
								dialogCallback);
						trackInfoTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no pending item, the error task is posted.
				if (handler != null) {
					handler.post(new Radio28705ErrorTask(this));
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog id 0 is the About dialog.
		case 0: {
			dialog = AboutDialogs.create2(this);
			break;
		}
		case DIALOG_TRACK_INFO: {
			// The view is kept in trackInfoView for onPrepareDialog to fill and for
			// onSaveInstanceState to read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new Radio28705ClickListener(this))
					.setOnCancelListener(
							new Radio28705CancelListener(this))
					.create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			// An indeterminate progress dialog shown while details load, with its own cancel
			// listener.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new Radio28705DialogCancelListener(this));
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService currentService = audioService;
	}
}
