/*
 * Runs a radio station's track list screen. It shows the playlist in a list, drives a bound audio
 * service through start-service intents for play, pause, stop, previous and next, and mirrors the
 * service's state in the controls and title. The playlist is built straight from resource arrays
 * or, when expandable, comes from the playlist manager service, which loads a saved JSON copy or
 * expands the resources and reports back by broadcast. onStart binds the service and registers
 * three receivers, and onStop undoes both, so broadcast-driven UI updates arrive only while the
 * screen is started. Shuffle and repeat are stored in shared preferences, list scroll in the
 * activity's own preferences, and track-info dialog state in the saved instance bundle.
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

public class Radio28674 extends SherlockListActivity implements View.OnClickListener {
    
	private static final int Radio28674_DIALOG_ABOUT = 0;
	
	private static final int Radio28674_DIALOG_TRACK_INFO = 2;
	
	private static final int Radio28674_DIALOG_GETTING_TRACK_INFO = 3;
	
	private static boolean firstStart = true;
	
	private final static ActionBarStyler themeHelper = new ActionBarStyler();
	
	/**
	 * -1 means the theme has not been resolved yet. onCreate replaces it with UiHelper.getThemeId,
	 * and the action bar and share text use the resolved value.
	 */
	int themeId = -1;
	
	/**
	 * True only after an onCreate with no saved state. refreshList performs one sync with the
	 * service's playback and then clears it.
	 */
	boolean needsInitialSync;
	
	private PlayerType playbackSource = PlayerType.STREAM;
    
	/**
	 * Cleared to null in onDestroy. The code here checks it before each use, either directly or
	 * through isPlayingThisPlaylist.
	 */
	AudioService audioService;

	private ServiceConnection audioConnection = new AudioServiceConnection28674(this);
	
	private Radio28674$AudioServiceReceiver audioServiceReceiver;
	
	private Radio28674$SetRingtoneReceiver setRingtoneReceiver;

	private Radio28674$PlaylistManagerReceiver playlistManagerReceiver;
		
	/**
	 * serviceBound marks a live binding. bindRequested keeps onStart and playTrack from issuing a
	 * second bindService while one is outstanding. onStop resets both after unbinding.
	 */
	boolean serviceBound = false;
	
	private boolean bindRequested = false;

	/**
	 * Each of these four flags gates both adding its context menu entry and acting on it in
	 * onContextItemSelected.
	 */
	private boolean alarmSoundEnabled = false;
	
	private boolean ringtoneEnabled = false;
	
	private boolean notificationSoundEnabled = false;
	
	private boolean shareItemEnabled = true;	
	
	boolean stateFlag;
	
	private boolean shareMenuVisible = false;
	
	private TextView trackTitleView;

	private ImageView albumArtView;  

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	SeekBar seekBar;
	
	TextView timeCurrentView;
	
	private Toast toast = null;

	private final Handler handler = new Handler();

	Playlist playlist;

	/**
	 * Added to list view positions to get playlist indices in every conversion here. At its
	 * default of 0, row 3 maps to track 3.
	 */
	private int listOffset;
	
	private boolean retainingConfig;

	/**
	 * Scroll state that comes from the bundle or from onSaveInstanceState. onResume applies it
	 * once and then drops it.
	 */
	private Parcelable listState;
	
	/**
	 * The running track-info lookup. onDestroy cancels it and initTrackInfoDialog forgets it.
	 */
	Cancelable loadTask;
	
	/**
	 * The item whose info is being fetched. It is saved in the bundle, and when onCreate finds it
	 * there the playlist is loaded with a maximum age of 0.
	 */
	AudioItem pendingInfoItem;

	/**
	 * The last fetched track info. It is kept in fields and in the bundle so the info dialog can
	 * be refilled after the activity is recreated.
	 */
	boolean showingTrackInfo;
	
	String trackInfoTitle;
	
	String trackInfoAlbum;
	
	String trackInfoArtist;

	String trackInfoYear;
	
	String trackInfoDescription;
	
	String trackInfoShoutcast;
	
	int trackInfoScrollY;
	
	private View trackInfoView;
	
	AudioCacheService audioCacheService;
	
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection28674(this);
	
	/**
	 * Periodic task wrapping BlinkRunnable28674. It is started on pause and stopped by
	 * stopCacheAndShowTime and onDestroy.
	 */
	PeriodicTask cacheLoader = new PeriodicTask(new BlinkRunnable28674(this));

	AudioCache loader;
	
	/**
	 * True when the resource arrays describe tracks that the playlist manager must expand. The
	 * playlist then arrives by broadcast instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	
	private CacheSyncTask28674 pendingTask;
	
	/**
	 * Remembers a showProgress request made before the refresh menu item existed.
	 * onCreateOptionsMenu replays it once the item has been found.
	 */
	private boolean progressPending;
	
	/**
	 * The options menu keeps its refresh item only while this is set.
	 */
	private boolean needRefreshAction;
	
	private MenuItem refreshMenuItem;
	
	/**
	 * refreshPlaybackUi posts this on the time label one second after it sees the service playing.
	 */
	Runnable progressUpdater = new ProgressRunnable28674(this);
	
	boolean readyFlag = false;

	/**
	 * The last text passed to setTrackTitle. It is saved in the bundle and compared with the
	 * no-track string to decide whether a title may be cleared.
	 */
	String statusText;

	
	/**
	 * Each command is sent as an intent to the service class rather than as a direct call, so it
	 * passes through the service's onStartCommand.
	 */
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			if (R.id.play == id) {
				if (audioService != null) {
					// Play first hands this activity's playlist to the service so that the
					// TRACK_INDEX extra refers to it; without a playlist, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent onIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					onIntent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					onIntent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
					startService(onIntent);
				}				
			} else if (R.id.pause == id) {
				if (audioService != null) {
					Intent offIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(offIntent);			
				}
			} else if (R.id.stop == id) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (R.id.prev == id) {
				// When the service is playing this playlist, prev and next go to the service.
				// Otherwise only the playlist's current index moves and the list redraws to show
				// the new selection, without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
					}
				}
			} else if (R.id.next == id) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
					}
				}
			} else if (R.id.indicator_shuffle_box == id) {
				// Any mode other than SEQUENTIAL counts as shuffle on, so the press turns shuffle
				// off.
				PlaylistMode mode = getPlaylistMode();
				
				if (PlaylistMode.SEQUENTIAL == mode) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (R.id.indicator_repeat_box == id) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
				// stored preference rather than the playlist. A missing preference reads as OFF.
				RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				
				switch (mode) {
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
	 * Two menus are merged. First comes the radio list menu, whose share item is kept only while
	 * shareMenuVisible is true. Then comes the default menu, whose refresh item is kept only while
	 * needRefreshAction is true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				// The share provider gets a history file name and an intent built from the current
				// track when the menu is created.
				ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				provider.a("share_history.xml");
				Intent intent = buildShareIntent();
				provider.a(intent);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);	
			
			// A progress request made before the menu existed is shown now that the refresh item
			// is available.
			if (progressPending) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);	
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);		
	}

	/**
	 * Each entry uses the list position as its item id and a group id that onContextItemSelected
	 * dispatches on: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share.
	 * For an index outside the playlist nothing is added, not even the header.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// For example, position 2 with an offset of 0 gives playlist index 2.
		int listIndex = aMenuInfo.position + listOffset;
		
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, aMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled) {
				menu.add(1, aMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, aMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, aMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
	
			if (shareItemEnabled) {
				menu.add(4, aMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * The list position is saved while paused, so refreshList can restore it when a playlist is
	 * next attached.
	 */
	@Override
	protected void onPause() {
		AdsFacade.release();
		AdsFacade.resume(this);
		
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}
	
	/**
	 * Stops the blink task and cancels any track-info lookup before dropping the service
	 * reference. The album art drawables are cleared so the view no longer holds them.
	 */
	@Override
	protected void onDestroy() {
		AdsFacade.onActivityPaused(this);
		super.onDestroy();
		cacheLoader.stop();

		AudioService currentService = audioService;
	
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingInfoItem = null;

		audioService = null;
		
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
    }

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// The playlist index is the row position plus listOffset; a negative result plays nothing.
		int index = listOffset + position;
		
		if (index >= 0) {
			playTrack(index);
		}
		
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * On return from the stopped state, an expandable playlist is refreshed according to the
	 * manager's stored status. An expanded one is expanded again, and a saved one is loaded with a
	 * maximum age of 86400000 ms, which is 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdsFacade.isEnabled();
			
			PlaylistStatus status = Radio28674_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {	
				loadPlaylist(86400000L);
			}		
		}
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
	protected void onResume() {
		super.onResume();
		
		// The saved scroll state is applied once and then cleared, so later resumes keep whatever
		// scroll the user has since made.
		if (listState != null) {
			ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
			listState = null;
		}
		
		AdsFacade.onActivityResumed(this);
	}

    /**
     * Captures list scroll plus dialog state. The info dialog's scroll Y is read from its live
     * view only while that dialog is showing; otherwise no TrackInfoScrollY entry is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        
        outState.putParcelable("listState", listState);
        
        if (pendingInfoItem != null) {
        	outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo && trackInfoView != null) {
        	View view = trackInfoView.findViewById(R.id.scrollview);
        	if (view != null) {
        		trackInfoScrollY = view.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        // Saving these flags lets onCreate keep the spinner and refresh item while the manager
        // service is still loading or expanding.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;

        Object obj = super.onRetainNonConfigurationInstance();
        
        return obj;
    }
    

    /**
     * The receivers use this to ignore broadcasts about other playlists; it is true only when the
     * service and playlist both exist and Playlist.matches accepts the service's playlist.
     */
    final boolean isPlayingThisPlaylist() {
    	return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        listState = savedInstanceState.getParcelable("listState");
    }

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
	
	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, appends the URI after a space
	 * when the item has a name, and uses the URI alone when there is no title. For example, title
	 * "A", empty artist, album "B" and year "1999" give "A (B, 1999)". The result is always
	 * wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String message = "";
		boolean hasArtist = false;
		boolean hasAlbum = false;
		boolean hasYear = false;
		
		if (item != null) {
			String title = item.getTitle();
			
			if (title != null && title.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					message = title;
					message += " (";
					
					if (hasArtist) {
						message += artist;
						
						if (hasAlbum) {
							message += ", " + album;
						}
						
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasAlbum) {
						message += album;
						
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasYear) {
						message += year;
					}
					
					message += ")";
				} else {
					message = title;
				}
				
				if (item.hasName()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.getUri();
				}
			} else {
				String uri = item.getUri();
				
				if (uri != null && uri.length() > 0) {
					message = item.getUri();
				}
			}
		}
		
		return getString(R.string.listening_to, message);
	}
	
	/**
	 * statusText is recorded even when the view cannot be found. The view is looked up lazily
	 * because playTrack and onStop clear the cached reference.
	 */
	void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Takes the mode from the activity's playlist, then from the service, then falls back to
	 * SEQUENTIAL. The PLAYLIST_MODE preference is not consulted here.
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
	 * Binds the playlist to the list adapter and restores the saved list position.
	 * 
	 * @param listView
	 */
	void refreshList(ListView listView) {
		// The first call creates the adapter and later calls swap the playlist into it. The scroll
		// position stored by saveListPosition is then restored, defaulting to row 0 at top 0.
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28674));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
	
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
	
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// This sync runs only when the playlist and service are both available. If either is
			// missing, needsInitialSync stays set and a later call tries again.
			if (needsInitialSync && playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean matchesPlaylist = playlist.matches(currentPlaylist);

				// && binds tighter than ||, so a stopped service always restarts at track 0. A
				// paused one restarts only when it holds a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !matchesPlaylist) {
					playTrack(0);
				}
				needsInitialSync = false;				
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected.
	 */
	void attachPlaylist(Playlist newPlaylist) {
		// When the service holds a different playlist that still matches the new one, the new
		// playlist's index is pointed at the track the service is actually on. The service's
		// current index is kept if its item is that track; otherwise the new playlist's index of
		// the current item is used, then of its URI. For example, if the service is at 4 but that
		// item is not current and the current item is found at 7, index 7 is selected.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.prepare();
				
				// The comparison uses the activity's playlist field, not newPlaylist.
				if (!servicePlaylist.sameAs((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						// A service playlist that does not match the new one is left untouched,
						// and the method returns before calling setPlaylist.
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.getUri());
							}
						} else {
							index = -1;
						}
					}
					
					// This guards the -1 returned when no match is found, along with any other
					// out-of-range index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				newPlaylist.setPlayerState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
			
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Does nothing until setTimeText has looked up the time label, so until then the blink task
	 * keeps running.
	 */
	void stopCacheAndShowTime() {
		if (cacheLoader != null && timeCurrentView != null) {
			cacheLoader.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Looks up the seek bar lazily because onStop clears the reference.
	 */
	void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setTimeText("0:00");
	}
	
	/**
	 * Reads the first-start flag; the connection and the position updater only read it.
	 */
	boolean showHideProgressControls() {
		return firstStart;
	}
	
	/**
	 * Starts the blinking time label while playback is paused on this playlist.
	 */
	void handlePausedState() {
		if (cacheLoader != null) {
			cacheLoader.start();
		}
	}
	
	/**
	 * The initial sync of a fresh start plays the first track.
	 */
	void populateUiFromTrack() {
		playTrack(0);
	}
	
	/**
	 * Marks the initial sync as done, so it runs once per fresh start.
	 */
	void syncActiveCacheState() {
		needsInitialSync = false;
	}
	
	/**
	 * The sync task reads the cache service, so it is cancelled when the service goes away.
	 */
	void stopSyncTask() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
	}
	
	/**
	 * True when the cache holds a file for the URI; false while the cache service is not bound or
	 * the URI is empty.
	 */
	boolean stayHereConnected(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachedPath(uri)).exists();
	}
	
	/**
	 * Forgets the item whose track info was being fetched.
	 */
	void updateCacheStatus() {
		pendingInfoItem = null;
	}
	
	/**
	 * Forgets the track info task once it has finished or been cancelled.
	 */
	void initTrackInfoDialog() {
		loadTask = null;
	}
	
	/**
	 * A newly filled track info dialog starts scrolled to the top.
	 */
	void updateInfoImage() {
		trackInfoScrollY = 0;
	}
	
	/*! \brief Creates an Intent that can be used to share the currently playing track.
	 * 
	 * The user can choose the eventual target application.
	 */
    private Intent buildShareIntent() {
    	// If the service has a current track, the text is its now-playing text unless that is the
    	// no-track placeholder, plus the item's URI when the item has a name. Otherwise the
    	// playlist's selected item is described. If both leave the text empty, the station name is
    	// used.
    	String message = "";
    	
    	if (audioService != null && audioService.hasCurrentTrack()) {
    		String remoteTitle = audioService.getNowPlayingText();	    		
    		if (remoteTitle != null && remoteTitle.length() > 0 && !remoteTitle.equals(getString(R.string.no_track))) {
	    		message = getString(R.string.listening_to, remoteTitle);
    		}    		
    		
    		AudioItem item = audioService.getCurrentItem();
    		
    		if (item != null && item.hasName()) {
    			if (message.length() > 0) {
    				message += " ";
    			}
    			
    			message += item.getUri();
    		}
    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    		AudioItem item = playlist.getCurrentItem();
    		
    		message = describeItem(item);
    	} 
    	
    	if (message.length() == 0) {
    		String themeName = UiHelper.getStationName(this, themeId);
    		message = getString(R.string.listening_to, themeName);
    	}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		
		return sendIntent;
	}
	
	/**
	 * Without a refresh item the request is deferred through progressPending until
	 * onCreateOptionsMenu finds the item.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * The built playlist becomes the manager's shared current playlist before the EXPAND intent is
	 * sent. The intent names the four resource arrays and the JSON file, and asks for a save after
	 * expanding.
	 */
	final void expandPlaylist() {
		final Intent retrieveUrisIntent = new Intent("quavonix.croatia.radio.ws.Radio28674.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28674_PlaylistManager.class);
		
		final PlaylistMode playlistMode = getPlaylistMode();
		
		PlaylistExpander expander = new PlaylistExpander(this);
		
		Playlist expandedPlaylist = expander.setFolder("Radio28674/radio_playlist_257528_271569_28674")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(playlistMode)
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();

		if (expandedPlaylist != null) {
			Radio28674_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			retrieveUrisIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28674_track_files);
			retrieveUrisIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28674_track_titles);
			retrieveUrisIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28674_track_descriptions);
			retrieveUrisIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28674_track_types);
			retrieveUrisIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28674_playlist.json");
			retrieveUrisIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(retrieveUrisIntent);
			
			showProgress();
		} else {
			// If the builder returns null, the user is told and the list is still refreshed with
			// the current playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();		
			refreshList(getListView());
		}
	}
	
	/**
	 * Stores the first visible row and its pixel top. For example, row 5 scrolled 12 px up gives
	 * listIndex 5 and listTop -12, which setSelectionFromTop in refreshList restores. The local
	 * listOffset here is a pixel offset, not the field.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int listOffset = view == null ? 0 : view.getTop();
		
		/*
		 *  Save current index and top position.
		 */
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit(); 

			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listOffset);
				
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}
	
	/**
	 * Republishes the activity's playlist as the manager's current playlist, then starts a SAVE
	 * for the JSON file. The receiver takes no action on PLAYLIST_SAVED.
	 */
	final void savePlaylist() {
		final Intent savePlaylistIntent = new Intent("quavonix.croatia.radio.ws.Radio28674.PlaylistManager.action.SAVE", null, this, Radio28674_PlaylistManager.class);
		savePlaylistIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28674_playlist.json");
		Radio28674_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		progressPending = false;
	}
	
	/**
	 * The receiver handles the reply. PLAYLIST_LOADED installs the list, and PLAYLIST_NOT_LOADED
	 * falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		final Intent retrieveUrisIntent = new Intent("quavonix.croatia.radio.ws.Radio28674.PlaylistManager.action.LOAD", null, this, Radio28674_PlaylistManager.class);
		retrieveUrisIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28674_playlist.json");
		retrieveUrisIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(retrieveUrisIntent);
	}
	
	/*! \brief Applies a new playback mode to the associated playlist.
	 * 
	 * The PlaylistMode is SEQUENTIAL or SHUFFLE.
	 * 
	 * @param playlistMode
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String message) {
		// The mode is applied to both the activity's playlist and the service's, which may be
		// different objects, and then persisted. A toast appears only for a non-empty message, so
		// menu choices stay silent.
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}
		
		Playlist currentPlaylist = null;
		
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		
		if (currentPlaylist != null) {
			currentPlaylist.setPlaylistMode(playlistMode);
		}
		
		SharedPreferences settings = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
		
	}

	void updatePlayControls(boolean playing) {
		// Pause shows only when playing is true and the service holds this playlist. A service
		// playing another playlist therefore still shows play here.
		boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Acts only for this playlist. The title is set only when the view reference is null, that is
	 * after playTrack or onStop cleared it. A position of -1 shows 0:00. While the service is
	 * playing, progressUpdater is posted to run after 1000 ms.
	 */
	final void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int playPosition = audioService.getPosition();
								
				if (playPosition != -1) {
					setTimeText(TimeFormatter.format(playPosition));				
				} else {
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
		
			updatePlayControls(audioService.isPlaying());
		}
	}
	
	/**
	 * A single Toast is reused, so quick repeated presses replace its text instead of queuing
	 * several toasts.
	 */
	private void showToast(String text) {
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
	 * The mode goes to the service, to the playlist and to the REPEAT_MODE preference, which the
	 * repeat button reads next time.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		SharedPreferences settings = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
		
	}
	
	/**
	 * The index is selected in the playlist first. The adapter's item at the same index then
	 * confirms a track exists before the service is told to play.
	 */
	private void playTrack(int selectedIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(selectedIndex);
		}
		
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(selectedIndex); 
		
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
		
			// Auto-play is turned off before the explicit play intent, which carries the chosen
			// index.
			audioService.setAutoPlay(false);
			
			Intent onIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			onIntent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", selectedIndex);
			startService(onIntent);

			// Clearing the cached title view makes refreshPlaybackUi write the new title, because
			// it only does so when this reference is null.
			trackTitleView = null;
			
			// When the service is not yet bound, it is bound with the play intent; when it is
			// bound, the UI refreshes at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(onIntent, audioConnection, BIND_AUTO_CREATE);
				
			} else {
				refreshPlaybackUi();
			}			
		}		
	}

	/**
	 * An expandable playlist is saved unless the manager is busy. Then what onStart set up is torn
	 * down: the sync task is cancelled, the service unbound, the three receivers unregistered,
	 * view references dropped and the spinner hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Radio28674_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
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
		
		hideProgress();
		AdsFacade.stop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		AdsFacade.dismissAd(this);
		UiHelper.updateActionBar(getSupportActionBar(), themeId);
		
		playbackSource = PodcastPreferences.getPlayerType(this);

		// bindRequested stays true until onStop, so a bind that is still outstanding is not
		// requested twice.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;

				Intent startIntent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
				bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio28674$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				// Registered as not exported, so only broadcasts from this app reach the receiver.
				registerReceiver(audioServiceReceiver, audioServiceFilter, RECEIVER_NOT_EXPORTED);
			}			
		}

		if (setRingtoneReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
			
			audioServiceFilter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Radio28674$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, audioServiceFilter, RECEIVER_NOT_EXPORTED);
			}			
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("quavonix.croatia.radio.ws.Radio28674.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			playlistManagerFilter.addAction("quavonix.croatia.radio.ws.Radio28674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("quavonix.croatia.radio.ws.Radio28674.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("quavonix.croatia.radio.ws.Radio28674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("quavonix.croatia.radio.ws.Radio28674.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new Radio28674$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter, RECEIVER_NOT_EXPORTED);
			}
		}
		
		// Updates the controls if the service is already bound; otherwise nothing changes until
		// the service is available.
		refreshPlaybackUi();
	}

	/**
	 * Dialogs are created once per id and reused, and onPrepareDialog refills them each time they
	 * are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
	
		switch (id) {
		case Radio28674_DIALOG_ABOUT:
            dialog = AboutDialogs.create2(this);
			break;
		case Radio28674_DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			
			// The inflated view is kept in a field so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new ShowingTrackInfoClickListener28674(this))
				.setOnCancelListener(new ShowingTrackInfoCancelListener28674(this))
				.create()
				;
			
			break;
		case Radio28674_DIALOG_GETTING_TRACK_INFO:
			dialog = new ProgressDialog(this);
            final ProgressDialog progressDialog = (ProgressDialog)dialog;
       		progressDialog.setMessage(getString(R.string.getting_track_info));
       		progressDialog.setIndeterminate(true);
       		progressDialog.setOnCancelListener(new LoadTaskCancelListener28674(this));			
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case Radio28674_DIALOG_TRACK_INFO:
			// Each field shows its heading, line and text only when the value is non-empty, and
			// hides all three otherwise. A missing title shows a placeholder instead of being
			// hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);				
				if (titleTextView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						titleTextView.setText(getString(R.string.track_has_no_title));
					} else {
						titleTextView.setText(trackInfoTitle);
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine =  trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {						
						artistTextView.setVisibility(View.GONE);
					}
				}
	
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine =  trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}					
				}
	
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine =  trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}					
				}
	
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =  trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}					
				}
	
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =  trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll restore is posted rather than run immediately, so it
							// happens after the text has been set.
							scrollView.post(new ScrollRunnable28674(this, scrollView));
						}
						
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}					
				}
			}
			break;
		// Showing the progress dialog starts the lookup. Live items use UrlLoadTask, asset items
		// use MetadataTask on a descriptor under the playlist folder, and other items use
		// StreamLoadTask. For example, folder "F" and URI "a.mp3" open "F/a.mp3".
		case Radio28674_DIALOG_GETTING_TRACK_INFO:
			AudioItem item = pendingInfoItem;
			
			if (item != null) {
				if (item.getSource().isLive()) {
					pendingInfoItem = item;
					StreamInfoListener28674 callback = new StreamInfoListener28674(this, item);
					UrlLoadTask task = new UrlLoadTask(callback);
					loadTask = task;
					task.execute(new String[] { item.getUri() });
				} else {
					pendingInfoItem = item;
					TrackInfoListener28674 callback = new TrackInfoListener28674(this, item);
					
					if (item.isAsset()) {
						MetadataTask task = new MetadataTask(callback);							
						loadTask = task;
						
						try {
							String itemUri = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : "Radio28674/radio_playlist_257528_271569_28674";

							if (folder != null && !"".equals(folder)) {
								itemUri = folder + "/" + itemUri; 
							}

							task.execute(new AssetFileDescriptor[] { getAssets().openFd(itemUri) });
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup state is cleared and
							// ShowTrackInfoRunnable28674 is posted with the item.
							e.printStackTrace();
							loadTask = null;
							pendingInfoItem = null; 

							if (handler != null) {
				        		handler.post(new ShowTrackInfoRunnable28674(this, item));
							}				
						}						
					} else {
						StreamLoadTask task = new StreamLoadTask(callback);
						loadTask = task;
						task.execute(new String[] { item.getUri() } );
					}					
				}
			} else {
				// With no item, the error runnable is posted instead of being run during dialog
				// preparation.
				if (handler != null) {
	        		handler.post(new TrackInfoErrorRunnable28674(this));
				}				
			}
			break;
		}		
	}
	
	/**
	 * Shuffle choices leave retVal false, so they also reach UiHelper and the superclass. Repeat
	 * choices count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		
		switch (item.getItemId()) {
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				retVal = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				retVal = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				retVal = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			retVal = true;
			break;			
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			retVal = true;
			break;
		case R.id.share:
			Intent intent = buildShareIntent();
			startActivity(intent);
			retVal = true;
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			} 
			
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();					
			retVal = true;
			break;
		}
		
		// Unhandled items go to UiHelper first and then to the superclass, stopping at the first
		// that returns true.
		return retVal || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * The item id carries the list position from onCreateContextMenu; adding listOffset turns it
	 * into a playlist index, and the group id chooses the action. An id of -1 goes straight to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean retVal = false;
		int index = item.getItemId();
		
		if (index != -1) {
			retVal = true;
			index += listOffset;

			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setSound(index, RingtoneManager.TYPE_RINGTONE);					
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					setSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					setSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				// Share builds a plain-text intent from describeItem and falls back to the station
				// name when the text is empty.
				Intent intent = null;
				
				if (shareItemEnabled) {
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
					} else {
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null) {
							String message = describeItem(audioItem);

							if (message.length() == 0) {
					    		String themeName = UiHelper.getStationName(this, themeId);
					    		message = getString(R.string.listening_to, themeName);
					    	}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();							
						}
					}					
				}

				if (intent != null) {
					startActivity(intent);
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					
					if (audioItem != null) {
						audioItem.getSource().isLive();
						// Storing the item and then showing the progress dialog starts the lookup
						// in onPrepareDialog.
						pendingInfoItem = audioItem;
						showDialog(Radio28674_DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						// Downloads are requested only for downloadable, non-live items; 11 asks
						// for autoplay afterwards and 12 does not. Without a bound cache service,
						// a DOWNLOAD intent starts the service instead.
						boolean playable = item2.isDownloadable() && !item2.getSource().isLive();
						if (playable) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.getUri(), false, true);
							} else {
								Intent downloadIntent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", item2.getUri());
								downloadIntent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						boolean playable = item2.isDownloadable() && !item2.getSource().isLive();
						if (playable) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.getUri(), false, false);
							} else {
								Intent downloadIntent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", item2.getUri());
								downloadIntent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(index);
					
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.getUri());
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
				boolean playing = false;
								
				// Pause here (16), and stop in 17, are sent only when the item is the current
				// track of the playlist the service holds.
				if (audioService != null && playlist != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.matches(audioPlaylist);
					boolean currentTrack = playlist.isCurrentIndex(index);
					
					if (samePlaylist && currentTrack) {
						playing = true;
					}
				}
				
				if (playing) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}				

				break;
			case 17:
				playing = false;
				
				if (audioService != null && playlist != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.matches(audioPlaylist);
					boolean currentTrack = playlist.isCurrentIndex(index);
					
					if (samePlaylist && currentTrack) {
						playing = true;
					}
				}
				
				if (playing) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					
					Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}				
				break;
			case 18:
				playing = false;
				boolean deleted = false; 
				
				// Writes 0 under the item's URI in the cache service, and for the service's
				// current track also resets the service position. The list redraws only when
				// something was written.
				if (audioService != null && playlist != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.matches(audioPlaylist);
					boolean currentTrack = playlist.isCurrentIndex(index);
					
					if (samePlaylist && currentTrack) {
						playing = true;
					}
				
					if (playing) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						
						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(index), 0);
						}
						
						deleted = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(index), 0);
							deleted = true;
						}
					}
					
					if (deleted) {						
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}							
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					
					// Deletes directly through a bound cache service, or otherwise through a
					// DELETE intent.
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item2.getUri());
						} else {
							Intent deleteIntent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", item2.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				retVal = super.onContextItemSelected(item);
				break;
			}
		} else {
			retVal = super.onContextItemSelected(item);
		}
		
		return retVal;
	}
	
	private void setSound(final int index, final int type) {

		// The checks run in this order: external storage mounted, playlist present, valid index,
		// item not live.
		boolean isExternalStorage = "mounted".equals(Environment.getExternalStorageState());

		if (isExternalStorage) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null) {
					if (item.getSource().isLive()) {
						String toastMessage = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();						
					} else {
						TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// noPhone is false when TelephonyManager is unavailable, so such a device
						// is treated as a phone. Only a ringtone is refused when the phone type is
						// NONE; notification and alarm sounds are still allowed.
						boolean noPhone = tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						
						if (!noPhone || type != RingtoneManager.TYPE_RINGTONE) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", item)
								.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder())
								.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);							
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();														
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();					
				}				
			}
		} else {
			String toastMessage = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names here, and any other value throws
	 * IllegalArgumentException. setSound receives only these three from onContextItemSelected.
	 */
	private String soundTypeName(int type) {
		String name = null;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			controlsStub.setInflatedId(-1);
			View controlsView = controlsStub.inflate();
			
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView)controlsView.findViewById(R.id.track_title);

				if (trackTitle != null) {
					try {
						// If the color cannot be parsed, the title keeps its default color.
						int trackTitleColor = ColorParser.parse("#bebebe");

						trackTitle.setTextColor(trackTitleColor);
					} catch (IllegalArgumentException e) {
					}
				}
			}
		} 
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}		
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}		
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}		
		
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		if (themeId == -1) {
			themeId = UiHelper.getThemeId(this);
		}
		
		boolean usePadding = false;
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, usePadding, themeHelper.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(actionBar, themeId);
		}
		
		boolean trackInfoPending = false;
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		if (savedInstanceState != null) {
	        // Dialog and title state come back from the bundle, and a pending lookup item marks
	        // trackInfoPending, which sets the load age below.
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = pendingInfoItem != null;
			
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) {
	        	setTrackTitle(statusText);
	        }
	        
	        progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Only a fresh start syncs the list with what the audio service is already playing.
		needsInitialSync = savedInstanceState == null;
		
		// When the manager is idle, an expandable playlist is loaded from the saved JSON with a
		// maximum age of 86400000 ms, or 0 while the info dialog is showing or pending, and
		// arrives by broadcast. Otherwise the playlist is built directly from the resource arrays
		// and shown at once.
		if (!Radio28674_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio28674_track_types, R.array.Radio28674_track_files);
			
			if (playlistExpandable) {				
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				PlaylistExpander expander = new PlaylistExpander(this);
				
				playlist = expander.setFolder("Radio28674/radio_playlist_257528_271569_28674")
						.setTracks(this, R.array.Radio28674_track_files, R.array.Radio28674_track_titles, R.array.Radio28674_track_descriptions, R.array.Radio28674_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				refreshList(listView);
			}
		} else {
			// While the manager is busy, its result arrives through the receiver. A fresh start
			// only recomputes the flags, a recreation keeps the saved ones, and the spinner is
			// shown during an expansion.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio28674_track_types, R.array.Radio28674_track_files);				
				needRefreshAction = playlistExpandable;
			}
			
			if (Radio28674_PlaylistManager.isExpanding(this)) {
				showProgress();
			}			
		}

		// The hardware volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdsFacade.showInterstitial(this);
		
		AppInitializer.initialize(this);
	}
}
