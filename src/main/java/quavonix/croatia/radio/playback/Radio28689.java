package quavonix.croatia.radio.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
 * Activity that lists the radio playlist, drives the bound AudioService through start intents and
 * mirrors its state in the play controls, title and time views.
 */
public class Radio28689 extends SherlockListActivity implements View.OnClickListener {
	
	// The instance to use for styling the ActionBar
	private static ActionBarStyler helper = new ActionBarStyler();
	
	int styleId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	
	// True if the user activity is currently bound to the Audio Service
	boolean isBound = false;
	
	// False if there is no bind request in progress
	private boolean bindRequested = false;
	
	/** Ringtone, notification, and alarm sound availability **/
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean hasShareAction = false; // No share action by default
	
	boolean flagUnused = false;
	private static boolean flagEnabled = true;
	
	private final Handler handler = new Handler();
	
	/** Task that is cancelled when the activity stops **/
	private CacheSyncTask6 expandTask;
	
	/** Track info **/
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	Cancelable currentTask;
	
	BackgroundJob backgroundTask;
	
	/** The audio service, once bound **/
	AudioService audioService;
	
	/** The audio cache service, once bound **/
	AudioCacheService audioCacheService;
	
	/** Connection to the AudioService **/
	private ServiceConnection audioServiceConnection = new PlaylistServiceConnection28689(this);

	private ServiceConnection radioServiceConnection = new CacheServiceConnection28689(this);
	
	/** Receiver that responds to a state change in the Audio Service **/
	private Radio28689$AudioServiceReceiver audioServiceReceiver;
	
	/** Receiver that listens for a message that the ringtone was set successfully **/
	private Radio28689$SetRingtoneReceiver setRingtoneReceiver;
	
	/** Receiver that listens for playlist manager broadcasts **/
	private Radio28689$PlaylistManagerReceiver playlistManagerReceiver;
	
	/** Get track info dialog **/
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/** Menu items for which we might need to delay the setting of action buttons **/
	private MenuItem refreshMenuItem;

	/** First and top first visible position of audio list when activity is destroyed **/
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_LIST_TOP = "listTop";
	
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	
	private int playlistOffset;
	
	Playlist playlist;
	
	private boolean playlistExpandable;
	
	/** Set to true when progress op requested, but no action item present **/
	private boolean startProgressWhenReady;
	
	/** Set to true when refresh button should be displayed **/
	private boolean needsRefreshAction;
	
	/** Set to true when playback should start once the list is first loaded **/
	boolean needsListRefresh;
	
	/** Set to true if activity config is changing **/
	private boolean retainingConfig;
	
	boolean cacheEnabled;
	
	/** Set to true if showing track information dialog **/
	boolean showingTrackInfo;
	
	/** Status string used during track prep, etc.; persists over orientation change **/
	String statusText;
	
	/** Saved list state **/
	private Parcelable listState;
	
    /**
     * Label that shows the current track title during playback.
     */
    private TextView trackTitleView;
    
    private ImageView artView;
	SeekBar seekBar; // Progress view for the current track during playback
	TextView timeCurrentView; // Elapsed time during playback
	
    /**
     * The Play, Pause, and Stop buttons present at the bottom of the list.
     */
    private ImageButton playButton, pauseButton, stopButton;
    
	/**
	 * Calculates the track info string from the audio item passed into the
	 * method.
	 * @param currentItem The audio item from which to grab the track info.
	 * @return The string with the track info from the audio item.
	 */
	private String describeTrack(AudioItem currentItem) {
		// Builds "title (artist, album, genre)" with only the present parts; for example title
		// "A", album "B", no artist or genre gives "A (B)".
		String trackDescription = "";
		if (currentItem != null) {
			String title = currentItem.getTitle();
			if (title != null && title.length() > 0) {
				trackDescription = title;
				String artist = currentItem.getArtist();
				String album = currentItem.getAlbum();
				String genre = currentItem.getYear();
				boolean artistIsPresent = artist != null && artist.length() > 0;
				boolean albumIsPresent = album != null && album.length() > 0;
				boolean genreIsPresent = genre != null && genre.length() > 0;
				if (artistIsPresent || albumIsPresent || genreIsPresent) {
					trackDescription += " (";
					if (artistIsPresent) {
						trackDescription += artist;
						if (albumIsPresent) {
							trackDescription += ", " + album;
						}
						if (genreIsPresent) {
							trackDescription += ", " + genre;
						}
					} else if (albumIsPresent) {
						trackDescription += album;
						if (genreIsPresent) {
							trackDescription += ", " + genre;
						}
					} else if (genreIsPresent) {
						trackDescription += genre;
					}
					trackDescription += ")";
				}
				// The URI is appended only when a title exists; with no title the URI alone is
				// used.
				if (currentItem.hasName()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += currentItem.getUri();
				}
			} else {
				String uri = currentItem.getUri();
				if (uri != null && uri.length() > 0) {
					trackDescription = currentItem.getUri();
				}
			}
		}
		// An empty description still goes through the listening_to format, so callers never get an
		// empty string back.
		String listeningTo = getString(R.string.listening_to, trackDescription);
		return listeningTo;
	}

