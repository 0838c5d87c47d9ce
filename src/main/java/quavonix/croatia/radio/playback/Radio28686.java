/*
 * Shows a fixed list of radio tracks with a player control panel, and drives a bound AudioService
 * by starting it with intents that carry play, pause, stop, previous and next actions. The
 * playlist is either built straight from resource arrays or, when expandable, loaded from or
 * expanded into a JSON file by Radio28686_PlaylistManager. The manager receives and returns
 * playlists through its static current-playlist slot, and it announces results by broadcast.
 * Receivers registered in onStart and removed in onStop update the title, time, buttons and list
 * from service and manager events. List position, playlist and repeat modes, and the track info
 * dialog state persist in preferences and the instance-state bundle across restarts.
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
import android.media.AudioManager;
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
 * Radio station list with player controls.
 */
public class Radio28686 extends SherlockListActivity implements View.OnClickListener {
	private static boolean playbackEnabled = true;
	/**
	 * Shared by every instance; onCreate asks it for the "button_grid" style value that it hands
	 * to UiHelper.setupActionBar.
	 */
	private static ActionBarStyler styler = new ActionBarStyler();
	/**
	 * onStart creates and registers each of the three receivers only while its field is null, and
	 * onStop unregisters it and sets the field back to null, so the null check is what prevents a
	 * second registration.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop whenever it is set.
	 */
	private PlaylistRefreshTask refreshTask;
	/**
	 * Content view of the track info dialog (id 2), inflated in onCreateDialog and searched by
	 * onPrepareDialog and onSaveInstanceState; it stays null until that dialog has been created.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text; onSaveInstanceState reads it from the scroll view and
	 * onCreate restores it, and resetTrackInfoScroll sets it back to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog; onPrepareDialog hides a field when its value is null
	 * or empty, and all six values survive restarts through the instance-state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; the context menu's track-info entry sets it before
	 * the progress dialog (id 3) opens, and a non-null value restored after a restart makes
	 * onCreate treat the dialog as showing.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running track info task, kept so onDestroy can cancel it; prepareTrackInfo and the asset
	 * failure path in onPrepareDialog set it back to null.
	 */
	Cancelable loadTask;

