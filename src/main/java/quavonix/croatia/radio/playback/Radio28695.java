/*
 * Drives a radio station screen: a track list backed by a Playlist, play/pause/stop/prev/next
 * controls, context-menu actions and a track-info dialog, all working against a bound
 * AudioService. On create, the playlist is either built straight from resource arrays or, when
 * expandable, loaded and expanded through Radio28695_PlaylistManager, whose broadcasts return
 * through the playlist receiver; the audio-service receiver keeps the controls in step with
 * playback. onStart binds the service and registers three receivers, and onStop reverses that,
 * saving the playlist. Most commands reach the service as startService intents built from action
 * names the service reports. Shuffle and repeat choices persist in a named shared-preferences
 * file, and the list position persists in the activity's own preferences.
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

public class Radio28695 extends SherlockListActivity implements View.OnClickListener {

	private static boolean sDebugEnabled = true;
	private static ActionBarStyler actionBarStyler = new ActionBarStyler();
	/**
	 * -1 means no theme has been resolved yet; onCreate replaces it with UiHelper's theme id,
	 * which is also passed when naming the station for sharing.
	 */
	int themeColor = -1;

	private CacheSyncTaskAlt3 playlistTask;
	private Radio28695$PlaylistManagerReceiver playlistReceiver;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog; onSaveInstanceState refreshes it while the dialog
	 * shows, and onCreate restores it.
	 */
	int trackInfoScrollY;
	/**
	 * The track-info fields filled into dialog 2 by onPrepareDialog; a null or empty field hides
	 * its section, and all of them survive recreation through the saved bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is set before dialog 3 is shown, read in
	 * onPrepareDialog and saved across recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata fetch, cancelled in onDestroy.
	 */
	Cancelable trackInfoTask;
	private boolean playlistExpandable;

	TextView timeCurrentView;
	/**
	 * True only on a fresh create, with no saved bundle; the first refreshList that sees both a
	 * playlist and a service may autoplay track 0, and then clears it.
	 */
	boolean needsListRefresh;
	private boolean retainingConfiguration;
	private Parcelable savedListState;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the refresh menu item existed, so that
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The offset to add to the row index (list position) to get the corresponding playlist index.
	 */
	private int listOffset;
	Playlist playlist;

	AudioCache serviceTask;
	SeekBar seekBar;
	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The last text given to setTrackTitle; the receivers compare it with the no-track string, and
	 * it is saved across recreation.
	 */
	String statusText;

	/**
	 * Audio player service.
	 */
	AudioService audioService;

	/**
	 * A broadcast receiver for receiving status updates from the audio service.
	 */
	private Radio28695$AudioServiceReceiver audioServiceReceiver;
	boolean serviceReady;

	/**
	 * Audio cache service for tracking cached music.
	 */
	AudioCacheService audioCacheService;

	/**
	 * A broadcast receiver for receiving status updates from the ringtone service.
	 */
	private Radio28695$SetRingtoneReceiver ringtoneReceiver;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * serviceBound is read before binding or unbinding and is cleared in onStop; bindRequested
	 * stops onStart and playTrack from asking for a second bind while one is pending.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * All three start false, and each gates both its context-menu entry and its handler in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;

	/**
	 * Set this to true to enable the share item of the context menu.
	 */
	private boolean shareEnabled = true;

	/**
	 * True to show the share action provider in the options menu.
	 */
	private boolean shareProviderReady = false;

	boolean featureEnabled = false;
	/**
	 * Created with the activity, so runnables posted from onPrepareDialog run on the thread that
	 * created the activity.
	 */
	private final Handler uiHandler = new Handler();
	private ServiceConnection audioServiceConnection = new PlayerServiceConnection4(this);

	private ServiceConnection ringtoneServiceConnection = new CacheServiceConnection9(this);
	/**
	 * Periodic task wrapping BlinkRunnable4; it is started when playback pauses and stopped when
	 * playback prepares, plays or stops.
	 */
	PeriodicTask autoRefresher = new PeriodicTask(new BlinkRunnable4(this));

	// Runnable task used to repeatedly update the playback position.
	Runnable positionUpdater = new ProgressUpdateRunnable6(this);

	/**
	 * Gets the prepended track title text for the specified track.
	 *
	 * @param item the track
	 * @return the track information text
	 */
	private String getTrackDisplayText(AudioItem item) {
		// The result always passes through the listening_to format string, so even a null item
		// gives that text with an empty argument.
		String text = "";
		String albumName = null;
		String genres = null;
		String year = null;
		boolean useAlbum = false;
		boolean useGenre = false;
		boolean useYear = false;

		if(item != null) {
			text = item.getTitle();

			if(text != null && text.length() > 0) {
				albumName = item.getAlbum();
				genres = item.getYear();
				year = item.getYear();
				useAlbum = albumName != null && albumName.length() > 0;
				useGenre = genres != null && genres.length() > 0;
				useYear = year != null && year.length() > 0;

				// Non-empty parts are joined inside one pair of parentheses, separated by commas;
				// for example, title "Song" with album "Hits" and nothing else gives "Song
				// (Hits)".
				if (useAlbum || useGenre || useYear) {
					text += " (";

					if(useAlbum) {
						text += albumName;

						if(useGenre) {
							text += ", " + genres;
						}

						if(useYear) {
							text += ", " + year;
						}
					} else if(useGenre) {
						text += genres;

						if(useYear) {
							text += ", " + year;
						}
					} else if(useYear) {
						text += year;
					}

					text += ")";
				}

				// A named item also gets its URI appended after a space.
				if(item.hasName()) {
					if(text.length() > 0) {
						text += " ";
					}

					text += item.getUri();
				}
			} else {
				text = item.getUri();

				if(text != null && text.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	private void setAsRingtone(int index, int ringtoneType) {
		// External storage must be mounted; otherwise a toast names the requested sound type.
		boolean mounted = "mounted".equals(Environment.getExternalStorageState());

		if(mounted) {
			if(playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if(item != null) {
					// Live streams are refused, with a toast that uses getRingtoneTypeName, which
					// throws for an unknown type.
					if(item.getSource().isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// A phone type of NONE counts as having no phone radio; on such a device
						// only the RINGTONE type is refused, and notification and alarm sounds
						// still proceed.
						boolean on3G = true;
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

						if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							on3G = false;
						}

						if(!on3G && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The service gets the item, the playlist's folder and the type; the
							// result comes back as the SetRingtoneService broadcasts registered in
							// onStart.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the JSON file, passing maxAgeMillis as MAX_AGE_MILLISECS.
	 * Callers pass 0 when a track-info dialog is involved and 86400000 ms (24 h) otherwise; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28695.PlaylistManager.action.LOAD", null, this, Radio28695_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28695_playlist.json");
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	void refreshList(ListView listView) {
		if(listView != null) {
			// The first call creates the adapter; later calls only swap the current playlist into
			// it.
			if(getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28695));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

			if(settings != null) {
				// Restores the position saved by saveListPosition; the defaults of 0 and 0 put the
				// first row flush at the top.
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				listView = getListView();
				listView.setSelectionFromTop(listIndex, listTop);
			}

			// The autoplay check runs once per fresh create, and only when both the playlist and
			// the service exist; the flag is cleared whether or not playback starts.
			if(needsListRefresh && playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
				boolean needToAutoplay = audioService.isStopped();

				// A stopped service always plays. Otherwise the service must be paused and
				// must not already be playing this playlist, so a running track is not
				// restarted.
				if(!needToAutoplay) {
					needToAutoplay = audioService.isPaused();

					if(needToAutoplay) {
						needToAutoplay = !playingPlaylist;
					}
				}

				if(needToAutoplay) {
					playTrack(0);
				}

				needsListRefresh = false;
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the toast already showing.
	 */
	private void showToast(String text) {
		if(text != null && text.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The mode is applied to both the activity's and the service's playlist objects, since they
	 * can be different instances, and is then persisted under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(PlaylistMode mode, String notification) {
		if(playlist != null) {
			playlist.setPlaylistMode(mode);
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if(servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}

		// Save the setting.
		SharedPreferences settings = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);

		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}

	/**
	 * Repeat goes to the service itself rather than to its playlist; the REPEAT_MODE saved here is
	 * where the repeat indicator in onClick reads the current mode.
	 */
	private void setRepeatMode(RepeatMode mode, String notification) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if(playlist != null) {
			playlist.setRepeatMode(mode);
		}

		// Save the setting.
		SharedPreferences settings = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);

		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}

	void updatePlayPauseButtons(boolean audioPlaying) {
		// A true argument counts only when the service is playing this activity's playlist;
		// whichever buttons are found, exactly one of play and pause is left visible.
		audioPlaying = audioPlaying && isPlayingPlaylist();

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null) {
			if(audioPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			if(audioPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True if the audio cache already holds a file for the given URI.
	boolean isCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getCachedPath(uri)).exists();
	}

	void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the list adapter at the same index, so refreshList must have set the
		// adapter before this runs.
		AudioItem item = (AudioItem)getListAdapter().getItem(index);

		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			// Autoplay is turned off and the track is started explicitly: the index travels in
			// TRACK_INDEX on an intent built from the service's own play action and class.
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);
			startService(startIntent);
			// Clearing the view reference makes updatePlaybackUi look the view up again and
			// rewrite the title from the service's now-playing text.
			trackTitleView = null;

			// When no service is bound, the same intent is used to bind, and the UI is not updated
			// here.
			if(!serviceBound) {
				bindRequested = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	void setTimeText(String text) {
		// The time view is looked up once and cached; if it is missing, the call does nothing.
		if(timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if(timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Hands newPlaylist to the service, first carrying over the service's current track and state
	 * when its existing playlist corresponds to the new one.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if(servicePlaylist != null) {
				Playlist.prepare();

				// When the service's playlist is not sameAs the activity's playlist, it must at
				// least match newPlaylist; otherwise the method returns without giving the service
				// anything.
				if(!servicePlaylist.sameAs((Object)playlist)) {
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's stored index is trusted only when the item at that index is
					// the same track the service reports as current. Otherwise the current item is
					// searched for in newPlaylist, first as an item and then by its URI.
					boolean sameTrack = trackIndex != -1 && AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem());

					if(!sameTrack) {
						AudioItem currentItem = audioService.getCurrentItem();

						if(currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);

							if(trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}

					// An index that isValidIndex rejects, such as -1 from a failed search, leaves
					// newPlaylist's current index unchanged.
					if(newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The player state is copied whenever the service already had a playlist,
				// including when that playlist is sameAs the activity's.
				newPlaylist.setPlayerState(audioService.getState());
			}

			// With no service playlist, newPlaylist is installed without any carry-over.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String text;

		// Only the three RingtoneManager types used by the context menu are accepted; any other
		// value throws IllegalArgumentException.
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			text = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			text = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			text = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return text;
	}

	void setTrackTitle(String trackTitle) {
		// statusText is updated even when the view is missing, so the receivers and the saved
		// state see the latest title.
		statusText = trackTitle;

		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if(trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	final void expandPlaylist() {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28695.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28695_PlaylistManager.class);
		// The folder is the activity name joined to a fixed playlist folder; onCreate builds the
		// same path for the non-expandable case.
		final String playlistId = "Radio28695" + "/" + "radio_playlist_257528_271569_28695";
		Playlist newPlaylist = new PlaylistExpander(this)
			.setFolder(playlistId).setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName()).build();

		if(newPlaylist != null) {
			// The built playlist is stored in the manager's static current-playlist slot before
			// the EXPAND service starts; the receiver later reads the current playlist from that
			// slot.
			Radio28695_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28695_track_files);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28695_track_titles);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28695_track_descriptions);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28695_track_types);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28695_playlist.json");
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// Progress shows until the receiver handles PLAYLIST_EXPANDED or an ERROR_EXPANDING
			// status.
			showRefreshProgress();
		} else {
			// When the builder returns null, the list is redrawn from the playlist the activity
			// already holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Reads the mode from the local playlist, then the service, defaulting to SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if(audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void saveListPosition() {
		int topIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		// The first visible row's pixel offset is stored with its index, so refreshList can
		// restore the exact scroll with setSelectionFromTop; an empty list stores 0.
		int top = view == null ? 0 : view.getTop();

		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if(editor != null) {
				editor.putInt("listIndex", topIndex);
				editor.putInt("listTop", top);

				// Player state and current index are saved only when a playlist exists, and
				// getPlayerState must return non-null for name() to succeed.
				if(playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	final boolean isPlayingPlaylist() {
		// True only when a service is bound and its playlist matches this activity's; it gates the
		// controls' updates and decides whether prev and next go to the service.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	static boolean showsElapsedTime() {
		return true;
	}

	static AudioItem clearTrackInfoItem(Radio28695 radio) {
		radio.pendingTrackInfoItem = null;
		return null;
	}

	static boolean showsCacheState() {
		return false;
	}

	static int resetTrackInfoScrollY(Radio28695 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static Cancelable clearTrackInfoTask(Radio28695 radio) {
		radio.trackInfoTask = null;
		return null;
	}

	static void startBlinking(Radio28695 radio) {
		if(radio.autoRefresher != null) {
			radio.autoRefresher.start();
		}
	}

	static void playFirstTrack(Radio28695 radio) {
		radio.playTrack(0);
	}

	static boolean clearInitialSyncPending(Radio28695 radio) {
		radio.needsListRefresh = false;
		return false;
	}

	static AudioCache clearCacheJob(Radio28695 radio) {
		radio.serviceTask = null;
		return null;
	}

	private Intent buildShareIntent() {
		String shareText = "";

		// The service's now-playing text is preferred unless it is the no-track placeholder, and a
		// named current item adds its URI.
		if(audioService != null && audioService.hasCurrentTrack()) {
			String trackInfo = audioService.getNowPlayingText();

			if(trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, trackInfo);
			}

			AudioItem trackItem = audioService.getCurrentItem();

			if(trackItem != null && trackItem.hasName()) {
				if(shareText.length() > 0) {
					shareText += " ";
				}

				shareText += trackItem.getUri();
			}
		} else if(playlist != null && playlist.getCurrentIndex() != -1) {
			shareText = getTrackDisplayText(playlist.getCurrentItem());
		}

		// As a last resort the share text names the station through UiHelper, using the theme
		// value.
		if(shareText.length() == 0) {
			shareText = getString(R.string.listening_to, UiHelper.getStationName(this, themeColor));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	private void showRefreshProgress() {
		// Before the menu exists, the request is only remembered in refreshInProgress; once
		// progress is shown the flag is cleared, so onCreateOptionsMenu replays it at most once.
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	final void hideRefreshProgress() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		// Any remembered request is also dropped, so a later menu creation does not show progress.
		refreshInProgress = false;
	}

	final void updatePlaybackUi() {
		if(audioService != null && isPlayingPlaylist()) {
			if(audioService.hasCurrentTrack()) {
				// The title is written only when the view reference is null, which playTrack and
				// onStop arrange.
				if(trackTitleView == null) {
					String trackInfo = audioService.getNowPlayingText();
					setTrackTitle(trackInfo);
				}

				int position = audioService.getPosition();

				// A position of -1 shows 0:00; any other value is formatted by TimeFormatter.
				if(position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				// positionUpdater is posted one second ahead only while the service is playing and
				// the time view exists.
				if(audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(positionUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	final void savePlaylist() {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28695.PlaylistManager.action.SAVE", null, this, Radio28695_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28695_playlist.json");
		// The manager reads the playlist from its static slot, so the slot is set just before the
		// SAVE intent is sent.
		Radio28695_PlaylistManager.setCurrentPlaylist(playlist);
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
		if(view != null) {
			int id = view.getId();

			// Play always resends this activity's playlist and starts at its current index, or at
			// 0 without a playlist, with the same PLAYER_TYPE value that onStart binds with.
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
					startService(startIntent);
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// Prev and next go to the service only when it is playing this playlist; otherwise
				// they move the local playlist's cursor and redraw the list without starting
				// audio.
				if(isPlayingPlaylist()) {
					AudioService service = audioService;
					Intent startIntent = new Intent(service.getPreviousAction(), null, this, service.getClass());
					startService(startIntent);
				} else if(playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isPlayingPlaylist()) {
					AudioService service = audioService;
					Intent startIntent = new Intent(service.getNextAction(), null, this, service.getClass());
					startService(startIntent);
				} else if(playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle_box) {
				// Shuffle toggles on what getPlaylistMode reports, so any mode other than
				// SEQUENTIAL turns shuffle off.
				if(getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if(id == R.id.indicator_repeat_box) {
				// The current mode is the one last saved under REPEAT_MODE.
				SharedPreferences settings = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
				// A missing preference reads as OFF, so the first tap turns on single-track
				// repeat; a stored name that is not a RepeatMode makes valueOf throw.
				RepeatMode mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));

				switch(mode) {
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
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		final int itemId = item.getItemId();

		// The menu item id carries the list row, as set in onCreateContextMenu, and the group id
		// picks the action. listOffset turns the row into a playlist index; for example, row 3
		// with an offset of 0 is index 3.
		if(itemId != -1) {
			handled = true;
			int index = itemId + listOffset;

			switch (item.getGroupId()) {
            case 1:
                // The sound-setting groups count as handled even when their flag is off and
                // nothing happens.
                if (ringtoneEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
    			break;
            case 2:
                if (notificationSoundEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
    			break;
            case 3:
                if (alarmSoundEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
    			break;
			case 4:
				// Shares the chosen row's own track text rather than whatever is currently
				// playing.
				if(shareEnabled) {
					Intent intent = null;

					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null) {
							String shareText = getTrackDisplayText(audioItem);

							if(shareText.length() == 0) {
								shareText = getString(R.string.listening_to, UiHelper.getStationName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null) {
						startActivity(intent);
					}
				}

				break;
			// Remembers the item and opens dialog 3, whose onPrepareDialog starts the metadata
			// fetch.
			case 6: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null) {
							audioItem.getSource().isLive();
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
				}
				break;
			case 11: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						// Groups 11 and 12 differ only in the autoplay flag. Live streams and
						// items that are not downloadable are skipped; a bound cache service is
						// called directly, and otherwise a DOWNLOAD intent starts it.
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLive()) {
							if(audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, true);
							} else {
								Intent cacheIntent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri());
								cacheIntent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case 12: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLive()) {
							if(audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, false);
							} else {
								Intent cacheIntent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri());
								cacheIntent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service and has no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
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
				if(audioService != null && playlist != null) {
					// Pause and stop act only on the row that is the current index of the playlist
					// the service is playing; any other row is ignored.
					boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

					if(isCurrentTrack) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if(audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

					if(isCurrentTrack) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 18:
				if(audioService != null && playlist != null) {
					boolean changed = false;

					// For the current track the service's own position is reset as well; for any
					// row, 0 is written under the row's URI through the cache service, and the
					// list is redrawn only if something was written.
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.resetPosition();

						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(index), 0);
						}

						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getUri(index), 0);
						changed = true;
					}

					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // REMOVE_FROM_CACHE
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						// A bound cache service deletes the item directly; otherwise a DELETE
						// intent carries the URI.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent cacheIntent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri());
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				// Unknown groups fall through to the superclass.
				handled = false;
				break;
			}
		}

		if (!handled) {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			controlsStub.setInflatedId(-1);
			View controlsLayout = controlsStub.inflate();

			if (controlsLayout == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) controlsLayout.findViewById(R.id.track_title);

				if (trackTitle != null) {
					try {
						// A ColorParser failure is ignored and the title keeps its default color.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		// Wire up the other buttons.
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

		if (themeColor == -1) {
			themeColor = UiHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, actionBarStyler.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(actionBar, themeColor);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);
		View backgroundView = findViewById(R.id.background_frosting);
		// Half-transparent dark gray: alpha 127 of 255, with each color channel at 51.
		int backgroundColor = Color.argb(127, 51, 51, 51);

		if (backgroundView != null) {
			backgroundView.setBackgroundColor(backgroundColor);
		}

		boolean hasTrackInfo = false;

		// Dialog and title state is restored before the playlist is chosen, so a pending
		// track-info item can lower the load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackInfoItem != null) {
				hasTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if(statusText != null) {
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start, with no saved bundle, may autoplay in refreshList.
		needsListRefresh = savedInstanceState == null;

		// When the manager is idle, an expandable playlist is loaded from its saved JSON, and a
		// non-expandable one is built directly from the four resource arrays. For example,
		// showingTrackInfo true gives a maxAge of 0, and otherwise a copy up to one day old is
		// accepted.
		if (!Radio28695_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio28695_track_types, R.array.Radio28695_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = showingTrackInfo || hasTrackInfo ? 0 : 86400000L;
				loadPlaylist(maxAge);
			} else {
				playlist = new PlaylistExpander(this)
						.setFolder("Radio28695" + "/" + "radio_playlist_257528_271569_28695")
						.setTracks(this, R.array.Radio28695_track_files, R.array.Radio28695_track_titles, R.array.Radio28695_track_descriptions, R.array.Radio28695_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				refreshList(listView);
			}
		} else {
			// While the manager is busy, expandability is recomputed only on a fresh start, and
			// progress shows if an expansion is running; the result arrives through the playlist
			// receiver registered in onStart.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio28695_track_types, R.array.Radio28695_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio28695_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsFacade.showInterstitial(this);
		AppInitializer.initialize(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The raw row position, not the playlist index, becomes each item's id;
		// onContextItemSelected adds listOffset to it again.
		int index = info.position;
		index += listOffset;

		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			String title = null;

			// Track info is offered only when the item exists, while the sound and share entries
			// are added for any valid index.
			if(item != null) {
				title = item.getTitle();
				menu.setHeaderTitle(title);
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneEnabled) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationSoundEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmSoundEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
		case 0:
			dialog = AboutDialogs.create2(this);
			break;
		// Dialog 2 inflates the info layout and keeps it in trackInfoView, so onPrepareDialog can
		// fill it each time it is shown.
		case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogOkListener3(this))
					.setOnCancelListener(new DismissOnCancelListener(this))
					.create();
			}
			break;
		// Dialog 3 is an indeterminate progress dialog shown while metadata loads; cancelling it
		// goes to CancelTaskListener4.
		case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new CancelTaskListener4(this));
			}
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

		// Without the share provider, the share item is removed from the inflated menu.
		if (shareProviderReady) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if(shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				shareActionProvider.a("share_history.xml");
				shareActionProvider.a(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// refreshMenuItem is captured here so showRefreshProgress can swap in the progress action
		// view, and any remembered request is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(refreshInProgress) {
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
		AdsFacade.onActivityPaused(this);
		super.onDestroy();
		// The refresher is stopped, any metadata fetch is cancelled and the service reference is
		// dropped, so later calls on this activity find no service.
		autoRefresher.stop();
		AudioService service = audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		// Album art drawables are released along with the view reference.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View itemView,
									int position, long id) {
		int index = position;
		index += listOffset;

		// Row position plus listOffset gives the playlist index, and a negative result is ignored.
		if(index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(listView, itemView, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch(item.getItemId()) {
		case R.id.stop: {
				if(audioService != null) {
					AudioService service = audioService;
					Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(stopIntent);
				}

				handled = true;
			}
			break;
		case R.id.refresh: {
				// The scroll position is saved first, because expansion rebuilds the list and
				// refreshList restores the position from these preferences.
				saveListPosition();
				expandPlaylist();
				handled = true;
			}
			break;
		case R.id.share: {
				startActivity(buildShareIntent());
				handled = true;
			}
			break;
		// The shuffle items leave handled false, so they also reach UiHelper and the superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat items count as handled only when a playlist exists.
			if(playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track: {
				if(playlist != null) {
					AudioService service = audioService;
				}

				// This item always shows the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		}

		if(!handled) {
			// Anything not handled above goes to UiHelper first and then to the superclass.
			handled = UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();
		// The list position and player state are saved every time the activity leaves the
		// foreground.
		saveListPosition();
		// Cleared here after onRetainNonConfigurationInstance sets it.
		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if(id == 2) {
			// Each section is filled from its trackInfo field; a null or empty value hides the
			// section's heading, line and text together.
			if(showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

				if(text != null) {
					// A missing title shows a placeholder string instead of hiding the row.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				text = (TextView) trackInfoView.findViewById(R.id.description_text);

				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if(scrollview != null) {
							// ScrollToPositionRunnable is posted to the scroll view's queue rather
							// than run immediately.
							scrollview.post(new ScrollToPositionRunnable(this, scrollview));
						}
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// Starts the fetch for pendingTrackInfoItem. Live streams use UrlLoadTask, assets use
			// MetadataTask on an asset file descriptor, and other items use StreamLoadTask; each
			// task is kept in trackInfoTask so it can be cancelled.
			AudioItem item = pendingTrackInfoItem;

			if(item != null) {
				final String uri = item.getUri();
				boolean isStream = item.getSource().isLive();

				if(isStream) {
					pendingTrackInfoItem = item;
					MetadataResultCallback callback = new MetadataResultCallback(this, item);
					UrlLoadTask task = new UrlLoadTask(callback);
					trackInfoTask = task;
					task.execute(uri);
				} else {
					pendingTrackInfoItem = item;
					TrackInfoResultCallback callback = new TrackInfoResultCallback(this, item);
					boolean isAsset = item.isAsset();

					if(isAsset) {
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;

						try {
							String fullUri = uri;
							String path = playlist != null ? playlist.getFolder() : null;

							// Asset paths are prefixed with the playlist folder; for example,
							// folder "a/b" and URI "c.mp3" open "a/b/c.mp3".
							if(path != null && !"".equals(path)) {
								fullUri = path + "/" + fullUri;
							}

							task.execute(getAssets().openFd(fullUri));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if(uiHandler != null) {
								uiHandler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						StreamLoadTask task = new StreamLoadTask(callback);
						trackInfoTask = task;
						task.execute(uri);
					}
				}
			} else {
				// With no pending item, ShowTrackErrorRunnable is posted rather than shown inline.
				if(uiHandler != null) {
					uiHandler.post(new ShowTrackErrorRunnable(this));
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

		// An expandable playlist is expanded again if the manager's last status is EXPANDED, or
		// reloaded with a one-day limit if it is SAVED; other statuses do nothing.
		if(playlistExpandable) {
			AdsFacade.isEnabled();
			PlaylistStatus status = Radio28695_PlaylistManager.readStatus(this);

			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			// The list state is held until onResume applies it to the list view.
			savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(savedListState != null) {
			this.getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}

		AdsFacade.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that state is being retained across a configuration change; onPause resets the
		// flag.
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here are the ones onCreate and onRestoreInstanceState read back.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		if(pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is refreshed from the view only while the track-info dialog is
		// showing; otherwise no offset is written.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);

			if(scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// A remembered progress request is saved, so the recreated activity can show it when its
		// menu is built.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		AdsFacade.dismissAd(this);
		UiHelper.updateActionBar(getSupportActionBar(), themeColor);
		playerMode = PodcastPreferences.getPlayerType(this);

		// The service is bound once per start: bindRequested blocks a repeat until onStop resets
		// it.
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when onStop has cleared it, and as not
		// exported, so only broadcasts from within the app reach it.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio28695$AudioServiceReceiver(this);

			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio28695$SetRingtoneReceiver(this);

			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.Radio28695.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28695.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28695.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio28695$PlaylistManagerReceiver(this);

			if(playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}

		// The controls are brought in line with any playback that is already running.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on each stop, unless the manager is already saving or
		// expanding.
		if(playlistExpandable) {
			// Do not initiate saving if it is already in progress.
			if(!Radio28695_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if(playlistTask != null) {
			playlistTask.cancel(true);
			playlistTask = null;
		}

		// The service is unbound only when bound; both flags reset so that onStart binds again.
		if(serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are dropped so later updates look them up again; a null trackTitleView also
		// makes updatePlaybackUi rewrite the title.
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