	/**
	 * Grabs the current selected item and sets it as the ringtone, notification
	 * sound, or alarm sound, based on the value of the arg. Note that this call
	 * doesn't work on live streams. Also, this won't work if the setting is
	 * ringtone, but the phone has no voice capability.
	 * @param position The current position of the selected item.
	 * @param what The type of ringtone assignment that needs to take place.
	 *             Valid values are RingtoneManager.TYPE_RINGTONE,
	 *             RingtoneManager.TYPE_NOTIFICATION, and
	 *             RingtoneManager.TYPE_ALARM.
	 */
	private void setAsRingtone(int position, int what) {
		
		// Check for existence of external storage
		String state = Environment.getExternalStorageState();
		// Without mounted external storage no ringtone of any type can be set, so the request
		// stops before reaching the service.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
									
			// No external storage; don't try to set a ringtone
			CharSequence typeName = getTypeName(what);
			Toast t = Toast.makeText(Radio28689.this,
					getString(R.string.unable_to_set_no_external_storage,
							typeName),
					Toast.LENGTH_LONG);
			
			t.show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (audioItem != null) {
				if (audioItem.getSource().isLive()) {
					CharSequence typeName = getTypeName(what);
					Toast t = Toast.makeText(Radio28689.this,
							getString(R.string.unable_to_set_live_stream, typeName),
							Toast.LENGTH_LONG);
					t.show();
				} else {
					TelephonyManager telManager =
							(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					
					// A missing TelephonyManager counts as voice capable; only PHONE_TYPE_NONE
					// blocks setting a ringtone, while notification and alarm sounds are still
					// allowed.
					boolean voiceCapable =
						telManager == null ||
								telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
					
					if (!voiceCapable && what == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio28689.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", what);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(Radio28689.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast t = Toast.makeText(Radio28689.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			t.show();
		}
	}

	/**
	 * maxAgeMillis is passed to the playlist manager as the maximum age of the saved file; 0 is
	 * used when track info is pending and 86400000 (one day) otherwise.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.action.LOAD", null, this, Radio28689_PlaylistManager.class);
		loadIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28689_playlist.json");
		loadIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	
	/**
     * Causes the list of songs to be refreshed. Starts playback on the first
     * load if the service is idle.
     * 
     * @param listView The view for which the adapter will be refreshed.
     */
    void refreshList(ListView listView) {
    	if (listView != null) {
    		if (getListAdapter() == null) {
    			// The first call creates the adapter; later calls only swap its playlist so the
    			// adapter instance is kept.
    			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28689));
    		} else {
	    		PlaylistAdapter pAdapter = (PlaylistAdapter) getListAdapter();
	    		if (pAdapter != null) {
	    			pAdapter.setPlaylist(playlist);
	    		}
    		}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt(PREF_LIST_INDEX, 0);
				int listTop = settings.getInt(PREF_LIST_TOP, 0);
	 			// Restores the scroll position stored by saveListPosition, with a default of row 0
	 			// at offset 0.
	 			getListView().setSelectionFromTop(listIndex, listTop);
			}
  
			// Start playback when the list loads, unless already playing
			// or paused on this playlist
			if (needsListRefresh) {
	    		if (playlist != null && audioService != null) {
	    			boolean isPlaylist = playlist.matches(audioService.getPlaylist());
	    			// Playback starts only if the service is idle or paused on a different
	    			// playlist, so a paused session on this playlist is not restarted.
	    			if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
	    				playTrack(0);
	    			}
	    			needsListRefresh = false;
	    		}
    		}
    	}
    }
 	
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// One Toast is reused so a quick series of messages replaces the text instead of
			// queueing separate toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
     * Sets the shuffle mode for the playlist/service to be shuffle or
     * sequential.
     * 
     * @param mode The new mode. Valid values are
     * PlaylistMode.SEQUENTIAL and PlaylistMode.SHUFFLE.
     */
    private void setPlaylistMode(PlaylistMode mode, String msg) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.setPlaylistMode(mode);
		}
		// The mode is saved under the shared "AudioActivity" preferences name, not this activity's
		// own preferences.
		SharedPreferences preferences = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
        if (msg != null && msg.length() > 0) {
        	showToast(msg);
        }
    }
    
    /**
     * Sets the repeat mode for the playlist/service to be no repeat, repeat one
     * track, or repeat all tracks.
     * 
     * @param mode The new mode. Valid values are RepeatMode.OFF,
     *             RepeatMode.ONE_TRACK, and RepeatMode.ALL_TRACKS.
     */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences preferences = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
        if (msg != null && msg.length() > 0) {
        	showToast(msg);
        }
    }
	    
	/**
     * Updates all play-related controls in the list, such as the play and pause
     * buttons in the list header.
     * 
     * @param playing True if playback is in progress; false otherwise.
     */
    void updatePlayControls(boolean playing) {
    	
    	// Play is hidden and pause shown only when the service is playing this activity's
    	// playlist; playback of another playlist leaves the play button visible.
    	boolean isBeingTracked = playing && isPlayingPlaylist();
    	
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
	        if (isBeingTracked) {
	            playButton.setVisibility(View.GONE);
	        } else {
	        	playButton.setVisibility(View.VISIBLE);
	        }
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
	        if (isBeingTracked) {
	            pauseButton.setVisibility(View.VISIBLE);
	        } else {
	        	pauseButton.setVisibility(View.GONE);
	        }
        }
    }

	/**
	 * Sends a message to the audio service that it should play the track with
	 * the specified index in the playlist.
	 * 
	 * @param index The playlist index of the desired track.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// Assumes a list adapter is already set; calling this before refreshList has run throws a
		// NullPointerException.
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
		if (audioItem != null && audioService != null) {
			// The service gets this activity's playlist and is prepared before the play intent is
			// sent, so the intent's TRACK_INDEX refers to this playlist.
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			Intent startPlaying = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startPlaying.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);
			startService(startPlaying);

			// Clearing the cached view makes updateNowPlaying call setTrackTitle again instead of
			// keeping the previous track's title.
			trackTitleView = null; // Force the title to be updated
			
			// Request connection, then update the views to reflect playback.
			if (!isBound) {
				bindRequested = true;
				bindService(startPlaying, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}
    
    /**
     * Updates a timestamp-related View with the given text.
     * 
     * @param text Text indicating timestamp info.
     */
    void setTimeText(String text) {
    	if (timeCurrentView == null) {
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null) {
            timeCurrentView.setText(text);
    	}
    }
    
    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int what) {
		String typeName = "";
		switch (what) {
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
				throw new IllegalArgumentException("Invalid type: " + what);
		}
		return typeName;
    }

	/**
	 * Sets the text for the track title header.
	 * @param trackTitle The string to be displayed in the title header.
	 */
    void setTrackTitle(String trackTitle) {
    	
    	statusText = trackTitle;
    	
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	
    	if (trackTitleView != null) {
    		trackTitleView.setText(trackTitle);
    	}    	
    }
    
    final void expandPlaylist() {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28689_PlaylistManager.class);
		
		// Publishes the new playlist through the manager's static current-playlist slot before the
		// EXPAND intent starts, so the service sees it when it runs.
		Playlist newPlaylist = new PlaylistExpander(Radio28689.this)
			.setFolder("Radio28689/radio_playlist_257528_271569_28689")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		
		if (newPlaylist != null) {
			Radio28689_PlaylistManager.setCurrentPlaylist(newPlaylist);
	
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28689_track_files);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28689_track_titles);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28689_track_descriptions);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28689_track_types);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28689_playlist.json");
			// SAVE_AFTER_EXPANDING makes the manager write the expanded playlist to the same JSON
			// file that loadPlaylist reads.
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(intent);
			
			showProgress();
		} else {
			// If the build fails, the existing playlist is redrawn so the list isn't left blank.
			Toast.makeText(Radio28689.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
    }
    
    final PlaylistMode getPlaylistMode() {
    	// The mode comes from the playlist, then the service, and otherwise defaults to
    	// SEQUENTIAL.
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
    
    private void saveListPosition() {
	    int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// The child's top offset, or 0 for an empty list, lets setSelectionFromTop restore the
		// exact pixel offset rather than only the row.
		int listTop = (v == null) ? 0 : v.getTop();
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
			    editor.putInt(PREF_LIST_INDEX, listIndex);
			    editor.putInt(PREF_LIST_TOP, listTop);
				if (playlist != null) {
					editor.putString(PREF_PLAYER_STATE, playlist.getPlayerState().name());
					editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}
			    editor.commit();
		    }
		}
    }
    
    final boolean isPlayingPlaylist() {
    	boolean result = audioService != null && playlist != null
    			&& playlist.matches(audioService.getPlaylist());
    	return result;
    }
    
    /**
     * Creates an Intent for sharing the song currently playing or the
     * current song of the playlist.
     * 
     * @return An intent that can be used to share the song.
     */
    private Intent buildShareIntent() {

    	String trackDescription = "";
    	if (audioService != null && audioService.hasCurrentTrack()) {
    		String audioTitle = audioService.getNowPlayingText();
    		if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
        		trackDescription = getString(R.string.listening_to, audioTitle);
    		}
    		AudioItem currentItem = audioService.getCurrentItem();
    		if (currentItem != null && currentItem.hasName()) {
				if (trackDescription.length() > 0) {
					trackDescription += " ";
				}
				trackDescription += currentItem.getUri();
			}
    	} else {
	    	// With nothing playing, the playlist's current item is shared; -1 means no current
	    	// track.
	    	if (playlist != null && playlist.getCurrentIndex() != -1) {
		        AudioItem currentItem = playlist.getCurrentItem();
		        trackDescription = describeTrack(currentItem);
	    	}
    	}
    	// Falls back to describing the station style so the share text is never empty.
    	if (trackDescription.length() == 0) {
	    	trackDescription = getString(R.string.listening_to, UiHelper.getStationName(this, styleId));
    	}
    	
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);

        return shareIntent;
    }
	
	/**
	 * If the refresh action item doesn't exist yet, the request is remembered and
	 * onCreateOptionsMenu starts the spinner once it does.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	
	PeriodicTask timeTicker = new PeriodicTask(new BlinkRunnable28689(this));
	
	Runnable positionUpdater = new PositionUpdater28689(this);
	
	/**
     * Updates the track title and the time display based on the data currently
     * present in the audio service.
     */
    final void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
        	
	        // Sync track title when refreshing interface
	    	if (audioService.hasCurrentTrack()) {
	    		if (trackTitleView == null) {
	    			setTrackTitle(audioService.getNowPlayingText());
	    		}
	    		
	    		// A position of -1 means the service has no position, so the time display shows
	    		// "0:00".
	    		final int pos = audioService.getPosition();
	    		if (pos != -1) {
		            setTimeText(TimeFormatter.format(pos));
	    		} else {
		            setTimeText("0:00");
	    		}
	            
	            if (audioService.isPlaying() && timeCurrentView != null) {
	            	// Schedules positionUpdater after 1000 ms while the service tracks position,
	            	// giving the time display its once-a-second refresh.
	            	timeCurrentView.postDelayed(positionUpdater, 1000);
	            }
	    	} else {
	    		setTimeText("0:00");
	    	}

	    	updatePlayControls(audioService.isPlaying());
        }
    }
    
    final void savePlaylist() {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.action.SAVE", null, this, Radio28689_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28689_playlist.json");
		Radio28689_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    
    /**
     * Hands the given playlist to the audio service. If the service holds a
     * different but matching playlist, its current track is selected in the
     * given playlist first; if the playlists don't match, nothing is done.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			// Playlist.prepare() runs before the comparison below; moving it would change which
    			// playlists count as the same.
    			Playlist.prepare();
    			if (!servicePlaylist.sameAs(playlist)) {
    				// A service playlist that neither matches nor is the same as this one is left
    				// untouched and the service keeps its own.
    				if (!servicePlaylist.matches(newPlaylist)) {
    					return;
    				}
    				int index = servicePlaylist.getCurrentIndex();
    				// When the service's stored index is missing or stale, its current item is
    				// looked up in the new playlist first by item and then by URI; if neither is
    				// found the index stays -1 and the current index is not changed.
    				if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
    					AudioItem serviceItem = audioService.getCurrentItem();
    					if (serviceItem != null) {
    						index = newPlaylist.indexOf(serviceItem);
    						if (index == -1) {
    							// Could not find track; try URI
    							index = newPlaylist.indexOf(serviceItem.getUri());
    						}
    					} else {
    						index = -1;
    					}
    				}
    				if (newPlaylist.isValidIndex(index)) {
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			// The new playlist takes the service's player state so a paused or playing session
    			// carries over.
    			newPlaylist.setPlayerState(audioService.getState());
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.refresh();
    	}
    }
    
    /**
     * Returns true if the audio cache holds a file for the given URI.
     */
    boolean isCached(String uri) {
    	// An empty or null URI, or an unbound cache service, counts as not cached.
    	return audioCacheService != null && uri != null && uri.length() > 0
    			&& new File(audioCacheService.getCachedPath(uri)).exists();
    }

    /**
     * A flag that is always set; the connection and the position updater read it as a bare
     * statement.
     */
    static boolean showsElapsedTime() {
    	return true;
    }

    /**
     * A flag that is never set; the connections read it as a bare statement.
     */
    static boolean showsCacheState() {
    	return false;
    }

    /**
     * Starts the blinking time display for a paused player.
     */
    static void startBlinking(Radio28689 radio) {
    	if (radio.timeTicker != null) {
    		radio.timeTicker.start();
    	}
    }

    /**
     * On a fresh start, plays the first track once the service is bound.
     */
    static void playFirstTrack(Radio28689 radio) {
    	radio.playTrack(0);
    }

    /**
     * Marks the fresh-start autoplay as done.
     */
    static void clearInitialSyncPending(Radio28689 radio) {
    	radio.needsListRefresh = false;
    }

    /**
     * The cache job is forgotten when the cache service goes away.
     */
    static void clearCacheJob(Radio28689 radio) {
    	radio.backgroundTask = null;
    }

    static AudioItem clearTrackInfoItem(Radio28689 radio) {
    	radio.trackInfoItem = null;
    	return null;
    }

    static int resetTrackInfoScrollY(Radio28689 radio) {
    	radio.trackInfoScrollY = 0;
    	return 0;
    }

    static Cancelable clearTrackInfoTask(Radio28689 radio) {
    	radio.currentTask = null;
    	return null;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
    * Called when the back button is pressed by the user.
    */
    @Override
    public void onBackPressed() {
    	AdsFacade.onBackPressed(this);
        super.onBackPressed();
    }

	/**
	 * Handles any button clicks. The method determines based on the id of the
	 * view which action to take: play, pause, stop, previous, next, shuffle
	 * or repeat.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, playback starts at index 0; PLAYER_TYPE 3 matches the
					// value sent when binding in onStart.
					intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause){
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop){
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only while it plays this playlist; otherwise
				// they just move the local cursor and redraw the list.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						t.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						t.show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
		        PlaylistMode mode = getPlaylistMode();
		        if (mode == PlaylistMode.SEQUENTIAL) {
		        	setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
		        } else {
		        	setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
		        }
			} else if (id == R.id.indicator_repeat_box) {
				// The current repeat mode is read from the saved preference, OFF if none was saved.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
		        }
			}
		}
	}
    
    /**
     * Invoked when an item from the context menu is selected.
     * 
     * @return True if the item was handled here; otherwise the result of the
     * superclass implementation.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	boolean handled = false;
    	int id = item.getItemId();
    	// Menu item IDs are list positions; the group ID selects the action and playlistOffset
    	// converts the position to a playlist index.
    	if (id != -1) {
    		
    		// Context menu item was clicked.
    		// The ID is the position in the list
    		int groupId = item.getGroupId();
	    	switch (groupId) {
	    		case 1:
		    		if (canSetRingtone) {
		    			setAsRingtone(playlistOffset + id, RingtoneManager.TYPE_RINGTONE);
		    		}
		    		break;
	    		case 2:
		    		if (canSetNotificationSound) {
		    			setAsRingtone(playlistOffset + id, RingtoneManager.TYPE_NOTIFICATION);
		    		}
		    		break;
	    		case 3:
		    		if (canSetAlarmSound) {
		    			setAsRingtone(playlistOffset + id, RingtoneManager.TYPE_ALARM);
		    		}
		    		break;
	    		case 4:
	    			
	    			if (canShare) {
	    			
						Intent shareIntent = null;
						if (playlist != null) {
			        		AudioItem audioItem = playlist.getItem(playlistOffset + id);
			        		if (audioItem != null) {
								String trackDescription = describeTrack(audioItem);
								if (trackDescription.length() == 0) {
							    	trackDescription = getString(R.string.listening_to, UiHelper.getStationName(this, styleId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
			        		} else {
								Toast.makeText(Radio28689.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG)
										.show();
			        		}
						} else {
							Toast t = Toast.makeText(Radio28689.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							t.show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
	    			} // share is enabled in context menu
		    		break;
	    		case 14:
	    			playTrack(playlistOffset + id);	
	    			break;
	    		case 15:
	    			playTrack(playlistOffset + id);	
	    			break;
	    		case 16:
	    			// Pause and stop are sent only when the service holds this playlist and the
	    			// index is valid; otherwise the item is ignored.
	    			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
	    				int index = playlistOffset + id;
	    				if (playlist.isValidIndex(index)) {
			    			audioService.refresh();
			    			audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
	    				}
	    			}
	    			break;
		    	case 17:
		    		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
	    				int index = playlistOffset + id;
	    				if (playlist.isValidIndex(index)) {
			    			audioService.refresh();
			    			audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
	    				}
		    		}
		    		break;
	    		case 18:
		    		if (audioService != null && playlist != null) {
			    		int index = playlistOffset + id;
			    		boolean handledViaServer = playlist.matches(audioService.getPlaylist());
			    		handledViaServer = handledViaServer && playlist.isValidIndex(index);
			    		boolean changed;
		    			// Resets the item's stored cache value to 0 and clears the service queue
		    			// when the service is playing this playlist; without the cache service
		    			// nothing changes and the list isn't redrawn.
		    			if (handledViaServer) {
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
		    	case 11:
			    	if (playlist != null) {
			    		AudioItem audioItem = playlist.getItem(playlistOffset + id);
			    		if (audioItem != null) {
				    		// Live streams and items that can't be downloaded are skipped without
				    		// feedback. With the service bound it is called directly; otherwise a
				    		// DOWNLOAD intent starts it.
				    		if (audioItem.isDownloadable()) {
				    			if (!audioItem.getSource().isLive()) {
					    			if (audioCacheService != null) {
					    				audioCacheService.download(audioItem.getUri(), false, true);
					    			} else {
					    				Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						                intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri());
						                intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
						                startService(intent);
					    			}
				    			}
				    		}
			    		}
			    	}
			    	break;
		    	case 12:
			    	if (playlist != null) {
			    		AudioItem audioItem = playlist.getItem(playlistOffset + id);
			    		if (audioItem != null) {
				    		if (audioItem.isDownloadable()) {
				    			if (!audioItem.getSource().isLive()) {
					    			if (audioCacheService != null) {
					    				audioCacheService.download(audioItem.getUri(), false, false);
					    			} else {
					    				Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						                intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri());
						                intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
						                startService(intent);
					    			}
				    			}
				    		}
			    		}
			    	}
			    	break;
		    	case 13:
			    	if (playlist != null && audioCacheService != null) {
			    		AudioItem audioItem = playlist.getItem(playlistOffset + id);
			    		if (audioItem != null) {
			    			audioCacheService.cancelDownload(audioItem.getUri());
			    		}
			    	}
			    	break;
		    	case 19:
			    	if (playlist != null) {
			    		AudioItem audioItem = playlist.getItem(playlistOffset + id);
			    		if (audioItem != null) {
			    			if (audioCacheService != null) {
			    				audioCacheService.deleteItem(audioItem.getUri());
			    			} else {
			    				Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    				intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioItem.getUri());
			    				startService(intent);
			    			}
			    		}
			    	}
		    		break;
		    	case 6:
		    		if (playlist != null) {
		        		AudioItem audioItem = playlist.getItem(playlistOffset + id);
		        		if (audioItem != null) {
		        			audioItem.getSource().isLive();
		        			trackInfoItem = audioItem;
							// trackInfoItem must be set before the dialog is shown, because
							// onPrepareDialog reads it to choose and start the fetch task.
							showDialog(DIALOG_GETTING_TRACK_INFO);
		        		}
		    		}
		    		break;
	    		default:
	    			// Unknown groups go to the superclass and skip the handled = true below.
	    			return super.onContextItemSelected(item);
	    			
	    	}
	    	
	    	handled = true;
    	} else {
    		// No menu was clicked - we got the event from the list!
	    	handled = super.onContextItemSelected(item);
    	}
    	
        return handled;
    }
    
    /**
     * Invoked the first time an activity is created. Initializes the control
     * buttons and views, restores any saved state and loads or builds the
     * playlist.
     * 
     * @param savedInstanceState A bundle object that contains any information
     * that should be restored to the activity's UI representation.
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		ViewStub styleStub = (ViewStub) findViewById(R.id.music_controls);
		if (styleStub != null) {
			styleStub.setLayoutResource(R.layout.radio_controls);
			// An inflated ID of -1 keeps the ID from the inflated layout, so
			// findViewById(R.id.track_title) and the button lookups still work.
			styleStub.setInflatedId(-1);
			View controlView = styleStub.inflate();
			if (controlView == null) {
				styleStub.setVisibility(View.GONE);
			} else {
				TextView txtTitleView = (TextView) controlView.findViewById(R.id.track_title);
				if (txtTitleView != null) {
					try {
						int txtColor = ColorParser.parse("#bebebe");
						txtTitleView.setTextColor(txtColor);
					} catch (IllegalArgumentException e) {
						// ignore exception
					}
				}
			}
		}
		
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

		// Apply action bar theme to the action bar
		if (styleId == -1) {
			styleId = UiHelper.getThemeId((Context) this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, helper.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(actionBar, styleId);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		// True if track info was showing or being fetched before the restart
		boolean gettingTrackInfo = false;
		
		View bgView = findViewById(R.id.background_frosting);
		if (bgView != null) {
			// A packed ARGB int: the top byte sets a partly transparent frosting over the
			// background.
			bgView.setBackgroundColor(2134061875);
		}
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// An item still being fetched or a dialog still showing both count as pending track
			// info, which later forces a fresh playlist load with max age 0.
			gettingTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Autoplay on first load applies only to a fresh start, never to a recreation from saved
		// state.
		needsListRefresh = savedInstanceState == null;
		
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// fills in the playlist later.
		if (!Radio28689_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio28689_track_types, R.array.Radio28689_track_files);
			if (playlistExpandable) {
				needsRefreshAction = true;
				// 86400000 ms is one day, the maximum age of the saved playlist; 0 forces a
				// reload.
				long millisecs = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
				loadPlaylist(millisecs);
			} else {
				playlist = new PlaylistExpander(Radio28689.this)
						.setFolder("Radio28689/radio_playlist_257528_271569_28689")
						.setTracks(this,
								R.array.Radio28689_track_files,
								R.array.Radio28689_track_titles,
								R.array.Radio28689_track_descriptions,
								R.array.Radio28689_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				refreshList(listView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio28689_track_types, R.array.Radio28689_track_files);
				needsRefreshAction = playlistExpandable;
			}
			if (Radio28689_PlaylistManager.isExpanding(Radio28689.this)) {
				showProgress();
			}
		}
		
		// Allow volume to be changed with the external buttons on the device
		// rather than adjusting the alarm volume, etc.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdsFacade.showInterstitial(this);
		AppInitializer.initialize(this);
	}

	/**
	 * Creates the context menu that is shown for one of the list elements,
	 * offering track info, ringtone, notification, alarm and share options.
	 * @param menu The context menu.
	 * @param v The specific view to which the menu belongs.
	 * @param menuInfo Additional information about the view on which this menu
	 * is being created.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// info.position is relative to the list, so playlistOffset is added to get the playlist
		// index; items in the menu keep the list position as their ID.
		int position = playlistOffset + info.position;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				String title = audioItem.getTitle();
				menu.setHeaderTitle(title);
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
     * Invoked when one of the dialogs associated with the activity is created.
     * 
     * @param which The identifier of the dialog to be created. Valid values are
     * 0 (about dialog), DIALOG_TRACK_INFO and DIALOG_GETTING_TRACK_INFO.
     */
	@Override
    protected Dialog onCreateDialog(int which) {
    	Dialog dialog;
    	switch (which) {
    		case DIALOG_GETTING_TRACK_INFO: {
		        ProgressDialog progressDialog = new ProgressDialog(this);
		        dialog = progressDialog;
		        progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);
		        // Cancelling the progress dialog goes to CancelTaskListener3, which is given this
		        // activity.
		        progressDialog.setOnCancelListener(new CancelTaskListener3(this));
    			break;
    		}
			case DIALOG_TRACK_INFO:
		    	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
			    	.setTitle(R.string.track_info_dialog_title)
			    	.setView(trackInfoView)
			    	.setPositiveButton(android.R.string.ok, new DismissClickListener(this) )
			    	.setOnCancelListener(new DismissCancelListener(this))
				    .create();
			    break;
    		case 0:
    			dialog = AboutDialogs.create2(this);
    			break;
	    	default:
	    		dialog = super.onCreateDialog(which);
	    }
	    return dialog;
    }
	
	/**
     * Inflates the options menu associated with this activity.
     *
     * @param menu The options menu used to inflate the layout.
     * @return The result of the superclass implementation.
     */
	@Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater infl = getSupportMenuInflater();
    	infl.inflate(R.menu.radio_list_options_menu, menu);
        
    	if (hasShareAction) {
	    	final MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	        	ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
	        	// The cast assumes the share item's action provider is a ShareActionProvider; any
	        	// other provider throws ClassCastException.
	        	shareProvider.a("share_history.xml");
	        	Intent shareIntent = buildShareIntent();
	        	shareProvider.a(shareIntent);
	        }
    	} else {
    		menu.removeItem(R.id.share);
    	}
        
    	infl.inflate(R.menu.default_options_menu, menu);
        
    	// The refresh item only exists for expandable playlists; a pending spinner request is
    	// applied here once the item can be found.
    	if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
            	showProgress();
            }
    	} else {
    		refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
    	}
    	
        return super.onCreateOptionsMenu(menu);
    }
	
    /**
     * Called before the activity is shut down. Cancels any pending track info
     * task and releases the image view.
     */
	@Override
    protected void onDestroy() {
		
		AdsFacade.onActivityPaused(this);
		
        super.onDestroy();
        timeTicker.stop();
        
        AudioService service = audioService;

        // Cancels an unfinished track info task so it can't report back to this destroyed
        // activity.
        if (currentTask != null) {
        	currentTask.cancel(true);
        	currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        
        if (artView != null) {
        	artView.setImageDrawable(null);
        	artView.setBackgroundDrawable(null);
        	artView = null;
        }
    }
    
	/**
	 * Called when an item in the list is selected.
	 *
	 * @param listView The view that called this method.
	 * @param itemView The view in the list that was selected.
	 * @param position The position of the item in the list.
	 * @param id The list ID of the selected item.
	 */
	@Override
	protected void onListItemClick(ListView listView, View itemView, int position, long id) {
		
		int topPosition = position;
		int audioItemIndex = playlistOffset + topPosition;
		if (audioItemIndex >= 0) {
			playTrack(audioItemIndex);
		}
		super.onListItemClick(listView, itemView, position, id);
	}
	
	/**
     * Invoked when one of the options menu items was selected. This involves
     * receiving the item's ID and invoking the relevant action.
     * 
     * @return True if a valid item ID was supplied and the method processed the
     * information. False otherwise.
     */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        int itemId = item.getItemId();
        switch (itemId) {
        	case R.id.stop:
	            if (audioService != null) {
	    			Intent mpIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(mpIntent);
	            }
	            result = true;
        		break;
        	case R.id.refresh:
        		// The scroll position is saved before expanding so refreshList can restore it
        		// after the new list arrives.
        		saveListPosition();
        		expandPlaylist();
        		result = true;
        		break;
        	case R.id.goto_current_track:
        		if (playlist != null) {
		            AudioService service = audioService;
        		}
        		// The toast is shown whether or not a playlist exists.
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		result = true;
        		break;
        	case R.id.share:
		        Intent shareIntent = buildShareIntent();
		        startActivity(shareIntent);
		        result = true;
        		break;
    		case R.id.shuffle_mode_on:
    			setPlaylistMode(PlaylistMode.SHUFFLE, null);
    			break;
    		case R.id.shuffle_mode_off:
    			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
    			break;
    		case R.id.repeat_mode_off:
    			if (playlist != null) {
	    			setRepeatMode(RepeatMode.OFF, null);
    	            result = true;
    			}
    			break;
    		case R.id.repeat_mode_single:
    			if (playlist != null) {
	    			setRepeatMode(RepeatMode.ONE_TRACK, null);
    	            result = true;
    			}
    			break;
    		case R.id.repeat_mode_all:
    			if (playlist != null) {
	    			setRepeatMode(RepeatMode.ALL_TRACKS, null);
    	            result = true;
    			}
    			break;
        	default:
        		result = false;
        }
        
        // Unhandled items go to UiHelper first, then to the superclass.
        if (!result) {
        	result = UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    /**
     * Called when the activity is paused. Saves the list position
     * information.
     */
	@Override
    protected void onPause() {
		AdsFacade.release();
		AdsFacade.resume(this);
        super.onPause();
        // Saves scroll and player state each time the activity pauses, so refreshList can restore
        // them.
        saveListPosition();
        retainingConfig = false;
    }
    
	/**
     * Called when a dialog associated with this activity is being displayed.
     * Fills in the track info dialog, or starts the task that fetches the
     * track info.
     * 
     * @param which The identifier of the dialog that's being displayed:
     * DIALOG_TRACK_INFO or DIALOG_GETTING_TRACK_INFO.
     * @param dialog The dialog that is being displayed.
     */
	@Override
    protected void onPrepareDialog(int which, Dialog dialog) {
    	
    	super.onPrepareDialog(which, dialog);
		
    	switch (which) {
			case DIALOG_TRACK_INFO:
				// The dialog is filled only when showingTrackInfo is set; each empty field hides
				// its heading, divider and text.
				if (showingTrackInfo && trackInfoView != null) {
		    		TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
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
		    		if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
		    			if (artistHeading != null) {
		    				artistHeading.setVisibility(View.GONE);
		    			}
		    			if (artistLine != null) {
			    			artistLine.setVisibility(View.GONE);
		    			}
		    			if (artistText != null) {
			    			artistText.setVisibility(View.GONE);
		    			}
		    		} else {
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
		    		}

		    		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		    		View albumLine = trackInfoView.findViewById(R.id.album_line);
		    		TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
		    		if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
		    			if (albumHeading != null) {
		    				albumHeading.setVisibility(View.GONE);
		    			}
		    			if (albumLine != null) {
			    			albumLine.setVisibility(View.GONE);
		    			}
		    			if (albumText != null) {
			    			albumText.setVisibility(View.GONE);
		    			}
		    		} else {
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
		    		}

		    		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		    		View yearLine = trackInfoView.findViewById(R.id.year_line);
		    		TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
		    		if (trackInfoYear == null || trackInfoYear.length() == 0) {
		    			if (yearHeading != null) {
		    				yearHeading.setVisibility(View.GONE);
		    			}
		    			if (yearLine != null) {
		    				yearLine.setVisibility(View.GONE);
		    			}
		    			if (yearText != null) {
			    			yearText.setVisibility(View.GONE);
		    			}
		    		} else {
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
		    		}
		    		View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		    		View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    		TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		    		if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
		    			if (shoutCastHeading != null) {
		    				shoutCastHeading.setVisibility(View.GONE);
		    			}
		    			if (shoutCastLine != null) {
		    				shoutCastLine.setVisibility(View.GONE);
		    			}
		    			if (shoutCastText != null) {
			    			shoutCastText.setVisibility(View.GONE);
		    			}
		    		} else {
		    			if (shoutCastHeading != null) {
		    				shoutCastHeading.setVisibility(View.VISIBLE);
		    			}
		    			if (shoutCastLine != null) {
		    				shoutCastLine.setVisibility(View.VISIBLE);
		    			}
		    			if (shoutCastText != null) {
		    				shoutCastText.setText(trackInfoShoutcast);
		    				shoutCastText.setVisibility(View.VISIBLE);
		    			}
		    		}
		    		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		    		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		    		TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
		    		if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
		    			if (descriptionHeading != null) {
		    				descriptionHeading.setVisibility(View.GONE);
		    			}
		    			if (descriptionLine != null) {
		    				descriptionLine.setVisibility(View.GONE);
		    			}
		    			if (descriptionText != null) {
			    			descriptionText.setVisibility(View.GONE);
		    			}
		    		} else {
		    			if (descriptionHeading != null) {
		    				descriptionHeading.setVisibility(View.VISIBLE);
		    			}
		    			if (descriptionLine != null) {
		    				descriptionLine.setVisibility(View.VISIBLE);
		    			}
		    			if (descriptionText != null) {
		    				descriptionText.setText(trackInfoDescription);
		    				descriptionText.setVisibility(View.VISIBLE);
				    		ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				    		if (scrollView != null) {
			    	            // Scrolling is posted so it runs after layout, when the scroll
			    	            // view knows its content height.
			    	            scrollView.post(new ScrollToBottomRunnable2(this, scrollView));
				    		}
		    			}
		    			
		    		}
				}
	    		break;
			case DIALOG_GETTING_TRACK_INFO:
				AudioItem currentItem = trackInfoItem;
				if (currentItem != null) {
		    		// Determine if this is a live stream or not,
		    		// create the appropriate task, store it
		    		// and start it going; the task reports back to this
		    		// activity when complete
		    		
		    		if (currentItem.getSource().isLive()) {
		    			trackInfoItem = currentItem;
		    			StreamInfoListener28689 callback = new StreamInfoListener28689(Radio28689.this, currentItem);
		    			UrlLoadTask loader = new UrlLoadTask(callback);
		    			currentTask = loader;
			    		loader.execute(currentItem.getUri());
		    		} else {
			    		trackInfoItem = currentItem;
			    		RadioTrackInfoCallback callback = new RadioTrackInfoCallback(Radio28689.this, currentItem);
			    		
			    		if (currentItem.isAsset()) {
			    			// Local file; read file info
			    			MetadataTask loader = new MetadataTask(callback);
			    			currentTask = loader;
			    			try {
			    				String uri = currentItem.getUri();
			    				String folder = playlist != null ? playlist.getFolder() : null;
			    				// An empty or null folder means the URI is used as the asset path
			    				// as it stands; otherwise the result is "folder/uri".
			    				String uriWithFolder = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
			    				loader.execute(getAssets().openFd(uriWithFolder));
			    			} catch (IOException e) {
			    				e.printStackTrace();
			    				
			    				// If the asset can't be opened, the pending state is cleared and
			    				// the update is posted to the handler rather than run inside
			    				// onPrepareDialog.
			    				currentTask = null;
			    				trackInfoItem = null;
			    				
				    			if (handler != null) { 
					    			handler.post(new TrackUpdateRunnable(this, currentItem));
				    			}
			    			}
			    			
			    		} else {
			    			// External URL; get track info via remote stream
			    			StreamLoadTask loader = new StreamLoadTask(callback);
			    			currentTask = loader;
			    			loader.execute(currentItem.getUri());
			    		}
		    		}
	    		} else {
	    			if (handler != null) { 
		    			// With no item to fetch, an error runnable is posted instead of leaving
		    			// the progress dialog open.
		    			handler.post(new TrackInfoErrorRunnable4(this));
	    			}
	    		}
    			break;
    	}
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	/**
     * Called when the activity is restarted. If the playlist is expandable,
     * re-expands or reloads it depending on the playlist manager's status.
     */
	@Override
    protected void onRestart() {
    	super.onRestart();
		if (playlistExpandable) {
			AdsFacade.isEnabled();
			PlaylistStatus playlistStatus = Radio28689_PlaylistManager.readStatus(this);
			// An EXPANDED status triggers a new expansion; a SAVED status reloads the file if it
			// is at most one day old.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Reload the saved playlist with a maximum age of one day
				loadPlaylist(86400000L);
			}
		}
    }

	
	/**
     * Restores the saved list state.
     * 
     * @param bundle The bundle object with state information.
     */
	@Override
    protected void onRestoreInstanceState(Bundle bundle) {
    	super.onRestoreInstanceState(bundle);
        listState = bundle.getParcelable("listState");
    }

    /**
     * Called when the activity is resumed. Restores the list state if one
     * was saved.
     */
	@Override
    protected void onResume() {
		
        super.onResume();
        
        if (listState != null) {
        	// The saved list state is applied once in onResume and then cleared, so later resumes
        	// don't jump back to it.
        	getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
		AdsFacade.onActivityResumed(this);
    }
    
    /**
     * Marks that the activity is being retained across a configuration change.
     */
	@Override
	public Object onRetainNonConfigurationInstance() {
	    retainingConfig = true;
	    return super.onRetainNonConfigurationInstance();
	}
    
    /**
     * Saves the list state and the track info state so they persist over
     * an activity restart.
     */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

		// The item is stored only while a fetch is pending; onCreate treats its presence as
		// pending track info.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			trackInfoScrollY = scrollView.getScrollY();
    			savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is starting. Binds to the AudioService and
     * registers the broadcast receivers.
     */
	@Override
    protected void onStart() {
        super.onStart();
        AdsFacade.dismissAd(this);
		
        UiHelper.updateActionBar(getSupportActionBar(), styleId);
        
	    playerType = PodcastPreferences.getPlayerType(this);
        
      	// bindRequested stops a second bind while the first is still connecting; onStop clears
      	// both flags.
      	boolean done = isBound || bindRequested;
    	if (!done) {
			bindRequested = true;
			
			Intent bindIntent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
			
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}
        
        // Receivers are registered here and unregistered in onStop; nulling each field lets the
        // next onStart register it again.
        if (audioServiceReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
        	intentFilter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	intentFilter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
        	intentFilter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
        	intentFilter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio28689$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
            	registerReceiver(audioServiceReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
            }
        }
        		
        if (setRingtoneReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new Radio28689$SetRingtoneReceiver(this);
	        if (setRingtoneReceiver != null) {
	        	registerReceiver(setRingtoneReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
	        }
        }
        
        if (playlistManagerReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	intentFilter.addAction("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	intentFilter.addAction("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	intentFilter.addAction("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	intentFilter.addAction("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistManagerReceiver = new Radio28689$PlaylistManagerReceiver(this);
        	if (playlistManagerReceiver != null) {
        		registerReceiver(playlistManagerReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        	}
        }
        
        updateNowPlaying();

    }
    
    /**
     * Called when the activity is stopped. Saves the playlist if needed,
     * unbinds from the audio service and unregisters the receivers.
     */
	@Override
    protected void onStop() {
    	super.onStop();
    	
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio28689_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }
        
        if (expandTask != null) {
        	expandTask.cancel(true);
        	expandTask = null;
        }
    	
        if (isBound) {
        	unbindService(audioServiceConnection);
        	isBound = false;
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
        
        
        // Cached views are cleared so they are looked up again after the next start.
        trackTitleView = null;
        
        seekBar = null;
        
        hideProgress();
        
		AdsFacade.stop();

    }
    
    /**
     * Called when the user is about to leave the activity.
     */
	@Override
    protected void onUserLeaveHint () {
        AudioService service = audioService;
    }
}
