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
 * Activity that lists the station's playlist, binds to AudioService for playback and relays list,
 * menu and button actions to the playlist, cache and ringtone services.
 */
public class Radio28678 extends SherlockListActivity 
	implements View.OnClickListener
{
	private static boolean flagEnabled = true;
	/** Styler object used to customize the action bar */
	private static ActionBarStyler s_styler = new ActionBarStyler();
	/** ID of the theme chosen */
	private int theme = -1;
	/** List offset from start of playlist */
	private int listOffset;
	/** Stored ListView state */
	private Parcelable listState;
	/** The type of player we are using */
	private PlayerType playerType = PlayerType.STREAM;
	/** Reusable toast used for providing small amounts of user feedback */
	private Toast toast = null;
	/** Flag indicating whether service is bound to activity */
	boolean serviceBound = false;
	/** Flag indicating whether bindService has been called */
	private boolean bindRequested = false;
	/** Flag indicating whether set as ringtone context menu item is enabled */
	private boolean ringtoneEnabled = false;
	/** Flag indicating whether set as notification context menu item is enabled */
	private boolean notificationEnabled = false;
	/** Flag indicating whether set as alarm context menu item is enabled */
	private boolean alarmEnabled = false;
	/** Flag indicating whether share context menu item is enabled */
	private boolean shareEnabled = true;
	boolean listUpdateNeeded = false;
	/** Background playback service receiver */
	private Radio28678$AudioServiceReceiver audioServiceReceiver;
	/** Set ringtone service receiver */
	private Radio28678$SetRingtoneReceiver ringtoneReceiver;
	/** PlaylistManager service receiver */
	private Radio28678$PlaylistManagerReceiver playlistManagerReceiver;

	/** Background playback service */
	AudioService audioService;
	/** Main audio playlist; the playlist managed by AudioService can be different */
	Playlist playlist;
	boolean loadingTrack = false;
	/** Handler used to post Runnables */ 
	private final Handler handler = new Handler();

	/** On screen track title */
	private TextView titleView;
	/** Seekbar showing the current position */
	SeekBar progressBar;
	/** On screen track time */
	TextView timeView;
	private ImageView albumArtView;
	/** Play button */
	private ImageButton playButton;
	/** Pause button */
	private ImageButton pauseButton;
	/** Stop button */
	private ImageButton stopButton;

	/** Indicates whether the progress indicator should be shown once the Refresh action is available */
	private boolean refreshPending;
	/** Flag indicating whether the Refresh action is shown */
	private boolean needRefreshAction;
	/** Refresh action that displays animated progress indicator */
	private MenuItem refreshItem;
	/** Sub-view used for showing track info */
	private View trackInfoView;
	/** Scroll position for the track info view */
	int trackInfoScrollY;
	/** Cached track title retrieved from metadata */
	String trackInfoTitle;
	/** Cached track album retrieved from metadata */
	String trackInfoAlbum;
	/** Cached track artist retrieved from metadata */
	String trackInfoArtist;
	/** Cached track year retrieved from metadata */
	String trackInfoYear;
	/** Cached shoutcast metadata */
	String trackInfoShoutcast;
	/** Cached track description retrieved from metadata */
	String trackInfoDescription;
	/** AudioItem we are trying to retrieve track info for */
	AudioItem pendingTrackInfoItem;
	/** Last started track info task */
	Cancelable currentLoadTask;
	private Cancelable trackInfoLoader;
	BackgroundJob backgroundLoader;
	/** Flag indicating whether current playlist can be (re)expanded */
	private boolean playlistExpandable;
	/** Background caching service */
	AudioCacheService audioCacheService;
	/** Flag indicating the Activity was created without a saved state */
	boolean needsInitialRefresh;
	/** Status text displayed in the title view */
	String statusText;
	/** Flag indicating whether the current configuration is being retained */
	private boolean configRetained;
	/** Flag indicating whether we need to add the Share action to the ActionBar or menu */
	private boolean hasShareAction = false;
	/** Periodic task started while playback is paused */
	PeriodicTask progressTicker;
	Runnable positionUpdater;
	/** Flag indicating whether we are showing the track info dialog */
	boolean showingTrackInfo;

	/** Service connections */
    private ServiceConnection audioConnection = new AltPlaybackServiceConnection(this);
    private ServiceConnection cacheConnection = new AltCacheServiceConnection(this);

	/**
	 * Creates a new Radio28678 object
	 */
	public Radio28678()
	{
		// The ticker and updater are built in the constructor so they exist before onCreate; both
		// hold a reference back to this Activity.
		progressTicker = new PeriodicTask(new AltBlinkRunnable(this));
		positionUpdater = new AltProgressUpdater(this);
	}

	/**
	 * Returns the "listening to" text for the media item passed in
	 * @return The text based on the item's title, details and, if shareable, its URI
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		// Builds "Title (Artist, Album, Year)", listing only the non-empty parts, e.g. "Song
		// (Band, 1999)" when the album is blank.
		String advertiseText;

		if ( audioItem != null )
		{
			advertiseText = audioItem.getTitle();

			if ( advertiseText != null && advertiseText.length() > 0 )
			{
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesised details are added only when the title is non-empty and at
				// least one detail is present.
				if ( hasArtist || hasAlbum || hasYear )
				{
					String details = advertiseText + " (";

					if ( hasArtist )
					{
						details = details + artist;

						if ( hasAlbum )
							details = details + ", " + album;

						if ( hasYear )
							details = details + ", " + year;
					}
					else if ( hasAlbum )
					{
						details = details + album;

						if ( hasYear )
							details = details + ", " + year;
					}
					else if ( hasYear )
					{
						details = details + year;
					}

					advertiseText = details + ")";
				}

				if ( audioItem.hasName() )
				{
					if ( advertiseText.length() > 0 )
						advertiseText = advertiseText + " ";

					advertiseText = advertiseText + audioItem.getUri();
				}
			}
			else
			{
				// With no title the text falls back to the URI alone, or to an empty string when
				// there is no URI.
				String uri = audioItem.getUri();

				if ( uri != null && uri.length() > 0 )
					advertiseText = audioItem.getUri();
				else
					advertiseText = "";
			}
		}
		else
		{
			advertiseText = "";
		}

		// The result is never null: a null item or one with no title and no URI still gives the
		// listening_to text wrapped around an empty string.
		return getString(R.string.listening_to, advertiseText);
	}

	/**
	 * Handles the case when a particular AudioItem in the playlist should be set as the system ringtone, notification sound, or alarm sound
	 * @param itemIndex AudioItem's index in the playlist
	 * @param type RingtoneManager type
	 */
	private void setItemAsSound(int itemIndex, int type)
	{
		// External storage must be mounted before SetRingtoneService is started; otherwise a toast
		// names the sound type and nothing else happens.
		if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
		{
			if ( playlist != null )
			{
				// An invalid index gives a null item, which is reported as an error rather than
				// throwing.
				AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

				if ( audioItem != null )
				{
					// Live streams have no fixed file, so they cannot become a ringtone,
					// notification or alarm sound.
					if ( !audioItem.getSource().isLive() ) 
					{
						// Ringtones can only be set on devices with a phone
						boolean voiceCapable = true;
						// A missing TelephonyManager is treated as voice capable, so only a
						// reported PHONE_TYPE_NONE blocks ringtones; notification and alarm sounds
						// are allowed either way.
						TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						
						if ( tm != null )
							voiceCapable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	
						if ( !voiceCapable && type == RingtoneManager.TYPE_RINGTONE )
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The item, its audio folder and the RingtoneManager type go to
							// SetRingtoneService; the outcome comes back as a broadcast to
							// SetRingtoneReceiver.
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							serviceIntent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
	
							startService(serviceIntent);
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Initiates loading the playlist
	 * @param maxFileAge Maximum age in milliseconds of a locally saved version of the playlist. Specify 0 for the latest version.
	 */
	private void loadPlaylist(long maxFileAge)
	{
		// A maxFileAge of 0 forces the latest version; onCreate passes 86400000 ms (one day) to
		// reuse a saved playlist up to a day old.
		Intent loadIntent = new Intent("quavonix.croatia.radio.ws.Radio28678.PlaylistManager.action.LOAD", null, this, Radio28678_PlaylistManager.class);
		loadIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28678_playlist.json");
		loadIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
		startService(loadIntent);
	}

	/**
	 * Refresh the ListView when the playlist changes, is loaded, or is expanded.
	 * @param listView ListView for the current Activity
	 */
	void refreshList(ListView listView)
	{
		if ( listView != null )
		{
			// The first call creates the adapter; later calls reuse it and only swap in the new
			// playlist, so scroll state survives reloads.
			if ( getListAdapter() == null )
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28678));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();

				if ( adapter != null )
					adapter.setPlaylist(playlist);
			}

			SharedPreferences pref = getPreferences(0);

			if ( pref != null )
			{
				// Restores the scroll position written by savePlaybackPreferences, defaulting to
				// the top (0, 0).
				int listIndex = pref.getInt("listIndex", 0);
				int listTop = pref.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// Auto-start happens once per fresh creation: only when needsInitialRefresh is set and
			// both the playlist and the service are present.
			if ( needsInitialRefresh && playlist != null && audioService != null )
			{
				boolean thisPlaylistIsBeingPlayed = playlist.matches(audioService.getPlaylist());

				// Starts track 0 if the service is stopped, or if it is paused on another
				// playlist; paused on this playlist is left alone.
				if ( audioService.isStopped() || ( audioService.isPaused() && !thisPlaylistIsBeingPlayed ) )
					playTrack(0);

				needsInitialRefresh = false;
			}
		}
	}

	/**
	 * Creates a Toast and displays some text for a short time
	 * @param text Text to display in the Toast
	 */
	private void showToast(String text)
	{
		if ( text != null && text.length() > 0 )
		{
			// A single Toast is created lazily and reused, so rapid messages replace each other
			// instead of queuing.
			if ( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if ( toast != null )
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Sets the type of playlist and the user visible text representing the change
	 * @param playlistMode Shuffle or sequential playlist order
	 * @param toastText Text to display in a Toast
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toastText)
	{
		// Updates both the UI playlist and the service's playlist, which can be different objects,
		// and then persists the mode by enum name.
		if ( playlist != null )
			playlist.setPlaylistMode(playlistMode);

		Playlist bgPlaylist = null;

		if ( audioService != null )
			bgPlaylist = audioService.getPlaylist();

		if ( bgPlaylist != null )
			bgPlaylist.setPlaylistMode(playlistMode);

		SharedPreferences settings = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);

		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();

			if ( editor != null )
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if ( toastText != null && toastText.length() > 0 )
			showToast(toastText);
	}

	/**
	 * Sets the repeat mode
	 * @param repeatMode Repeat mode
	 * @param toastText Text to display in a Toast
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
		// Same pattern as setPlaylistMode: service, UI playlist, then the "REPEAT_MODE"
		// preference.
		if ( audioService != null )
			audioService.setRepeatMode(repeatMode);

		if ( playlist != null )
			playlist.setRepeatMode(repeatMode);

		SharedPreferences settings = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);

		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();

			if ( editor != null )
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ( toastText != null && toastText.length() > 0 )
			showToast(toastText);
	}

	/**
	 * Sets the various states for the play and pause buttons
	 * @param isPlaying Flag indicating whether the AudioService is currently playing the selected track
	 */
	void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button is shown only while the service is playing this Activity's playlist;
		// playback of any other playlist shows play.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if ( playButton == null )
			playButton = (ImageButton)findViewById(R.id.play);

		if ( playButton != null )
		{
			if ( isPlaying )
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if ( pauseButton != null )
		{
			if ( isPlaying )
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks whether the given URI has been downloaded to the audio cache
	 * @param uri URI of the audio file
	 * @return Flag indicating whether the cached file exists
	 */
	boolean isTrackCached(String uri)
	{
		// Returns false when the cache service is unbound or the URI is null or empty, so a file
		// is never looked up for a blank URI.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getCachedPath(uri)).exists();
	}

	/**
	 * Reads the enabled flag; the connection and the position updater only read it
	 */
	static boolean refreshPlayerState()
	{
		return flagEnabled;
	}

	/**
	 * The refresh of a fresh start plays the first track once the service is bound
	 */
	static void refreshPlaylistView(Radio28678 activity)
	{
		activity.playTrack(0);
	}

	static void startPlaylistRefresh(Radio28678 activity)
	{
		activity.needsInitialRefresh = false;
	}

	/**
	 * Forgets the background loader once the cache service is gone
	 */
	static void handleCacheLoss(Radio28678 activity)
	{
		activity.backgroundLoader = null;
	}

	/**
	 * Forgets the item whose track info was being retrieved
	 */
	static void resetTrackInfo(Radio28678 activity)
	{
		activity.pendingTrackInfoItem = null;
	}

	/**
	 * A newly filled track info view starts scrolled to the top
	 */
	static void refreshTrackInfoViews(Radio28678 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Forgets the track info task once it has finished or been cancelled
	 */
	static void clearTrackInfoTask(Radio28678 activity)
	{
		activity.currentLoadTask = null;
	}

	/**
	 * Plays the specified track
	 * @param trackIndex Index in the ListView of the track to play
	 */
	void playTrack(int trackIndex)
	{
		// The index must be set on the playlist before it is handed to the service and the service
		// state is saved.
		if ( playlist != null )
			playlist.setCurrentIndex(trackIndex);

		// getListAdapter() must be non-null here; callers use this only after refreshList has set
		// an adapter.
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(trackIndex);

		if ( audioItem != null && audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.refresh();
			// Autoplay is cleared so the explicit play intent below decides what plays.
			audioService.setAutoPlay(false);

			Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			actionIntent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", trackIndex);
			startService(actionIntent);

			// Clearing titleView makes updatePlaybackUi re-fetch it and write the new now-playing
			// text.
			titleView = null;

			// If the service is not yet bound, binding is requested and the UI refresh waits for
			// the connection callback; otherwise the UI is refreshed at once.
			if ( !serviceBound )
			{
				bindRequested = true;
				bindService(actionIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Sets the on screen track current time
	 * @param text Current track time text to display
	 */
	void setTimeText(String text)
	{
		if ( timeView == null )
			timeView = (TextView)findViewById(R.id.time_current);

		if ( timeView != null )
			timeView.setText(text);
	}

	/**
	 * Hands a newly loaded playlist to the AudioService, keeping the track it is currently playing selected
	 * @param newPlaylist The loaded or expanded playlist
	 */
	void syncServicePlaylist(Playlist newPlaylist)
	{
		// Keeps the service on the same track when a reloaded or expanded playlist replaces the
		// one it holds.
		if ( audioService != null && newPlaylist != null )
		{
			Playlist bgPlaylist = audioService.getPlaylist();

			if ( bgPlaylist != null )
			{
				Playlist.prepare();

				// When the service already holds this Activity's playlist instance, the index is
				// trusted and only the player state is copied.
				if ( !bgPlaylist.sameAs((Object)playlist) )
				{
					// A service that is playing some unrelated playlist is left untouched and
					// keeps it.
					if ( !bgPlaylist.matches(newPlaylist) )
						return;

					// Update new playlist so we play the same item
					int selectedTrack = bgPlaylist.getCurrentIndex();

					// The old index is trusted only if it still points at the item being played;
					// otherwise the item is found again in the new list, first by item and then by
					// URI.
					if ( selectedTrack == -1 || !AudioItem.isSameTrack(bgPlaylist.getItem(selectedTrack), audioService.getCurrentItem()) )
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if ( currentItem != null )
						{
							selectedTrack = newPlaylist.indexOf(currentItem);

							if ( selectedTrack == -1 )
								selectedTrack = newPlaylist.indexOf(currentItem.getUri());
						}
						else
							selectedTrack = -1;
					}

					// An unmatched track (-1) leaves the new playlist's current index as it was.
					if ( newPlaylist.isValidIndex(selectedTrack) )
						newPlaylist.setCurrentIndex(selectedTrack);
				}

				// The player state is copied so the list shows the correct playing or paused
				// marker.
				newPlaylist.setPlayerState(audioService.getState());
			}

			// Reached even when the service had no playlist, so the service ends up holding the
			// new playlist in that case as well.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Converts a track type that can be set as the system ringtone or notification sound into a readable string
	 * @param type See {@link android.media.RingtoneManager RingtoneManager} for valid values
	 * @return type converted into a string for issuing user feedback
	 */
	private String getSoundTypeLabel(int type)
	{
		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);

			// Only the three RingtoneManager types are accepted; any other value throws.
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Sets the on screen track title
	 * @param text Track title text to display
	 */
	void setTrackTitle(String text)
	{
		// statusText is kept even when the view is missing, so it can be saved in
		// onSaveInstanceState and restored on recreation.
		statusText = text;

		if ( titleView == null )
			titleView = (TextView)findViewById(R.id.track_title);

		if ( titleView != null )
			titleView.setText(text);
	}

	/**
	 * Expands the playlist in the background
	 */
	final void expandPlaylist()
	{
		Intent expandIntent = new Intent("quavonix.croatia.radio.ws.Radio28678.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28678_PlaylistManager.class);
		// The builder may return null; that case is reported with a toast and the current list is
		// redrawn.
		Playlist expandedPlaylist = new PlaylistExpander(this)
			.setFolder("Radio28678/radio_playlist_257528_271569_28678")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();

		if ( expandedPlaylist != null )
		{
			// The playlist is handed over through a static on the manager before the service
			// starts, since the intent carries only resource IDs and the file name.
			Radio28678_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28678_track_files);
			expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28678_track_titles);
			expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28678_track_descriptions);
			expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28678_track_types);
			expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28678_playlist.json");
			expandIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			// The spinner is cleared by the receiver on PLAYLIST_EXPANDED or ERROR_EXPANDING.
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Returns the playlist mode to use
	 * @return Playlist mode
	 */
	final PlaylistMode getPlaylistMode()
	{
		// Uses the UI playlist's mode, then the service's, and SEQUENTIAL when neither exists.
		PlaylistMode playlistMode = null;

		if ( playlistMode == null )
		{
			if ( playlist != null )
				playlistMode = playlist.getPlaylistMode();
			else if ( audioService != null )
				playlistMode = audioService.getPlaylistMode();
			else
				playlistMode = PlaylistMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	/**
	 * Saves list state and last track played for use across program restarts
	 */
	private void savePlaybackPreferences()
	{
		// The saved top offset is that of the first visible child, 0 when no child is laid out;
		// refreshList reads the same keys.
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int listTop = v == null ? 0 : v.getTop();
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

		if ( pref != null )
		{
			SharedPreferences.Editor editor = pref.edit();

			if ( editor != null )
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

				// Player state and current track are saved only when a playlist exists.
				if ( playlist != null )
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Checks our bound Service to determine whether it is playing the currently selected playlist
	 * @return Flag indicating whether we are playing the selected playlist
	 */
	final boolean isPlayingThisPlaylist()
	{
		// Compares by content with isSameAs, not by instance, so a reloaded copy of the same
		// playlist still counts as playing.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Creates an ACTION_SEND Intent for sharing the current media item with other apps
	 * @return ACTION_SEND Intent with message text related to the current or previously selected track
	 */
	private Intent createShareIntent()
	{
		// Text comes first from the service's current track, then from the user's last selection,
		// then from the app title, so the message is never empty.
		String msg = "";

		// If we are playing, use the now playing text
		if ( audioService != null && audioService.hasCurrentTrack() )
		{
			String nowPlayingText = audioService.getNowPlayingText();

			// The service's placeholder no_track text is not treated as a real title.
			if ( nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)) )
				msg = getString(R.string.listening_to, nowPlayingText);

			AudioItem audioItem = audioService.getCurrentItem();

			if ( audioItem != null )
			{
				if ( audioItem.hasName() )
				{
					if ( msg.length() > 0 )
						msg += " ";

					msg += audioItem.getUri();
				}
			}
		}
		// Otherwise use the last user selection
		else if ( playlist != null && playlist.getCurrentIndex() != -1 )
		{
			AudioItem audioItem = playlist.getCurrentItem();
			msg = buildNowPlayingText(audioItem);
		}

		// If all else fails, use the app title
		if ( msg.length() == 0 )
			msg = getString(R.string.listening_to, UiHelper.getStationName(this, theme));

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
		return shareIntent;
	}

	/**
	 * Stops the progress ticker and shows the time view
	 */
	void stopProgressTicker()
	{
		// The ticker is stopped only when timeView exists, because the time view is always shown
		// again afterwards.
		if ( progressTicker != null && timeView != null )
		{
			progressTicker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows animated Refresh action
	 */
	private void showRefreshProgress()
	{
		// If the menu is not built yet, the spinner is deferred and onCreateOptionsMenu starts it
		// once refreshItem exists.
		if ( refreshItem != null )
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	/**
	 * Hides animated Refresh action
	 */
	final void hideRefreshProgress()
	{
		if ( refreshItem != null )
			refreshItem.setActionView(null);

		// Also cancels any deferred request, so a later menu build does not start the spinner.
		refreshPending = false;
	}

	/**
	 * Resets the seekbar and the current time
	 */
	void resetProgress()
	{
		if ( progressBar == null )
			progressBar = (SeekBar)findViewById(R.id.seekbar);

		if ( progressBar != null )
			progressBar.setProgress(0);

		setTimeText("0:00");
	}

	/**
	 * Refreshes our Activity UI from the state of the AudioService
	 */
	final void updatePlaybackUi()
	{
		if ( audioService != null && isPlayingThisPlaylist() )
		{
			if ( audioService.hasCurrentTrack() )
			{
				// A title is written only when titleView has been cleared, so an error or status
				// text already on screen is not overwritten.
				if ( titleView == null )
					setTrackTitle(audioService.getNowPlayingText());

				int myPosition = audioService.getPosition();

				if ( myPosition != -1 )
					setTimeText(TimeFormatter.format(myPosition));
				else
					setTimeText("0:00");

				// A one-second delayed update is queued only while playing and only when the time
				// view exists.
				if ( audioService.isPlaying() && timeView != null )
					timeView.postDelayed(positionUpdater, 1000L);
			}
			else
				setTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Saves the playlist
	 */
	final void savePlaylist()
	{
		// The current playlist goes through the manager's static just before the SAVE intent, as
		// in expandPlaylist.
		Intent saveIntent = new Intent("quavonix.croatia.radio.ws.Radio28678.PlaylistManager.action.SAVE", null, this, Radio28678_PlaylistManager.class);
		saveIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28678_playlist.json");
		Radio28678_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Starts the progress ticker
	 */
	void startProgressTicker()
	{
		if ( progressTicker != null )
			progressTicker.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		AdsFacade.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Called when the user clicks on one of the media controller buttons
	 * @param view The media controller button that was clicked
	 */
	@Override
	public void onClick(View view)
	{
		if ( view != null )
		{
			int viewId = view.getId();

			if ( viewId == R.id.play )
			{
				if ( audioService != null )
				{
					// Hands this Activity's playlist to the service before playing, so Play always
					// switches the service to this list.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent nextIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the track index sent is 0.
					nextIntent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					nextIntent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
					startService(nextIntent);
				}
			}
			else if ( viewId == R.id.pause )
			{
				if ( audioService != null )
				{
					Intent nextIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
			}
			else if ( viewId == R.id.stop )
			{
				if ( audioService != null )
				{
					Intent nextIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
			}
			else if ( viewId == R.id.prev )
			{
				// Prev and next go through the service only when it plays this playlist; otherwise
				// they move just the local selection and redraw the list.
				if ( isPlayingThisPlaylist() )
				{
					Intent nextIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if ( playlist != null )
				{
					playlist.previous();
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();

					if ( listAdapter != null )
						listAdapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if ( viewId == R.id.next )
			{
				if ( isPlayingThisPlaylist() )
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if ( playlist != null )
				{
					playlist.advance(AdvanceMode.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();

					if ( listAdapter != null )
						listAdapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if ( viewId == R.id.indicator_shuffle_box )
			{
				PlaylistMode playlistMode = getPlaylistMode();

				if ( playlistMode == PlaylistMode.SEQUENTIAL )
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				else
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
			}
			else if ( viewId == R.id.indicator_repeat_box )
			{
				// The current repeat mode is read from the saved setting, and each tap moves on
				// to the next mode.
				SharedPreferences repeatSettings = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
				RepeatMode repeatMode = RepeatMode.valueOf(repeatSettings.getString("REPEAT_MODE", RepeatMode.OFF.name()));

				switch ( repeatMode )
				{
					case ONE_TRACK: setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
					case ALL_TRACKS: setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
					case OFF: setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
					default: break;
				}
			}
		}
	}

	/**
	 * Called when a context menu item is selected
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean itemHandled = false;

		if ( item.getItemId() != -1 )
		{
			// Menu items carry the list position as their item ID and the action as their group
			// ID; listOffset converts the position to a playlist index.
			int itemIndex = listOffset + item.getItemId();
			switch ( item.getGroupId() )
			{
				case 1:
				{
					// Set ringtone
					if ( ringtoneEnabled )
						setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);

					break;
				}

				case 2:
				{
					// Set notification tone
					if ( notificationEnabled )
						setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);

					break;
				}

				case 3:
				{
					// Set alarm tone
					if ( alarmEnabled )
						setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);

					break;
				}

				case 4:
				{
					// Share the item
					if ( shareEnabled )
					{
						Intent shareIntent = null;

						if ( playlist != null )
						{
							AudioItem audioItem = playlist.getItem(itemIndex);

							if ( audioItem != null )
							{
								String msg = buildNowPlayingText(audioItem);

								if ( msg.length() == 0 )
									msg = getString(R.string.listening_to, UiHelper.getStationName(this, theme));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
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

						if ( shareIntent != null )
							startActivity(shareIntent);
					}

					break;
				}

				case 6:
				{
					// Track info
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(itemIndex);

						if ( audioItem != null )
						{
							// The result of this call is not used.
							audioItem.getSource().isLive();
							pendingTrackInfoItem = audioItem;
							// Dialog 3 is the progress dialog; onPrepareDialog starts the metadata
							// load for pendingTrackInfoItem.
							showDialog(3);
						}
					}

					break;
				}

				case 11:
				{
					// Download and play
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(itemIndex);

						// Only downloadable items that are not live streams are cached.
						if ( audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLive() )
						{
							String uriToDownload = audioItem.getUri();

							// The bound cache service is used directly when available; otherwise
							// AudioCacheService is started with the same request as an intent.
							if ( audioCacheService != null )
							{
								audioCacheService.download(uriToDownload, false, true);
							}
							else
							{
								Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", uriToDownload);
								intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}

					break;
				}

				case 12:
				{
					// Download only
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(itemIndex);

						if ( audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLive() )
						{
							String uriToCache = audioItem.getUri();

							if ( audioCacheService != null )
							{
								audioCacheService.download(uriToCache, false, false);
							}
							else
							{
								Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", uriToCache);
								intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}

				case 13:
				{
					// Cancel download
					if ( playlist != null && audioCacheService != null )
					{
						AudioItem audioItem = playlist.getItem(itemIndex);

						if ( audioItem != null )
							audioCacheService.cancelDownload(audioItem.getUri());
					}

					break;
				}

				case 14:
				case 15:
				{
					playTrack(itemIndex);
					break;
				}

				case 16:
				{
					// Pause and stop act only on the track the service is currently playing from
					// this playlist.
					if ( audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex) )
					{
						// Pause playing
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(actionIntent);
					}

					break;
				}

				case 17:
				{
					if ( audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex) )
					{
						// Stop playing
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(actionIntent);
					}

					break;
				}

				case 18:
				{
					if ( audioService != null && playlist != null )
					{
						boolean playlistChanged = false;

						// The current track's player is released before its cache entry is
						// removed.
						if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex) )
						{
							// Stop playing
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.resetPosition();

							// Remove from cache
							if ( audioCacheService != null )
								audioCacheService.putInt(playlist.getUri(itemIndex), 0);

							playlistChanged = true;
						}
						else if ( audioCacheService != null )
						{
							// Remove from cache
							audioCacheService.putInt(playlist.getUri(itemIndex), 0);
							playlistChanged = true;
						}

						if ( playlistChanged )
						{
							BaseAdapter listAdapter = (BaseAdapter)getListAdapter();

							if ( listAdapter != null )
								listAdapter.notifyDataSetChanged();
						}
					}

					break;
				}

				case 19:
				{
					// Delete the downloaded file
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(itemIndex);

						if ( audioItem != null )
						{
							String filename = audioItem.getUri();

							if ( audioCacheService != null )
							{
								audioCacheService.deleteItem(filename);
							}
							else
							{
								Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", filename);
								startService(intent);
							}
						}
					}

					break;
				}

				default:
					// Unknown groups skip the itemHandled flag and go straight to the base class.
					return super.onContextItemSelected(item);
			}

			itemHandled = true;
		}

		// Still not handled, so give the base class a shot
		if ( !itemHandled )
			itemHandled = super.onContextItemSelected(item);

		return itemHandled;
	}

    /**
     * Called when the Activity is starting
     * @param savedInstanceState Bundle containing saved event data
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if ( stub != null )
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated controls on the stub's own ID.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if ( inflated == null )
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView categoryName = (TextView)inflated.findViewById(R.id.track_title);

				if ( categoryName != null )
				{
					try
					{
						// Parsing failure is ignored and the layout's default text colour is kept.
						categoryName.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch ( IllegalArgumentException e ) {}
				}
			}
		}

		if ( playButton == null )
			playButton = (ImageButton)findViewById(R.id.play);

		if ( playButton != null )
			playButton.setOnClickListener(this);

		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if ( pauseButton != null )
			pauseButton.setOnClickListener(this);

		if ( stopButton == null )
			stopButton = (ImageButton)findViewById(R.id.stop);

		if ( stopButton != null )
			stopButton.setOnClickListener(this);

		if ( theme == -1 )
			theme = UiHelper.getThemeId(this);

		ActionBar actionBar = getSupportActionBar();

		if ( actionBar != null )
		{
			UiHelper.setupActionBar(actionBar, false, s_styler.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(actionBar, theme);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		View frostingView = findViewById(R.id.background_frosting);

		// A translucent grey overlay of 0x7F333333, alpha 0x7F, about half opaque.
		if ( frostingView != null )
			frostingView.setBackgroundColor(0x7F333333);

		boolean needsTrackInfoExtraction = false;

		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info that was pending or showing is refetched, and that also forces a fresh
			// playlist load below.
			needsTrackInfoExtraction = pendingTrackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null )
				setTrackTitle(statusText);

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A fresh start, without saved state, lets refreshList auto-play track 0.
		needsInitialRefresh = savedInstanceState == null ? true : false;

		// When the manager is already loading or expanding, no new request is made; the receiver
		// delivers that result.
		if ( !Radio28678_PlaylistManager.isLoadingOrExpanding(this) )
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio28678_track_types, R.array.Radio28678_track_files);

			if ( playlistExpandable )
			{
				needRefreshAction = true;
				// Normally a saved playlist up to a day old (86400000 ms) is reused; with track
				// info pending the age limit is 0.
				loadPlaylist(!showingTrackInfo && !needsTrackInfoExtraction ? 86400000L : 0L);
			}
			else
			{
				// A playlist that cannot be expanded is built at once from the resource arrays,
				// with no service round trip.
				playlist = new PlaylistExpander(this)
				.setFolder("Radio28678/radio_playlist_257528_271569_28678")
				.setTracks(this, R.array.Radio28678_track_files, R.array.Radio28678_track_titles, R.array.Radio28678_track_descriptions, R.array.Radio28678_track_types)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();

				refreshList(listView);
			}
		}
		else
		{
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio28678_track_types, R.array.Radio28678_track_files);
				needRefreshAction = playlistExpandable;
			}

			if ( Radio28678_PlaylistManager.isExpanding(this) )
			{
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream in this Activity.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsFacade.showInterstitial(this);

		AppInitializer.initialize(this);
	}

	/**
	 * Creates a context menu for the selected item in the ListView
	 * @param menu Menu for the context menu
	 * @param view The View that was selected
	 * @param menuInfo Contains item position of the current item
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

		// The same listOffset shift is used in onContextItemSelected, since items store the raw
		// list position.
		int itemIndex = info.position + listOffset;

		if ( playlist != null )
		{
			// No menu is built for positions outside the playlist.
			if ( !playlist.isValidIndex(itemIndex) )
				return;

			AudioItem audioItem = playlist.getItem(itemIndex);

			if ( audioItem != null )
			{
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ( ringtoneEnabled )
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);

			if ( notificationEnabled )
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);

			if ( alarmEnabled )
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);

			if ( shareEnabled )
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}

    /**
     * Creates the dialogs used by this Activity
     * @param id The unique ID for the Dialog to create
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;

    	switch ( id )
    	{
			case 0:
				dialog = AboutDialogs.create2(this);
				break;

          	// Dialog 2 shows the fetched track info and dialog 3 shows progress while it loads;
          	// onPrepareDialog fills both.
          	case 2:
          		LayoutInflater inflater = LayoutInflater.from(this);
          		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new TrackInfoOkListener28678(this))
				.setOnCancelListener(new TrackInfoCancelListener28678(this));

				dialog = builder.create();
				break;

          	case 3:
          		ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new ProgressCancelListener28678(this));
				break;

    		default:
    		{
    			dialog = super.onCreateDialog(id);
    			break;
    		}
    	}

        return dialog;
    }

    /**
     * Creates the main menu for our Activity
     * @param menu Menu for our Activity
     * @return Result of base class's onCreateOptionsMenu()
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;

		if ( hasShareAction )
		{
			shareItem = menu.findItem(R.id.share);

			if ( shareItem != null )
			{
				// This cast assumes the share item in the menu resource declares a
				// ShareActionProvider.
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				shareProvider.a("share_history.xml");
				shareProvider.a(createShareIntent());
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		menuInflater.inflate(R.menu.default_options_menu, menu);

		// refreshItem is kept only when the playlist is expandable; a refresh request made earlier
		// starts its spinner now.
		if ( needRefreshAction )
		{
			refreshItem = menu.findItem(R.id.refresh);

			if ( refreshPending )
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cleanup.
     */
    @Override
    protected void onDestroy()
    {
		AdsFacade.onActivityPaused(this);
        super.onDestroy();
        progressTicker.stop();

		AudioService mediaService = audioService;

		// Cancels any metadata load so its callback does not run on a destroyed Activity.
		if ( currentLoadTask != null )
		{
			currentLoadTask.cancel(true);
			currentLoadTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;

		if ( albumArtView != null )
		{
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
    }

    /**
     * Called when the user taps on a ListItem in the ListView
     * @param listView The ListView in our layout
     * @param view The ListItem that was clicked
     * @param position Position of the current ListItem within listView
     * @param id ID of the current ListItem
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
    	int trackIndex = listOffset + position;

    	// Negative indices are ignored.
    	if ( trackIndex >= 0 )
    	{
    		playTrack(trackIndex);
    	}

		super.onListItemClick(listView, view, position, id);
    }

    /**
     * Called when a menu item in the Options Menu is selected
     * @param item Item that was selected
     * @return Flag indicating whether the selected menu item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean itemHandled = false;

		int itemID = item.getItemId();

    	switch ( itemID )
    	{
    		case R.id.stop:
    		{
				if ( audioService != null )
				{
					Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}

				itemHandled = true;
				break;
    		}

			case R.id.refresh:
			{
				// List position is saved before expanding, so refreshList can restore it after the
				// reload.
				savePlaybackPreferences();
				expandPlaylist();
                itemHandled = true;
                break;
			}

			case R.id.share:
			{
				startActivity(createShareIntent());
				itemHandled = true;
				break;
			}

			// Shuffle and sequential choices leave itemHandled false, so UiHelper and the base
			// class also see the item.
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if ( playlist != null )
				{
					setRepeatMode(RepeatMode.OFF, null);
					itemHandled = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if ( playlist != null )
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}

				break;
			}

			case R.id.goto_current_track:
			{
				if ( playlist != null )
				{
					AudioService mediaService = audioService;
				}

				// The toast is shown whether or not a playlist exists.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
			}
    	}

		// If we didn't handle it, let UiHelper take a look
    	if ( !itemHandled )
    		itemHandled = UiHelper.handleOptionsItem(this, item);

		if ( !itemHandled )
			itemHandled = super.onOptionsItemSelected(item);

        return itemHandled;
    }

    /**
     * Called when our Activity is being paused in favor of another Activity
     */
    @Override
    protected void onPause()
    {
		AdsFacade.release();
    	AdsFacade.resume(this);
    	super.onPause();

		savePlaybackPreferences();

		// Reset the flag so onRetainNonConfigurationInstance() can tell if we are actually about to be destroyed
		configRetained = false;
    }

    /**
     * Prepares the specified dialog for (re)display
     * @param id Dialog ID
     * @param dialog Dialog object to prep for display
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);

    	if ( id == 2 )
    	{
			// The dialog is filled only when showingTrackInfo is set; each field with its heading
			// and line is hidden when the value is null or empty.
			if ( showingTrackInfo && trackInfoView != null )
    		{
    			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

    			if ( titleText != null )
    			{
    				if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
    					titleText.setText(trackInfoTitle);
    				else
	    				titleText.setText(getString(R.string.track_has_no_title));
    			}

    			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = trackInfoView.findViewById(R.id.artist_line);
    			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

    			if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
    			{
	    			if ( artistHeading != null )
	    				artistHeading.setVisibility(View.VISIBLE);

	    			if ( artistLine != null )
	    				artistLine.setVisibility(View.VISIBLE);

	    			if ( artistText != null )
	    			{
	    				artistText.setText(trackInfoArtist);
	    				artistText.setVisibility(View.VISIBLE);
	    			}
    			}
    			else
    			{
    				if ( artistHeading != null )
	    				artistHeading.setVisibility(View.GONE);

	    			if ( artistLine != null )
	    				artistLine.setVisibility(View.GONE);

	    			if ( artistText != null )
	    				artistText.setVisibility(View.GONE);
    			}

    			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = trackInfoView.findViewById(R.id.album_line);
    			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

    			if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
    			{
	    			if ( albumHeading != null )
	    				albumHeading.setVisibility(View.VISIBLE);

	    			if ( albumLine != null )
	    				albumLine.setVisibility(View.VISIBLE);

	    			if ( albumText != null )
	    			{
	    				albumText.setText(trackInfoAlbum);
	    				albumText.setVisibility(View.VISIBLE);
	    			}
    			}
    			else
    			{
    				if ( albumHeading != null )
	    				albumHeading.setVisibility(View.GONE);

	    			if ( albumLine != null )
	    				albumLine.setVisibility(View.GONE);

	    			if ( albumText != null )
	    				albumText.setVisibility(View.GONE);
    			}

    			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = trackInfoView.findViewById(R.id.year_line);
    			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

    			if ( trackInfoYear != null && trackInfoYear.length() > 0 )
    			{
	    			if ( yearHeading != null )
	    				yearHeading.setVisibility(View.VISIBLE);

	    			if ( yearLine != null )
	    				yearLine.setVisibility(View.VISIBLE);

	    			if ( yearText != null )
	    			{
	    				yearText.setText(trackInfoYear);
	    				yearText.setVisibility(View.VISIBLE);
	    			}
    			}
    			else
    			{
    				if ( yearHeading != null )
	    				yearHeading.setVisibility(View.GONE);

	    			if ( yearLine != null )
	    				yearLine.setVisibility(View.GONE);

	    			if ( yearText != null )
	    				yearText.setVisibility(View.GONE);
    			}

    			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

    			if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
    			{
	    			if ( shoutcastHeading != null )
	    				shoutcastHeading.setVisibility(View.VISIBLE);

	    			if ( shoutcastLine != null )
	    				shoutcastLine.setVisibility(View.VISIBLE);

	    			if ( shoutcastText != null )
	    			{
	    				shoutcastText.setText(trackInfoShoutcast);
	    				shoutcastText.setVisibility(View.VISIBLE);
	    			}
    			}
    			else
    			{
    				if ( shoutcastHeading != null )
	    				shoutcastHeading.setVisibility(View.GONE);

	    			if ( shoutcastLine != null )
	    				shoutcastLine.setVisibility(View.GONE);

	    			if ( shoutcastText != null )
	    				shoutcastText.setVisibility(View.GONE);
    			}

    			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

    			if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
    			{
	    			if ( descriptionHeading != null )
	    				descriptionHeading.setVisibility(View.VISIBLE);

	    			if ( descriptionLine != null )
	    				descriptionLine.setVisibility(View.VISIBLE);

	    			if ( descriptionText != null )
	    			{
	    				descriptionText.setText(trackInfoDescription);
	    				descriptionText.setVisibility(View.VISIBLE);

						// Use post() so scrolling is performed after the description text is laid out
						ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if ( scroller != null )
							scroller.post(new TrackInfoScroller28678(this, scroller));
    				}
    			}
    			else
    			{
    				if ( descriptionHeading != null )
	    				descriptionHeading.setVisibility(View.GONE);

	    			if ( descriptionLine != null )
	    				descriptionLine.setVisibility(View.GONE);

	    			if ( descriptionText != null )
	    				descriptionText.setVisibility(View.GONE);
    			}
    		}
    	}
    	else if ( id == 3 )
    	{
    		AudioItem item = pendingTrackInfoItem;

    		if ( item != null )
    		{
    			// Live streams get station metadata via UrlLoadTask; asset files are read through
    			// a file descriptor; other files are streamed from their URI.
    			if ( item.getSource().isLive() )
    			{
        			pendingTrackInfoItem = item;
        			AltRadioMetadataCallback callback = new AltRadioMetadataCallback(this, item);
        			UrlLoadTask urlLoadTask = new UrlLoadTask(callback);
        			currentLoadTask = urlLoadTask;
        			urlLoadTask.execute(new String[] { item.getUri() });
    			}
    			else
    			{
    				pendingTrackInfoItem = item;
    				TrackInfoCallback28678 trackInfoCallback = new TrackInfoCallback28678(this, item);

    				if ( item.isAsset() )
    				{
    					MetadataTask metadataTask = new MetadataTask(trackInfoCallback);
    					currentLoadTask = metadataTask;

    					try
    					{
        					String trackFilename = item.getUri();
        					// Asset paths are prefixed with the playlist's audio folder when it is
        					// non-empty, e.g. "music/a.mp3".
        					String audioFolder = playlist != null ? playlist.getFolder() : "Radio28678/radio_playlist_257528_271569_28678";

        					// Prepend subfolder specified by audio folder
        					if ( audioFolder != null && !"".equals(audioFolder) )
        						trackFilename = audioFolder + "/" + trackFilename;

							metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackFilename) });
						}
						catch ( IOException e )
						{
	    					e.printStackTrace();

    	        			currentLoadTask = null;
    	        			pendingTrackInfoItem = null;

    	    				// Failure is reported through a posted Runnable, outside
    	    				// onPrepareDialog.
    	    				if ( handler != null )
    	    					handler.post(new TrackInfoFailure28678(this, item));
						}
    				}
    				else
    				{
    					StreamLoadTask streamLoadTask = new StreamLoadTask(trackInfoCallback);
    					currentLoadTask = streamLoadTask;
    					streamLoadTask.execute(new String[] { item.getUri() });
    				}
    			}
    		}
    		else
    		{
				if ( handler != null )
					handler.post(new NoTrackRunnable28678(this));
    		}
    	}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Called after the Activity has been stopped, just prior to it being started again
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// When returning, an expanded playlist is expanded again and a saved one is reloaded if it
		// is under a day old.
		if ( playlistExpandable )
		{
			AdsFacade.isEnabled();
			PlaylistStatus playlistStatus = Radio28678_PlaylistManager.readStatus(this);

			if ( playlistStatus == PlaylistStatus.EXPANDED )
				expandPlaylist();
			else if ( playlistStatus == PlaylistStatus.SAVED )
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		this.listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Restores the saved list state
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if ( this.listState != null )
		{
			// The list state is applied once and then cleared, so later resumes do not jump back
			// to it.
			getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}

		AdsFacade.onActivityResumed(this);
	}

	/**
	 * Flags the current configuration as being retained
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Called before the Activity is destroyed to save its current state
	 * @param savedInstanceState Bundle where state will be saved
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		this.listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", this.listState);

		// Saves the in-flight item so onCreate can restart the track info lookup after recreation.
		if ( pendingTrackInfoItem != null )
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if ( showingTrackInfo )
		{
			if ( trackInfoView != null )
			{
				View sv = trackInfoView.findViewById(R.id.scrollview);

				if ( sv != null )
				{
					// The scroll position is read live from the dialog only while it is showing;
					// otherwise the last stored value is kept.
					trackInfoScrollY = sv.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		AdsFacade.dismissAd(this);
		UiHelper.updateActionBar(getSupportActionBar(), theme);
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested prevents a second bind while the first connection is still pending.
		if ( !serviceBound && !bindRequested )
		{
			bindRequested = true;
			Intent intent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this, AudioService.class);
			intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only if not already present; onStop unregisters each and sets
		// it to null, so start and stop stay paired.
		if ( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio28678$AudioServiceReceiver(this);
			if ( audioServiceReceiver != null )
				registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
		}

		if ( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio28678$SetRingtoneReceiver(this);
			if ( ringtoneReceiver != null )
				registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
		}

		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.Radio28678.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28678.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28678.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio28678$PlaylistManagerReceiver(this);
			if ( playlistManagerReceiver != null )
				registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
		}

		updatePlaybackUi();
	}

    /**
     * Called when our Activity ceases to be visible
     */
    @Override
    protected void onStop()
    {
    	super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if ( playlistExpandable && !Radio28678_PlaylistManager.isSavingOrExpanding(this) )
			savePlaylist();

		if ( trackInfoLoader != null )
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		// Unbinding resets both flags so onStart binds again.
		if ( serviceBound )
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if ( audioServiceReceiver != null )
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if ( ringtoneReceiver != null )
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View caches are dropped and re-fetched lazily after the Activity restarts.
		titleView = null;
		progressBar = null;
		hideRefreshProgress();
		AdsFacade.stop();
    }

    @Override
    protected void onUserLeaveHint()
    {
		AudioService mediaService = audioService;
    }
}
