/*
 * List activity that shows a track playlist, drives playback through a bound AudioService, and
 * keeps its controls in step with broadcasts. Unless Radio28700_PlaylistManager is already
 * loading, onCreate either asks it to load a saved playlist (expandable track arrays) or builds
 * the playlist directly from resource arrays. The manager's broadcasts reach
 * Radio28700$PlaylistManagerReceiver, which installs the playlist and hands it to the service.
 * onStart binds the service and registers three receivers once each, and onStop saves the
 * playlist, unbinds and unregisters them. Package-visible fields such as playlist, audioService,
 * seekBar, timeView and controlsBar are shared with the receiver classes and helper tasks.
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

public class Radio28700 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Created once in the static block and shared by every instance; onCreate uses it to resolve
	 * the "button_grid" resource passed to the action bar setup.
	 */
	private static ActionBarStyler resourceLookup;
	
	static {
		resourceLookup = new ActionBarStyler();
	}
	
	/**
	 * timeView and seekBar are found lazily by setTimeText and the receivers; onStop nulls seekBar
	 * (and titleView) so the next use looks them up again.
	 */
	TextView timeView;
	/**
	 * Last text given to setTrackTitle, kept even when no title view is found. It is saved and
	 * restored with the instance state, and the receivers compare it with the no_track string
	 * before blanking the title.
	 */
	String statusText;
	SeekBar seekBar;
	AudioService audioService;
	/**
	 * Together with bindRequested, decides whether onStart and playTrack call bindService; onStop
	 * clears both flags after unbinding.
	 */
	boolean serviceBound;
	private boolean bindRequested;
	private PlayerType playerType;
	/**
	 * Set by onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * True when the track arrays can be expanded through Radio28700_PlaylistManager. It selects
	 * the manager path in onCreate, gates saving in onStop and gates reloading in onRestart.
	 */
	private boolean playlistExpandable;
	boolean playlistLoading;
	/**
	 * -1, from the instance initializer, means no theme has been chosen yet; onCreate then asks
	 * UiHelper for the theme id.
	 */
	int themeStyle;

	/**
	 * progressPending records a spinner request made before refreshMenuItem exists, and
	 * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item stays in
	 * the menu. Both survive recreation through the saved state.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	
	Playlist playlist;
	/**
	 * True only when onCreate had no saved state. refreshListAdapter consumes it once, possibly
	 * starting track 0, after both the playlist and the service are available.
	 */
	boolean initialLoadPending;
	
	/**
	 * listState is taken in onRestoreInstanceState and applied once in onResume. listOffset is
	 * never assigned in this class, so it is 0 and list positions equal playlist indices.
	 */
	private Parcelable listState;
	private int listOffset;

	private TextView titleView;
	private View trackInfoView;
	/**
	 * Item whose details dialog 3 is fetching. onSaveInstanceState keeps it, and onCreate then
	 * reloads the playlist with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	boolean showingTrackInfo;
	Cancelable trackInfoTask;
	/**
	 * The trackInfo fields here back dialog 2 and are saved and restored with the instance state;
	 * trackInfoScrollY is the dialog's scroll position, captured only while the dialog is showing.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private ClassicCacheRefreshTask saveTask;
	
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	boolean audioCacheServiceBound;
	AudioCacheService audioCacheService;
	private boolean shareMenuEnabled;
	BackgroundJob audioPrefetcher;
	/**
	 * Reused by showMessage, so each new message replaces the text of the same Toast instead of
	 * creating another.
	 */
	private Toast toast;

	/**
	 * Built in the instance initializer, so it posts to the thread that constructs the activity;
	 * onPrepareDialog uses it to deliver track-info results and errors.
	 */
	private final Handler handler;
	/**
	 * Started when playback pauses and stopped when it plays, prepares or stops. It is created in
	 * the instance initializer, so it is non-null from construction.
	 */
	PeriodicTask controlsBar;
	/**
	 * Posted on timeView with a 1000 ms delay by updateNowPlaying while the service is playing.
	 */
	Runnable progressUpdater;
	private Radio28700$AudioServiceReceiver audioServiceReceiver;
	private Radio28700$SetRingtoneReceiver ringtoneReceiver;
	private Radio28700$PlaylistManagerReceiver playlistManagerReceiver;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	
	/**
	 * Set in the instance initializer and never changed in this class. Only shareEnabled is true,
	 * so the context menu offers share and track info but none of the three sound entries.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	
	private static boolean featureEnabled;
	
	/**
	 * Builds the share text for one item: the title, then a parenthesised list of the non-empty
	 * artist, album and year separated by ", ", then the URI when the item has a name. With no
	 * title it falls back to the URI, and a null item gives an empty description. Every path wraps
	 * the result in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String desc;
		if (item != null){
			desc = item.getTitle();
			if (desc != null && desc.length() > 0){
				String artist = item.getArtist();
				String album = item.getAlbum();
				String genre = item.getYear();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasGenre = (genre != null && genre.length() > 0);
				if (hasArtist || hasAlbum || hasGenre){
					// Example: title "Song", artist "A", no album and year "1999" give "Song (A,
					// 1999)". With only album "B" the result is "Song (B)", and with none of the
					// three it stays "Song".
					desc = (desc + " (")
							+ (hasArtist 
									? artist 
											+ (hasAlbum ? (", " + album) : "")
											+ (hasGenre ? (", " + genre) : "")
									: (hasAlbum 
											? album + (hasGenre ? (", " + genre) : "")
											: genre))
							+ ")";
				}
				if (item.hasName()){
					if (desc.length() > 0){
						desc += " ";
					}
					desc += item.getUri();
				}
			} else {
				String uri = item.getUri();
				desc = (uri != null && uri.length() > 0) ? item.getUri() : "";
			}
		} else {
			desc = "";
		}
		return getString(R.string.listening_to, desc);
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position holds an
	 * item and that item is not live. A ringtone, unlike a notification or alarm sound, also needs
	 * a phone radio. On success SetRingtoneService is started with the item, folder and type; each
	 * failure shows a long Toast instead.
	 */
	private void setAsRingtone(int position, int ringtoneType){
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			if (playlist != null){
				AudioItem item = (playlist.isValidIndex(position))?playlist.getItem(position):null;
				if (item != null){
					if (item.getSource().isLive()){
						//display live stream error
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						boolean mobileNet = true;
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						if (telephonyManager != null){
							// PHONE_TYPE_NONE means the device has no telephony radio; if no
							// TelephonyManager is returned, mobileNet stays true.
							mobileNet = (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)?false:true;
						}
						
						//ringtone / mobile network test succeeds if mobile network is active OR ringtoneType is not RINGTONE_TYPE_RINGTONE
						if (mobileNet == true || ringtoneType != RingtoneManager.TYPE_RINGTONE){
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					//display unable to retrieve track error
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				//display playlist null error
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			//display unable to set ringtone because no external storage
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks Radio28700_PlaylistManager to load Radio28700_playlist.json, passing maxAge as the
	 * MAX_AGE_MILLISECS extra. onCreate passes 0 while track info is pending and 86400000 (one
	 * day) otherwise, and onRestart passes one day.
	 */
	private void loadPlaylist(long maxAge){
		//get playlist
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.action.LOAD", null, this, Radio28700_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28700_playlist.json");
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		startService(intent);
	}
	
	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException with the message "Invalid type: " followed by the number.
	 */
	private String ringtoneTypeName(int ringtoneType){
		String ringtoneName = "";
		switch(ringtoneType){
		case RingtoneManager.TYPE_ALARM:
			ringtoneName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneName = getString(R.string.ringtone);
			break;
		default:
			ringtoneName = "Invalid type: " + ringtoneType;
			throw new IllegalArgumentException(ringtoneName);
		}
		return ringtoneName;
	}
	
	/**
	 * Creates the PlaylistAdapter on the first call and afterwards only swaps in the current
	 * playlist. It then scrolls to the listIndex and listTop saved by savePlaybackPosition, or 0
	 * and 0 when none are saved. A null listView makes the whole call a no-op.
	 */
	void refreshListAdapter(ListView listView){
		if (listView != null){
			if (getListAdapter() == null){
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28700));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
				if (playlistAdapter != null){
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null){
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
				
			}
			
			// The first-load check waits until both the playlist and the service exist; if either
			// is missing, initialLoadPending stays set for a later call.
			if (initialLoadPending && playlist != null && audioService != null){
				//initial load
				boolean isLoadedPlaylist = playlist.matches(audioService.getPlaylist());
				// Starts track 0 when the service is stopped, or when it is paused on
				// a playlist this one does not include.
				if (audioService.isStopped() || (audioService.isPaused() && !isLoadedPlaylist)){
					playTrack(0);
				}
				
				// Cleared whether or not a track was started, so later refreshes never auto-start
				// track 0 again.
				initialLoadPending = false;
			}
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be a
	 * different object, then stores the mode's name under PLAYLIST_MODE. A null or empty message
	 * shows no Toast.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String message){
		if (playlist != null){
			playlist.setPlaylistMode(playlistMode);
		}
		Playlist oPlaylist = (audioService != null)?audioService.getPlaylist():null;
		if (oPlaylist != null){
			oPlaylist.setPlaylistMode(playlistMode);
		}
		SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0){
			showMessage(message);
		}
	}
	
	/**
	 * Works like setPlaylistMode but for the repeat mode, stored under REPEAT_MODE; onClick reads
	 * that stored value to pick the next mode in the cycle.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message){
		if (audioService != null){
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null){
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0){
			showMessage(message);
		}
	}
	
	private void showMessage(String message){
		if (message != null && message.length() > 0){
			if (toast == null){
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null){
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Prefers the activity's playlist, then the service, and falls back to SEQUENTIAL when neither
	 * exists.
	 */
	final PlaylistMode getPlaylistMode(){
		PlaylistMode mode = null;
		if (mode == null){
			if (playlist != null){
				mode = playlist.getPlaylistMode();
			} else if (audioService != null){
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Shows the pause button and hides play only when playing is true and the service holds this
	 * activity's playlist; otherwise play is shown and pause is hidden. The buttons are found
	 * lazily and skipped if absent.
	 */
	void updatePlayControls(boolean playing){
		boolean playingPlaylist = (playing)?isPlayingPlaylist():false;
		if (playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null){
			if (playingPlaylist){
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null){
			if (playingPlaylist){
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True when the service's playlist matches this activity's playlist. It says nothing about
	 * whether audio is playing, and it gates every broadcast in Radio28700$AudioServiceReceiver.
	 */
	final boolean isPlayingPlaylist(){
		boolean isPlayingPlaylist = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
		return isPlayingPlaylist;
	}
	
	/**
	 * The checks short-circuit, so getCachedPath is reached only with a bound cache service and a
	 * non-empty URI.
	 */
	boolean isTrackCached(String uri){
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachedPath(uri)).exists();
	}
	
	/**
	 * Read by the helpers as a flag; it is always false.
	 */
	static boolean getSelectedIndex(){
		return false;
	}
	
	/**
	 * Read by the helpers as a flag; it is always true.
	 */
	static boolean syncPlaybackState(){
		return true;
	}
	
	/**
	 * Restarts the controls task, as a pause does.
	 */
	static void resumePlayback(Radio28700 radio){
		if (radio.controlsBar != null){
			radio.controlsBar.start();
		}
	}
	
	/**
	 * Ends the first load once the connection has started track 0.
	 */
	static void restorePlayerState(Radio28700 radio){
		radio.initialLoadPending = false;
	}
	
	/**
	 * Drops the cache-side object when the cache service goes away.
	 */
	static void clearCacheState(Radio28700 radio){
		radio.audioPrefetcher = null;
	}
	
	void resetTrackInfo(){
		pendingTrackInfoItem = null;
	}
	
	void setTrackInfoVisible(){
		trackInfoTask = null;
	}
	
	void fillTrackInfoFields(){
		trackInfoScrollY = 0;
	}
	
	/**
	 * Marks index as current, then reads the row through the list adapter, so the adapter must
	 * already exist. With a bound service it hands over the playlist, turns autoplay off and sends
	 * the play action carrying TRACK_INDEX. Nothing is sent while audioService is null.
	 */
	void playTrack(int index){
		if (playlist != null){
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if (item != null){
			if (audioService != null){
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing titleView makes updateNowPlaying rewrite the title from the service's
				// now-playing text, since it only does so when titleView is null.
				titleView = null;
				// Binds with the play intent when not yet bound; bindRequested stops onStart from
				// binding a second time.
				if (!serviceBound){
					bindRequested = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}
	
	void setTimeText(String time){
		if (timeView == null){
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null){
			timeView.setText(time);
		}
	}
	
	/**
	 * statusText is updated even when the title view is missing, so the text still reaches the
	 * saved instance state.
	 */
	void setTrackTitle(String title){
		statusText = title;
		if (titleView == null){
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null){
			titleView.setText(title);
		}
	}
	
	/**
	 * Builds a playlist with folder, modes and owner but without calling setTracks, makes it the
	 * manager's current playlist, and sends EXPAND with the resource ids of the four track arrays
	 * and a request to save afterwards. The spinner shown here is hidden by the receiver on
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING, or in onStop. If the builder returns null, a Toast is
	 * shown and the existing playlist is redisplayed.
	 */
	final void expandPlaylist(){
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28700_PlaylistManager.class);
		
		//define track list
		Playlist expansionPlaylist = new PlaylistExpander(this)
			.setFolder("Radio28700/radio_playlist_257528_271569_28700")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		
		if (expansionPlaylist != null){
			Radio28700_PlaylistManager.setCurrentPlaylist(expansionPlaylist);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28700_track_files);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28700_track_titles);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28700_track_descriptions);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28700_track_types);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28700_playlist.json");
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}
	
	/**
	 * With no menu item yet, progressPending defers the spinner until onCreateOptionsMenu finds
	 * the refresh item.
	 */
	private void showRefreshProgress(){
		if (refreshMenuItem != null){
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Also clears progressPending so a deferred spinner is not shown later.
	 */
	final void hideRefreshProgress(){
		if (refreshMenuItem != null){
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	
	/**
	 * Acts only when the service holds this activity's playlist. The title is refreshed only while
	 * titleView is null. The time shows the service position, or "0:00" when that is -1 or there
	 * is no current track. While the service is playing, progressUpdater is scheduled one second
	 * later.
	 */
	final void updateNowPlaying(){
		if (audioService != null && isPlayingPlaylist()){
			if (audioService.hasCurrentTrack()){
				if (titleView == null){
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int position = audioService.getPosition();
				if (position != -1){
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeView != null){
					timeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayControls(audioService.isPlaying());
		}
	}
	
	/**
	 * The intent carries only the file name, so the playlist is handed to the manager through
	 * setCurrentPlaylist before the service starts.
	 */
	final void savePlaylist(){
		//save current playlist
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.action.SAVE", null, this, Radio28700_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28700_playlist.json");
		Radio28700_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	
	}
	
	/**
	 * Stores the first visible list position and the pixel top of the first child (0 for an empty
	 * list) in the activity's private preferences, which refreshListAdapter reads back. The
	 * playlist's player state and current index are added when a playlist exists.
	 */
	private void savePlaybackPosition(){
		int listIndex = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		int listTop = (firstView == null)?0:firstView.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null){
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Picks the share text in three steps: first the service's now-playing text (ignored when it
	 * equals no_track), plus the current URI if the item has a name. Next comes the description of
	 * the playlist's current item. Last, if the text is still empty, the station name is used.
	 * Example: text "Song" with a named item gives the listening_to text for "Song", a space and
	 * the URI.
	 */
	private Intent buildShareIntent(){
		String description = "";
		
		if (audioService != null && audioService.hasCurrentTrack()){
			String title = audioService.getNowPlayingText();
			description = (title != null && 
					title.length() > 0 &&
					!title.equals(getString(R.string.no_track))
					)?getString(R.string.listening_to, title):"";
			AudioItem nowPlaying = audioService.getCurrentItem();
			if (nowPlaying != null && nowPlaying.hasName()){
				description += ((description.length() > 0)?" ":"") + nowPlaying.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1){
			AudioItem nowPlaying = playlist.getCurrentItem();
			description = describeItem(nowPlaying);
		}
		if (description.length() == 0){
			description = getString(R.string.listening_to, UiHelper.getStationName(this, themeStyle));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND); 
		shareIntent.setType("text/plain"); 
		shareIntent.putExtra(Intent.EXTRA_TEXT, description); 
		return shareIntent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		// The stub is inflated with radio_controls; NO_ID leaves the inflated view's own id
		// unchanged. A null result hides the stub.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null){
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null){
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView)controls.findViewById(R.id.track_title);
				if (textView != null){
					// A parse failure is caught and ignored, leaving the layout's text color.
					try {
						textView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException ex){
						
					}
				}
			}
		}
		
		if (playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null){
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null){
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null){
			stopButton.setOnClickListener(this);
		}
		
		if (themeStyle == -1){
			themeStyle = UiHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, resourceLookup.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(actionBar, themeStyle);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		// A fresh start (no saved state) lets refreshListAdapter auto-start track 0 on the first
		// load.
		initialLoadPending = (savedInstanceState == null);
		
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null){
			frosting.setBackgroundColor(0x7F333333);
		}
		
		// True when a track-info fetch was in progress at save time; it forces a load with max age
		// 0.
		boolean startServiceNow = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			startServiceNow = (pendingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null){
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// When the manager is not already loading, this chooses between loading through the
		// manager (expandable arrays) and building the playlist directly from the resource arrays.
		if (!Radio28700_PlaylistManager.isLoading(this)){
			
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio28700_track_types, R.array.Radio28700_track_files);
			if (playlistExpandable){
				needRefreshAction = true;
				loadPlaylist((startServiceNow || showingTrackInfo)?(0L):(86400000L));
			} else {
				playlist = new PlaylistExpander(this)
					.setFolder("Radio28700/radio_playlist_257528_271569_28700")
					.setTracks(this,  
						R.array.Radio28700_track_files, 
						R.array.Radio28700_track_titles, 
						R.array.Radio28700_track_descriptions, 
						R.array.Radio28700_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				
				refreshListAdapter(listView);
			}
		} else {
			// While the manager is loading, a fresh start recomputes the expandable flag, a
			// restart keeps the restored one, and a running expansion shows the spinner.
			if (savedInstanceState == null){
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio28700_track_types, R.array.Radio28700_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio28700_PlaylistManager.isExpanding(this)){
				showRefreshProgress();
			}
		}
		
		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdsFacade.showInterstitial(this);
		AppInitializer.initialize(this);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Each added item's id is the raw list position, and onContextItemSelected adds listOffset
		// back. The group id selects the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
		// track info.
		int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)){
			AudioItem item = playlist.getItem(position);
			if (item != null){
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled){
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled){
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled){
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled){
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog;
		// Dialog ids: 0 is the about dialog, 2 shows track details, and 3 is an indeterminate
		// progress dialog while details load. The inflated details view is kept in trackInfoView
		// for onPrepareDialog.
		switch(id){
		case 0:
			dialog = AboutDialogs.create2(this);
			break;
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new ClassicDialogClickListener(this))
					.setOnCancelListener(new ClassicDialogCancelListener(this))
					.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ClassicLoadCancelListener(this));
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
		// shareMenuEnabled is false from the instance initializer and not changed in this class,
		// so the share item is removed here.
		if (shareMenuEnabled){
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null){
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				shareActionProvider.a("share_history.xml");
				
				Intent shareIntent = buildShareIntent(); 
				shareActionProvider.a(shareIntent);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction){
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending){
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
		controlsBar.stop();
		AudioService audioService = this.audioService;
		
		// Cancels a running track-info fetch and drops its item, then clears the album art
		// drawables and the reference to the view.
		if (trackInfoTask != null){
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		this.audioService = null;
		if (albumArtView != null){
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item){
		// An item id of -1 goes to the superclass. Any other id is a list position, turned into a
		// playlist index by adding listOffset, and the group id picks the action.
		int index = item.getItemId();
		boolean result = true;
		if (index == -1){
			result = super.onContextItemSelected(item);
		} else {
			index += listOffset;
			switch(item.getGroupId()){
			case 1:
				if (ringtoneEnabled){
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled){
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled){
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				// Builds a plain-text send intent from the selected item's description; a missing
				// playlist or item shows a Toast and starts nothing.
				if (shareEnabled){
					Intent shareIntent = null;
					if (playlist != null){
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null){
							String description = describeItem(selectedItem);
							if (description.length() == 0){
								description = getString(R.string.listening_to, 
										UiHelper.getStationName(this, themeStyle));
							}
							shareIntent = new Intent(Intent.ACTION_SEND); 
							shareIntent.setType("text/plain"); 
							shareIntent.putExtra(Intent.EXTRA_TEXT, description); 
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null){
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null){
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null){
						selectedItem.getSource().isLive();
						// pendingTrackInfoItem must be set before showDialog(3), since
						// onPrepareDialog reads it to start the fetch.
						pendingTrackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null){
					AudioItem selectedItem = playlist.getItem(index);
					// Groups 11 and 12 queue a download of a downloadable, non-live item, with
					// autoplay on and off respectively. They call the bound cache service
					// directly, or start AudioCacheService with a DOWNLOAD intent when it is not
					// bound.
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getSource().isLive()){
						if (audioCacheService != null){
							audioCacheService.download(selectedItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", selectedItem.getUri());
							intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null){
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getSource().isLive()){
						if (audioCacheService != null){
							audioCacheService.download(selectedItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", selectedItem.getUri());
							intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null){
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null){
						audioCacheService.cancelDownload(selectedItem.getUri());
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
				// Pause (16) and stop (17) act only when the service holds this playlist and index
				// is its current track.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)){
					audioService.refresh();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)){
					audioService.refresh();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null){
					boolean updated = false;
					// Group 18 resets the track. On the current track of the service's playlist it
					// also resets the service position, and with a bound cache service it writes 0
					// for the track's URI. The list is redrawn only if something changed.
					boolean playlistCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (playlistCurrent){
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null){
							audioCacheService.putInt(playlist.getUri(index), 0);
						}
						updated = true;
					} else if (audioCacheService != null){
						audioCacheService.putInt(playlist.getUri(index), 0);
						updated = true;
					}
					if (updated){
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null){
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Group 19 removes the item by URI through the bound cache service, or with a
				// DELETE intent when that service is not bound.
				if (playlist != null){
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null){
						if (audioCacheService != null){
							audioCacheService.deleteItem(selectedItem.getUri());
						} else {
							Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", selectedItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
			}
		}
		return result;
	}
	
	@Override
	public void onClick(View view){
		if (view != null){
			int id = view.getId();
			// Play sends the playlist's current index (0 without a playlist) and player type 3 in
			// the play intent.
			if (id == R.id.play){
				if (audioService != null){
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", (playlist != null)?playlist.getCurrentIndex():0);
					intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause){
				if (audioService != null){
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop){
				if (audioService != null){
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev){
				// Previous and next go to the service only when it holds this playlist; otherwise
				// the local playlist's cursor moves and the list is redrawn to show it.
				if (isPlayingPlaylist()){
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null){
					playlist.previous();
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null){
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next){
				if (isPlayingPlaylist()){
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null){
					playlist.advance(AdvanceMode.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null){
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box){
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL){
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box){
				// The repeat mode comes from the stored REPEAT_MODE (OFF when unset) and cycles
				// OFF, ONE_TRACK, ALL_TRACKS, OFF. valueOf throws if the stored text is not a
				// RepeatMode name.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode){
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (playlist != null){
				AudioService audioService = this.audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding so refreshListAdapter can restore it
			// when the new playlist arrives.
			savePlaybackPosition();
			expandPlaylist();
			break;
		case R.id.share: 
			startActivity(buildShareIntent());
			break;
		case R.id.stop:
			if (audioService != null){
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null){
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				consumed = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null){
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				consumed = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null){
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				consumed = false;
			}
			break;
		// The shuffle entries apply the mode but leave consumed false, so UiHelper and then the
		// superclass still see the item.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			consumed = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			consumed = false;
			break;
		default:
			consumed = false;
		}
		
		// Unconsumed items go first to UiHelper.handleOptionsItem and then to the superclass.
		if (consumed == false){
			consumed = UiHelper.handleOptionsItem(this, item);
			if (consumed == false){
				consumed = super.onOptionsItemSelected(item);
			}
		}
		return consumed;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		AdsFacade.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	protected void onListItemClick(ListView listView, View listItem, int index, long id){
		int trackIndex = index + listOffset;
		// Negative indices are ignored, but the superclass is still called.
		if (trackIndex >= 0){
			playTrack(trackIndex);
		}
		super.onListItemClick(listView, listItem, index, id);
	}
	
	@Override
	protected void onPause(){
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();
		// Saving on every pause keeps the stored list position current for refreshListAdapter.
		savePlaybackPosition();
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		super.onPrepareDialog(id, dialog);
		if (id == 2){
			// Dialog 2 fills each detail row from the trackInfo fields. A non-empty value shows
			// its heading, divider line and text, while an empty or null one hides all three. A
			// missing title shows track_has_no_title instead.
			if (showingTrackInfo && trackInfoView != null){
				TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (view != null){
					if (trackInfoTitle != null && trackInfoTitle.length() > 0){
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0){
					if (heading != null){
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null){
						line.setVisibility(View.VISIBLE);
					}
					if (view != null){
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null){
						heading.setVisibility(View.GONE);
					}
					if (line != null){
						line.setVisibility(View.GONE);
					}
					if (view != null){
						view.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				view = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){
					if (heading != null){
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null){
						line.setVisibility(View.VISIBLE);
					}
					if (view != null){
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null){
						heading.setVisibility(View.GONE);
					}
					if (line != null){
						line.setVisibility(View.GONE);
					}
					if (view != null){
						view.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				view = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0){
					if (heading != null){
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null){
						line.setVisibility(View.VISIBLE);
					}
					if (view != null){
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null){
						heading.setVisibility(View.GONE);
					}
					if (line != null){
						line.setVisibility(View.GONE);
					}
					if (view != null){
						view.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
					if (heading != null){
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null){
						line.setVisibility(View.VISIBLE);
					}
					if (view != null){
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null){
						heading.setVisibility(View.GONE);
					}
					if (line != null){
						line.setVisibility(View.GONE);
					}
					if (view != null){
						view.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				view = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0){
					if (heading != null){
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null){
						line.setVisibility(View.VISIBLE);
					}
					if (view != null){
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null){
							// Posted rather than run, so ClassicScrollTask runs on the UI thread
							// after this method returns.
							scrollView.post(new ClassicScrollTask(this, scrollView));
						}
					}
				} else {
					if (heading != null){
						heading.setVisibility(View.GONE);
					}
					if (line != null){
						line.setVisibility(View.GONE);
					}
					if (view != null){
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3){
			//display loading dialog, in background get track info for item
			AudioItem item = pendingTrackInfoItem;
			
			if (item != null){
				// Dialog 3 starts the fetch. Live items use UrlLoadTask, assets are opened from
				// the app's assets under the playlist folder and read by MetadataTask, and other
				// items use StreamLoadTask. Each task is kept in trackInfoTask so onDestroy can
				// cancel it.
				boolean isStream = item.getSource().isLive();
				pendingTrackInfoItem = item;
				if (isStream){
					Radio28700MetadataCallback callback = new Radio28700MetadataCallback(this, item);
					UrlLoadTask urlLoadTask = new UrlLoadTask(callback);
					trackInfoTask = urlLoadTask;
					urlLoadTask.execute(new String[]{item.getUri()});
				} else {
					pendingTrackInfoItem = item;
					
					ClassicTrackInfoListener listener = new ClassicTrackInfoListener(this, item);
					boolean isAsset = item.isAsset();
					if (isAsset){
						MetadataTask metadataTask = new MetadataTask(listener);
						trackInfoTask = metadataTask;
						String trackUri;
						AssetFileDescriptor assetFd;
						try {
							trackUri = item.getUri();
							// Example: folder "F" and URI "x.mp3" give the asset path "F/x.mp3"; a
							// null or empty folder leaves the URI as it is.
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !("".equals(folder))){
								trackUri = folder + "/" + trackUri;
							}
							assetFd = getAssets().openFd(trackUri);
							metadataTask.execute(new AssetFileDescriptor[]{assetFd});
						} catch (IOException e) {
							// A missing asset clears the task and item and posts
							// ClassicTrackInfoTask for the item instead.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null){
								handler.post(new ClassicTrackInfoTask(this, item));
							}
						}
					} else {
						StreamLoadTask streamLoadTask = new StreamLoadTask(listener);
						trackInfoTask = streamLoadTask;
						streamLoadTask.execute(new String[]{item.getUri()});
					}
				}
			} else {
				// With no pending item, ClassicTrackErrorTask is posted.
				if (handler != null){
					handler.post(new ClassicTrackErrorTask(this));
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
		// Only expandable playlists reload. An EXPANDED status re-runs the expansion, and a SAVED
		// one loads the file with a one-day max age.
		if (playlistExpandable){
			AdsFacade.isEnabled();
			PlaylistStatus status = Radio28700_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED){
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED){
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
	protected void onResume(){
		super.onResume();
		// The saved list state is applied once and then dropped, so later resumes keep the current
		// scroll.
		if (listState != null){
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		AdsFacade.onActivityResumed(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance(){
		configChanging = true;
		Object o = super.onRetainNonConfigurationInstance();
		return o;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingTrackInfoItem != null){
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is shown; otherwise it is
		// not written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null){
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null){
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override 
	protected void onStart() {
		super.onStart();
		AdsFacade.dismissAd(this);
		UiHelper.updateActionBar(getSupportActionBar(), themeStyle);
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds once per start; bindRequested blocks a second bindService until onStop resets it.
		if (!serviceBound && !bindRequested){
			bindRequested = true;
			Intent intent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this, AudioService.class);
			intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only if its field is null, so a second onStart
		// before onStop does not register it twice. RECEIVER_NOT_EXPORTED keeps broadcasts from
		// other apps out.
		if (audioServiceReceiver == null){
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio28700$AudioServiceReceiver(this);
			if (audioServiceReceiver != null){
				registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		if (ringtoneReceiver == null){
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio28700$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null){
				registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		if (playlistManagerReceiver == null){
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio28700$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null){
				registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		// Brings the title, time and buttons up to date with the service, if it is already bound.
		updateNowPlaying();
	}
	
	@Override 
	protected void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving, then cancels
		// saveTask, unbinds and unregisters all three receivers.
		if (playlistExpandable && !Radio28700_PlaylistManager.isSaving(this)){
			savePlaylist();
		}
		if (saveTask != null){
			saveTask.cancel(true);
			saveTask = null;
		}
		if (serviceBound){
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null){
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null){
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null){
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next use looks them up again, and any spinner is hidden.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
		AdsFacade.stop();
	}

	@Override
	protected void onUserLeaveHint(){
		AudioService audioService = this.audioService;
	}

	static {
		featureEnabled = true;
	}
	
	{
		// Runs before the constructor body, so controlsBar, handler, the connections and the flags
		// are set before onCreate.
		controlsBar = new PeriodicTask(new Radio28700BlinkTask(this));
		serviceBound = false;
		bindRequested = false;
		shareMenuEnabled = false;
		playerType = PlayerType.STREAM;
		toast = null;
		handler = new Handler();
		progressUpdater = new Radio28700ProgressTask(this);
		audioConnection = new Radio28700PlaybackConnection(this);
		cacheConnection = new Radio28700CacheConnection(this);
		themeStyle = -1;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = true;
		playlistLoading = false;
	}
}