	/**
	 * True when the resource arrays describe tracks that must be expanded; it decides whether the
	 * playlist goes through the manager service, whether onStop saves it and whether onRestart
	 * reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start with no saved state; refreshList then plays the first track once
	 * and clears it.
	 */
	boolean needsListRestore;
	private boolean configChanging;
	/**
	 * List scroll state taken from the bundle in onRestoreInstanceState; onResume applies it and
	 * then releases it.
	 */
	private Parcelable listState;
	/**
	 * Exists only when needRefreshAction is set; refreshInProgress records a spinner requested
	 * before this item existed, so that onCreateOptionsMenu can show it later.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to adapter positions to turn them into playlist indexes in list clicks and in both
	 * context menu callbacks; with an offset of 0, list position 3 is playlist index 3.
	 */
	private int listOffset;
	Playlist playlist;
	/**
	 * Set back to null by onCacheLost when the cache service connection goes away.
	 */
	AudioCache pendingTask;
	/**
	 * Looked up lazily by the Stopped broadcast handler and set back to null in onStop; while it
	 * is null, POSITION_CHANGED updates only the time text.
	 */
	SeekBar seekBar;
	/** Current track time TextView */
	TextView currentTimeView;
	private TextView trackTitleView;
	private ImageView albumArtView;
	/* Buttons in player control panel */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/** Track title that's displayed in the player control panel */
	String statusText;
	/**
	 * Null until playerConnection connects and again after onDestroy; nearly every control checks
	 * it before using it.
	 */
	AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	boolean audioReady;
	/**
	 * When this is null, the download and delete menu actions start AudioCacheService with an
	 * intent instead of calling it directly.
	 */
	AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * A value of -1 means not yet resolved; onCreate replaces it with the theme id from UiHelper,
	 * which is used for the action bar and as the station name fallback in share texts.
	 */
	int actionBarStyle = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType sourceType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * serviceBound and bindRequested together keep onStart and playTrack from binding a second
	 * time; onStop clears both after unbinding.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both the entries that onCreateContextMenu adds and the actions that
	 * onContextItemSelected performs, so an entry takes effect only while its flag is set.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item stays in the menu and gets an action
	 * provider.
	 */
	private boolean shareAvailable = false;
	boolean unusedFlag = false;
	/**
	 * Created on the UI thread, so the runnables that onPrepareDialog posts to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Both connections are passed to bindService; playerConnection is also the one that onStop
	 * unbinds.
	 */
	private ServiceConnection playerConnection = new AudioServiceConnection4(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection6(this);
	/**
	 * Started while playback is paused and stopped when playback prepares, plays or stops.
	 */
	PeriodicTask actionProgress = new PeriodicTask(new BlinkTask(this));
	/**
	 * Updates the time counter in the player controls while a track is playing.
	 */
	Runnable timeUpdater = new PlaybackProgressUpdater(this);

	/**
	 * Construct a description of the specified item. The description starts with the item title;
	 * album, artist and year are added comma-delimited in parenthesis if provided. Items that
	 * report {@link AudioItem#hasName()} get their URI appended. Without a title the URI is
	 * used.
	 *
	 * @param item audio item
	 * @return description
	 */
	private String describeItem(AudioItem item) {
		// Worked example: title "Song", album "A", no artist and year "1999" give "Song (A,
		// 1999)"; if hasName() is true, the URI follows after a space. Without a title only the
		// URI is used, and album, artist, year and hasName() are ignored; with neither title nor
		// URI, the empty string is formatted.
		String result = "";
		if (item != null) {
			String itemTitle = item.getTitle();
			if (itemTitle == null || itemTitle.length() <= 0) {
				itemTitle = item.getUri();
				if (itemTitle != null && itemTitle.length() > 0) {
					itemTitle = item.getUri();
				} else {
					itemTitle = "";
				}
			} else {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					String meta = itemTitle + " (";
					if (haveAlbum) {
						meta += album;
						if (haveArtist) {
							meta += ", " + artist;
						}
						if (haveYear) {
							meta += ", " + year;
						}
					} else if (haveArtist) {
						meta += artist;
						if (haveYear) {
							meta += ", " + year;
						}
					} else if (haveYear) {
						meta += year;
					}
					itemTitle = meta + ")";
				}

				if (item.hasName()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += item.getUri();
				}
			}
			result = itemTitle;
		}

		// The result always passes through the listening_to format string, so callers get the full
		// sentence rather than the bare title.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Set the selected track as ringtone, notification or alarm sound by starting
	 * {@link SetRingtoneService} if the SD card is available.
	 *
	 * @param itemPosition item position
	 * @param type 1 for ringtone, 2 for notification sound, 4 for alarm sound
	 */
	private void setTrackAs(int itemPosition, int type) {
		// The checks run in order: external storage mounted, playlist present, index valid, item
		// not live, and, for ringtones only, a telephony-capable device. Each failed check shows a
		// long toast and starts nothing.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem selectedItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(itemPosition)) {
					selectedItem = playlist.getItem(itemPosition);
				}

				if (selectedItem != null) {
					if (selectedItem.getSource().isLive()) {
						CharSequence msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone, and only PHONE_TYPE_NONE
						// blocks, and only for type 1; a device without telephony can therefore
						// still set notification (2) and alarm (4) sounds.
						boolean isPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

						if (!isPhone && type == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The service receives the item, the playlist folder and the type; its
							// outcome comes back as the RINGTONE_SET or ERROR broadcast that
							// SetRingtoneReceiver is registered for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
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
			CharSequence msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Call the {@link Radio28686_PlaylistManager} service to load the list.
	 *
	 * @param maxAge maximum age of saved playlist in milliseconds
	 */
	private void loadPlaylist(long maxAge) {
		// Uses the same file name as savePlaylist and expandPlaylist. The manager answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver reacts to
		// PLAYLIST_NOT_LOADED by expanding the tracks instead.
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28686.PlaylistManager.action.LOAD", null, this, Radio28686_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28686_playlist.json");
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Update the list.
	 *
	 * @param lv list view
	 */
	private void refreshList(ListView lv) {
		if (lv != null) {
			// The adapter is created once and afterwards only given the new playlist, so the list
			// keeps the same adapter across reloads.
			if (getListAdapter() == null) {
				// Creates a PlaylistAdapter instance from the tracks audio items and sets the
				// list activity to use it to populate the list.
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio28686);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the scroll position that saveListPosition stored in the activity's private
			// preferences; both values default to 0, which means the top of the list.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				ListView listView = getListView();
				listView.setSelectionFromTop(index, top);
			}

			// On a fresh start, play the first track if the service is not busy with this
			// playlist.
			if (needsListRestore && playlist != null && audioService != null) {
				boolean uiIsPlaylist = playlist.matches(audioService.getPlaylist());
				// The first track starts when the service is idle, or when it is paused with a
				// different playlist; it is left alone when it is already busy with these same
				// tracks.
				if (audioService.isStopped()
						|| audioService.isPaused() && !uiIsPlaylist) {
					playTrack(0);
				}
				// Cleared even when no track was started, so later reloads never start playback on
				// their own.
				needsListRestore = false;
			}
		}
	}

	/**
	 * Show a toast on top of the current activity. If the toast was previously defined the toast
	 * text will be changed and the toast will be displayed immediately.
	 *
	 * @param text toast text
	 */
	private void showToast(String text) {
		// Null or empty text shows nothing and leaves any visible toast alone.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Apply the playlist mode to this activity's playlist and the service's playlist and store it
	 * in the preferences.
	 *
	 * @param newMode playlist mode
	 * @param text toast text
	 */
	private void setPlaylistMode(PlaylistMode newMode, String text) {
		// The activity's playlist and the service's playlist can be different objects, so both are
		// updated; either one may be null and is then skipped.
		if (playlist != null) {
			playlist.setPlaylistMode(newMode);
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(newMode);
		}
		// Modes are written to a named preferences file shared with setRepeatMode, unlike the list
		// position, which saveListPosition keeps in the activity's own preferences.
		SharedPreferences settings = getSharedPreferences(
				"quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefEditor = settings.edit();
			if (prefEditor != null) {
				prefEditor.putString("PLAYLIST_MODE", newMode.name());
				prefEditor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Apply the repeat mode to the service and this activity's playlist and store it in the
	 * preferences.
	 *
	 * @param newMode repeat mode
	 * @param text toast text
	 */
	private void setRepeatMode(RepeatMode newMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}
		// The repeat box in onClick reads REPEAT_MODE back from this file to choose the next mode,
		// so this write is what moves its cycle forward.
		SharedPreferences settings = getSharedPreferences(
				"quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefEditor = settings.edit();
			if (prefEditor != null) {
				prefEditor.putString("REPEAT_MODE", newMode.name());
				prefEditor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Show or hide the play and pause buttons according to the player state.
	 *
	 * @param isPlaying {@code true} to show the pause button if this playlist is playing,
	 *                  {@code false} to show the play button
	 */
	private void updatePlayButtons(boolean isPlaying) {
		// Exactly one of play and pause ends up visible. Pause shows only while the service is
		// playing and holds this playlist, so playback of another playlist shows play here.
		boolean isMine = false;

		if (isPlaying && isPlayingPlaylist()) {
			isMine = true;
		}

		// Buttons are looked up lazily in case they were not found when onCreate ran.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isMine) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isMine) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Start playing the selected track by starting the audio service.
	 *
	 * @param itemPosition item position to play
	 */
	private void playTrack(int itemPosition) {
		// Precondition: the list adapter must already exist, because getListAdapter() is
		// dereferenced; refreshList creates it.
		if (playlist != null) {
			playlist.setCurrentIndex(itemPosition);
		}
		AudioItem track = (AudioItem) getListAdapter().getItem(itemPosition);
		if (track != null) {
			if (audioService != null) {
				// The service gets this playlist before the play intent so that TRACK_INDEX refers
				// to these tracks; with no service bound, nothing is sent at all.
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", itemPosition);
				startService(intent);
				// Setting the cached title view to null makes the next updateNowPlaying rewrite
				// the title, because it sets the title only while this view is null.
				trackTitleView = null;
				// When not yet bound, it binds with the same play intent; when already bound, the
				// now-playing display is refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Set the current time of the current track.
	 *
	 * @param text formatted current time
	 */
	void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Hand a newly loaded playlist to the service. When the service was playing the same tracks,
	 * the track it is playing stays the current one.
	 *
	 * @param list new playlist
	 */
	private void updateServicePlaylist(Playlist list) {
		// Worked case: the service plays item X from an older instance with the same tracks.
		// sameAs fails and matches succeeds, so X is looked up in the new list by item, then by
		// URI, and made current there. A service playlist with different tracks returns early and
		// is left in place.
		if (audioService != null && list != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();

				// playlist here is the activity field, and both receivers assign it to list before
				// calling this method, so the service's playlist is compared with the new instance
				// itself.
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.matches(list)) {
						return;
					}
					// The service's own index is kept only when it is set and its item is the
					// track the service reports as current; otherwise the current track is
					// searched for in the new list.
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							newIndex = list.indexOf(currentTrack);
							if (newIndex == -1) {
								newIndex = list.indexOf(currentTrack.getUri());
							}
						} else {
							newIndex = -1;
						}
					}
					// A result of -1, or any other out-of-range index, leaves the new list's
					// current index unchanged.
					if (list.isValidIndex(newIndex)) {
						list.setCurrentIndex(newIndex);
					}
				}
				//Update new playlist instance's settings
				list.setPlayerState(audioService.getState());
			}
			// Also reached when the service has no playlist, in which case it simply receives the
			// new one.
			audioService.setPlaylist(list);
			audioService.refresh();
		}
	}

	/**
	 * Set the track title and remember it as the status text.
	 *
	 * @param text track title
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Get the name of a ringtone type.
	 *
	 * @param ringtoneType 1 for ringtone, 2 for notification sound, 4 for alarm sound
	 * @return name of type
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String result = "";

		// Any type other than 1, 2 or 4 throws, including when setTrackAs builds one of its error
		// toasts.
		switch (ringtoneType) {
			case 1:
				result = getString(R.string.ringtone);
				break;

			case 2:
				result = getString(R.string.notification_sound);
				break;

			case 4:
				result = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	/**
	 * Call the {@link Radio28686_PlaylistManager} service to expand the list tracks.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28686.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio28686_PlaylistManager.class);
		String podcastUrl = "Radio28686/radio_playlist_257528_271569_28686";

		// Builds a playlist for the asset folder with the current playlist mode and repeat set to
		// OFF, and publishes it through the manager's static slot before starting the service. The
		// intent carries the ids of the four track arrays, the file name and a
		// save-after-expanding flag; the result returns as PLAYLIST_EXPANDED.
		Playlist list = new PlaylistExpander(this).setFolder(podcastUrl)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
		if (list != null) {
			Radio28686_PlaylistManager.setCurrentPlaylist(list);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio28686_track_files);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio28686_track_titles);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio28686_track_descriptions);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio28686_track_types);
			intent.putExtra(
					"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
					"Radio28686_playlist.json");
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or
			// until onStop hides it.
			showRefreshProgress();
		} else {
			// If the build fails, the playlist already held is shown again.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	final PlaylistMode getPlaylistMode() {
		// Priority order: the activity's playlist, then the service, then SEQUENTIAL when neither
		// exists.
		PlaylistMode result = null;

		if (result == null) {
			if (playlist != null) {
				result = playlist.getPlaylistMode();
			} else if (audioService != null) {
				result = audioService.getPlaylistMode();
			} else {
				result = PlaylistMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Persist the current list position, player state and current track so that they can be
	 * restored if the Activity instance is discarded and recreated.
	 */
	private void saveListPosition() {
		// The first visible row and its top offset (negative when the row is partly scrolled off,
		// for example -20 pixels) are enough for setSelectionFromTop in refreshList to restore the
		// same scroll.
		int index = getListView().getFirstVisiblePosition();
		int top = 0;
		View row = getListView().getChildAt(0);

		if (row != null) {
			top = row.getTop();
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefEditor = settings.edit();
			if (prefEditor != null) {
				prefEditor.putInt("listIndex", index);
				prefEditor.putInt("listTop", top);

				// Player state and current track are written only when a playlist exists;
				// listIndex and listTop are the keys that refreshList reads back.
				if (playlist != null) {
					prefEditor.putString("playerState", playlist.getPlayerState()
							.name());
					prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				prefEditor.commit();
			}
		}
	}

	/**
	 * Tells whether the player is playing this playlist.
	 *
	 * @return {@code true} if service and playlist are not null and the service's playlist has
	 *         the same tracks, {@code false} otherwise
	 */
	final boolean isPlayingPlaylist() {
		// The service receiver and updateNowPlaying check this first, so the screen ignores a
		// service that is busy with another playlist.
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Create a text sharing intent describing what is playing, or the current playlist item if
	 * the service has nothing loaded.
	 *
	 * @return intent
	 */
	private Intent buildShareIntent() {
		String description = "";

		// Sources in priority order: the service's now-playing text, skipped when empty or equal
		// to the no_track placeholder, plus the item's URI when hasName() is true; otherwise the
		// playlist's current item; otherwise the station name.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();

			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				description = getString(R.string.listening_to, trackTitle);
			}

			AudioItem item = audioService.getCurrentItem();

			if (item != null && item.hasName()) {
				if (description.length() > 0) {
					description += " ";
				}

				description += item.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeItem(playlist.getCurrentItem());
			}
		}

		if (description.length() == 0) {
			description = getString(R.string.listening_to, UiHelper.getStationName(this, actionBarStyle));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, description);

		return shareIntent;
	}

	/**
	 * Display an indeterminate progress view in the action bar, or remember to do so once the
	 * refresh action exists.
	 */
	private void showRefreshProgress() {
		// refreshInProgress is cleared once the spinner is actually shown and set while the
		// request waits for the menu item; onCreateOptionsMenu calls back here when it finds the
		// flag set.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Remove the indeterminate progress view from the action bar.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		refreshInProgress = false;
	}

	/**
	 * Update the track title, current time and play buttons from the service if it is playing
	 * this playlist.
	 */
	final void updateNowPlaying() {
		// A position of -1 shows 0:00, and so does having no current track.
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					String time = TimeFormatter.format(position);
					setCurrentTime(time);
				} else {
					setCurrentTime("0:00");
				}

				// Schedules timeUpdater one second later; it is posted on currentTimeView, which
				// setCurrentTime has just looked up.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(timeUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Save the current playlist for use on app restart.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("quavonix.croatia.radio.ws.Radio28686.PlaylistManager.action.SAVE", null, this, Radio28686_PlaylistManager.class);
		saveIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28686_playlist.json");
		// The playlist travels through the static slot, so it has to be set before startService is
		// called; the manager answers with PLAYLIST_SAVED.
		Radio28686_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Reads a flag that is always set; the service connection reads it as a bare statement.
	 *
	 * @return {@code true}
	 */
	static boolean syncUiState() {
		return true;
	}

	/**
	 * Reads a flag that is never set; the connections read it as a bare statement.
	 *
	 * @return {@code false}
	 */
	static boolean getCurrentIndex() {
		return false;
	}

	/**
	 * Start blinking the current time, as for a paused player.
	 *
	 * @param radio activity
	 */
	static void resumeIfPaused(Radio28686 radio) {
		if (radio.actionProgress != null) {
			radio.actionProgress.start();
		}
	}

	/**
	 * Play the first track once the service is bound on a fresh start.
	 *
	 * @param radio activity
	 */
	static void restoreListPosition(Radio28686 radio) {
		radio.playTrack(0);
	}

	/**
	 * Mark the fresh-start restore as done.
	 *
	 * @param radio activity
	 */
	static void restorePlaybackState(Radio28686 radio) {
		radio.needsListRestore = false;
	}

	/**
	 * Forget the cache job when the cache service goes away.
	 *
	 * @param radio activity
	 */
	static void onCacheLost(Radio28686 radio) {
		radio.pendingTask = null;
	}

	/**
	 * Forget the item whose track info was being fetched.
	 */
	final void clearTrackInfo() {
		gettingTrackInfo = null;
	}

	/**
	 * Start the track info dialog scrolled to the top.
	 */
	final void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Forget the track info task once it has finished or been cancelled.
	 */
	final void prepareTrackInfo() {
		loadTask = null;
	}

	/**
	 * Tells whether a cached file exists for the URI.
	 *
	 * @param uri item URI
	 * @return {@code false} if the cache service is not bound or the URI is empty
	 */
	final boolean isItemInUse(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachedPath(uri)).exists();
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
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands this playlist to the service and starts from its current index, or from 0
			// when there is no playlist, with the same player type 3 that onStart sends.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
				// Previous and next go to the service only while it plays this playlist; otherwise
				// only the current index moves and the list is redrawn, and no playback starts.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// counts as on.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");

				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				SharedPreferences repeatSettings = getSharedPreferences(
						"quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
				// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from
				// the stored name; for example, a stored ONE_TRACK becomes ALL_TRACKS with the
				// repeating_all_songs toast. A stored name that is not a RepeatMode constant makes
				// valueOf throw.
				RepeatMode won = RepeatMode.valueOf(repeatSettings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (won) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		// Item ids are list positions, and adding listOffset turns them into playlist indexes; the
		// group id selects the action. An id of -1 or an unknown group goes to the superclass.
		int menuItemIndex = item.getItemId();

		if (menuItemIndex != -1) {
			handled = true;
			menuItemIndex += listOffset;
			switch (item.getGroupId()) {
				case 1:
					// Groups 1, 2 and 3 map to ringtone types 1, 2 and 4, and each acts only while
					// its flag is still set.
					if (ringtoneEnabled) {
						setTrackAs(menuItemIndex, 1);
					}
					break;

				case 2:
					if (notificationSoundEnabled) {
						setTrackAs(menuItemIndex, 2);
					}
					break;

				case 3:
					if (alarmSoundEnabled) {
						setTrackAs(menuItemIndex, 4);
					}
					break;

				// Share builds its text with describeItem from the pressed item, not from the
				// track that is playing.
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(menuItemIndex);

							if (selectedItem != null) {
								String description = describeItem(selectedItem);

								if (description.length() == 0) {
									description = getString(R.string.listening_to, UiHelper.getStationName(this, actionBarStyle));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case 6:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(menuItemIndex);

						if (item1 != null) {
							item1.getSource().isLive();
							// The item is stored before showDialog(3) because onPrepareDialog
							// reads it to start the fetch.
							gettingTrackInfo = item1;
							showDialog(3);
						}
					}
					break;

				// Groups 11 and 12 download a downloadable, non-live item and differ only in the
				// last download argument and the AUTOPLAY extra. When the cache service is not
				// bound, the request is sent as a DOWNLOAD intent instead.
				case 11:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(menuItemIndex);

						if (selectedItem != null && selectedItem.isDownloadable()) {
							if (!selectedItem.getSource().isLive()) {
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.getUri(), false, true);
								} else {
									Intent intent1 = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
											AudioCacheService.class);
									intent1.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", selectedItem.getUri());
									intent1.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
									startService(intent1);
								}
							}
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(menuItemIndex);

						if (selectedItem != null && selectedItem.isDownloadable()) {
							if (!selectedItem.getSource().isLive()) {
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.getUri(), false, false);
								} else {
									Intent intent1 = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
											AudioCacheService.class);
									intent1.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", selectedItem.getUri());
									intent1.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
									startService(intent1);
								}
							}
						}
					}
					break;

				// Cancelling requires the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem selectedItem = playlist.getItem(menuItemIndex);
							if (selectedItem != null) {
								audioCacheService.cancelDownload(selectedItem.getUri());
							}
						}
					}
					break;

				// Groups 14 and 15 both play the pressed item.
				case 14:
					playTrack(menuItemIndex);
					break;

				case 15:
					playTrack(menuItemIndex);
					break;

				// Pause (16) and stop (17) act only when the pressed row is the current track of
				// the playlist the service holds.
				case 16:
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
								audioService.refresh();
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
						}
					}
					break;

				case 17:
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
								audioService.refresh();
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}
						}
					}
					break;

