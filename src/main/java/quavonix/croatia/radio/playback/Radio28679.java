/*
 * Shows a station playlist as a list with play, pause and stop controls. It drives the separately
 * running AudioService by starting intents whose action strings come from the bound service
 * object, and follows its state through three registered receivers. The playlist is built straight
 * from resource arrays, or, when the track types make it expandable, obtained from
 * Radio28679_PlaylistManager, which loads or expands it in the background and returns it through
 * its static current playlist plus a broadcast. onStart binds and registers; onStop unbinds,
 * unregisters and drops cached views, so audioService, seekBar, trackTitleView and the buttons may
 * be null and are checked before use. List scroll, shuffle and repeat modes go to
 * SharedPreferences, and track-info dialog contents survive recreation through the instance-state
 * bundle.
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
 * Serves as the click listener for the play, pause and stop buttons wired in onCreate. onClick
 * also dispatches prev, next and the shuffle and repeat boxes by view id.
 */
public class Radio28679 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean firstStart = true;
	
	/**
	 * Together with ringtoneEnabled and notificationEnabled, gates both the context-menu entry and
	 * the handler for that sound type.
	 */
	private boolean alarmEnabled = false;

	/**
	 * Track whose info the progress dialog is fetching. It is saved as GettingTrackInfo across
	 * recreation and cleared when the fetch cannot start or the activity is destroyed.
	 */
	AudioItem pendingTrack;
	
	/**
	 * Running track-info task, kept so onDestroy can cancel it.
	 */
	Cancelable infoTask;
	
	/**
	 * True only for a fresh start (no saved state). refreshList uses it once to start track 0,
	 * then clears it.
	 */
	boolean needsListRefresh;
	
	private boolean notificationEnabled = false;
	
	/**
	 * Whether the playlist goes through the playlist manager. Set from the track-type resources
	 * and saved in the bundle.
	 */
	private boolean playlistExpandable;
	
	private boolean ringtoneEnabled = false;
	private static ActionBarStyler resolver = new ActionBarStyler();
	
	private boolean retainingConfig;
	
	private Radio28679$AudioServiceReceiver audioReceiver;
	
	private Radio28679$PlaylistManagerReceiver playlistReceiver;
	
	SeekBar seekBar;
	
	private boolean shareEnabled = true;
	
	private boolean shareMenuEnabled = false;
	/**
	 * List scroll state captured by onRestoreInstanceState and applied once in onResume, then
	 * cleared.
	 */
	private Parcelable savedListState;
	
	private Cancelable loadTask;
	
	private ServiceConnection audioConnection = new AudioServiceConnection28679(this);
	
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection28679(this);
	
	private Radio28679$SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Added to list positions to turn them into playlist indices in clicks and context menus.
	 */
	private int listOffset;
	
	AudioCacheService audioCacheService;
	
	/**
	 * Whether the options menu keeps its refresh item. Set when the playlist is expandable and
	 * saved in the bundle.
	 */
	private boolean needRefreshAction;
	   
	/**
	 * The refresh menu item, whose action view showProgress swaps for a spinner. It is null while
	 * no menu exists or when the menu has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	
	AudioService audioService;
	
	/**
	 * Started when the service pauses on this playlist and stopped on every other state and in
	 * onDestroy.
	 */
	PeriodicTask playbackTimer = new PeriodicTask(new TimeBlinkTask(this));
	
	/**
	 * Cleared in onStop after unbinding. Together with bindRequested it keeps onStart and
	 * playTrack from binding twice.
	 */
	boolean serviceBound = false;
	
	
	/**
	 * Records a progress request made before the refresh item existed, so onCreateOptionsMenu can
	 * replay it. Saved across recreation.
	 */
	private boolean progressPending;
	
	
	boolean wasRetained;
	
	TextView timeCurrentView;
	
	/**
	 * Posted one second ahead by updateNowPlaying while the service is playing.
	 */
	Runnable timeTicker = new TimeTickRunnable28679(this);
	
	/**
	 * Theme id from UiHelper, used for the action bar theme and the station-name share fallback;
	 * -1 until onCreate fills it.
	 */
	int selectedIndex = -1;
	
	private PlayerType sourceType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Scroll offset of the track-info dialog, captured in onSaveInstanceState and restored in
	 * onCreate.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. The receivers
	 * compare it with the no-track string, and it is saved across recreation.
	 */
	String statusText;
	
	/**
	 * Values shown in the track-info dialog. They are saved and restored through the bundle with
	 * the TrackInfo keys.
	 */
	String trackTitle;
	
	String trackAlbum;
	
	String trackArtist;
	
	String trackYear;
	
	String trackShoutcast;
	
	String trackDescription;
	private View trackInfoView;
	
	private TextView trackTitleView;
	private ImageView backgroundView;
	
	private ImageButton playButton;
	
	private ImageButton pauseButton;
	
	private ImageButton stopButton;
	
	Playlist playlist;
	/**
	 * Set before a bind call and cleared in onStop, so a bind still in flight is not requested
	 * again.
	 */
	private boolean bindRequested = false;
	
	/**
	 * Main-thread handler used to post error and no-track runnables out of onPrepareDialog.
	 */
	private final Handler uiHandler = new Handler();
	
	boolean updateFlag = false;
	AudioCache pendingLoader;
	
	/**
	 * Returns the "listening to ..." message for the given track, built from
	 * its title, album, artist and year, or from its URI if it has no title.
	 * 
	 * @param track
	 *            An AudioItem for which to retrieve the status message.
	 * @return the "listening to ..." message.
	 */
	private String describeTrack(AudioItem track)
	{
		String content;
		// Builds "title (album, artist, year)" from the non-empty parts, with a URI fallback when
		// there is no title.
		if (track != null)
		{
			String title = track.getTitle();
			if (title != null && title.length() > 0)
			{
				content = title;
				String album = track.getAlbum();
				boolean hasAlbum = album != null && album.length() > 0;
				String artist = track.getArtist();
				boolean hasArtist = artist != null && artist.length() > 0;
				String year = track.getYear();
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song", empty album, artist "A", year "1999" gives "Song (A,
				// 1999)". With none of the three, the parentheses are left out.
				if (hasAlbum || hasArtist || hasYear)
				{
					content += " (";
					if (hasAlbum)
					{
						content += album;
						if (hasArtist)
						{
							content += ", " + artist;
						}
						if (hasYear)
						{
							content += ", " + year;
						}
					}
					else if (hasArtist)
					{
						content += artist;
						if (hasYear)
						{
							content += ", " + year;
						}
					}
					else if (hasYear)
					{
						content += year;
					}
					content += ")";
				}
				// Items that report hasName also get their URI appended after a space.
				boolean isRemote = track.hasName();
				if (isRemote)
				{
					if (content.length() > 0)
					{
						content += " ";
					}
					content += track.getUri();
				}
			}
			else
			{
				// Without a title, the URI alone is used; with neither, the content is "".
				title = track.getUri();
				if (title != null && title.length() > 0)
				{
					content = track.getUri();
				}
				else
				{
					content = "";
				}
			}
		}
		else
		{
			content = "";
		}
		// Even empty content still goes through the listening_to format string.
		return this.getString(R.string.listening_to, content);
	}
	
	/**
	 * Validates storage, playlist, index and item, and refuses live streams, before handing the
	 * item, the playlist folder and the sound type to SetRingtoneService. Each failed check shows
	 * a long toast instead.
	 */
	private void setAsSound(int index, int type)
	{
		String externalStorageState = Environment.getExternalStorageState();
		// Every sound type requires mounted external storage.
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (this.playlist != null)
			{
				AudioItem selectedItem = null;
				boolean validIndex = this.playlist.isValidIndex(index);
				if (validIndex)
				{
					selectedItem = this.playlist.getItem(index);
				}
				if (selectedItem != null)
				{
					boolean isLiveStream = selectedItem.getSource().isLive();
					if (isLiveStream)
					{
						// getSoundTypeName throws IllegalArgumentException for any type other than
						// the three RingtoneManager constants.
						String err = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type));
						Toast.makeText(this, err, Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
						// isMobile stays true when no TelephonyManager is available. Only a device
						// reporting PHONE_TYPE_NONE is refused, and only for TYPE_RINGTONE;
						// notification and alarm sounds pass.
						boolean isMobile = true;
						if (telephonyManager != null)
						{
							isMobile = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						}
						boolean allowLargeRingtone = isMobile || type != RingtoneManager.TYPE_RINGTONE;
						if (allowLargeRingtone)
						{
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", selectedItem);
							setRingtoneIntent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
							setRingtoneIntent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(setRingtoneIntent);
						}
						else
						{
							String err = this.getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, err, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String err = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type));
			Toast.makeText(this, err, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds.
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through playlistReceiver.
	 * onCreate passes 0 or one day, onRestart one day.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent serviceIntent = new Intent("quavonix.croatia.radio.ws.Radio28679.PlaylistManager.action.LOAD", null, this, Radio28679_PlaylistManager.class);
		serviceIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28679_playlist.json");
		serviceIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(serviceIntent);
	}
	
	/**
	 * Binds the playlist to the list, restores the scroll position saved by savePlayState, and on
	 * first start begins playback from track 0 when the service is stopped or paused on another
	 * playlist.
	 */
	void refreshList(ListView lv)
	{
		if (lv != null)
		{
			// The first call creates the adapter. Later calls swap the new playlist into the
			// existing adapter, so the list keeps its adapter object.
			if (this.getListAdapter() == null)
			{
				this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio28679));
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.getListAdapter();
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// The defaults 0 and 0 put the list at the top when savePlayState has never run.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(index, top);
			}
			if (this.needsListRefresh && this.playlist != null && this.audioService != null)
			{
				boolean usingPlaylist = this.playlist.matches(this.audioService.getPlaylist());
				// && binds tighter than ||, so a stopped service always starts track 0. A paused
				// one starts only when it is on another playlist, and a playing service is left
				// alone.
				boolean doStart = this.audioService.isStopped() || this.audioService.isPaused() && !usingPlaylist;
				if (doStart)
				{
					this.playTrack(0);
				}
				// Cleared only once service and playlist both existed, so a call made before the
				// service connects leaves the request for a later call.
				this.needsListRefresh = false;
			}
		}
	}
	
	/**
	 * Reuses one Toast, setting new text on it, so a message replaces the text of the one already
	 * shown. Null or empty messages are ignored.
	 */
	private void showToast(String msg)
	{
		if (msg != null)
		{
			boolean messageHasText = msg.length() > 0;
			if (messageHasText)
			{
				if (this.toast == null)
				{
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (this.toast != null)
				{
					this.toast.setText(msg);
					this.toast.show();
				}
			}
		}
	}
	
	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, which can be
	 * separate objects, then stores it as PLAYLIST_MODE in the shared AudioActivity preferences.
	 */
	private void setPlaylistMode(PlaylistMode mode, String msg)
	{
		Playlist currentPlaylist = null;
		if (this.playlist != null)
		{
			this.playlist.setPlaylistMode(mode);
		}
		
		if (this.audioService != null)
		{
			currentPlaylist = this.audioService.getPlaylist();
		}
		if (currentPlaylist != null)
		{
			currentPlaylist.setPlaylistMode(mode);
		}
		
		SharedPreferences settings = this.getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously on the calling thread.
				ed.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			this.showToast(msg);
		}
	}
	
	/**
	 * Sets the mode on the service and the playlist and stores it as REPEAT_MODE. The repeat box
	 * in onClick reads that key back to step the cycle.
	 */
	private void setRepeatMode(RepeatMode mode, String msg)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}
		
		if (this.playlist != null)
		{
			this.playlist.setRepeatMode(mode);
		}
		
		SharedPreferences settings = this.getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			this.showToast(msg);
		}
	}
	
	void updatePlayButtons(boolean isPlaying)
	{
		// Pause shows only when playing and the service is on this playlist; play shows in every
		// other case. Both buttons are looked up lazily because they may not be cached yet.
		boolean isThisPlaylistPlaying = isPlaying && this.isPlayingPlaylist();
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (isThisPlaylistPlaying)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (isThisPlaylistPlaying)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Tells whether the given URI has a cached file in the audio cache.
	 */
	boolean isCached(String uri)
	{
		// Short-circuit order means getCachedPath is called only with a connected cache service
		// and a non-empty URI.
		return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getCachedPath(uri)).exists();
	}
	
	/**
	 * Makes index current, hands the playlist to the service and starts its play action with
	 * TRACK_INDEX. It binds first when not yet bound; otherwise it refreshes the display at once.
	 */
	void playTrack(int index)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(index);
		}
		
		// Requires the list adapter to be set, which refreshList does, and reads the track at the
		// same index the playlist was given.
		AudioItem track = (AudioItem)this.getListAdapter().getItem(index);
		
		if (track != null)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.refresh();
				this.audioService.setAutoPlay(false);
				
				Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				
				serviceIntent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);
				
				this.startService(serviceIntent);
				// Dropping the cached title view makes the next updateNowPlaying write the new
				// now-playing text, since it sets the title only while that field is null.
				this.trackTitleView = null;
				
				// The same intent serves for the bind, so the first track play can also create the
				// connection. When already bound, the display is updated right away.
				if (!this.serviceBound)
				{
					this.bindRequested = true;
					this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					this.updateNowPlaying();
				}
			}
		}
	}
	
	/**
	 * Looks the time view up lazily and caches it; the audio receiver also uses that field to
	 * reset visibility.
	 */
	void setTimeText(String text)
	{
		if (this.timeCurrentView == null)
		{
			this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null)
		{
			this.timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * service's current track and player state when it plays the same
	 * playlist.
	 */
	void updateServicePlaylist(Playlist newPlaylist)
	{
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			// When the service has no playlist, the new one is handed over without remapping its
			// index or copying player state.
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service still holds the activity's old playlist object, no remapping is
				// done; only the player state is copied.
				if (!servicePlaylist.sameAs((Object)this.playlist))
				{
					// When the service plays an unrelated playlist, it is left untouched and not
					// given the new one.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					// Keeps the service's index if it still points at the service's current item.
					// Otherwise the new playlist is searched by item, then by URI. Example: the
					// playing item moved from index 4 to 2 after reload, so indexOf returns 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.getUri());
							}
						}
						else
						{
							index = -1;
						}
					}
					// -1 or any other invalid index leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service state lets the reloaded playlist show the right player state
				// in the list.
				newPlaylist.setPlayerState(this.audioService.getState());
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.refresh();
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws.
	 */
	private String getSoundTypeName(int type)
	{
		String soundType = "";
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundType = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundType = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundType = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundType;
	}
	
	void setTrackTitle(String text)
	{
		// statusText is stored even when no title view exists, so the text is still saved and
		// compared later.
		this.statusText = text;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(text);
		}
	}
	
	/**
	 * Builds a playlist with folder, mode, repeat OFF and owner but no tracks, and publishes it as
	 * the manager's current playlist. It then asks the manager to fill it from the four resource
	 * arrays and save it to the JSON file. Progress shows until PLAYLIST_EXPANDED or an expanding
	 * error arrives.
	 */
	final void expandPlaylist()
	{
		Context context = this.getApplicationContext();
		Intent serviceIntent = new Intent("quavonix.croatia.radio.ws.Radio28679.PlaylistManager.action.EXPAND", null, context, Radio28679_PlaylistManager.class);
		Playlist currentPlaylist = new PlaylistExpander(this).setFolder("Radio28679/radio_playlist_257528_271569_28679").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
		if (currentPlaylist != null)
		{
			Radio28679_PlaylistManager.setCurrentPlaylist(currentPlaylist);
			serviceIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28679_track_files);
			serviceIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28679_track_titles);
			serviceIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28679_track_descriptions);
			serviceIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28679_track_types);
			serviceIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28679_playlist.json");
			serviceIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			this.startService(serviceIntent);
			// If the menu is not built yet, showProgress only records the request for
			// onCreateOptionsMenu.
			this.showProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// When the builder returns null, the list is rebound to whatever playlist the activity
			// already has.
			this.refreshList(this.getListView());
		}
	}
	
	final PlaylistMode getPlaylistMode()
	{
		// Reads the mode from the playlist, then the service, and falls back to SEQUENTIAL.
		PlaylistMode mode = null;
		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = this.playlist.getPlaylistMode();
			}
			else if (this.audioService != null)
			{
				mode = this.audioService.getPlaylistMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Saves the list scroll position and the playlist's player state and
	 * current track.
	 */
	private void savePlayState()
	{
		int listIndex = this.getListView().getFirstVisiblePosition();
		View v = this.getListView().getChildAt(0);
		// Stores the first visible row and its pixel offset; the offset is 0 when the list has no
		// children. Example: row 12 scrolled 30 px up gives listIndex 12 and listTop -30, which
		// refreshList passes to setSelectionFromTop.
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putInt("listIndex", listIndex);
				ed.putInt("listTop", top);
				if (this.playlist != null)
				{
					ed.putString("playerState", this.playlist.getPlayerState().name());
					ed.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}
	
	/**
	 * False whenever the service or the playlist is missing.
	 */
	final boolean isPlayingPlaylist()
	{
		boolean isPlaying = false;
		if (this.audioService != null && this.playlist != null)
		{
			isPlaying = this.playlist.matches(this.audioService.getPlaylist());
		}
		return isPlaying;
	}
	
	/**
	 * Builds a text/plain ACTION_SEND intent. It prefers the service's now-playing text when the
	 * service has a current track, then describeTrack of the playlist's current item, then the
	 * station name.
	 */
	private Intent createShareIntent()
	{
		String songTitle = "";
		AudioItem item;
		boolean hasBothNames;
		if (this.audioService != null && this.audioService.hasCurrentTrack())
		{
			String nowPlaying = this.audioService.getNowPlayingText();
			boolean hasSongName = nowPlaying != null && nowPlaying.length() > 0;
			// The no-track placeholder counts as no song name, so it is never shared as "listening
			// to".
			hasBothNames = hasSongName && !nowPlaying.equals(this.getString(R.string.no_track));
			if (hasSongName && hasBothNames)
			{
				songTitle = this.getString(R.string.listening_to, nowPlaying);
			}
			item = this.audioService.getCurrentItem();
			// As in describeTrack, items that report hasName add their URI after a space.
			if (item != null && item.hasName())
			{
				if (songTitle.length() > 0)
				{
					songTitle += " ";
				}
				songTitle += item.getUri();
			}
		}
		else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
		{
			item = this.playlist.getCurrentItem();
			songTitle = this.describeTrack(item);
		}
		
		// Falls back to the station name for selectedIndex when the earlier steps produced
		// nothing.
		if (songTitle.length() == 0)
		{
			songTitle = this.getString(R.string.listening_to, UiHelper.getStationName(this, this.selectedIndex));
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, songTitle);
		return shareIntent;
	}
	
	private void showProgress()
	{
		
		// With a refresh item, the spinner replaces its action view now. Without one, the request
		// is kept in progressPending until the menu is created.
		if (this.refreshMenuItem != null)
		{
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
		}
		else
		{
			this.progressPending = true;
		}
	}
	
	final void hideProgress()
	{
		if (this.refreshMenuItem != null)
		{
			this.refreshMenuItem.setActionView(null);
		}
		// Clearing the pending flag keeps a later menu creation from showing the spinner again.
		this.progressPending = false;
	}
	
	final void updateNowPlaying()
	{
		
		if (this.audioService != null)
		{
			// Does nothing unless the service is playing this playlist.
			boolean isThisPlaylistPlaying = this.isPlayingPlaylist();
			if (isThisPlaylistPlaying)
			{
				if (this.audioService.hasCurrentTrack())
				{
					// The title is written only while no title view is cached; playTrack clears
					// the cache to force a rewrite.
					if (this.trackTitleView == null)
					{
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getPosition();
					// A position of -1 is shown as 0:00.
					if (position != -1)
					{
						this.setTimeText(TimeFormatter.format(position));
					}
					else
					{
						this.setTimeText("0:00");
					}
					if (this.audioService.isPlaying())
					{
						// Schedule the time ticker
						if (this.timeCurrentView != null)
						{
							// Posts the ticker once, one second ahead, through the time view's
							// queue; nothing is posted when the view is missing.
							this.timeCurrentView.postDelayed(this.timeTicker, 1000);
						}
					}
				}
				else
				{
					this.setTimeText("0:00");
				}
				this.updatePlayButtons(this.audioService.isPlaying());
			}
		}
	}
	/**
	 * Requests that the <code>PlaylistManager</code> service save the current
	 * playlist to a file.
	 */
	final void savePlaylist()
	{
		Context context = this;
		Intent serviceIntent = new Intent("quavonix.croatia.radio.ws.Radio28679.PlaylistManager.action.SAVE", null, context, Radio28679_PlaylistManager.class);
		serviceIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28679_playlist.json");
		// The playlist must be published to the manager before the service starts, so the SAVE
		// action finds this object.
		Radio28679_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(serviceIntent);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		// Calls AdsFacade before the default back handling runs.
		AdsFacade.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (this.audioService != null)
				{
					Intent intent = null;
					
					// Play re-hands the activity's playlist to the service, so it plays this
					// playlist even if it was on another. The index is the playlist's current one,
					// or 0 without a playlist.
					this.audioService.setPlaylist(playlist);
					this.audioService.refresh();
					intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int currentIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					
					intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", currentIndex);
					
					intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					
				}
			}
			else if (id == R.id.pause)
			{
				if (this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, it moves to the previous track. Otherwise
				// only the local current index moves and the list is redrawn, without starting
				// playback.
				boolean usingPlaylist = this.isPlayingPlaylist();
				if (usingPlaylist)
				{
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.previous();
						BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				// Same split as prev: the service advances when it plays this playlist; otherwise
				// the playlist advances manually and only the list changes.
				boolean usingPlaylist = this.isPlayingPlaylist();
				if (usingPlaylist)
				{
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.advance(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				PlaylistMode mode = this.getPlaylistMode();
				// A toggle: SEQUENTIAL turns to SHUFFLE, and any other mode turns to SEQUENTIAL.
				if (mode == PlaylistMode.SEQUENTIAL)
				{
					this.setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else
				{
					this.setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// The last chosen mode is read back so each tap moves to the next one in the cycle.
				RepeatMode mode = RepeatMode.valueOf(this.getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				// The cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A stored name with no
				// matching constant makes valueOf throw.
				switch (mode)
				{
					case OFF:
						this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled;
		// The item id is the list position given to menu.add in onCreateContextMenu, so listOffset
		// is added back to get the playlist index. The group id picks the action.
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			int trackIndex = this.listOffset + itemId;
			switch (item.getGroupId())
			{
				case 16:
					// "Pause"
					boolean usingPlaylist = this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
					if (usingPlaylist)
					{
						this.audioService.refresh();
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;
				case 17:
					// "Stop"
					usingPlaylist = this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
					if (usingPlaylist)
					{
						this.audioService.refresh();
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;
				case 18:
					// "Resume from Start"
					boolean stateChanged = false;
					if (this.audioService != null && this.playlist != null)
					{
						usingPlaylist = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
						if (usingPlaylist)
						{
							this.audioService.refresh();
							this.audioService.setAutoPlay(false);
							this.audioService.resetPosition();
							if (this.audioCacheService != null)
							{
								this.audioCacheService.putInt(this.playlist.getUri(trackIndex), 0);
							}
							stateChanged = true;
						}
						else if (this.audioCacheService != null)
						{
							this.audioCacheService.putInt(this.playlist.getUri(trackIndex), 0);
							stateChanged = true;
						}
					}
					if (stateChanged)
					{
						BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					break;
				case 14:
					// "Play"
					this.playTrack(trackIndex);
					break;
				case 15:
					// "Play"
					this.playTrack(trackIndex);
					break;
				case 6:
					if (this.playlist != null)
					{
						AudioItem selectedItem = this.playlist.getItem(trackIndex);
						if (selectedItem != null)
						{
							selectedItem.getSource().isLive();
							this.pendingTrack = selectedItem;
							// Dialog 3 is the progress dialog; its onPrepareDialog starts the info
							// fetch for pendingTrack.
							this.showDialog(3);
						}
					}
					break;
				case 1:
					// "Set as Ringtone"
					if (this.ringtoneEnabled)
					{
						this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					// "Set as Notification Sound"
					if (this.notificationEnabled)
					{
						this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					// "Set as Alarm Sound"
					if (this.alarmEnabled)
					{
						this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					// "Share"
					if (this.shareEnabled)
					{
						String songTitle;
						Intent shareIntent = null;
						if (this.playlist != null)
						{
							AudioItem selectedItem = this.playlist.getItem(trackIndex);
							if (selectedItem != null)
							{
								// Row sharing describes the chosen row's track rather than the one
								// playing.
								songTitle = this.describeTrack(selectedItem);
								if (songTitle.length() == 0)
								{
									songTitle = this.getString(R.string.listening_to, UiHelper.getStationName(this, this.selectedIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, songTitle);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							this.startActivity(shareIntent);
						}
					}
					break;
				case 12:
					// "Download"
					if (this.playlist != null)
					{
						AudioItem selectedItem = this.playlist.getItem(trackIndex);
						if (selectedItem != null)
						{
							// Only downloadable, non-live items are fetched. The bound cache
							// service is used when connected; otherwise a DOWNLOAD intent goes to
							// AudioCacheService. Download passes false for the last argument and
							// AUTOPLAY, while Download and Listen passes true.
							if (selectedItem.isDownloadable() && !selectedItem.getSource().isLive())
							{
								if (this.audioCacheService != null)
								{
									this.audioCacheService.download(selectedItem.getUri(), false, false);
								}
								else
								{
									Context context = this.getApplicationContext();
									Intent serviceIntent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
									serviceIntent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", selectedItem.getUri());
									serviceIntent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
									this.startService(serviceIntent);
								}
							}
						}
					}
					break;
				case 11:
					// "Download and Listen"
					if (this.playlist != null)
					{
						AudioItem selectedItem = this.playlist.getItem(trackIndex);
						if (selectedItem != null)
						{
							if (selectedItem.isDownloadable() && !selectedItem.getSource().isLive())
							{
								if (this.audioCacheService != null)
								{
									this.audioCacheService.download(selectedItem.getUri(), false, true);
								}
								else
								{
									Context context = this.getApplicationContext();
									Intent serviceIntent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
									serviceIntent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", selectedItem.getUri());
									serviceIntent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
									this.startService(serviceIntent);
								}
							}
						}
					}
					break;
				case 13:
					// "Cancel Download"
					if (this.playlist != null && this.audioCacheService != null)
					{
						AudioItem selectedItem = this.playlist.getItem(trackIndex);
						if (selectedItem != null)
						{
							this.audioCacheService.cancelDownload(selectedItem.getUri());
						}
					}
					break;
				case 19:
					// "Delete"
					if (this.playlist != null)
					{
						AudioItem selectedItem = this.playlist.getItem(trackIndex);
						if (selectedItem != null)
						{
							// Deletion uses the bound cache service when connected, or a DELETE
							// intent otherwise.
							if (this.audioCacheService != null)
							{
								this.audioCacheService.deleteItem(selectedItem.getUri());
							}
							else
							{
								Context context = this.getApplicationContext();
								Intent serviceIntent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null, context, AudioCacheService.class);
								serviceIntent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", selectedItem.getUri());
								this.startService(serviceIntent);
							}
						}
					}
					break;
				default:
					// Unknown groups return straight to super, bypassing handled = true.
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.audio_list);
		
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			// Inflate the radio controls into the music controls stub
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView titleText = (TextView)v.findViewById(R.id.track_title);
				if (titleText != null)
				{
					try
					{
						// If ColorParser rejects the value, the title keeps the layout's color.
						titleText.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e)
					{
						// Do nothing
					}
				}
			}
		}
		
		// Only play, pause and stop are wired here. Other ids that onClick handles need their
		// listener set elsewhere.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		
		if (this.stopButton == null)
		{
			this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		}
		
		if (this.stopButton != null)
		{
			this.stopButton.setOnClickListener(this);
		}
		
		if (this.selectedIndex == -1)
		{
			// selectedIndex is read once per instance, since it starts at -1.
			this.selectedIndex = UiHelper.getThemeId(this);
		}
		
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null)
		{
			UiHelper.setupActionBar(actionBar, false, resolver.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(actionBar, this.selectedIndex);
		}
		
		ListView lv = this.getListView();
		// Registering the list lets a long press reach onCreateContextMenu.
		this.registerForContextMenu(lv);
		
		int backgroundFrostingColor = 0x7f333333;
		View backgroundFrosting = this.findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
		{
			backgroundFrosting.setBackgroundColor(backgroundFrostingColor);
		}
		
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress counts the same as a dialog being shown.
			trackInfoPending = this.pendingTrack != null ? true : this.showingTrackInfo;
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}
			// These flags are restored so the menu built after recreation shows the spinner and
			// the refresh item again.
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		
		// We want to always try to refresh the list on first start
		this.needsListRefresh = savedInstanceState == null;
		
		// Only request a load or expand of the playlist if one isn't already
		// loading or expanding
		if (!Radio28679_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The expandable check uses the track-type and track-file arrays.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio28679_track_types, R.array.Radio28679_track_files);
			if (this.playlistExpandable)
			{
				// Expandable playlists get a refresh action.
				this.needRefreshAction = true;
				
				boolean recentlyUsed = this.showingTrackInfo || trackInfoPending;
				// While track info is open or pending, maxAge is 0; otherwise it is one day,
				// 24*60*60*1000 = 86,400,000 ms.
				long maxAge = 0;
				if (!recentlyUsed)
				{
					maxAge = 24 * 60 * 60 * 1000;
				}
				this.loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built directly from the four resource arrays and
				// bound at once, with no manager and no refresh action.
				this.playlist = new PlaylistExpander(this).setFolder("Radio28679/radio_playlist_257528_271569_28679").setTracks(this, R.array.Radio28679_track_files, R.array.Radio28679_track_titles, R.array.Radio28679_track_descriptions, R.array.Radio28679_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
				this.refreshList(lv);
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// The manager is busy, so no new request is made; its result arrives through the
				// receiver registered in onStart. After recreation, the restored flags are kept.
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio28679_track_types, R.array.Radio28679_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			
			if (Radio28679_PlaylistManager.isExpanding(this))
			{
				// The spinner is shown again if an expansion is still running.
				this.showProgress();
			}
		}
		
		// Volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdsFacade.showInterstitial(this);
		
		AppInitializer.initialize(this);
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The row's position is stored as the menu item id, and listOffset is added only to look
		// up the item. No entries are added for an index outside the playlist.
		int index = aInfo.position + this.listOffset;
		boolean isValidIndex = this.playlist != null && this.playlist.isValidIndex(index);
		if (isValidIndex)
		{
			AudioItem selectedItem = this.playlist.getItem(index);
			if (selectedItem != null)
			{
				menu.setHeaderTitle(selectedItem.getTitle());
				// The track-info entry appears only when the item exists; the other entries depend
				// on the enabled flags.
				menu.add(6, aInfo.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled)
			{
				menu.add(1, aInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled)
			{
				menu.add(2, aInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled)
			{
				menu.add(3, aInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled)
			{
				menu.add(4, aInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Creates the about dialog, the track info dialog and the progress dialog
	 * shown while track info is fetched.
	 * 
	 * @param id
	 *            the dialog to create.
	 * @return the requested dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 0:
				dialog = AboutDialogs.create2(this);
				break;
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new OkListener(this)).setOnCancelListener(new TrackInfoCancelListener28679(this));
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new ProgressCancelListener28679(this));
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = this.getSupportMenuInflater();
		
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share intent is built once, here, so it reflects the track at menu creation time.
		if (this.shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				shareProvider.a("share_history.xml");
				shareProvider.a(this.createShareIntent());
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		menuInflater.inflate(R.menu.default_options_menu, menu);
		
		if (this.needRefreshAction)
		{
			MenuItem item = menu.findItem(R.id.refresh);
			// The item is captured so showProgress can swap its action view, and a progress
			// request made earlier is replayed now.
			this.refreshMenuItem = item;
			if (this.progressPending)
			{
				this.showProgress();
			}
		}
		else
		{
			// With no refresh item, showProgress only records pending requests.
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		
		AdsFacade.onActivityPaused(this);
		super.onDestroy();
		// Stops the timer, cancels any info fetch, drops the service reference and releases the
		// background view's drawables.
		playbackTimer.stop();
		AudioService service = this.audioService;
		
		if (infoTask != null)
		{
			// Stop the track info task if it is running
			infoTask.cancel(true);
			infoTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;
		
		if (this.backgroundView != null)
		{
			this.backgroundView.setImageDrawable(null);
			this.backgroundView.setBackgroundDrawable(null);
			this.backgroundView = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id)
	{
		
		// This method is called when the user selects a ListView item
		
		int index = this.listOffset + position;
		if (index >= 0)
		{
			this.playTrack(index);
		}
		super.onListItemClick(lv, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		int id = menuItem.getItemId();
		if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
		}
		else if (id == R.id.refresh)
		{
			// The scroll position is saved first, so refreshList can restore it after the expanded
			// playlist arrives.
			this.savePlayState();
			this.expandPlaylist();
			handled = true;
		}
		else if (id == R.id.share)
		{
			this.startActivity(this.createShareIntent());
			handled = true;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			// handled stays false for the shuffle items, so UiHelper.handleOptionsItem and super
			// still see them.
			this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off)
		{
			// Repeat items count as handled only when a playlist exists; otherwise they fall
			// through.
			if (this.playlist != null)
			{
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (this.playlist != null)
			{
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (this.playlist != null)
			{
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.goto_current_track)
		{
			if (this.playlist != null)
			{
				AudioService service = this.audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		if (!handled)
		{
			// Unhandled items go to UiHelper first, then to super.
			handled = UiHelper.handleOptionsItem(this, menuItem);
		}
		if (!handled)
		{
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}
	
	@Override
	protected void onPause()
	{
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();
		// The list position is saved on every pause.
		this.savePlayState();
		this.retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is refilled from the track fields each time it opens. Artist, album, year,
		// shoutcast and description each show their heading, line and text only when non-empty,
		// and are set to GONE otherwise.
		if (id == 2)
		{
			if (this.showingTrackInfo)
			{
				if (this.trackInfoView != null)
				{
					TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty or missing title shows the no-title string instead.
						if (this.trackTitle != null && this.trackTitle.length() > 0)
						{
							titleText.setText(this.trackTitle);
						}
						else
						{
							titleText.setText(this.getString(R.string.track_has_no_title));
						}
					}
					int visibility;
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackArtist != null && this.trackArtist.length() > 0)
					{
						visibility = View.VISIBLE;
						if (artistHeading != null)
						{
							artistHeading.setVisibility(visibility);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(visibility);
						}
						if (artistText != null)
						{
							artistText.setText(this.trackArtist);
							artistText.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;
						if (artistHeading != null)
						{
							artistHeading.setVisibility(visibility);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(visibility);
						}
						if (artistText != null)
						{
							artistText.setVisibility(visibility);
						}
					}
					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackAlbum != null && this.trackAlbum.length() > 0)
					{
						visibility = View.VISIBLE;
						if (albumHeading != null)
						{
							albumHeading.setVisibility(visibility);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(visibility);
						}
						if (albumText != null)
						{
							albumText.setText(this.trackAlbum);
							albumText.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;
						if (albumHeading != null)
						{
							albumHeading.setVisibility(visibility);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(visibility);
						}
						if (albumText != null)
						{
							albumText.setVisibility(visibility);
						}
					}
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackYear != null && this.trackYear.length() > 0)
					{
						visibility = View.VISIBLE;
						if (yearHeading != null)
						{
							yearHeading.setVisibility(visibility);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(visibility);
						}
						if (yearText != null)
						{
							yearText.setText(this.trackYear);
							yearText.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;
						if (yearHeading != null)
						{
							yearHeading.setVisibility(visibility);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(visibility);
						}
						if (yearText != null)
						{
							yearText.setVisibility(visibility);
						}
					}
					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackShoutcast != null && this.trackShoutcast.length() > 0)
					{
						visibility = View.VISIBLE;
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(visibility);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(visibility);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(this.trackShoutcast);
							shoutcastText.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(visibility);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(visibility);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(visibility);
						}
					}
					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackDescription != null && this.trackDescription.length() > 0)
					{
						visibility = View.VISIBLE;
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(visibility);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(visibility);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(this.trackDescription);
							descriptionText.setVisibility(visibility);
							ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (sv != null)
							{
								// Posted to the scroll view's queue, so the runnable runs after
								// the view has been laid out with the new description.
								sv.post(new ScrollRestoreRunnable28679(this, sv));
							}
						}
					}
					else
					{
						visibility = View.GONE;
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(visibility);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(visibility);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(visibility);
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			if (this.pendingTrack != null)
			{
				AudioItem selectedItem = this.pendingTrack;
				// Live sources go to UrlLoadTask with DownloadCallback. Asset files are read
				// through an asset file descriptor, and other files through StreamLoadTask. The
				// chosen task is kept in infoTask so it can be cancelled.
				if (selectedItem.getSource().isLive())
				{
					this.pendingTrack = selectedItem;
					DownloadCallback callback = new DownloadCallback(this, selectedItem);
					UrlLoadTask lit = new UrlLoadTask(callback);
					this.infoTask = lit;
					lit.execute(selectedItem.getUri());
				}
				else // Non-streaming audio
				{
					this.pendingTrack = selectedItem;
					InfoCallback callback = new InfoCallback(this, selectedItem);
					if (selectedItem.isAsset())
					{
						MetadataTask lit = new MetadataTask(callback);
						this.infoTask = lit;
						try
						{
							String mediaUrl = selectedItem.getUri();
							String folder = this.playlist != null ? this.playlist.getFolder() : null;
							
							// Example: folder "f" and URI "t.mp3" give "f/t.mp3". A null or empty
							// folder leaves the URI unchanged.
							mediaUrl = folder == null || "".equals(folder) ? mediaUrl : folder + "/" + mediaUrl;
							
							AssetFileDescriptor afd = this.getAssets().openFd(mediaUrl);
							
							lit.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// If the asset cannot be opened, the task and pending track are
							// cleared and the error runnable is posted, so it runs after
							// onPrepareDialog returns.
							this.infoTask = null;
							this.pendingTrack = null;
							if (this.uiHandler != null)
							{
								this.uiHandler.post(new ErrorRunnable28679(this, selectedItem));
							}
						}
					}
					else
					{
						StreamLoadTask lit = new StreamLoadTask(callback);
						this.infoTask = lit;
						lit.execute(selectedItem.getUri());
					}
				}
			}
			else
			{
				if (this.uiHandler != null)
				{
					// Without a pending track there is nothing to fetch, so the no-track runnable
					// is posted.
					this.uiHandler.post(new NoTrackRunnable28679(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For an expandable playlist, the manager's stored status decides the action: EXPANDED
		// expands again, SAVED reloads with a one-day limit, and any other status does nothing.
		if (this.playlistExpandable)
		{
			AdsFacade.isEnabled();
			PlaylistStatus playlistStatus = Radio28679_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Held here and applied to the list in onResume.
		this.savedListState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (this.savedListState != null)
		{
			this.getListView().onRestoreInstanceState(this.savedListState);
			this.savedListState = null;
		}
		AdsFacade.onActivityResumed(this);
	}
	
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The same list state is kept in the field and written to the bundle.
		this.savedListState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.savedListState);
		if (this.pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View sv = this.trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				// The dialog's scroll is captured only while track info is showing. Otherwise the
				// previously stored trackInfoScrollY is not written.
				this.trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		// statusText lets onCreate put the last title back before any broadcast arrives.
		outState.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		AdsFacade.dismissAd(this);
		
		UiHelper.updateActionBar(this.getSupportActionBar(), this.selectedIndex);
		
		this.sourceType = PodcastPreferences.getPlayerType(this);
		
		// Binds only once until onStop clears both flags. The START action carries the PLAYER_TYPE
		// extra, and BIND_AUTO_CREATE creates the service if needed.
		if (!this.serviceBound && !this.bindRequested)
		{
			this.bindRequested = true;
			
			Intent serviceIntent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this, AudioService.class);
			
			serviceIntent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
			this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (this.audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new Radio28679$AudioServiceReceiver(this);
			if (this.audioReceiver != null)
			{
				// Each receiver is created and registered once per start. RECEIVER_NOT_EXPORTED
				// keeps broadcasts from other apps out.
				this.registerReceiver(this.audioReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		
		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new Radio28679$SetRingtoneReceiver(this);
			if (this.ringtoneReceiver != null)
			{
				this.registerReceiver(this.ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		
		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.Radio28679.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28679.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28679.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new Radio28679$PlaylistManagerReceiver(this);
			if (this.playlistReceiver != null)
			{
				this.registerReceiver(this.playlistReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		
		// Shows the current state when the service is already connected; otherwise the call does
		// nothing.
		this.updateNowPlaying();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Saves unless the manager is already saving or expanding.
		if (this.playlistExpandable && !Radio28679_PlaylistManager.isSavingOrExpanding(this))
		{
			this.savePlaylist();
		}
		
		if (this.loadTask != null)
		{
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		
		if (this.serviceBound)
		{
			// Both flags are reset, so the next onStart binds again.
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		
		if (this.audioReceiver != null)
		{
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		
		if (this.ringtoneReceiver != null)
		{
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		
		if (this.playlistReceiver != null)
		{
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// The cached views are dropped so the next lazy lookups find them again.
		this.trackTitleView = null;
		this.seekBar = null;
		
		// hideProgress also clears progressPending, so no spinner request outlives the stop.
		this.hideProgress();
		
		AdsFacade.stop();
		
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		AudioService service = this.audioService;
	}
}
