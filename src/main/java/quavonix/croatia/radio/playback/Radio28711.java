/*
 * A list activity that shows the station playlist, drives the audio service through start-service
 * intents, and mirrors its state through broadcast receivers registered in onStart and
 * unregistered in onStop. The playlist is either built in place from resource arrays or produced
 * by Radio28711_PlaylistManager. The manager loads a saved JSON file or expands the resource
 * tracks, then hands the result back through its static current-playlist slot and a broadcast.
 * Shuffle and repeat choices go to shared preferences, while list scroll position and player state
 * go to the activity's own preferences in onPause. Context-menu actions map list positions to
 * playlist indexes through listOffset. Dialogs 2 and 3 share the trackInfo fields, which
 * onSaveInstanceState stores and onCreate restores.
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

public class Radio28711 extends SherlockListActivity implements View.OnClickListener {
	private static boolean active = true;
	/**
	 * Null whenever no service is attached, including after onDestroy. Callers check it before
	 * use, except where isPlayingThisPlaylist has already proved it non-null.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	private static ActionBarStyler styleHelper = new ActionBarStyler();
	/**
	 * Playlist behind the list view; the playlist-manager receiver replaces it wholesale, and it
	 * may be null until the first load completes.
	 */
	Playlist playlist;	
	/**
	 * True when the resource track arrays must go through the playlist manager. It decides between
	 * loading asynchronously and building in place, and whether onStop saves and onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfig;
	/**
	 * List view state saved in onSaveInstanceState and restored once in onResume, which then
	 * clears it.
	 */
	private Parcelable listState;
	/**
	 * True only when onCreate had no saved state; updateListAdapter consumes it so track 0
	 * auto-plays at most once per launch.
	 */
	boolean refreshOnResume;
	private Cancelable playlistTask;
	
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;	
	
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item exists, so onCreateOptionsMenu
	 * can replay it; it is also saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	
	private TextView trackTitleView;
	private ImageView backgroundView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Looked up lazily by setCurrentTimeText; also used as the host that posts progressUpdater.
	 */
	TextView currentTimeView;	
	
	/**
	 * Assigned lazily by the audio-service receiver; onStop resets it to null so the next lookup
	 * finds the current view.
	 */
	SeekBar seekBar;
	Cancelable pendingTask;
	
	/**
	 * Together with bindRequested, keeps onStart and playTrack from binding twice; onStop clears
	 * both after unbinding.
	 */
	boolean serviceBound;
	private boolean bindRequested;
	private Radio28711$AudioServiceReceiver audioServiceReceiver;
	private Radio28711$SetRingtoneReceiver setRingtoneReceiver;	
	private Radio28711$PlaylistManagerReceiver playlistManagerReceiver;
	private Toast statusToast;
	private View trackInfoView;

	AudioCache pendingPlaylistAction;	
	boolean showingTrackInfo;
	boolean playlistLoaded;
	
	/**
	 * Metadata for the track-info dialog. Here it is only assigned on restore, written by
	 * onSaveInstanceState, and read by onPrepareDialog for dialog 2.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Created on the thread that constructs the activity; onPrepareDialog posts its error
	 * runnables through it instead of running them inline.
	 */
	private final Handler handler = new Handler();
	boolean hasPendingRestore;
	/**
	 * Added to list positions to get playlist indexes; nothing in this class assigns it, so it
	 * stays 0 here.
	 */
	private int listOffset;
	/**
	 * Last title passed to setTrackTitle, saved as StatusText and compared with the no_track
	 * string by the receivers.
	 */
	String trackTitle;
	private boolean shareMenuShown;
	
	/**
	 * Started when playback pauses on this playlist, stopped in the other states and in onDestroy.
	 */
	PeriodicTask progressHelper;
	/**
	 * Posted one second after updatePlaybackUi whenever the service is playing.
	 */
	Runnable progressUpdater;
	
	/**
	 * -1 marks the value as unset until onCreate replaces it with UiHelper.getThemeId. It then
	 * selects the action-bar theme and the station name used in share text.
	 */
	int trackIndexOffset;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode;
		
	private ServiceConnection audioServiceConnection = new PlayerServiceConnectionAlt(this);
	private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection28711(this);
	
	/**
	 * Of the four context-menu actions, only share starts enabled. Nothing in this class turns the
	 * other three on, so onCreateContextMenu adds no ringtone, notification or alarm entries.
	 */
	public Radio28711() {
		trackIndexOffset = -1;
		playerMode = PlayerType.STREAM;
		serviceBound = false;
		bindRequested = false;
		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;
		shareAllowed = true;
		progressHelper = new PeriodicTask(new ProgressTick(this));
		progressUpdater = new ProgressUpdater28711(this);
		statusToast = null;
	}
	
	/**
	 * Builds share text for one item and always wraps it in the listening_to string. Example:
	 * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". If hasName is true,
	 * a space and the URI follow. An empty title falls back to the URI alone, and an empty URI
	 * falls back to an empty string.
	 */
	private String describeItem(AudioItem item) {
		String str = "";
		
		if (item != null) {
			str = item.getTitle();
			if (str == null || str.length() <= 0) {
				str = item.getUri();
				if (str == null || str.length() <= 0) {
					str = "";
				}
				else {
					str = item.getUri();
				}
			}
			else {
				// The variable named genre holds the item's year.
				String artist = item.getArtist();
				String album = item.getAlbum();
				String genre = item.getYear();
				boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
				boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
				boolean hasGenre = (genre != null && genre.length() > 0) ? true : false;
				
				// Only the present parts go inside the parentheses, joined by ", ", so an item
				// with just an album yields "Title (Album)".
				if (hasArtist || hasAlbum || hasGenre) {
					str += " (";
					
					if (hasArtist) {
						str += artist;
						
						if (hasAlbum) {
							str += ", " + album;
						}
						if (hasGenre) {
							str += ", " + genre;
						}
					}
					else if (hasAlbum) {
						str += album;
					
						if (hasGenre) {
							str += ", " + genre;
						}
					}
					else if (hasGenre) {
						str += genre;
					}

					str += ")";
				}

				if (item.hasName()) {
					if (str.length() > 0) {
						str += " ";
					}

					str += item.getUri();
				}
			}
		}

		return getString(R.string.listening_to, str);
	}
	
	/**
	 * Every failure path ends in a long toast. The checks run in order: external storage mounted,
	 * playlist present, index valid, and item not a live stream. Only then is SetRingtoneService
	 * started with the item, folder and type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null) {
					if (item.getSource().isLive()) {
						String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(Radio28711.this, msg, Toast.LENGTH_LONG).show();
					}
					else {
						boolean hasPhone = true;
						TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						
						// Without a telephony service hasPhone stays true. A device whose phone
						// type is NONE is refused only TYPE_RINGTONE; notification and alarm
						// sounds are still allowed.
						if (telephony != null) {
							hasPhone = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ? true : false;
						}
						
						if (hasPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(Radio28711.this, SetRingtoneService.class);
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(Radio28711.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(Radio28711.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Radio28711.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(Radio28711.this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asynchronous: nothing is returned here, and the activity reacts to the manager's LOADED or
	 * NOT_LOADED broadcast. maxAge is in milliseconds; callers pass 0 or 86400000, which is 24
	 * hours.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.action.LOAD", null, Radio28711.this, Radio28711_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28711_playlist.json");
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Creates the PlaylistAdapter on first use and later only swaps its playlist, so the list
	 * keeps one adapter for the activity's lifetime. A null list view makes the whole method a
	 * no-op.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(Radio28711.this, playlist, R.layout.audio_list_row_radio28711);
				setListAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the first visible row and its pixel offset written by savePlaylistPosition;
			// with nothing saved, both default to 0 and the list shows its top.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if(prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			// Auto-starts track 0 only once, on a fresh launch (refreshOnResume), and only when
			// the service is stopped or is paused on some other playlist.
			if (refreshOnResume && playlist != null && audioService != null) {
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
	
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !isThisPlaylist).
				if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
					playTrack(0);
				}
				
				// Cleared whether or not playback started, so later adapter updates never
				// auto-play.
				refreshOnResume = false;
			}
		}
	}
	
	/**
	 * Reuses one Toast, so a new message replaces the text of the one on screen instead of
	 * queueing another toast. Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {		
			if (statusToast == null) {
				statusToast = Toast.makeText(Radio28711.this, "", Toast.LENGTH_SHORT);
			}
			
			if (statusToast != null) {
				statusToast.setText(msg);
				statusToast.show();
			}
		}
	}
	
	/**
	 * Applies the order to both the activity's playlist and the service's playlist, then stores
	 * its name under PLAYLIST_MODE. commit writes synchronously before the toast is shown.
	 */
	private void setPlaylistOrder(PlaylistMode order, String successMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(order);
		}

		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (currentPlaylist != null) {
			currentPlaylist.setPlaylistMode(order);
		}

		SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);

		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (successMessage != null && successMessage.length() > 0) {
			showToast(successMessage);
		}
	}
	
	/**
	 * Same pattern as setPlaylistOrder. The stored REPEAT_MODE name is what the repeat indicator
	 * in onClick reads back to choose the next mode.
	 */
	private void setRepeatMode(RepeatMode mode, String successMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);

		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (successMessage != null && successMessage.length() > 0) {
			showToast(successMessage);
		}
	}
	
	/**
	 * The buttons show "playing" only if the service is playing this activity's playlist. Example:
	 * playing=true while the service plays another playlist still shows the play button and hides
	 * pause.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean isThisPlaylist = playing ? isPlayingThisPlaylist() : false;
		playing = (playing && isThisPlaylist) ? true : false;
		
		if (playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * False without a cache service or with a null or empty URI; otherwise true only if a file
	 * exists at the cached path.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getCachedPath(uri)).exists();
	}
		
	/**
	 * Expects the list adapter to be set already, because the item is read from it. The index is
	 * first made current in the local playlist and then sent to the service as TRACK_INDEX.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = (AudioItem)getListAdapter().getItem(index);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio28711.this, audioService.getClass());
			intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next updatePlaybackUi look it up again and
			// set the service's now-playing text, since that method sets the title only when this
			// field is null.
			trackTitleView = null;
			
			// The play intent doubles as the bind intent when no binding exists yet; once bound,
			// the UI is refreshed immediately.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}
	
	void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = ((TextView)findViewById(R.id.time_current));
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}
	
	/**
	 * Accepts only the three RingtoneManager types used by the context menu; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);				
			}
		}
		
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	
	/**
	 * The text is stored even when the view is missing, so onSaveInstanceState still saves it as
	 * StatusText.
	 */
	void setTrackTitle(String title) {
		trackTitle = title;

		if (trackTitleView == null) {
			trackTitleView = ((TextView)findViewById(R.id.track_title));
		}
		
		if (trackTitleView != null) {			
			trackTitleView.setText(title);
		}
	}	
	
	/**
	 * Builds a playlist shell without calling setTracks, unlike onCreate; the four resource-array
	 * ids travel in the intent instead. The shell is placed in the manager's static slot before
	 * the service starts, and the spinner stays up until EXPANDED or ERROR_EXPANDING arrives.
	 */
	final void expandPlaylist() {
		String callerId = getClass().getName();
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28711_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist pl = expander.setFolder("Radio28711/radio_playlist_257528_271569_28711").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistOrder()).setRepeatMode(RepeatMode.OFF).setOwner(callerId).build();
		
		if (pl != null) {
			Radio28711_PlaylistManager.setCurrentPlaylist(pl);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28711_track_files);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28711_track_titles);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28711_track_descriptions);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28711_track_types);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28711_playlist.json");
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else {				
			// When the builder returns null, the list is redrawn with whatever playlist the
			// activity already has.
			Toast.makeText(Radio28711.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView listView = getListView();
			updateListAdapter(listView);
		}
	}
	
	/**
	 * Takes the order from the local playlist, then from the service, and falls back to
	 * SEQUENTIAL when neither is available.
	 */
	final PlaylistMode getPlaylistOrder() {
		PlaylistMode order = null;
		
		if (order == null) {
			if (playlist != null) {
				order = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				order = audioService.getPlaylistMode();
			}
			else {
				order = PlaylistMode.SEQUENTIAL;
			}
		}
		
		return order;
	}
	
	/**
	 * Stores the scroll position that updateListAdapter restores. Example: first visible row 12
	 * whose top sits 30 pixels above the list gives listIndex 12 and listTop -30, which
	 * setSelectionFromTop reproduces. An empty list stores top 0.
	 */
	private void savePlaylistPosition() {
		int index = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int top = (topView == null) ? 0 : topView.getTop();
				
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
				editor.putInt("listIndex", index);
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
	 * False when either the service or the local playlist is missing; otherwise the result of
	 * matches.
	 */
	final boolean isPlayingThisPlaylist() {
		boolean isThisPlaylist = false;

		if (audioService != null && playlist != null) {
			Playlist otherPlaylist = audioService.getPlaylist();
			isThisPlaylist = playlist.matches(otherPlaylist);
		}

		return isThisPlaylist;
	}
	
	/**
	 * Picks the share text in priority order. First comes the service's now-playing text, unless
	 * it is the no_track string, plus the current item's URI when it has a name. Next, when the
	 * service has no current track, the local playlist's current item through describeItem. Last,
	 * the station name for trackIndexOffset.
	 */
	private Intent createShareIntent() {
		String message = "";
		
		if (audioService != null && audioService.hasCurrentTrack()) {
			String track = audioService.getNowPlayingText();
			
			if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, track);
			}
			
			AudioItem currentItem = audioService.getCurrentItem();
			
			if (currentItem != null && currentItem.hasName()) {
				if (message.length() > 0) {
					message += " ";
				}

				message += currentItem.getUri();
			}
		}
		else if (playlist != null) {
			if (playlist.getCurrentIndex() != -1) {
				AudioItem item = playlist.getCurrentItem();
				message = describeItem(item);
			}
		}
		
		// Reached with an empty message when the service's only text was no_track, or when no
		// current item exists.
		if (message.length() == 0) {
			String source = UiHelper.getStationName(this, trackIndexOffset);
			message = getString(R.string.listening_to, source);
		}

		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);

		return intent;
	}	
	
	/**
	 * If the refresh item exists, it shows the indeterminate spinner and the pending flag is
	 * cleared. Otherwise the request is recorded so onCreateOptionsMenu can replay it once the
	 * item is created.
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
	
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		refreshInProgress = false;
	}
	
	/**
	 * Does nothing unless the service is playing this activity's playlist. A position of -1, or no
	 * current track, shows 0:00.
	 */
	final void updatePlaybackUi() {
		boolean hasTrack = false;

		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is taken from the service only when the title view was cleared, as
				// playTrack and onStop do, so a title set by a receiver is not overwritten here.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				hasTrack = true;				
				int pos = audioService.getPosition();
				
				if (pos != -1) {					
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else {
					setCurrentTimeText("0:00");
				}
				
				// Schedules progressUpdater one second later only while playing, and only if the
				// time view was found.
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			
			if (!hasTrack) {
				setCurrentTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Publishes the activity's playlist in the manager's static slot before sending SAVE with the
	 * same JSON filename used for loading.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.action.SAVE", null, this, Radio28711_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28711_playlist.json");
		Radio28711_PlaylistManager.setCurrentPlaylist(playlist);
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

	/**
	 * Play always hands the service the local playlist first, starting from its current index or
	 * from 0 when there is no playlist. Prev and next go to the service only while it plays this
	 * playlist; otherwise they move the local index and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			if (id == R.id.play) {
				boolean hasAudioService = (audioService != null);

				if (hasAudioService) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio28711.this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", trackIndex);
					// Sends the same PLAYER_TYPE value 3 that onStart puts on its bind intent.
					intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio28711.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio28711.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Radio28711.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();

					BaseAdapter adapter = (BaseAdapter)getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Radio28711.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Radio28711.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);

					BaseAdapter adapter = (BaseAdapter)getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Radio28711.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}			
			else if (id == R.id.indicator_shuffle_box) {
				// Any order other than SEQUENTIAL switches back to SEQUENTIAL, so the indicator
				// toggles between two modes.
				if (getPlaylistOrder() == PlaylistMode.SEQUENTIAL) {
					setPlaylistOrder(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else {
					setPlaylistOrder(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// The current mode is read back from the value setRepeatMode stores.
				SharedPreferences repeatPrefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With nothing stored, OFF
				// is assumed and the first tap selects ONE_TRACK.
				RepeatMode repeatMode = RepeatMode.valueOf(repeatPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

				switch (repeatMode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}								
			}
		}
	}

	/**
	 * Item ids are list positions, as added by onCreateContextMenu, and listOffset turns them into
	 * playlist indexes. Each handled group returns true even when its permission flag blocks the
	 * action, so the selection does not reach super.
	 */
	@Override	
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int groupId = item.getGroupId();
		int itemId = item.getItemId();
		boolean result = false;

		if (itemId != -1) {
			int index = listOffset + itemId;
			
			switch (groupId) {
				case 1: {
					if (ringtoneAllowed) {
						setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					result = true;
					break;
				}
				case 2: {
					if (notificationAllowed) {
						setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					result = true;
					break;
				}
				case 3: {
					if (alarmAllowed) {
						setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					result = true;
					break;
				}
				// Builds share text for the selected item through describeItem, falling back to
				// the station name; the send activity starts only when an intent was built.
				case 4: {
					if (shareAllowed) {
						Intent sendIntent = null;
						
						if (playlist != null) {
									AudioItem item1 = playlist.getItem(index);
		
									if (item1 != null) {
										String message = describeItem(item1);
		
										if (message.length() == 0) {
											String source = UiHelper.getStationName(this, trackIndexOffset);
											message = getString(R.string.listening_to, source);
										}
		
										sendIntent = new Intent(Intent.ACTION_SEND);
										sendIntent.setType("text/plain");
										sendIntent.putExtra(Intent.EXTRA_TEXT, message);
									}
									else {
										Toast.makeText(Radio28711.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
							
						}
						else {
							Toast.makeText(Radio28711.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}						
					}
					result = true;
					break;
				}
				// Remembers the item and opens progress dialog 3, whose onPrepareDialog starts the
				// metadata fetch.
				case 6: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null) {
							selectedItem.getSource().isLive();
							trackInfoItem = selectedItem;			
							showDialog(3);
						}
					}
					result = true;
					break;
				}
				// Groups 11 and 12 download downloadable, non-live items, through the bound cache
				// service when present and otherwise through a DOWNLOAD intent. The intent's
				// AUTOPLAY value matches the third argument given to the bound service: true here,
				// false for group 12.
				case 11: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getSource().isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.getUri(), false, true);
							}
							else {
								Intent service = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", selectedItem.getUri());
								service.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
								startService(service);
							}
						}
					}
					result = true;
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(selectedItem.getUri());
							}
							else {
								Intent service = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", selectedItem.getUri());
								startService(service);
							}
						}
					}
					result = true;
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getSource().isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.getUri(), false, false);
							}
							else {
								Intent service = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", selectedItem.getUri());
								service.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
								startService(service);
							}
						}
					}
					result = true;
					break;
				}
				// Cancelling is done only through a bound cache service; there is no intent
				// fallback.
				case 13: {
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem selectedItem = playlist.getItem(index);

							if (selectedItem != null) {
								audioCacheService.cancelDownload(selectedItem.getUri());
							}
						}
					}
					result = true;
					break;
				}
				case 14: {
					playTrack(index);
					result = true;
					break;
				}
				case 15: {
					playTrack(index);
					result = true;
					break;
				}
				// Groups 16 and 17 send pause or stop only when the selected row is the current
				// item of the playlist the service is playing.
				case 16: {					
					boolean isActive = false;
					
					if (audioService != null && playlist != null) {
						isActive = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					}
			
					if (isActive) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					
					result = true;
					break;
				}
				case 17: {					
					boolean isActive = false;

					if (audioService != null && playlist != null) {
						isActive = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					}

					if (isActive) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					
					result = true;
					break;
				}
				// Group 18 rewinds: for the active item it resets the service position and zeroes
				// the item's stored value in the cache service; for any other item it only zeroes
				// the stored value. The list is redrawn only if something changed.
				case 18: {
					boolean dataTouched = false;
					
					if (audioService != null && playlist != null) {
						boolean isActive = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

						if (isActive) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							
							if (audioCacheService != null) {
								String uri = playlist.getUri(index);
								audioCacheService.putInt(uri, 0);
							}
							
							dataTouched = true;
						}
						else if (audioCacheService != null) {
							String uri = playlist.getUri(index);
							audioCacheService.putInt(uri, 0);
							dataTouched = true;
						}
					}
					
					if (dataTouched) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					
					result = true;
					break;
				}
				default: {
					result = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Inflates the radio controls, wires the play, pause and stop buttons, and restores track-info
	 * and refresh state. It then obtains the playlist in one of three ways: an async load, a build
	 * in place, or, when the manager is already loading, neither.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub viewStub = ((ViewStub)findViewById(R.id.music_controls));

		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			viewStub.setInflatedId(-1);
			View view = viewStub.inflate();

			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
			else {
				TextView trackTitle = (TextView)view.findViewById(R.id.track_title);

				if (trackTitle != null) {
					// A color string that fails to parse leaves the default text color.
					try {
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException ex) { }
				}
			}
		}

		if (playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null) {
			stopButton = ((ImageButton)findViewById(R.id.stop));
		}
		
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		// Only the first creation sets the theme id, since the constructor starts it at -1.
		if (trackIndexOffset == -1) {
			trackIndexOffset = UiHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, Radio28711.styleHelper.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(actionBar, trackIndexOffset);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		View background = findViewById(R.id.background_frosting);
		if (background != null) {
			background.setBackgroundColor(0x7F333333);
		}
		
		boolean hasTrackInfo = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");			
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (trackInfoItem != null) {
				hasTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY  = savedInstanceState.getInt("TrackInfoScrollY", 0);
			trackTitle = savedInstanceState.getString("StatusText");
			
			if (trackTitle != null) {
				setTrackTitle(trackTitle);
			}
			
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");		
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A fresh launch has no saved state and so arms the one-time auto-play in
		// updateListAdapter.
		refreshOnResume = (savedInstanceState == null) ? true : false;
		
		// The three paths depend on the manager. If it is not loading, an expandable playlist is
		// requested asynchronously, and anything else is built synchronously from the resource
		// arrays. If it is loading, typically after a configuration change, the flags are
		// recomputed only on a fresh start and the spinner is restored when expansion is underway.
		if (!Radio28711_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio28711_track_types, R.array.Radio28711_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				
				// 0 when the track-info dialog is showing or its item was restored, otherwise
				// 86400000 ms, which is 24 hours.
				long maxAge = (showingTrackInfo || hasTrackInfo) ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else {
				Context context = Radio28711.this;
				String callerId = getClass().getName();
				
				PlaylistExpander expander = new PlaylistExpander(context);

				Playlist pl = expander.setFolder("Radio28711/radio_playlist_257528_271569_28711").
					setTracks(
						context,
						R.array.Radio28711_track_files,
						R.array.Radio28711_track_titles,
						R.array.Radio28711_track_descriptions,
						R.array.Radio28711_track_types
					).
					setLoadMode(PlaylistLoadMode.AUTOMATIC).
					setPlaylistMode(getPlaylistOrder()).
					setRepeatMode(RepeatMode.OFF).
					setOwner(callerId).
					build();

				playlist = pl;
				updateListAdapter(listView);
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio28711_track_types, R.array.Radio28711_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio28711_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdsFacade.showInterstitial(this);
		AppInitializer.initialize(this);
	}
	
	/**
	 * Uses info.position as the item id, so onContextItemSelected can add listOffset back. A
	 * position outside the playlist produces an empty menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = info.position + listOffset;
		
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());				
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);			
			}
			
			if (notificationAllowed) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);				
			}
			
			if (alarmAllowed) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);				
			}
			
			if (shareAllowed) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}			
		}
	}
	
	/**
	 * Dialog 2 shows fetched track metadata and keeps its view in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState. Dialog 3 is the cancellable progress shown while
	 * the metadata loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
			case 0: {
				dialog = AboutDialogs.create2(this); 
				break;
			}
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new TrackInfoOkListener28711(Radio28711.this)).
				setOnCancelListener(new TrackInfoCancelListener28711(Radio28711.this));
				dialog = builder.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new FetchCancelListener(Radio28711.this));
				dialog = progressDialog;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				shareActionProvider.a("share_history.xml");					
				Intent intent = createShareIntent();					
				shareActionProvider.a(intent);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		mi.inflate(R.menu.default_options_menu, menu);
		
		// Keeps the refresh item only for expandable playlists, and replays a spinner request
		// recorded before the menu existed.
		if (needRefreshAction) {
			refreshMenuItem = (MenuItem)menu.findItem(R.id.refresh);
			
			if (refreshInProgress) {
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
	 * Stops the progress helper and cancels any metadata task before dropping the service and
	 * image references.
	 */
	@Override
	protected void onDestroy() {
		AdsFacade.onActivityPaused(this);
		super.onDestroy();
		progressHelper.stop();
		AudioService audioService = this.audioService;
		
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;

		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}
	
	/**
	 * Negative indexes are not played, but the click still goes to super.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		int index = listOffset + position;

		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// Saving the scroll position first lets the rebuilt list reopen at the same row,
				// because updateListAdapter restores from those preferences.
				savePlaylistPosition();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.share: {
				final Intent intent = createShareIntent();
				startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle items leave handled false, so after applying the order the item also
			// goes to UiHelper.handleOptionsItem and super.
			case R.id.shuffle_mode_on: {
				setPlaylistOrder(PlaylistMode.SHUFFLE, null);				
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistOrder(PlaylistMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				// The repeat items count as handled only when a playlist exists; otherwise they
				// fall through to UiHelper and super.
				boolean hasPlaylist = (playlist != null);
				
				if (hasPlaylist) {
					setRepeatMode(RepeatMode.OFF, null);
				}
				
				handled = hasPlaylist;
				break;
			}
			case R.id.repeat_mode_single: {
				boolean hasPlaylist = (playlist != null);
				
				if (hasPlaylist) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				
				handled = hasPlaylist;
				break;
			}
			case R.id.repeat_mode_all: {
				boolean hasPlaylist = (playlist != null);
				
				if (hasPlaylist) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				
				handled = hasPlaylist;
				break;
			}
			
			case R.id.goto_current_track: {
				boolean hasTrack = false;
				
				if (playlist != null) {
					AudioService service = this.audioService;
				}
				
				if (!hasTrack) {
					Toast toast = Toast.makeText(Radio28711.this, R.string.no_current_track, Toast.LENGTH_LONG);
					
					if (toast != null) {
						toast.show();
					}
				}

				handled = true;
				break;
			}
		}
		
		if (!handled) {
			handled = UiHelper.handleOptionsItem(this, item);
			
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		
		return handled;
	}

	@Override
	protected void onPause() {
		AdsFacade.release();
		AdsFacade.resume(this);		
		super.onPause();
		// Position and player state are saved on every pause, so they survive the activity being
		// killed in the background.
		savePlaylistPosition();
		retainingConfig = false;
	}

	/**
	 * For dialog 2 it fills the title, falling back to track_has_no_title. Each optional field's
	 * heading, separator line and text are shown when the value is non-empty and hidden together
	 * otherwise. For dialog 3 it starts the metadata load that matches the item's source.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView label = (TextView)trackInfoView.findViewById(R.id.title_text);
				
				if (label != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						label.setText(trackInfoTitle);
					}
					else {
						label.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View itemView = trackInfoView.findViewById(R.id.artist_line);
				label = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (itemView != null) {
						itemView.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoArtist);
						label.setVisibility(View.VISIBLE);
					}					
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (itemView != null) {
						itemView.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}
				
				headerView = trackInfoView.findViewById(R.id.album_heading);
				itemView = trackInfoView.findViewById(R.id.album_line);
				label = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (itemView != null) {
						itemView.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoAlbum);
						label.setVisibility(View.VISIBLE);
					}					
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (itemView != null) {
						itemView.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}
									
				headerView = trackInfoView.findViewById(R.id.year_heading);
				itemView = trackInfoView.findViewById(R.id.year_line);
				label = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (itemView != null) {
						itemView.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoYear);
						label.setVisibility(View.VISIBLE);
					}					
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (itemView != null) {
						itemView.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}
				
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				itemView = trackInfoView.findViewById(R.id.shoutcast_line);
				label = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (itemView != null) {
						itemView.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoShoutcast);
						label.setVisibility(View.VISIBLE);
					}					
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (itemView != null) {
						itemView.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}
				
				headerView = trackInfoView.findViewById(R.id.description_heading);
				itemView = trackInfoView.findViewById(R.id.description_line);
				label = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (itemView != null) {
						itemView.setVisibility(View.VISIBLE);
					}

					if (label != null) {
						label.setText(trackInfoDescription);
						label.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
							// Posted to the scroll view's queue instead of run inline, so it
							// executes after the current dialog setup finishes.
							scrollView.post(new ScrollDescriptionRunnable(this, scrollView));
						}
					}					
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (itemView != null) {
						itemView.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Each branch stores its task in pendingTask so onDestroy can cancel it. Live items
			// load from their URL, assets are opened as file descriptors, and other items load as
			// streams.
			AudioItem item = trackInfoItem;
			
			if (item != null) {
				SourceType source = item.getSource();
				
				if (source.isLive()) {
					trackInfoItem = item;
					MetadataResultHandlerAlt resultHandler = new MetadataResultHandlerAlt(this, item);
					UrlLoadTask task = new UrlLoadTask(resultHandler);
					pendingTask = task;
					String url = item.getUri();
					task.execute(url);
				}
				else {
					trackInfoItem = item;
					PlaybackResultHandler resultHandler = new PlaybackResultHandler(Radio28711.this, item);
					
					if (item.isAsset()) {
						MetadataTask task = new MetadataTask(resultHandler);
						pendingTask = task;

						try {
							String assetPath = item.getUri();
							// Asset paths are prefixed with the playlist folder when one is set.
							// Example: folder "F" and URI "a.mp3" open "F/a.mp3".
							String folder = (playlist != null) ? playlist.getFolder() : null;

							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}

							AssetFileDescriptor fd = getAssets().openFd(assetPath);
							task.execute(fd);
						}
						catch (IOException ex) {
							// An unreadable asset clears the pending task and the item, then
							// reports the error on the handler instead of inside dialog
							// preparation.
							ex.printStackTrace();
							pendingTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new ShowFileErrorRunnable(this, item));
							}
						}
					}
					else {				
						StreamLoadTask task = new StreamLoadTask(resultHandler);
						pendingTask = task;
						String url = item.getUri();
						task.execute(url);
					}
				}
			}
			else {
				// With no item remembered, the failure is also posted rather than shown during
				// preparation.
				if (handler != null) {
					handler.post(new ShowNoItemRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * After returning from the background, an expandable playlist is rebuilt: EXPANDED status
	 * expands again, and SAVED reloads with the 24-hour limit. Other statuses trigger nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdsFacade.isEnabled();
			PlaylistStatus status = Radio28711_PlaylistManager.readStatus(this);
			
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
		super.onResume();
							
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		AdsFacade.onActivityResumed(this);
	}

	/**
	 * Sets a flag that the next onPause resets to false.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Keys here must match those read in onCreate and onRestoreInstanceState. The dialog scroll
	 * offset is written only while the dialog shows; otherwise the key is absent and onCreate
	 * reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);		
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", trackTitle);

	}

	/**
	 * Binds to the audio service at most once per start, registers the three receivers that onStop
	 * removes, then syncs the playback controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AdsFacade.dismissAd(this);
		UiHelper.updateActionBar(getSupportActionBar(), trackIndexOffset);
		playerMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, Radio28711.this, AudioService.class);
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
			audioServiceReceiver = new Radio28711$AudioServiceReceiver(Radio28711.this);

			if (audioServiceReceiver != null) {
				// Registered as not exported, so broadcasts from other apps are not delivered to
				// these receivers.
				registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio28711$SetRingtoneReceiver(this);

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio28711$PlaylistManagerReceiver(Radio28711.this);

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		
		updatePlaybackUi();
	}
	
	/**
	 * Saves an expandable playlist unless a save is already running, cancels the playlist task,
	 * unbinds, and unregisters every receiver. It also drops the cached title view and seek bar so
	 * they are looked up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Radio28711_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (playlistTask != null) {
			playlistTask.cancel(true);
			playlistTask = null;
		}
		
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
		
		trackTitleView = null;
		seekBar = null;
		// Clears the spinner state, so a refresh still running when the activity stops shows no
		// spinner afterwards.
		hideRefreshProgress();
		AdsFacade.stop();
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

	/**
	 * Static hooks that take the activity as an argument and change its package-private state.
	 */
	static boolean syncPlaybackState() {
		return true;
	}

	/**
	 * Restarts the progress helper, matching the Paused handling in the receivers.
	 */
	static void restorePausedState(Radio28711 radio) {
		if (radio.progressHelper != null) {
			radio.progressHelper.start();
		}
	}

	/**
	 * Clears refreshOnResume, so updateListAdapter will not auto-play track 0.
	 */
	static boolean restorePlaybackState(Radio28711 radio) {
		radio.refreshOnResume = false;
		return false;
	}

	/**
	 * Drops the pending playlist action and returns null.
	 */
	static AudioCache handleCacheDisconnect(Radio28711 radio) {
		radio.pendingPlaylistAction = null;
		return null;
	}

	/**
	 * Forgets the item whose metadata was being fetched.
	 */
	static AudioItem resetTrackInfo(Radio28711 radio) {
		radio.trackInfoItem = null;
		return null;
	}

	/**
	 * Resets the saved scroll offset of the track-info dialog to the top.
	 */
	static int refreshTrackInfo(Radio28711 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Forgets the pending metadata task, so onDestroy has nothing to cancel.
	 */
	static Cancelable updateTrackInfoDialog(Radio28711 radio) {
		radio.pendingTask = null;
		return null;
	}
}
