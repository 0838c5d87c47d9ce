/*
 * Lists a radio playlist and drives playback through a bound audio service. onCreate builds the
 * controls, then either asks the playlist manager service to load or expand the playlist, whose
 * result arrives through the playlist receiver, or builds it directly from resource arrays.
 * onStart binds the audio service and registers three receivers; onStop saves the playlist when
 * needed, unbinds and unregisters them. The playlist and audioService fields are shared with the
 * receivers and helper classes, and isPlayingPlaylist compares them to decide whether service
 * commands and broadcasts apply to this screen. Playlist mode, repeat mode and scroll position
 * persist in shared preferences, and track-info state survives recreation through the saved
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

public class Radio28691 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it the first time.
	 */
	int actionBarStyle = -1; 
	private static ActionBarStyler themeResolver = new ActionBarStyler();
	private PlayerType playerType = PlayerType.STREAM;
	private MenuItem refreshMenuItem;
	private Radio28691$PlaylistManagerReceiver playlistManagerReceiver;
	private Toast statusToast = null;  // reused for every status message
	/**
	 * The last text given to setTrackTitle. The receivers compare it with the no-track string, and
	 * it is saved across recreation.
	 */
	String statusText;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState saves it, and
	 * updateTrackInfoView resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Added to every list position to get a playlist index, both when the menu is built and when
	 * an item is chosen.
	 */
	private int listOffset;
	/**
	 * List view state from onRestoreInstanceState. onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	Playlist playlist;
	/**
	 * True only after a start without saved state. updateList uses it for a single autoplay and
	 * then clears it.
	 */
	boolean firstLoad;
	
	private static boolean autoPlayEnabled = true;
	private final Handler handler = new Handler();
	
	AudioService audioService;
	/**
	 * Runs the blink task periodically. It is started while paused, stopped on the other states,
	 * and stopped again in onDestroy.
	 */
	PeriodicTask actionProgress = new PeriodicTask(new Radio28691BlinkTask(this));
	/**
	 * onStop unbinds only when this is true, and then clears it together with bindRequested.
	 */
	boolean serviceBound = false;
	/**
	 * Set before each bindService call, so onStart does not bind a second time while a connection
	 * is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * These flags gate both the context menu items and the handlers for them. The three sound
	 * flags start false, and share starts true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	TextView timeCurrentView;
	SeekBar seekBar;
	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Radio28691$AudioServiceReceiver audioServiceReceiver;
	private boolean shareActionEnabled = false;
	private Radio28691$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Remembers a spinner request made before the options menu created the refresh item;
	 * onCreateOptionsMenu applies it.
	 */
	private boolean startProgressWhenActionReady;
	AudioCacheService audioCacheService;
	boolean initialized = false;
	/**
	 * Whether the playlist goes through the playlist manager service. It decides saving in onStop
	 * and reloading in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Keeps the refresh item in the options menu; when false, the item is removed.
	 */
	private boolean needRefreshAction;
	private boolean retainingConfiguration;
	BackgroundJob pendingTask;
	private Radio28691CacheRefreshTask loadTask;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The running track info fetch, cancelled in onDestroy.
	 */
	Cancelable trackInfoTask;
	boolean bindingPending;
	/**
	 * The item whose info dialog 3 is fetching. It is saved across recreation, and onCreate uses
	 * it to choose the load age.
	 */
	AudioItem gettingTrackInfoItem;

	private ServiceConnection playerConnection = new Radio28691ServiceConnection(this);
	private ServiceConnection audioCacheConnection = new Radio28691CacheConnection(this);

	/**
	 * Posted one second ahead by updateNowPlaying while the service is playing.
	 */
	Runnable timeUpdater = new Radio28691ProgressTask(this);
	
	/**
	 * Builds the share text for an item from its title and its non-empty description, album and
	 * year, appends the URI when the item has a name, and wraps the result in the listening_to
	 * string. A null item still yields the listening_to text around an empty string.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String text = "";
		
		if (audioItem != null)
		{
			String title = audioItem.getTitle();
			
			if ((title != null) && (title.length() > 0))
			{
				text = title;

				String description = audioItem.getDescription();

				boolean hasDescription = ((description != null) && (description.length() > 0));

				String alternateDescription = audioItem.getAlbum();

				boolean hasAlternateDescription = ((alternateDescription != null) && (alternateDescription.length() > 0));

				String text2 = audioItem.getYear();

				boolean hasText2 = ((text2 != null) && (text2.length() > 0));

				// Only the non-empty parts go inside the parentheses, separated by commas.
				// Example: title "A", no description, album "B" and year "1999" give "A (B,
				// 1999)"; with none of the three the result is just "A".
				if (hasDescription || hasAlternateDescription || hasText2)
				{
					text += " (";

					if (hasDescription)
					{
						text += description;

						if (hasAlternateDescription)
						{
							text += ", " + alternateDescription;
						}

						if (hasText2)
						{
							text += ", " + text2;
						}
					}
					else if (hasAlternateDescription)
					{
						text += alternateDescription;

						if (hasText2)
						{
							text += ", " + text2;
						}
					}
					else if (hasText2)
					{
						text += text2;
					}

					text += ")";
				}
				
				if (audioItem.hasName())
				{
					text += (text.length() > 0) ? " " : "";
					text += audioItem.getUri();
				}
			}
			else  // track title is empty
			{
				// An empty title falls back to the URI, or to an empty string when the URI is also
				// null or empty.
				text = audioItem.getUri();
				
				if ((text == null) || (text.length() <= 0))
				{
					text = "";
				}
				else
				{
					text = audioItem.getUri();
				}
			}
		}
		
		text = getString(R.string.listening_to, text);
		
		return text;
	}
	
	/**
	 * Asks SetRingtoneService to set the item as the given sound type. It first checks that
	 * external storage is mounted, that a playlist exists, that the index is valid and that the
	 * item is not a live stream. A ringtone is refused on a device without a phone radio, but
	 * notification and alarm sounds are not. Each failure shows a long toast instead. soundType
	 * must be one of the three RingtoneManager types that getSoundTypeName accepts.
	 */
	private void setItemAs(int which, int soundType)
	{
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
        	if (playlist != null)
        	{
				AudioItem clickedItem = (playlist.isValidIndex(which)) ? playlist.getItem(which) : null;
				
				if (clickedItem != null)
				{
					if (clickedItem.getSource().isLive())  // if live stream
					{
						String soundTypeName = getSoundTypeName(soundType);

						Toast.makeText(
								this, 
								getString(R.string.unable_to_set_live_stream, soundTypeName),
								Toast.LENGTH_LONG)
								.show();
					}
					else
					{
				        TelephonyManager telephonyManager =
				        		(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						
				        boolean phoneSupported = true;
				        
				        // A null TelephonyManager counts as phone support.
				        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
				        {
				        	phoneSupported = false;
				        }
				        
					    if (phoneSupported || (soundType != RingtoneManager.TYPE_RINGTONE))
					    {
					    	// The sound is set by a service.
					    	Intent intent = new Intent(this, SetRingtoneService.class);
					    	intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", clickedItem);
					    	intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					    	intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", soundType);
					    	startService(intent);
						}
						else
						{
							Toast.makeText(
									this, 
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				else
				{
					Toast.makeText(
							this, 
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
        	}
        	else
        	{
        		Toast.makeText(
			    		  this, 
			    		  R.string.error_no_playlist,
			    		  Toast.LENGTH_LONG)
		    		  .show();
        	}
        }
        else
        {
        	String soundTypeName = getSoundTypeName(soundType);
        	
    		Toast.makeText(
    				this, 
    				getString(R.string.unable_to_set_no_external_storage, soundTypeName),
    				Toast.LENGTH_LONG)
    				.show();
        }
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * the age limit. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * which the playlist receiver handles.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Load the playlist through the playlist manager service.
		
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28691.PlaylistManager.action.LOAD", null, this, Radio28691_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28691_playlist.json");
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Binds the playlist to the list, restores the scroll position saved by saveListPosition and
	 * runs the first-load autoplay. A null listView does nothing at all, not even clearing
	 * firstLoad.
	 */
	void updateList(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				// The adapter is created only once; later calls just swap its playlist, so the
				// list view keeps the same adapter.
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28691));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				
		    	if (adapter != null)
		    	{
					adapter.setPlaylist(playlist);
		    	}
			}

			// getPreferences(0) is this activity's private preference file, the same one
			// saveListPosition writes. Missing keys default to row 0 at offset 0, the top of the
			// list.
			SharedPreferences prefs = getPreferences(0);
			
	        if (prefs != null)
	        {
				int position = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(position, top);
	        }

			// Auto-play happens only on the first load after a fresh start, and only if the
			// service is idle, or is paused on a different playlist.
			if (firstLoad && (playlist != null) && (audioService != null))
			{
				boolean changed = !playlist.matches(audioService.getPlaylist());

				// Example: a stopped service plays track 0. A service paused on another playlist
				// also plays track 0, but a service paused on a matching playlist, or one that is
				// playing, is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && changed))
				{
					playTrack(0);
				}

				// Cleared even when nothing played, so autoplay is tried only once.
				firstLoad = false;
			}
		}
	}

	/**
	 * One toast is kept and its text replaced for each message. Null or empty text shows nothing.
	 */
	private void showStatus(String status)
	{
		if ((status != null) && (status.length() > 0))
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null)
			{
				statusToast.setText(status);
				statusToast.show();
			}
		}
	}
	
	/**
	 * Applies the mode to both the local playlist and the service's playlist, which can be
	 * different objects. It then stores the mode's name under PLAYLIST_MODE and shows the text, if
	 * any.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(playlistMode);
		}

		Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		
		if (currentPlaylist != null)
		{
			currentPlaylist.setPlaylistMode(playlistMode);
		}

		// This named preference file is separate from the one getPreferences returns; the repeat
		// button reads REPEAT_MODE back from it.
		SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showStatus(toastText);
		}
	}

	/**
	 * Same steps as setPlaylistMode, but the service is given the mode directly instead of through
	 * its playlist.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showStatus(toastText);
		}
	}
	
	/**
	 * Shows pause while playing and play otherwise, and treats playback of another playlist as not
	 * playing. Each button is looked up on first use, and a button that cannot be found is
	 * skipped.
	 */
	void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True only when a cache service is present, the URI is non-empty and a file exists at the
	 * cached path for that URI.
	 */
	boolean isCached(String uri)
	{
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getCachedPath(uri)).exists();
	}

	/**
	 * A flag that is always set; the connection and the progress task read it as a bare
	 * statement.
	 */
	static boolean resetPendingState()
	{
		return true;
	}

	/**
	 * A flag that is never set; the connections read it as a bare statement.
	 */
	static boolean getSavedPlaybackMode()
	{
		return false;
	}

	/**
	 * Starts the blinking time display for a paused player.
	 */
	static void resumePlayback(Radio28691 radio)
	{
		if (radio.actionProgress != null)
		{
			radio.actionProgress.start();
		}
	}

	/**
	 * On the first load, plays the first track once the service is bound.
	 */
	static void loadSavedPlaylist(Radio28691 radio)
	{
		// playTrack resolves the item through the list adapter, so this must run only after an
		// adapter has been set.
		radio.playTrack(0);
	}

	/**
	 * Marks the first-load autoplay as done.
	 */
	static void restoreListPosition(Radio28691 radio)
	{
		radio.firstLoad = false;
	}

	/**
	 * Drops the cache service when it goes away.
	 */
	static void clearCacheReference(Radio28691 radio)
	{
		radio.audioCacheService = null;
	}

	/**
	 * Forgets the item whose track info was being fetched.
	 */
	static void resetTrackInfoState(Radio28691 radio)
	{
		radio.gettingTrackInfoItem = null;
	}

	/**
	 * Forgets the track info task once it has finished or been cancelled.
	 */
	static void clearTrackInfoDialogFlags(Radio28691 radio)
	{
		radio.trackInfoTask = null;
	}

	/**
	 * The track info dialog opens scrolled to the top.
	 */
	static void updateTrackInfoView(Radio28691 radio)
	{
		radio.trackInfoScrollY = 0;
	}
	
	/**
	 * Makes position the playlist's current index, hands the playlist to the service and starts
	 * the track with a play intent carrying the index. When not yet bound, the same intent is used
	 * to bind; otherwise the now-playing display is updated at once. The item is read from the
	 * list adapter, so an adapter must be set and position must lie within it.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);
		
		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			
			// Apply the playlist just set.
			audioService.refresh();			

			// Auto play is off; the play intent below starts the track.
			audioService.setAutoPlay(false);

			// The action and the class come from the service instance, so the intent reaches the
			// same service that was just given the playlist.
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", position);
			startService(intent);

			// updateNowPlaying sets the title only while this reference is null, so clearing it
			// makes the next update look the view up again and show the new track's text.
			trackTitleView = null;  // may be stale
			
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}
	
	/**
	 * Looks the time view up on first use; when it still cannot be found, the text is dropped.
	 */
	void setTimeText(String timeString)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * statusText is recorded even when no title view exists, so the text is still saved and
	 * compared by the receivers.
	 */
	void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		String soundTypeName;
		
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return soundTypeName;
	}

	/**
	 * Builds a playlist with the station folder and modes but without track arrays, and publishes
	 * it through the manager's static current playlist. It then asks the manager to fill the
	 * playlist from the four resource arrays and save it afterwards. The spinner stays until the
	 * PLAYLIST_EXPANDED or ERROR broadcast hides it. If the expander builds nothing, a toast
	 * appears and the list is refreshed with the existing playlist.
	 */
	final void expandPlaylist()
	{
		// Expand the playlist through the playlist manager service.
		
        Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28691.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28691_PlaylistManager.class);
        
        PlaylistExpander expander = new PlaylistExpander(this);
        
        Playlist playlistToExpand = expander
        		.setFolder("Radio28691/radio_playlist_257528_271569_28691")
        		.setLoadMode(PlaylistLoadMode.AUTOMATIC)
        		.setPlaylistMode(getPlaylistMode())
        		.setRepeatMode(RepeatMode.OFF)
        		.setOwner(getClass().getName())
        		.build();

    	if (playlistToExpand != null)
    	{
        	// The static current playlist is set before the service is started, so it is in place
        	// when the service handles the request.
        	Radio28691_PlaylistManager.setCurrentPlaylist(playlistToExpand);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28691_track_files);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28691_track_titles);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28691_track_descriptions);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28691_track_types);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28691_playlist.json");
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
    	}
    	else
    	{
    		Toast.makeText(
    				this, 
    				R.string.unable_to_expand_playlist,
    				Toast.LENGTH_LONG)
    				.show();
    		
        	updateList(getListView());
    	}
	}
	
	/**
	 * Reads the mode from the local playlist, then from the service, and falls back to
	 * SEQUENTIAL when neither is available.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode playlistMode;
		
		playlistMode = null;
		
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getPlaylistMode();
			}
			else
			{
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		
		return playlistMode;
	}
	
	/**
	 * Stores the first visible row and its pixel offset so updateList can restore the exact
	 * scroll. It also stores the player state and current track when a playlist exists. Example:
	 * row 7 scrolled 20 px off the top is stored as listIndex 7 and listTop -20.
	 */
	private void saveListPosition()
	{
		// Save the current list position as preferences so it can be restored later.
		
		int position = getListView().getFirstVisiblePosition();
		
        View view = getListView().getChildAt(0);
        
        // With no child views, as in an empty list, the offset is 0.
        int top = (view == null) ? 0 : view.getTop();

		SharedPreferences prefs = getPreferences(0);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", position);
				editor.putInt("listTop", top);
				
				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	/**
	 * True only when a service exists, a local playlist exists and the two playlists match.
	 * Service commands for prev and next, and every receiver update, depend on this.
	 */
	final boolean isPlayingPlaylist()
	{
		return (audioService != null) ?
				((playlist != null) ? playlist.matches(audioService.getPlaylist()) : false) : false;
	}
	
	/**
	 * The text comes from the service's now-playing text, skipping the no-track text, plus the
	 * item URI when the item has a name. Without a current service track, the local playlist's
	 * current item is used. When both give an empty string, the station name is used.
	 */
	private Intent createShareIntent()
	{
		String text = "";

		if ((audioService != null) && audioService.hasCurrentTrack())
		{
			String title = audioService.getNowPlayingText();
			
			if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
			{
				text = getString(R.string.listening_to, title);
			}

			AudioItem currentAudioItem = audioService.getCurrentItem();

			if ((currentAudioItem != null) && currentAudioItem.hasName())
			{
				// A space is added only when text is already there.
				text += (text.length() > 0) ? " " : "";
				text += currentAudioItem.getUri();
			}
		}
		else
		{
			if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				text = getNowPlayingText(playlist.getCurrentItem());
			}
		}
		
		if (text.length() == 0)
		{
			text = getString(R.string.listening_to, UiHelper.getStationName(this, actionBarStyle)); 
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		
		return intent;
	}
	
	/**
	 * Shows an indeterminate spinner in the refresh item. Before the menu exists, the request is
	 * remembered so onCreateOptionsMenu can apply it.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		}
		else
		{
			startProgressWhenActionReady = true;
		}
	}
	
	/**
	 * Removes the spinner and also drops any request still waiting for the menu.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
			
		startProgressWhenActionReady = false;
	}

	/**
	 * Acts only while the service is on this playlist. It shows the playback position as time
	 * text, schedules timeUpdater while playing and sets the buttons. The title is set only when
	 * the title view has not been looked up yet, which is why callers clear trackTitleView to
	 * force a new title.
	 */
	final void updateNowPlaying()
	{
		if (audioService != null)
		{
			boolean servicePlaying = isPlayingPlaylist();
			
			if (servicePlaying)
			{
				if (audioService.hasCurrentTrack())
				{
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// The service's playback position; -1 means it is unknown, and the time text
					// shows 0:00.
					int duration = audioService.getPosition();
				
					if (duration != -1)
					{
						setTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						if (timeCurrentView != null)
						{
							// Posted through the time view, so without a time view nothing is
							// scheduled.
							timeCurrentView.postDelayed(timeUpdater, 1000);
						}
					}
				}
				else
				{
					setTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * Publishes the current playlist through the manager's static field and asks the manager to
	 * write the JSON file. Completion comes back as PLAYLIST_SAVED, which the receiver ignores.
	 */
	final void savePlaylist()
	{
        Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28691.PlaylistManager.action.SAVE", null, this, Radio28691_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28691_playlist.json");
    	Radio28691_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		AdsFacade.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service again and starts its current track, or index 0
	 * without a playlist. Pause and stop go straight to the service. Prev and next go to the
	 * service only while it holds this playlist; otherwise they move the local current index and
	 * redraw the list, and without a playlist they show a toast.
	 */
	@Override
	public void onClick(View v)
	{
        if (v != null)
        {
			int id = v.getId();
			
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refresh();
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					// Same player type value as the bind intent in onStart.
					intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}

			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}

			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(
				    		  this, 
				    		  R.string.error_no_playlist,
				    		  Toast.LENGTH_LONG)
			    		  .show();
				}
			}

			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(AdvanceMode.MANUAL);

					BaseAdapter adapter = (BaseAdapter)getListAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(
				    		  this, 
				    		  R.string.error_no_playlist,
				    		  Toast.LENGTH_LONG)
			    		  .show();
				}
				
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Toggles between sequential and shuffle based on the current mode.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// contents depend on current mode
				
				switch (RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name())))
				{
				// Reads the stored REPEAT_MODE, defaulting to OFF, and cycles OFF to ONE_TRACK to
				// ALL_TRACKS and back to OFF. A stored name that RepeatMode lacks makes valueOf
				// throw.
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

	/**
	 * Each item id holds the list position, which listOffset shifts into a playlist index, and the
	 * group id picks the action. Groups 1 to 4 and 6 match the items added in onCreateContextMenu.
	 * Unknown groups and id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		boolean result = true;
		
		int which = menuItem.getItemId();
		
		if ((which != -1))  // the group identifies the kind of context menu item
		{
			which += listOffset;
			
			switch (menuItem.getGroupId())
			{
			case 1:
				if (ringtoneEnabled)
				{
					setItemAs(which, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationSoundEnabled)
				{
					setItemAs(which, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmSoundEnabled)
				{
					setItemAs(which, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:  // share
				if (shareEnabled)
				{
			    	Intent intent = null;
			    	
			        if (playlist != null)
			        {
						AudioItem audioItem = playlist.getItem(which);
						
						if (audioItem != null)
						{
							String text = getNowPlayingText(audioItem);

							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, UiHelper.getStationName(this, actionBarStyle));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(
									this, 
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
			        }
			        else
			        {
			    		Toast.makeText(
			    				this, 
			    				R.string.error_no_playlist,
			    				Toast.LENGTH_LONG)
			    				.show();
			        }
					
			        if (intent != null)
			        {
			        	startActivity(intent);
			        }
				}
				break;
			case 6: // track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(which);

					if (audioItem != null)
					{
						audioItem.getSource().isLive();
						gettingTrackInfoItem = audioItem;
						// Dialog 3 is the progress dialog. onPrepareDialog starts the fetch from
						// gettingTrackInfoItem, so that field is set first.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(which);

					if (audioItem != null)
					{
						// Live streams and items that are not downloadable are skipped. With a
						// cache service present, the download starts directly; otherwise a
						// DOWNLOAD intent starts the cache service, with AUTOPLAY true for group
						// 11 and false for group 12.
						if (audioItem.isDownloadable() && !audioItem.getSource().isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.getUri(), false, true);
							}
							else
							{
						        Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						        intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri());
						        intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
						        startService(intent);
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(which);

					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && !audioItem.getSource().isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.getUri(), false, false);
							}
							else
							{
						        Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						        intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri());
						        intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
						        startService(intent);
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a cache service; without one, nothing happens.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(which);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				// Groups 14 and 15 both play the chosen track.
				playTrack(which);
				break;
			case 15:
				playTrack(which);
				break;
			case 16:  // Pause
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
						
						if (playingPlaylist)
						{
							// Pause, like stop below, applies only when the chosen row is the
							// current track of the playlist the service holds; autoplay is turned
							// off first.
							if (playlist.isCurrentIndex(which))
							{
								audioService.refresh();
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
						}
					}
				}
				break;
			case 17:  // Stop
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
						
						if (playingPlaylist)
						{
							if (playlist.isCurrentIndex(which))
							{
								audioService.refresh();
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}
						}
					}
				}
				break;
			case 18:  // Reset
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
						boolean reset = false;
						
						// For the current track of the playing playlist, the service's position is
						// reset and the cache entry for its URI is set to 0. For any other row
						// only the cache entry is cleared, which needs a cache service. The list
						// is redrawn only when something was reset, and the whole case needs an
						// audio service.
						if (playingPlaylist && playlist.isCurrentIndex(which))
						{
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.resetPosition();

							if (audioCacheService != null)
							{
								audioCacheService.putInt(playlist.getUri(which), 0);
							}
							
							reset = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.putInt(playlist.getUri(which), 0);
							reset = true;
						}
						
						if (reset)
						{
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(which);

					if (audioItem != null)
					{
						// Deletes through the cache service when present, or starts it with a
						// DELETE intent.
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.getUri());
						}
						else
						{
					        Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					        intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri());
					        startService(intent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(menuItem);
				break;
			}
		}
		else
		{
			result = super.onContextItemSelected(menuItem);
		}
		
		return result;
	}

	/**
	 * Inflates the radio controls into the stub, wires the three transport buttons, sets up the
	 * action bar and context menu, and restores track-info and menu state from the bundle. It then
	 * obtains the playlist. An expandable playlist is loaded through the manager unless the
	 * manager is already busy; a fixed one is built from the resource arrays at once and shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
    	setContentView(R.layout.audio_list);
    	
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		
    	if (controlsStub != null)
    	{
        	controlsStub.setLayoutResource(R.layout.radio_controls);
        	// -1 (View.NO_ID) keeps the id that the inflated layout already has.
        	controlsStub.setInflatedId(-1);
        	View controlsView = controlsStub.inflate();
    		
	    	if (controlsView == null)
	    	{
	    		controlsStub.setVisibility(View.GONE);
	    	}
	    	else  // need to handle playlist-specific color
	    	{
	    		TextView trackTitle = (TextView)controlsView.findViewById(R.id.track_title);
	    		
	    		if (trackTitle != null)
	    		{
					try
					{
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e)
					{
						// Keep the default color if the color cannot be parsed.
					}
	    		}
	    	}
    	}
    	
    	if (playButton == null)
    	{
        	playButton = (ImageButton)findViewById(R.id.play);
        	
        	if (playButton != null)
        	{
        		playButton.setOnClickListener(this);
        	}
    	}

       	if (pauseButton == null)
       	{
       		pauseButton = (ImageButton)findViewById(R.id.pause);
       		
       		if (pauseButton != null)
       		{
       			pauseButton.setOnClickListener(this);
       		}
       	}

       	if (stopButton == null)
       	{
       		stopButton = (ImageButton)findViewById(R.id.stop);
       		
       		if (stopButton != null)
       		{
       			stopButton.setOnClickListener(this);
       		}
       	}
    	
		if (actionBarStyle == -1)
		{
			actionBarStyle = UiHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null)
		{
			boolean isTranslucent = false;
		
			UiHelper.setupActionBar(actionBar, isTranslucent, themeResolver.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(actionBar, actionBarStyle);
		}

    	ListView listView = getListView();
        registerForContextMenu(listView);
        
        View backgroundFrosting = findViewById(R.id.background_frosting);
        
        if (backgroundFrosting != null)
        {
        	backgroundFrosting.setBackgroundColor(0x7F333333);
        }
		
		boolean trackInfoPending = false;
		
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as pending when its dialog was showing or an item was still being
			// looked up.
			trackInfoPending = showingTrackInfo || (gettingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a start without saved state counts as a first load, so recreation never triggers
		// autoplay.
		firstLoad = (savedInstanceState == null);
		
		// While the manager is already loading, no new request is made. Only the flags are set,
		// and the spinner is shown if an expansion is running.
		if (!Radio28691_PlaylistManager.isBusyLoading(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio28691_track_types, R.array.Radio28691_track_files);

			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				
				// Load the playlist; while track info is involved, the saved copy is used regardless of age.
				// Otherwise it may be up to one day old.

				long maxAge = trackInfoPending ? 0 : 86400000L;
				
				loadPlaylist(maxAge);
			}
			else
			{
				// Create the playlist now.
				
				PlaylistExpander expander = new PlaylistExpander(this);
				
				playlist = expander
						.setFolder("Radio28691/radio_playlist_257528_271569_28691")
						.setTracks(this, R.array.Radio28691_track_files, R.array.Radio28691_track_titles, R.array.Radio28691_track_descriptions, R.array.Radio28691_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				
		        updateList(listView);
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio28691_track_types, R.array.Radio28691_track_files);

				// The flags are recomputed only on a fresh start; after recreation the values
				// restored from the bundle are kept.
				needRefreshAction = playlistIsExpandable;
			}
			
			if (Radio28691_PlaylistManager.isExpanding(this))  // if expanding now
			{
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);  // use volume control appropriate for music
		
		AdsFacade.showInterstitial(this);
    	AppInitializer.initialize(this);
	}

	/**
	 * The menu is built only for a valid playlist index. Item ids hold the raw list position, not
	 * the shifted index, because onContextItemSelected adds listOffset itself.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int which = adapterMenuInfo.position;
		which += listOffset;
		
		if ((playlist != null) && playlist.isValidIndex(which))
		{
			AudioItem audioItem = playlist.getItem(which);
			
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled)
			{
				menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationSoundEnabled)
			{
				menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmSoundEnabled)
			{
				menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled)
			{
				menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 0 is the about dialog. Dialog 2 wraps the track info view that onPrepareDialog fills.
	 * Dialog 3 is an indeterminate progress dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
		case 0:
			dialog = AboutDialogs.create2(this);
			break;
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new Radio28691OkListener(this))
				.setOnCancelListener(new Radio28691DismissListener(this))
				.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Radio28691CancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * The share provider is set up only when shareActionEnabled is true; otherwise the share item
	 * is removed. The refresh item is kept only when needRefreshAction is true, and a spinner
	 * request made earlier is applied once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
    	
		if (shareActionEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				ShareActionProvider shareActionProvider =
						(ShareActionProvider)shareMenuItem.getActionProvider();
				
				shareActionProvider.a("share_history.xml");
				shareActionProvider.a(createShareIntent());
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
				
			if (startProgressWhenActionReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Stops the periodic task, cancels a running info fetch and drops the service, the info item
	 * and the album art. The service itself is unbound in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		AdsFacade.onActivityPaused(this);
		super.onDestroy();
		actionProgress.stop();
		AudioService service = audioService;
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
				
		gettingTrackInfoItem = null;
		audioService = null;
		
		if (albumArtView != null)
		{
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	/**
	 * Rows map to playlist indexes by adding listOffset; a negative result is ignored.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		int which = position + listOffset;
		
		if (which >= 0)
		{
			playTrack(which);
		}

		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Handled items return true. Shuffle items return false, and repeat items return false without
	 * a playlist, so they also reach UiHelper and then the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		switch (item.getItemId())
		{
		case R.id.stop:

			// If audio is already stopped, gracefully handle that so that it is idempotent.
			
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// The scroll position is saved first because expansion ends in updateList, which restores
		// the position from preferences.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			break;
		case R.id.share:
			startActivity(createShareIntent());
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.repeat_mode_off:
			result = (playlist != null);

			if (result != false)
			{
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			result = (playlist != null);

			if (result != false)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			result = (playlist != null);

			if (result != false)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null)
			{
				AudioService service = audioService;
			}
			
			Toast.makeText(
					this, 
					R.string.no_current_track,
					Toast.LENGTH_LONG)
					.show();
			break;
		default:
			result = false;
			break;
		}
		
		// The first handler that returns true stops the chain.
		return result || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * The list position is saved on every pause, so updateList can restore it after a reload.
	 */
	@Override
	protected void onPause()
	{
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();
		saveListPosition();
		retainingConfiguration = false;
	}

	/**
	 * For dialog 2, when showingTrackInfo is set, it fills the title, or the no-title text.
	 * Artist, album, year, shoutcast and description are each shown with their heading and line
	 * only when non-empty, and all three views are hidden otherwise. For dialog 3 it starts the
	 * fetch that matches the item: a URL task for live streams, a metadata task on the asset file
	 * for assets, and a stream task for everything else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					
					if (titleView != null)
					{
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							titleView.setText(trackInfoTitle);
						}
						else
						{
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
				
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
				
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}
				
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}
				
						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
				
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
				
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}
				
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}
				
						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}
					
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
				
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
				
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}
				
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}
				
						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
				
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
				
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}
				
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}
				
						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
				
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}
				
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							
							if (scrollView != null)
							{
								// Posted so it runs after the dialog has laid out the description,
								// when a scroll position can be applied.
								scrollView.post(new Radio28691ScrollTask(this, scrollView));
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}
				
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}
				
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			AudioItem audioItem = gettingTrackInfoItem;
			
			if (audioItem != null)
			{
				boolean streaming = audioItem.getSource().isLive();  // if live stream
				
				if (streaming)
				{
					gettingTrackInfoItem = audioItem;
	
					Radio28691StreamInfoListener streamInfoListener = new Radio28691StreamInfoListener(this, audioItem);
	
					UrlLoadTask urlLoadTask = new UrlLoadTask(streamInfoListener);
					trackInfoTask = urlLoadTask;
					urlLoadTask.execute(new String[] { audioItem.getUri() });
				}
				else
				{
					gettingTrackInfoItem = audioItem;
					
					Radio28691TrackInfoListener listener = new Radio28691TrackInfoListener(this, audioItem);
					
					if (audioItem.isAsset())
					{
						MetadataTask metadataTask = new MetadataTask(listener);
						trackInfoTask = metadataTask;
	
						// Fill in the audio URI, using the base path if needed.
						
						try
						{
							String assetPath = audioItem.getUri();
	            	      
							String audioFolder = playlist != null ? playlist.getFolder() : null;
	            	      
							// The asset path is prefixed with the playlist folder unless the
							// folder is empty or null. Example: folder "f" and URI "a.mp3" give
							// "f/a.mp3".
							if ((audioFolder != null) && !"".equals(audioFolder))
							{
								assetPath = audioFolder + "/" + assetPath;
							}
	            	      
							metadataTask.execute(
									new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the fetch state is cleared and the
							// fallback task is posted rather than run inline, so it runs after
							// onPrepareDialog returns.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							
					    	if (handler != null)
					    	{
					    		handler.post(new Radio28691FallbackTask(this, audioItem));
							}
						}
					}
					else
					{
						StreamLoadTask streamLoadTask = new StreamLoadTask(listener);
						trackInfoTask = streamLoadTask;
						streamLoadTask.execute(new String[] { audioItem.getUri() });
					}
				}
			}
			else
			{
		    	// With no item to fetch, the task for the unable-to-get-info case is posted
		    	// instead.
		    	if (handler != null)
		    	{
		    		handler.post(new Radio28691UnableInfoTask(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On return from the stopped state with an expandable playlist, the manager's stored status is
	 * re-read. EXPANDED repeats the expansion, and SAVED reloads a copy up to a day old; any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistIsExpandable)
		{
			AdsFacade.isEnabled();
			
			PlaylistStatus status = Radio28691_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)  // if expanded
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)  // if saved
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// Only the list state is restored here; the other fields are read in onCreate.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The list state is applied once and then cleared, so later resumes keep the current
		// scroll.
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		AdsFacade.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()  
	{
		retainingConfiguration = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The list state is also kept in the field and then written into the bundle.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		
		if (gettingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is written only while the info dialog is showing; otherwise onCreate
		// reads the default of 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to the audio service once per start cycle with the START action, registers the three
	 * receivers as not exported, so only broadcasts from this app reach them, and updates the
	 * now-playing display.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		AdsFacade.dismissAd(this);
		UiHelper.updateActionBar(getSupportActionBar(), actionBarStyle);

        playerType = PodcastPreferences.getPlayerType(this);
		
		// bindRequested blocks a second bind while the first is pending; playTrack sets the same
		// flag when it binds.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			
			final Intent intent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this, AudioService.class);
			intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register the broadcast receivers for audio, ringtone and playlist events.
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio28691$AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio28691$SetRingtoneReceiver(this);
	
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.Radio28691.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28691.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28691.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio28691$PlaylistManagerReceiver(this);
			
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}
		
		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the load task,
	 * unbinds the service and unregisters the receivers. Broadcasts sent while stopped are not
	 * received; onStart's updateNowPlaying and onRestart's reload bring the screen up to date.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistIsExpandable && !Radio28691_PlaylistManager.isBusySaving(this))
		{
			savePlaylist();
		}
		
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		// Unregister the broadcast receivers.

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Clear cached views so they are not stale.
		
		trackTitleView = null;
		// The audio receiver looks the seek bar up again on its next Stopped state.
		seekBar = null;
		hideRefreshProgress();
		AdsFacade.stop();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		AudioService service = audioService;
	}
}