				// Group 18 stores position 0 for the item's URI; for the current track of the
				// service's playlist, the service's position is reset as well. The list is redrawn
				// only if something changed, which for other items requires the cache service.
				case 18:
					if (audioService != null) {
						if (playlist != null) {
							boolean isPlaylist = playlist.matches(audioService.getPlaylist());
							boolean canSeekCurrent = isPlaylist && playlist.isCurrentIndex(menuItemIndex);
							boolean posChanged = false;
							if (canSeekCurrent) {
								audioService.refresh();
								audioService.setAutoPlay(false);
								audioService.resetPosition();
								if (audioCacheService != null) {
									audioCacheService.putInt(playlist.getUri(menuItemIndex), 0);
								}
								posChanged = true;
							} else {
								if (audioCacheService != null) {
									audioCacheService.putInt(playlist.getUri(menuItemIndex), 0);
									posChanged = true;
								}
							}

							if (posChanged) {
								BaseAdapter adapter = (BaseAdapter) getListAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;

				// Delete goes to the bound cache service, or is sent as a DELETE intent when that
				// service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(menuItemIndex);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(selectedItem.getUri());
							} else {
								Intent intent1 = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(),
										AudioCacheService.class);
								intent1.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", selectedItem.getUri());
								startService(intent1);
							}
						}
					}
					break;

				default:
					handled = false;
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

		// Inflate the player control panel and color its track title.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated layout keeps its own id instead of taking the stub's
			// id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
				if (titleView != null) {
					// A color string that ColorParser rejects leaves the default text color.
					try {
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException iae) {
					}
				}
			}
		}

		// Find members for the player buttons.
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

		if (actionBarStyle == -1) {
			actionBarStyle = UiHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			int styleButtons = styler.resolve(this, "button_grid");

			UiHelper.setupActionBar(actionBar, false, styleButtons);

			UiHelper.setActionBarTheme(actionBar, actionBarStyle);
		}

		// Register the list for a context menu.
		ListView lv = getListView();
		registerForContextMenu(lv);

		// Restore instance properties.
		boolean showingBeforeRestart = false;

		View background = findViewById(R.id.background_frosting);
		if (background != null) {
			// Semi-transparent dark grey (0x7F333333).
			background.setBackgroundColor(2134061875);
		}

		if (savedInstanceState != null) {
			// A pending fetch counts as showing too, and onCreate then loads the playlist with a
			// maximum age of 0.
			showingBeforeRestart = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingBeforeRestart;

			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				showingBeforeRestart = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState
					.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// The list is restored only on a fresh start.
		needsListRestore = savedInstanceState == null;
		// When the manager is idle, an expandable list is loaded from the saved file with a
		// maximum age of 86400000 ms (24 hours), or 0 when track info was showing. A list that is
		// not expandable is built from the resource arrays and shown at once.
		if (!Radio28686_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio28686_track_types, R.array.Radio28686_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 86400000L;
				if (showingTrackInfo || showingBeforeRestart) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				playlist = new PlaylistExpander(this).setFolder("Radio28686/radio_playlist_257528_271569_28686").setTracks(this,
						R.array.Radio28686_track_files, R.array.Radio28686_track_titles,
						R.array.Radio28686_track_descriptions, R.array.Radio28686_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				refreshList(lv);
			}

		} else {
			// While the manager is busy, no new request is sent; only expandability is recomputed
			// on a fresh start, and the spinner is shown if the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio28686_track_types, R.array.Radio28686_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio28686_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsFacade.showInterstitial(this);

		AppInitializer.initialize(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// The menu item id is the raw list position, and onContextItemSelected adds listOffset
		// again. Track info appears only when the item exists; the other entries follow their
		// enable flags.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int selectedItemPos = acmi.position + listOffset;

		if (playlist != null && playlist.isValidIndex(selectedItemPos)) {

			// Create the context menu to allow track info, set as ringtone, set as notification
			// sound, set as alarm sound, or share.
			AudioItem selectedItem = playlist.getItem(selectedItemPos);

			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.getTitle());
				menu.add(6, acmi.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				menu.add(1, acmi.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				menu.add(2, acmi.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				menu.add(3, acmi.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, acmi.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Id 0 is the about dialog. Id 2 is the track info dialog, whose fields onPrepareDialog
		// fills each time it opens. Id 3 is the cancelable progress dialog, whose onPrepareDialog
		// starts the info fetch.
		switch (id) {
			case 0:
				dialog = AboutDialogs.create2(this);
				break;

			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new ClickDismissListener2(this))
						.setOnCancelListener(new CancelResetListener(this)).create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new CancelLoadListener(this));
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
		if (!shareAvailable) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareProvider.a("share_history.xml");
				shareProvider.a(buildShareIntent());
			}
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// Without needRefreshAction, the refresh item is removed and refreshMenuItem set to null,
		// so spinner calls only record the request.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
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
		// Stops the pause blink, cancels any running info fetch, and drops the service reference
		// and the album art drawables.
		actionProgress.stop();

		AudioService state = audioService;

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;

		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listview, View row, int position, long id) {
		// A row click plays that track; a negative index after the offset is ignored.
		int itemPos = position + listOffset;
		if (itemPos >= 0) {
			playTrack(itemPos);
		}
		super.onListItemClick(listview, row, position, id);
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

			// Refresh saves the scroll position first, because the reloaded list restores it in
			// refreshList.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;

			case R.id.share:
				Intent shareIntent = buildShareIntent();
				startActivity(shareIntent);
				handled = true;
				break;

			// The shuffle items leave handled false, so they also reach UiHelper.handleOptionsItem
			// and the superclass.
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;

			// The repeat items count as handled only when a playlist exists; otherwise they fall
			// through.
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
					AudioService state = audioService;
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
		}

		if (!handled) {
			handled = UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();

		// The list position is saved on every pause, so a later fresh start can scroll back to it.
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each info field shows its heading, divider line and text only when its value is
		// non-empty, and otherwise hides all three, so no empty heading is left. The title always
		// shows, with track_has_no_title as its fallback.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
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

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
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

				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}

					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}

					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied by ScrollToPositionTask, which is
						// posted to the scroll view so that it runs on a later pass of the UI
						// thread.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToPositionTask(this, scrollView));
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}

					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}

					if (descText != null) {
						descText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live items are fetched through UrlLoadTask, asset items read metadata from the asset
			// file, and other items use StreamLoadTask; the running task is kept in loadTask so it
			// can be cancelled.
			AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.getSource().isLive()) {
					gettingTrackInfo = item;
					LoadCallback2 callback = new LoadCallback2(this, item);
					UrlLoadTask urlLoadTask = new UrlLoadTask(callback);
					loadTask = urlLoadTask;
					urlLoadTask.execute(item.getUri());
				} else {
					gettingTrackInfo = item;
					TrackInfoLoadedHandler callback = new TrackInfoLoadedHandler(this, item);

					if (item.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(callback);
						loadTask = metadataTask;

						try {
							String name = item.getUri();
							// Example: folder "Radio28686/radio_playlist_257528_271569_28686" and
							// URI "a.mp3" open
							// "Radio28686/radio_playlist_257528_271569_28686/a.mp3"; an empty or
							// missing folder opens the URI as it is.
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								name = folder + '/' + name;
							}
							metadataTask.execute(getAssets().openFd(name));
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch is dropped and PlayItemTask
							// is posted for the item instead.
							e.printStackTrace();
							loadTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new PlayItemTask(this, item));
							}
						}
					} else {
						StreamLoadTask streamLoadTask = new StreamLoadTask(callback);
						loadTask = streamLoadTask;
						streamLoadTask.execute(item.getUri());
					}
				}
			} else {
				// With no item to fetch, an error task is posted instead.
				if (handler != null) {
					handler.post(new ShowTrackInfoErrorTask(this));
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

			// Status EXPANDED starts a new expansion, and SAVED starts a reload that accepts a
			// file up to 86400000 ms (24 hours) old; any other status does nothing.
			PlaylistStatus status = Radio28686_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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
		// Restore list state as late as possible, after the call to Activity.onRestoreInstanceState
		// is finished.
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);

			// Release the Parcelable after it has been used.
			listState = null;
		}
		AdsFacade.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Set here and cleared again in the next onPause.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the list state and the track info dialog state.
		super.onSaveInstanceState(outState);

		// The keys written here are the ones that onCreate and onRestoreInstanceState read back.
		// The scroll offset is stored only while the info dialog is showing; otherwise
		// TrackInfoScrollY is omitted and onCreate reads 0.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				refreshInProgress);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		AdsFacade.dismissAd(this);
		UiHelper.updateActionBar(getSupportActionBar(), actionBarStyle);
		sourceType = PodcastPreferences.getPlayerType(this);

		// Binds only when the activity is neither bound nor already binding; the START intent
		// carries player type 3.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("quavonix.croatia.radio.ws.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered as not exported, so only broadcasts from this app reach them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.Radio28686.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28686.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28686.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}

		// When no service has connected yet, this does nothing.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio28686_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		// Unbinding clears both flags so that the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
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

		// Dropping the cached views makes the next setTrackTitle call and the next Stopped
		// broadcast look them up again.
		trackTitleView = null;
		seekBar = null;

		//Remove indeterminate spinner
		hideRefreshProgress();

		AdsFacade.stop();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService state = audioService;
	}

	/**
	 * Receiver for offline track events.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio28686 activity;
		@Override
		public void onReceive(Context context, Intent intent) {
			Radio28686 theActivity = activity;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Radio28686 activity;

		public AudioServiceReceiver(Radio28686 theActivity) {
			super();
			activity = theActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only react while the service is playing this activity's playlist.
			if (activity.isPlayingPlaylist()) {
				if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
					intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);

					// A missing or unknown STATE extra makes valueOf throw. Preparing and Playing
					// stop the pause blink and make the time visible again, and Paused starts the
					// blink.
					switch (PlayerState.valueOf(state)) {
						case Preparing:
							if (activity.audioService != null) {
								activity.setTrackTitle(activity.audioService.getNowPlayingText());
							}
							activity.updatePlayButtons(true);
							if (activity.actionProgress != null) {
								if (activity.currentTimeView != null) {
									activity.actionProgress.stop();
									activity.currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (activity.seekBar != null) {
								activity.seekBar.setProgress(0);
							}
							activity.setCurrentTime("0:00");
							break;
						case Stopped:
							if (activity.seekBar == null) {
								activity.seekBar =
										(SeekBar) activity.findViewById(R.id.seekbar);
							}

							if (activity.seekBar != null) {
								activity.seekBar.setProgress(0);
							}
							activity.setCurrentTime("0:00");
							activity.updatePlayButtons(false);
							if (activity.actionProgress != null && activity.currentTimeView != null) {
								activity.actionProgress.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
							// Stopped clears the title unless it is null or already the no_track
							// placeholder.
							if (activity.statusText == null
									|| activity.statusText.equals(activity.getString(R.string.no_track))) {
							} else {
								activity.setTrackTitle("");
							}
							break;
						case Playing:
							activity.updateNowPlaying();
							activity.updatePlayButtons(true);
							if (activity.actionProgress != null) {
								if (activity.currentTimeView != null) {
									activity.actionProgress.stop();
									activity.currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						case Paused:
							activity.updatePlayButtons(false);
							if (activity.actionProgress != null) {
								activity.actionProgress.start();
							}
							break;
						default:
							break;
					}

					// The list is redrawn after every state change so that its rows can show the
					// new state.
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
					// Without a seek bar, only the time text follows the position.
					if (activity.seekBar != null) {
						int seekPosition = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);

						activity.seekBar.setProgress(seekPosition);
						activity.setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);

						activity.setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
						action)) {
					String session = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");

					String text = session;
					// Worked cases: empty text shows the no_track placeholder; a real text that
					// arrives while the service is Stopped and a real title is still shown blanks
					// the title instead.
					if (text == null || text.length() == 0) {
						text = activity.getString(R.string.no_track);
					} else {
						if (activity.audioService != null &&
								activity.audioService.getState() ==
										PlayerState.Stopped &&
								activity.statusText != null &&
								!activity.statusText.equals(
										activity.getString(R.string.no_track))) {
							text = "";
						}
					}

					activity.setTrackTitle(text);
				} else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do for a track change.
				} else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
					// Show the error message as track title
					String errorMessage = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						activity.setTrackTitle(errorMessage);
					}

				}
			}
		}
	}

	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Radio28686 activity;

		public PlaylistManagerReceiver(Radio28686 audioActivity) {
			super();
			activity = audioActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("quavonix.croatia.radio.ws.Radio28686.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before activity.playlist is replaced, so it tells whether the service
				// held no playlist or the old playlist's tracks. The playlist mode is likewise
				// read from the old playlist and carried over, while repeat is reset to OFF.
				boolean isAssignedPlaylist = activity.audioService != null
						&& (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().matches(activity.playlist));

				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = activity.getPlaylistMode();

				Playlist list = Radio28686_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					//Assign the playlist and update playlist settings
					activity.playlist = list;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);

					// updateServicePlaylist may already have handed the list to the service; the
					// isAssignedPlaylist step hands it over again only when the service held no
					// playlist or this activity's tracks.
					activity.updateServicePlaylist(activity.playlist);

					activity.refreshList(activity.getListView());
					// A loaded list is saved straight back through the manager.
					activity.savePlaylist();

					if (isAssignedPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

					activity.updateNowPlaying();

					// A service paused on this playlist restarts the time blink.
					if (activity.audioService != null) {
						if (activity.isPlayingPlaylist()) {
							if (activity.audioService.getState() ==
									PlayerState.Paused) {
								if (activity.actionProgress != null) {
									activity.actionProgress.start();
								}
							}
						}
					}
				}
			} else if ("quavonix.croatia.radio.ws.Radio28686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//No saved playlist was loaded, so expand it
				activity.expandPlaylist();
			} else if ("quavonix.croatia.radio.ws.Radio28686.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion is handled like a load, except that the list is not saved here, since
				// the expand request carries the save flag, and the spinner is always hidden.
				boolean isAssignedPlaylist = activity.audioService != null
						&& (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().matches(activity.playlist));

				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = activity.getPlaylistMode();

				Playlist list = Radio28686_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					//Assign the playlist and update playlist settings
					activity.playlist = list;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);

					activity.updateServicePlaylist(activity.playlist);

					activity.refreshList(activity.getListView());

					if (isAssignedPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				activity.hideRefreshProgress();
			} else if ("quavonix.croatia.radio.ws.Radio28686.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("quavonix.croatia.radio.ws.Radio28686.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on, by hiding the spinner; other statuses are
				// ignored, and a missing status skips the switch.
				String status = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							activity.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Radio28686 activity;

		public SetRingtoneReceiver(Radio28686 audioActivity) {
			super();
			activity = audioActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
