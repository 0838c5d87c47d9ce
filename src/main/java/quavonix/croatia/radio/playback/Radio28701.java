/*
 * Shows one station's track list and lets the user play, pause, stop and step through it through a
 * bound AudioService, with context-menu actions for ringtones, sharing, caching and track info.
 * onCreate asks the playlist manager service to load or expand the list, or builds it directly
 * from resource arrays. The manager's replies arrive through the playlist receiver, which stores
 * the result in the playlist field. onStart binds the service and registers three receivers that
 * onStop unregisters; scroll position and modes persist in preferences.
 */
package quavonix.croatia.radio.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class Radio28701 extends SherlockListActivity implements View.OnClickListener {

	private static boolean enabled = true;

	private View trackInfoView;

	/**
	 * Saved from the info dialog's scroll view in onSaveInstanceState and restored in onCreate;
	 * updateTrackInfoView resets it to 0.
	 */
	int trackInfoScrollY;

	/**
	 * These trackInfo strings fill the rows of dialog 2 in onPrepareDialog, where a null or empty
	 * value hides its heading, line and text; all of them survive re-creation through the saved
	 * instance state.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Shared by every instance; onCreate uses it to resolve the "button_grid" resource for the
	 * action bar.
	 */
	private static ActionBarStyler themeHelper = new ActionBarStyler();

	/**
	 * -1 means not yet resolved; onCreate fills it from UiHelper once and the action bar and
	 * station name lookups reuse it.
	 */
	int themeIndex = -1;

	/**
	 * Created on the first non-empty message and then reused, so each later message replaces the
	 * text of the same toast.
	 */
	private Toast toast = null;

	/**
	 * Null until the service connection supplies it and again after onDestroy; the receivers and
	 * most methods here check it before use.
	 */
	AudioService audioService;

	/**
	 * When null, download and delete fall back to starting AudioCacheService with an intent, while
	 * cancel and position reset are skipped.
	 */
	AudioCacheService cacheService;

	private Radio28701$AudioServiceReceiver audioReceiver;

	private Radio28701$SetRingtoneReceiver ringtoneReceiver;

	private Radio28701$PlaylistManagerReceiver playlistReceiver;

	private ModernCacheRefreshTask loadTask;

	/**
	 * The metadata load started for dialog 3; onDestroy cancels it and the failure path clears it.
	 */
	Cancelable pendingTask;

	BackgroundJob pendingLoad;

	/**
	 * Added to list positions to turn them into playlist indexes in the click and context-menu
	 * handlers.
	 */
	private int listOffset;

	/**
	 * The item whose info dialog 3 is fetching; it is saved as "GettingTrackInfo", and a restored
	 * value makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingTrack;

	/**
	 * Replaced by the playlist receiver after each load or expansion; isPlayingPlaylist compares
	 * it with the service's list to decide whether this screen owns playback.
	 */
	Playlist playlist;

	/**
	 * True when the track resource arrays need the manager's expansion; it selects the loading
	 * path in onCreate, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * True only for a fresh creation without saved state; updateListAdapter uses it to start track
	 * 0 once.
	 */
	boolean firstLoad;

	/**
	 * serviceBound and bindRequested together keep onStart and playTrack from binding twice;
	 * onStop clears both after unbinding.
	 */
	boolean serviceBound = false;

	boolean serviceConnected;

	boolean cacheServiceBound = false;

	boolean pendingFlag;

	private boolean bindRequested = false;

	/**
	 * List scroll state taken in onRestoreInstanceState and applied once in onResume, then
	 * cleared.
	 */
	private Parcelable listState;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of setting up its share
	 * provider.
	 */
	private boolean shareAvailable = false;

	private boolean shareEnabled = true;

	/**
	 * Each of these three flags gates both adding its context-menu entry and acting on a selection
	 * of that entry.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationSoundEnabled = false;

	private boolean alarmSoundEnabled = false;

	private boolean retainingInstance;

	/**
	 * Non-null only while the menu keeps its refresh action; showProgress needs it to show the
	 * spinner.
	 */
	private MenuItem refreshItem;

	boolean showingTrackInfo;

	/**
	 * Set when progress was requested before the menu existed; onCreateOptionsMenu replays it, and
	 * it survives re-creation.
	 */
	private boolean progressPending;

	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; set when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;

	private final Handler handler = new Handler();

	/**
	 * The last text given to setTrackTitle, kept even without a title view; the receivers compare
	 * it with the no-track string, and it is saved as "StatusText".
	 */
	String statusText;

	private PlayerType playbackMode = PlayerType.STREAM;

	TextView timeView;

	SeekBar seekBar;

	private ServiceConnection audioConnection = new PlayerServiceConnection5( this );

	private ServiceConnection cacheConnection = new CacheServiceConnection11( this );

	/**
	 * Drives the blinking of the time text while playback is paused.
	 */
	PeriodicTask progressHelper = new PeriodicTask( new BlinkTask28701( this ) );

	private TextView titleView;

	private ImageView artView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Posted on the time view 1000 ms after updateNowPlaying finds the service playing.
	 */
	Runnable progressUpdater = new ProgressUpdateTask( this );

	public Radio28701() {
		super();
	}

	final boolean isPlayingPlaylist() {
		// True only when a service exists, this activity has a playlist and that playlist matches
		// the one the service holds.
		return (audioService != null) && (playlist != null)
				&& playlist.matches( audioService.getPlaylist() );
	}

	boolean isCached( String uri ) {
		// False for a null or empty URI or without a cache service; otherwise true only when the
		// cache service's path for the URI exists on disk.
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File( cacheService.getCachedPath( uri ) ).exists();
	}

	private void showToast( String message ) {
		// Null or empty messages are dropped without showing anything.
		if ( (message != null) && (message.length() > 0) ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}

	final void savePlaylist() {
		// The intent carries only the file name; the playlist itself is placed in the manager's
		// static current playlist just before the service is started.
		Intent intent = new Intent(
				"quavonix.croatia.radio.ws.Radio28701.PlaylistManager.action.SAVE", null,
				this, Radio28701_PlaylistManager.class );
		intent.putExtra( "quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
				"Radio28701_playlist.json" );

		Radio28701_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );

	}

	private void loadPlaylist( long maxAgeMilliseconds ) {
		// onCreate passes 0 when restoring track info and otherwise 24 * 60 * 60 * 1000 =
		// 86,400,000 ms, the same value onRestart uses.
		Intent intent = new Intent(
				"quavonix.croatia.radio.ws.Radio28701.PlaylistManager.action.LOAD", null,
				this, Radio28701_PlaylistManager.class );
		intent.putExtra( "quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
				"Radio28701_playlist.json" );
		intent.putExtra( "quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds );
		startService( intent );
	}

	final void expandPlaylist() {
		Intent intent = new Intent(
				"quavonix.croatia.radio.ws.Radio28701.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio28701_PlaylistManager.class );

		// Built without tracks: the track arrays go to the manager by resource ID in the intent
		// below, and the manager's expanded result is read back by the playlist receiver.
		Playlist newPlaylist = new PlaylistExpander( this ).setFolder(
				"Radio28701/radio_playlist_257528_271569_28701" )
				.setLoadMode( PlaylistLoadMode.AUTOMATIC ).setPlaylistMode( getPlaylistMode() )
				.setRepeatMode( RepeatMode.OFF ).setOwner( getClass().getName() ).build();

		if ( newPlaylist != null ) {
			Radio28701_PlaylistManager.setCurrentPlaylist( newPlaylist );
			intent.putExtra(
					"quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio28701_track_files );
			intent.putExtra(
					"quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio28701_track_titles );
			intent.putExtra(
					"quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio28701_track_descriptions );
			intent.putExtra(
					"quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio28701_track_types );
			intent.putExtra(
					"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
					"Radio28701_playlist.json" );
			intent.putExtra(
					"quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true );
			startService( intent );

			// The spinner stays until the playlist receiver sees PLAYLIST_EXPANDED or
			// ERROR_EXPANDING and calls hideProgress.
			showProgress();
		} else {
			Toast.makeText( this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG ).show();
			// Without a new playlist, the list is redrawn with whatever playlist the activity
			// already holds.
			updateListAdapter( getListView() );
		}
	}

	void updateListAdapter( ListView listView ) {
		if ( listView != null ) {
			// The adapter is created once and afterwards only has its playlist swapped, so the
			// list keeps the same adapter.
			if ( getListAdapter() == null ) {
				setListAdapter( new PlaylistAdapter( this, playlist,
						R.layout.audio_list_row_radio28701 ) );
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if ( adapter != null ) {
					adapter.setPlaylist( playlist );
				}
			}

			// Restores the first visible row and its pixel offset written by savePlaybackState,
			// defaulting to the top of the list.
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null ) {
				int listIndex = prefs.getInt( "listIndex", 0 );
				int listTop = prefs.getInt( "listTop", 0 );
				getListView().setSelectionFromTop( listIndex, listTop );
			}

			// Example: on a fresh start with the service stopped, or paused on another list, track
			// 0 starts; if the service is playing, or paused on this list, playback is left as it
			// is. The flag stays set until both playlist and service exist.
			if ( firstLoad && (playlist != null) && (audioService != null) ) {
				boolean playingPlaylist = playlist.matches( audioService.getPlaylist() );
				if ( audioService.isStopped()
						|| (audioService.isPaused() && !playingPlaylist) ) {
					playTrack( 0 );
				}
				firstLoad = false;
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track and player state when it is playing the same list.
	 */
	void syncServicePlaylist( Playlist newPlaylist ) {
		if ( (audioService != null) && (newPlaylist != null) ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.prepare();
				// A service list that is neither the activity's current playlist object nor a
				// match for the new one is left with the service; nothing is handed over.
				if ( !servicePlaylist.sameAs( (Object) playlist ) ) {
					if ( !servicePlaylist.matches( newPlaylist ) ) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// Example: the service list sits at index 4 but the service's current item is
					// Y; Y is looked up in the new list by item, then by URI, and if found at 2
					// the new list's index becomes 2. If index 4 does hold Y, index 4 carries over
					// unchanged.
					if ( (trackIndex == -1)
							|| !AudioItem.isSameTrack( servicePlaylist.getItem( trackIndex ),
									audioService.getCurrentItem() ) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							trackIndex = newPlaylist.indexOf( currentItem );
							if ( trackIndex == -1 ) {
								trackIndex = newPlaylist.indexOf( currentItem.getUri() );
							}
						} else {
							trackIndex = -1;
						}
					}
					if ( newPlaylist.isValidIndex( trackIndex ) ) {
						newPlaylist.setCurrentIndex( trackIndex );
					}
				}
				// The player state is copied whenever the service had a list, so the new list
				// starts out in the service's current state.
				newPlaylist.setPlayerState( audioService.getState() );
			}
			audioService.setPlaylist( newPlaylist );
			audioService.refresh();
		}
	}

	private void setRepeatMode( RepeatMode repeatMode, String toastMessage ) {
		// Applied to the service and to this activity's playlist separately, since they can be
		// different objects.
		if ( audioService != null ) {
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null ) {
			playlist.setRepeatMode( repeatMode );
		}

		// Stored under REPEAT_MODE, the same key the repeat indicator in onClick reads to choose
		// the next mode.
		SharedPreferences prefs = getSharedPreferences(
				"quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		if ( (toastMessage != null) && (toastMessage.length() > 0) ) {
			showToast( toastMessage );
		}
	}

	/**
	 * Returns the playlist's mode, else the service's, else SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		if ( playlistMode == null ) {
			if ( playlist != null ) {
				playlistMode = playlist.getPlaylistMode();
			} else if ( audioService != null ) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private void setPlaylistMode( PlaylistMode mode, String toastMessage ) {
		// The mode goes to this activity's playlist and to the service's list separately, since
		// they can be different objects, and is then stored under PLAYLIST_MODE.
		if ( playlist != null ) {
			playlist.setPlaylistMode( mode );
		}

		Playlist servicePlaylist = null;
		if ( this.audioService != null ) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if ( servicePlaylist != null ) {
			servicePlaylist.setPlaylistMode( mode );
		}

		SharedPreferences prefs = getSharedPreferences(
				"quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( (toastMessage != null) && (toastMessage.length() > 0) ) {
			showToast( toastMessage );
		}
	}

	private String getRingtoneTypeName( int type ) {
		String typeName;
		// Only the three RingtoneManager types are mapped; any other value throws
		// IllegalArgumentException.
		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString( R.string.ringtone );
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString( R.string.notification_sound );
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString( R.string.alarm_sound );
				break;

			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}

		return typeName;
	}

	private void setRingtone( int selectedIndex, int type ) {
		Context context = this;

		// Checks run in order: mounted external storage, a playlist, a valid index, a non-live
		// source, then the phone check; each failure shows its own toast.
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			if ( playlist != null ) {
				AudioItem item = null;
				if ( playlist.isValidIndex( selectedIndex ) ) {
					item = playlist.getItem( selectedIndex );
				}
				if ( item != null ) {
					if ( item.getSource().isLive() ) {
						Toast.makeText( context,
								getString( R.string.unable_to_set_live_stream,
										getRingtoneTypeName( type ) ),
								Toast.LENGTH_LONG ).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
						// True when there is no TelephonyManager or the device reports a phone
						// type; a device without a phone can still set notification and alarm
						// sounds, but not a ringtone.
						boolean onGsm = ( telephonyManager == null )
								|| ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
						if ( onGsm
								|| ( RingtoneManager.TYPE_RINGTONE != type ) ) {
							Intent setRingtoneIntent = new Intent( this,
									SetRingtoneService.class );
							setRingtoneIntent.putExtra(
									"quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", item );
							setRingtoneIntent.putExtra(
									"quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder() );
							setRingtoneIntent.putExtra(
									"quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE",
									type );
							// Results come back as the RINGTONE_SET and ERROR broadcasts the
							// ringtone receiver registered in onStart listens for.
							startService( setRingtoneIntent );
						} else {
							Toast.makeText( context,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG ).show();
						}
					}
				} else {
					Toast.makeText( context,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( context, R.string.error_no_playlist,
						Toast.LENGTH_LONG ).show();
			}
		} else {
			Toast.makeText( this,
					getString( R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName( type ) ),
					Toast.LENGTH_LONG ).show();
		}
	}

	void setTrackTitle( String title ) {
		// statusText is updated even when no title view exists yet.
		statusText = title;
		if ( titleView == null ) {
			// Looked up lazily and cached; playTrack and onStop set the field to null so the next
			// call looks it up again.
			titleView = (TextView) findViewById( R.id.track_title );
		}
		if ( titleView != null ) {
			titleView.setText( title );
		}
	}

	void setTimeText( String timeStr ) {
		if ( timeView == null ) {
			timeView = (TextView) findViewById( R.id.time_current );
		}
		if ( timeView != null ) {
			timeView.setText( timeStr );
		}
	}

	void resetProgress() {
		if ( seekBar == null ) {
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if ( seekBar != null ) {
			seekBar.setProgress( 0 );
		}
		setTimeText( "0:00" );
	}

	void stopTimeBlink() {
		// Without a time view the blink task is not stopped; with one, the time is made visible
		// again after blinking stops.
		if ( (progressHelper != null) && (timeView != null) ) {
			progressHelper.stop();
			timeView.setVisibility( View.VISIBLE );
		}
	}

	void startTimeBlink() {
		if ( progressHelper != null ) {
			progressHelper.start();
		}
	}

	/**
	 * Read by the helpers as a flag; it is always true.
	 */
	static boolean refreshViews() {
		return true;
	}

	/**
	 * Read by the helpers as a flag; it is always false.
	 */
	static boolean getPlaylistName() {
		return false;
	}

	/**
	 * Ends the first load once the connection has started track 0.
	 */
	void syncCacheState() {
		firstLoad = false;
	}

	/**
	 * Drops the cache-side object when the cache service goes away.
	 */
	void unbindCacheService() {
		pendingLoad = null;
	}

	void resetTrackInfo() {
		pendingTrack = null;
	}

	void setTrackInfoVisible() {
		pendingTask = null;
	}

	void updateTrackInfoView() {
		trackInfoScrollY = 0;
	}

	final void updateNowPlaying() {
		if ( audioService != null ) {
			if ( isPlayingPlaylist() ) {
				if ( audioService.hasCurrentTrack() ) {
					// The title is written only when the cached title view was cleared, as
					// playTrack and onStop do, so a new track's text replaces the old one.
					if ( titleView == null ) {
						setTrackTitle( audioService.getNowPlayingText() );
					}
					int position = audioService.getPosition();
					// A position of -1 means the service has none, so "0:00" is shown.
					if ( position != -1 ) {
						setTimeText( TimeFormatter.format( position ) );
					} else {
						setTimeText( "0:00" );
					}
					if ( audioService.isPlaying() && (timeView != null) ) {
						timeView.postDelayed( progressUpdater, 1000L );
					}
				} else {
					setTimeText( "0:00" );
				}

				boolean playing = audioService.isPlaying();
				updatePlayButtons( playing );
			}
		}
	}

	private String describeTrack( AudioItem item ) {
		String trackName = "";

		if ( item != null ) {
			// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
			// with hasName true, a space and the URI follow. An empty title uses the URI alone
			// with no details.
			trackName = item.getTitle();
			if ( (trackName == null) || (trackName.length() <= 0) ) {
				String fileName = item.getUri();
				if ( (fileName != null) && (fileName.length() > 0) ) {
					trackName = item.getUri();
				} else {
					trackName = "";
				}
			} else {
				String artistName = item.getArtist();
				String albumName = item.getAlbum();
				String year = item.getYear();

				boolean artistNameValid = (artistName != null)
						&& (artistName.length() > 0);

				boolean albumNameValid = (albumName != null)
						&& (albumName.length() > 0);

				boolean yearValid = (year != null) && (year.length() > 0);

				if ( artistNameValid || albumNameValid || yearValid ) {
					trackName += " (";
					if ( artistNameValid ) {
						trackName += artistName;
						if ( albumNameValid ) {
							trackName += ", " + albumName;
						}
						if ( yearValid ) {
							trackName += ", " + year;
						}
					} else if ( albumNameValid ) {
						trackName += albumName;
						if ( yearValid ) {
							trackName += ", " + year;
						}
					} else if ( yearValid ) {
						trackName += year;
					}

					trackName += ")";
				}

				if ( item.hasName() ) {
					if ( trackName.length() > 0 ) {
						trackName += " ";
					}
					trackName += item.getUri();
				}
			}
		}

		// The name is wrapped in the listening_to string even when it is empty.
		return getString( R.string.listening_to, trackName );
	}

	private Intent createShareIntent() {
		String text = "";
		// Text comes first from the service's current track, skipping the no-track string;
		// otherwise from this playlist's current item; otherwise from the station name.
		if ( (audioService != null) && audioService.hasCurrentTrack() ) {
			String trackName = audioService.getNowPlayingText();
			if ( (trackName != null) && (trackName.length() > 0)
					&& !trackName.equals( getString( R.string.no_track ) ) ) {
				text += getString( R.string.listening_to, trackName );
			}
			AudioItem item = audioService.getCurrentItem();
			if ( (item != null) && item.hasName() ) {
				if ( text.length() > 0 ) {
					text += " ";
				}
				text += item.getUri();
			}
		} else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
			text = describeTrack( playlist.getCurrentItem() );
		}

		if ( text.length() == 0 ) {
			text = getString( R.string.listening_to,
					UiHelper.getStationName( this, themeIndex ) );
		}

		Intent shareIntent = new Intent( Intent.ACTION_SEND );
		shareIntent.setType( "text/plain" );
		shareIntent.putExtra( Intent.EXTRA_TEXT, text );
		return shareIntent;
	}

	private void showProgress() {
		// Without the refresh item the request is remembered in progressPending and replayed by
		// onCreateOptionsMenu.
		if ( refreshItem != null ) {
			refreshItem
					.setActionView( R.layout.actionbar_indeterminate_progress );
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	final void hideProgress() {
		if ( refreshItem != null ) {
			refreshItem.setActionView( null );
		}
		progressPending = false;
	}

	void updatePlayButtons( boolean playing ) {
		// Playing counts only when the service is on this activity's list; exactly one of play and
		// pause is visible.
		playing = playing && isPlayingPlaylist();

		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			if ( playing ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			if ( playing ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	void playTrack( int trackIndex ) {
		if ( playlist != null ) {
			// The adapter lookup below needs a list adapter already set by updateListAdapter, and
			// the index must be one the adapter can return.
			playlist.setCurrentIndex( trackIndex );
		}

		AudioItem curItem = (AudioItem) getListAdapter().getItem( trackIndex );
		if ( curItem != null ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.refresh();
				// The service list is replaced before the play intent, so TRACK_INDEX refers to
				// this playlist.
				audioService.setAutoPlay( false );
				Intent intent = new Intent( audioService.getPlayAction(), null, this,
						audioService.getClass() );
				intent.putExtra(
						"quavonix.croatia.radio.ws.extra.TRACK_INDEX",
						trackIndex );
				startService( intent );

				titleView = null;

				// The first play before binding binds with the same intent; later calls refresh
				// the controls right away.
				if ( !serviceBound ) {
					bindRequested = true;
					bindService( intent, audioConnection,
							Context.BIND_AUTO_CREATE );
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );

	}

	@Override
	public void onBackPressed() {
		AdsFacade.onBackPressed( this );
		super.onBackPressed();
	}

	@Override
	public void onClick( View v ) {
		if ( v != null ) {
			int id = v.getId();
			if ( id == R.id.play ) {
				if ( audioService != null ) {
					audioService.setPlaylist( playlist );
					audioService.refresh();
					// Plays from the playlist's current index, or 0 without a playlist.
					Intent intent = new Intent( audioService.getPlayAction(), null, this,
							audioService.getClass() );
					intent.putExtra(
							"quavonix.croatia.radio.ws.extra.TRACK_INDEX",
							( playlist != null ) ? playlist.getCurrentIndex() : 0 );
					intent.putExtra(
							"quavonix.croatia.radio.ws.extra.PLAYER_TYPE",
							3 );
					startService( intent );
				}
			} else if ( id == R.id.pause ) {
				if ( audioService != null ) {
					Intent intent = new Intent( audioService.getPauseAction(), null, this,
							audioService.getClass() );
					startService( intent );
				}
			} else if ( id == R.id.stop ) {
				if ( audioService != null ) {
					Intent intent = new Intent( audioService.getStopAction(), null, this,
							audioService.getClass() );
					startService( intent );
				}
			} else if ( id == R.id.prev ) {
				// When the service plays this list it steps itself; otherwise only the playlist's
				// cursor moves and the rows are redrawn, with no playback.
				if ( isPlayingPlaylist() ) {
					Intent intent = new Intent( audioService.getPreviousAction(), null, this,
							audioService.getClass() );
					startService( intent );
				} else if ( playlist != null ) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist,
							Toast.LENGTH_LONG ).show();
				}
			} else if ( id == R.id.next ) {
				if ( isPlayingPlaylist() ) {
					Intent intent = new Intent( audioService.getNextAction(), null, this,
							audioService.getClass() );
					startService( intent );
				} else if ( playlist != null ) {
					playlist.advance( AdvanceMode.MANUAL );
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist,
							Toast.LENGTH_LONG ).show();
				}
			} else if ( id == R.id.indicator_shuffle_box ) {
				if ( getPlaylistMode() == PlaylistMode.SEQUENTIAL ) {
					setPlaylistMode( PlaylistMode.SHUFFLE,
							"Shuffle is on." );
				} else {
					setPlaylistMode( PlaylistMode.SEQUENTIAL,
							"Shuffle is off." );
				}
			} else if ( id == R.id.indicator_repeat_box ) {
				// Each tap moves the saved repeat mode on to the next one.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				// Example: a stored OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS,
				// ALL_TRACKS becomes OFF; a stored name that is not a RepeatMode constant makes
				// valueOf throw.
				switch( repeatMode ) {
					case OFF:
						setRepeatMode( RepeatMode.ONE_TRACK,
								getString( R.string.repeating_current_song ) );
						break;

					case ONE_TRACK:
						setRepeatMode(
								RepeatMode.ALL_TRACKS,
								getString( R.string.repeating_all_songs ) );
						break;

					case ALL_TRACKS:
						setRepeatMode(
								RepeatMode.OFF,
								getString( R.string.repeat_is_off ) );
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected( android.view.MenuItem item ) {
		boolean handled;

		// The item ID holds the list position given to menu.add in onCreateContextMenu; adding
		// listOffset turns it into a playlist index, and an ID of -1 goes to the superclass.
		int selectedIndex = item.getItemId();
		if ( selectedIndex != -1 ) {
			selectedIndex += listOffset;
			switch ( item.getGroupId() ) {
				case 1:
					if ( ringtoneEnabled ) {
						setRingtone( selectedIndex,
								RingtoneManager.TYPE_RINGTONE );
					}
					break;

				case 2:
					if ( notificationSoundEnabled ) {
						setRingtone( selectedIndex,
								RingtoneManager.TYPE_NOTIFICATION );
					}
					break;

				case 3:
					if ( alarmSoundEnabled ) {
						setRingtone( selectedIndex,
								RingtoneManager.TYPE_ALARM );
					}
					break;

				case 4:
					if ( shareEnabled ) {
						Intent shareIntent = null;

						if ( playlist != null ) {

							AudioItem itemToShare = playlist
									.getItem( selectedIndex );

							if ( itemToShare != null ) {
								String text = describeTrack( itemToShare );

								// Falls back to the station name when the description is empty.
								if ( text.length() == 0 ) {
									text = getString(
											R.string.listening_to,
											UiHelper.getStationName( this, themeIndex ) );
								}

								shareIntent = new Intent(
										Intent.ACTION_SEND );
								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( Intent.EXTRA_TEXT,
										text );
							} else {
								Toast.makeText( this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG ).show();
							}
						} else {
							Toast.makeText( this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG ).show();
						}

						if ( shareIntent != null ) {
							startActivity( shareIntent );
						}
					}
					break;

				case 6:
					if ( playlist != null ) {
						AudioItem metadataItem = playlist
								.getItem( selectedIndex );

						if ( metadataItem != null ) {
							boolean isStream = metadataItem.getSource()
									.isLive();
							// Dialog 3 reads pendingTrack in onPrepareDialog to start the metadata
							// load.
							pendingTrack = metadataItem;
							showDialog( 3 );
						}
					}
					break;

				case 11:
					if ( playlist != null ) {
						AudioItem cacheItem = playlist
								.getItem( selectedIndex );
						if ( cacheItem != null ) {
							// Groups 11 and 12 differ only in the last download argument and the
							// AUTOPLAY extra: true for 11, false for 12.
							if ( cacheItem.isDownloadable()
									&& !cacheItem.getSource()
											.isLive() ) {
								if ( cacheService != null ) {
									cacheService.download(
											cacheItem.getUri(),
											false, true );
								} else {
									Intent i = new Intent(
											"quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class );
									i.putExtra(
											"quavonix.croatia.radio.ws.extra.FROM_URI",
											cacheItem.getUri() );
									i.putExtra(
											"quavonix.croatia.radio.ws.extra.AUTOPLAY",
											true );
									startService( i );
								}
							}
						}
					}
					break;

				case 12:
					if ( playlist != null ) {
						AudioItem cacheItem = playlist
								.getItem( selectedIndex );
						if ( cacheItem != null ) {
							if ( cacheItem.isDownloadable()
									&& !cacheItem.getSource()
											.isLive() ) {
								if ( cacheService != null ) {
									cacheService.download(
											cacheItem.getUri(),
											false, false );
								} else {
									Intent i = new Intent(
											"quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class );
									i.putExtra(
											"quavonix.croatia.radio.ws.extra.FROM_URI",
											cacheItem.getUri() );
									i.putExtra(
											"quavonix.croatia.radio.ws.extra.AUTOPLAY",
											false );
									startService( i );
								}
							}
						}
					}
					break;

				case 13:
					if ( (playlist != null) && (cacheService != null) ) {
						AudioItem cacheItem = playlist
								.getItem( selectedIndex );
						if ( cacheItem != null ) {
							cacheService
									.cancelDownload( cacheItem.getUri() );
						}
					}
					break;

				case 14:
					playTrack( selectedIndex );
					break;

				case 15:
					playTrack( selectedIndex );
					break;

				case 16:
					if ( (audioService != null) && (playlist != null) ) {
						// Pause and stop act only when the chosen row is the current track of the
						// list the service is playing.
						boolean reset = playlist.matches( audioService
								.getPlaylist() )
								&& playlist.isCurrentIndex( selectedIndex );
						if ( reset ) {
							audioService.refresh();
							audioService.setAutoPlay( false );
							Intent intent = new Intent( audioService.getPauseAction(),
									null, this, audioService.getClass() );
							startService( intent );
						}
					}
					break;

				case 17:
					if ( (audioService != null) && (playlist != null) ) {
						boolean stop = playlist.matches( audioService
								.getPlaylist() )
								&& playlist.isCurrentIndex( selectedIndex );
						if ( stop ) {
							audioService.refresh();
							audioService.setAutoPlay( false );
							Intent intent = new Intent( audioService.getStopAction(),
									null, this, audioService.getClass() );
							startService( intent );
						}
					}
					break;

				case 18:
					if ( (audioService != null) && (playlist != null) ) {
						boolean removed;
						boolean stop = playlist.matches( audioService
								.getPlaylist() )
								&& playlist.isCurrentIndex( selectedIndex );
						if ( stop ) {
							// Resets the service's saved position and stores 0 for the track's URI
							// in the cache service when there is one; for any other row only the
							// cache entry is reset, and nothing happens without a cache service.
							audioService.refresh();
							audioService.setAutoPlay( false );
							// When the track is the one playing, the service is stopped first so the
							// reset of its saved position is not overwritten.
							audioService.resetPosition();

							if ( cacheService != null ) {
								cacheService.putInt(
										playlist.getUri( selectedIndex ), 0 );
							}
							removed = true;
						} else if ( cacheService != null ) {
							cacheService.putInt(
									playlist.getUri( selectedIndex ), 0 );
							removed = true;
						} else {
							removed = false;
						}
						if ( removed ) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if ( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					if ( playlist != null ) {
						AudioItem deleteItem = playlist
								.getItem( selectedIndex );
						if ( deleteItem != null ) {
							if ( cacheService != null ) {
								cacheService.deleteItem( deleteItem
										.getUri() );
							} else {
								Intent i = new Intent(
										"quavonix.croatia.radio.ws.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class );
								i.putExtra(
										"quavonix.croatia.radio.ws.extra.FROM_URI",
										deleteItem.getUri() );
								startService( i );
							}
						}
					}
					break;

				default:
					// Unknown groups go to the superclass without being marked handled here.
					return super.onContextItemSelected( item );
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected( item );
		}

		return handled;
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.audio_list );

		// The controls layout is inflated into the stub; when nothing is inflated the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null ) {
			stub.setLayoutResource( R.layout.radio_controls );
			stub.setInflatedId( -1 );
			View stubView = stub.inflate();
			if ( stubView == null ) {
				stub.setVisibility( View.GONE );
			} else {
				TextView titleView = (TextView) stubView
						.findViewById( R.id.track_title );
				if ( titleView != null ) {
					try {
						String text = "#bebebe";
						// A color the parser rejects leaves the title in its default color.
						titleView.setTextColor( ColorParser.parse( text ) );
					} catch ( IllegalArgumentException e ) {
						// keep the default text color
					}
				}
			}
		}

		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}
		if ( stopButton == null ) {
			stopButton = (ImageButton) findViewById( R.id.stop );
		}
		if ( stopButton != null ) {
			stopButton.setOnClickListener( this );
		}

		if ( themeIndex == -1 ) {
			themeIndex = UiHelper.getThemeId( this );
		}

		ActionBar actionBar = getSupportActionBar();

		if ( actionBar != null ) {
			UiHelper.setupActionBar( actionBar, false,
					themeHelper.resolve( this, "button_grid" ) );
			UiHelper.setActionBarTheme( actionBar, themeIndex );
		}

		ListView listView = getListView();
		registerForContextMenu( listView );

		View paddingTop = findViewById( R.id.background_frosting );
		if ( paddingTop != null ) {
			paddingTop.setBackgroundColor( 2134061875 );
		}

		boolean needRestoreTrackInfo = false;
		// Restores the dialog fields, the title, the pending progress and the expandable flag
		// saved by onSaveInstanceState.
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState
					.getBoolean( "ShowingTrackInfo" );
			pendingTrack = (AudioItem) savedInstanceState
					.getParcelable( "GettingTrackInfo" );
			if ( pendingTrack != null ) {
				needRestoreTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState
					.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState
					.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState
					.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY",
					0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null ) {
				setTrackTitle( statusText );
			}
			progressPending = savedInstanceState
					.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState
					.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState
					.getBoolean( "PlaylistIsExpandable" );
		}

		firstLoad = (savedInstanceState == null);

		// When the manager is still busy, the list waits for its broadcast; only a fresh start
		// recomputes expandability, and an ongoing expansion shows the spinner.
		boolean finishedLoading = !Radio28701_PlaylistManager
				.isLoading( this );
		if ( finishedLoading ) {
			playlistExpandable = Playlist.isExpandable( this,
					R.array.Radio28701_track_types,
					R.array.Radio28701_track_files );
			if ( playlistExpandable ) {
				needRefreshAction = true;

				long maxAgePlaylist = 0;
				// A restored or open info dialog loads with a max age of 0; otherwise the max age
				// is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				if ( !showingTrackInfo && !needRestoreTrackInfo ) {
					maxAgePlaylist = 24 * 60 * 60 * 1000;
				}

				loadPlaylist( maxAgePlaylist );
			} else {
				// Non-expandable arrays are turned into the playlist right here and shown without
				// the manager.
				playlist = new PlaylistExpander( this )
						.setFolder( "Radio28701/radio_playlist_257528_271569_28701" )
						.setTracks( this,
								R.array.Radio28701_track_files,
								R.array.Radio28701_track_titles,
								R.array.Radio28701_track_descriptions,
								R.array.Radio28701_track_types )
						.setLoadMode( PlaylistLoadMode.AUTOMATIC )
						.setPlaylistMode( getPlaylistMode() ).setRepeatMode( RepeatMode.OFF )
						.setOwner( getClass().getName() ).build();
				updateListAdapter( listView );
			}
		} else {
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this,
						R.array.Radio28701_track_types,
						R.array.Radio28701_track_files );
				if ( playlistExpandable ) {
					needRefreshAction = true;
				}
			}
			if ( Radio28701_PlaylistManager.isExpanding( this ) ) {
				showProgress();
			}
		}

		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdsFacade.showInterstitial( this );
		AppInitializer.initialize( this );

	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu( menu, v, menuInfo );

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The menu is built only for a valid playlist index; each item's ID is the list position,
		// which onContextItemSelected turns back into an index.
		int selectedIndex = info.position + listOffset;
		if ( (playlist != null) && playlist.isValidIndex( selectedIndex ) ) {
			AudioItem item = playlist.getItem( selectedIndex );
			if ( item != null ) {
				menu.setHeaderTitle( item.getTitle() );
				menu.add( 6, info.position, 0,
						R.string.audio_context_menu_track_info );
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			if ( ringtoneEnabled ) {
				menu.add( 1, info.position, 0, R.string.audio_context_menu_ringtone );
			}
			if ( notificationSoundEnabled ) {
				menu.add( 2, info.position, 0,
						R.string.audio_context_menu_notification_sound );
			}
			if ( alarmSoundEnabled ) {
				menu.add( 3, info.position, 0, R.string.audio_context_menu_alarm_sound );
			}
			if ( shareEnabled ) {
				menu.add( 4, info.position, 0, R.string.audio_context_menu_share );
			}
		}

	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog = null;
		switch ( id ) {
			case 0:
				dialog = AboutDialogs
						.create2( this );
				break;

			case 2:
				LayoutInflater factory = LayoutInflater.from( this );
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's fields.
				trackInfoView = factory.inflate(
						R.layout.audio_track_info, null );
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						this );
				dialogBuilder.setTitle( R.string.track_info_dialog_title );
				dialogBuilder.setView( trackInfoView );
				final DialogInterface.OnClickListener listener =
						new ModernDialogClickListener(
					this );
				dialogBuilder.setPositiveButton( android.R.string.ok, listener );
				final DialogInterface.OnCancelListener cancelListener =
						new ModernDialogCancelListener(
					this );
				dialogBuilder.setOnCancelListener( cancelListener );
				dialog = dialogBuilder.create();
				break;

			case 3:
				// The progress dialog only waits; onPrepareDialog starts the load behind it.
				ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog
						.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				final DialogInterface.OnCancelListener progressCancelListener =
						new ModernLoadCancelListener(
					this );
				progressDialog
						.setOnCancelListener( progressCancelListener );
				break;

			default:
				dialog = super.onCreateDialog( id );
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );

		if ( shareAvailable ) {
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null ) {
				ShareActionProvider shareProvider = (ShareActionProvider) item
						.getActionProvider();
				shareProvider.a( "share_history.xml" );
				Intent shareIntent = createShareIntent();
				shareProvider.a( shareIntent );
			}
		} else {
			menu.removeItem( R.id.share );
		}

		inflater.inflate( R.menu.default_options_menu, menu );

		// The refresh item exists only when needRefreshAction is set; a spinner requested earlier
		// is shown now that the item exists.
		if ( needRefreshAction ) {
			refreshItem = menu.findItem( R.id.refresh );
			if ( progressPending ) {
				showProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	protected void onDestroy() {
		AdsFacade.onActivityPaused( this );
		super.onDestroy();
		progressHelper.stop();

		AudioService service = audioService;

		// Cancels an unfinished metadata load and drops the pending item before the service
		// reference is cleared.
		if ( pendingTask != null ) {
			pendingTask.cancel( true );
			pendingTask = null;
		}
		pendingTrack = null;

		audioService = null;

		// Drawables are detached from the art view so they are not held after destruction.
		if ( artView != null ) {
			artView.setImageDrawable( null );
			artView.setBackgroundDrawable( null );
			artView = null;
		}
	}

	@Override
	protected void onListItemClick( ListView listView, View view, int position,
			long id ) {
		// A negative index is ignored but still passed to the superclass.
		int trackIndex = listOffset + position;
		if ( trackIndex >= 0 ) {
			playTrack( trackIndex );
		}
		super.onListItemClick( listView, view, position, id );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = false;

		switch ( item.getItemId() ) {
			case R.id.stop:
				if ( this.audioService != null ) {
					Intent intent = new Intent( this.audioService.getStopAction(),
							null, this, this.audioService.getClass() );
					startService( intent );
				}
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before re-expanding, so the rebuilt list can
				// restore it in updateListAdapter.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;

			case R.id.share:
				startActivity( createShareIntent() );
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode( PlaylistMode.SHUFFLE, null );
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode( PlaylistMode.SEQUENTIAL, null );
				break;

			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode( RepeatMode.OFF, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode( RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode( RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				if ( playlist != null ) {
					AudioService service = audioService;
				}
				Toast.makeText( this, R.string.no_current_track,
						Toast.LENGTH_LONG ).show();
				handled = true;
				break;
		}

		boolean superHandled = handled;
		if ( !superHandled ) {

			// Items not handled above go first to UiHelper, then to the superclass.
			if ( !UiHelper.handleOptionsItem( this, item ) ) {
				superHandled = super.onOptionsItemSelected( item );
			} else {
				superHandled = true;
			}
		}

		return superHandled;
	}

	@Override
	protected void onPause() {
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();
		// Saves scroll position, player state and current track each time the activity pauses.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		if ( id == 2 ) {
			// Each row is shown only when its field is non-empty; otherwise its heading, line and
			// text are hidden.
			if ( showingTrackInfo && ( trackInfoView != null ) ) {
				TextView titleView = (TextView) trackInfoView.findViewById( R.id.title_text );
				if ( titleView != null ) {
					if ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ) {
						titleView.setText( trackInfoTitle );
					} else {
						titleView.setText( getString( R.string.track_has_no_title ) );
					}
				}
				View heading = trackInfoView.findViewById( R.id.artist_heading );
				View line = trackInfoView.findViewById( R.id.artist_line );
				TextView value = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if ( value != null ) {
						value.setText( trackInfoArtist );
						value.setVisibility( View.VISIBLE );
					}
				} else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( line != null ) {
						line.setVisibility( View.GONE );
					}
					if ( value != null ) {
						value.setVisibility( View.GONE );
					}
				}
				heading = trackInfoView.findViewById( R.id.album_heading );
				line = trackInfoView.findViewById( R.id.album_line );
				value = (TextView) trackInfoView.findViewById( R.id.album_text );
				if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if ( value != null ) {
						value.setText( trackInfoAlbum );
						value.setVisibility( View.VISIBLE );
					}
				} else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( line != null ) {
						line.setVisibility( View.GONE );
					}
					if ( value != null ) {
						value.setVisibility( View.GONE );
					}
				}
				heading = trackInfoView.findViewById( R.id.year_heading );
				line = trackInfoView.findViewById( R.id.year_line );
				value = (TextView) trackInfoView.findViewById( R.id.year_text );
				if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if ( value != null ) {
						value.setText( trackInfoYear );
						value.setVisibility( View.VISIBLE );
					}
				} else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( line != null ) {
						line.setVisibility( View.GONE );
					}
					if ( value != null ) {
						value.setVisibility( View.GONE );
					}
				}
				heading = trackInfoView.findViewById( R.id.shoutcast_heading );
				line = trackInfoView.findViewById( R.id.shoutcast_line );
				value = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if ( value != null ) {
						value.setText( trackInfoShoutcast );
						value.setVisibility( View.VISIBLE );
					}
				} else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( line != null ) {
						line.setVisibility( View.GONE );
					}
					if ( value != null ) {
						value.setVisibility( View.GONE );
					}
				}
				heading = trackInfoView.findViewById( R.id.description_heading );
				line = trackInfoView.findViewById( R.id.description_line );
				value = (TextView) trackInfoView.findViewById( R.id.description_text );
				if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if ( value != null ) {
						value.setText( trackInfoDescription );
						value.setVisibility( View.VISIBLE );
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById( R.id.scrollview );
						if ( scrollView != null ) {
							// The scroll is posted to the scroll view's queue rather than done at
							// once.
							scrollView.post( new ModernScrollTask( this, scrollView ) );
						}
					}
				} else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( line != null ) {
						line.setVisibility( View.GONE );
					}
					if ( value != null ) {
						value.setVisibility( View.GONE );
					}
				}
			}
		} else if ( id == 3 ) {
			AudioItem metadataItem = pendingTrack;
			if ( metadataItem != null ) {
				boolean isStream = metadataItem.getSource()
						.isLive();
				// Live streams load through UrlLoadTask, bundled assets through MetadataTask on an
				// asset descriptor, and other tracks through StreamLoadTask.
				if ( isStream ) {
					pendingTrack = metadataItem;
					ModernMetadataListener loadListener = new ModernMetadataListener( this, metadataItem );
					UrlLoadTask loadTask = new UrlLoadTask( loadListener );
					pendingTask = loadTask;
					loadTask.execute( metadataItem.getUri() );
				} else {
					pendingTrack = metadataItem;
					ModernTrackInfoListener loadListener = new ModernTrackInfoListener( this, metadataItem );
					boolean isDownloadedTrack = metadataItem.isAsset();
					if ( isDownloadedTrack ) {
						MetadataTask metadataTask = new MetadataTask( loadListener );
						pendingTask = metadataTask;
						try {
							String path = metadataItem.getUri();
							// Example: folder "Radio28701/radio_playlist_257528_271569_28701" and
							// URI "a.mp3" give the asset path
							// "Radio28701/radio_playlist_257528_271569_28701/a.mp3"; an empty
							// folder leaves the URI as it is.
							String playlistFolder = ( playlist != null ) ? playlist.getFolder()
									: "Radio28701/radio_playlist_257528_271569_28701";
							if ( ( playlistFolder != null )	&& (!"".equals( playlistFolder )) ) {
								path = playlistFolder + "/" + path;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd( path );
							metadataTask.execute( assetFileDescriptor );
						} catch ( IOException e ) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrack = null;
							if ( handler != null ) {
								handler.post( new ModernTrackInfoTask( this, metadataItem ) );
							}
						}
					} else {
						StreamLoadTask loadTask = new StreamLoadTask( loadListener );
						pendingTask = loadTask;
						loadTask.execute( metadataItem.getUri() );
					}
				}
			} else if ( handler != null ) {
				// With no pending item the error task is posted.
				handler.post( new ModernTrackErrorTask( this ) );
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if ( playlistExpandable ) {
			AdsFacade.isEnabled();
			PlaylistStatus status = Radio28701_PlaylistManager
					.getStatus( this );
			// An EXPANDED status re-runs the expansion; SAVED loads with a 24-hour max age; other
			// statuses do nothing.
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist( maxAge );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle bundle ) {
		super.onRestoreInstanceState( bundle );
		listState = bundle.getParcelable( "listState" );
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ( listState != null ) {
			getListView().onRestoreInstanceState( listState );
			listState = null;
		}
		AdsFacade.onActivityResumed(this);
	}

	private void savePlaybackState() {
		// Stores the first visible row and its pixel offset, so updateListAdapter can put the list
		// back in the same place.
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt( 0 );
		int listTop = ( v == null ) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putInt( "listIndex", listIndex );
				editor.putInt( "listTop", listTop );
				if ( playlist != null ) {
					editor.putString( "playerState", playlist.getPlayerState().name() );
					editor.putInt( "currentTrack", playlist.getCurrentIndex() );
				}
				editor.commit();
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );

		listState = getListView().onSaveInstanceState();
		outState.putParcelable( "listState", listState );
		if ( pendingTrack != null ) {
			outState.putParcelable( "GettingTrackInfo", pendingTrack );
		}
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The dialog's scroll offset is captured only while the info dialog is showing; otherwise
		// the last stored value is kept.
		if ( showingTrackInfo && (trackInfoView != null) ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", progressPending );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onStart() {
		super.onStart();
		AdsFacade.dismissAd(this);
		UiHelper.updateActionBar( getSupportActionBar(), themeIndex );

		playbackMode = PodcastPreferences.getPlayerType( this );

		// Binds only once; bindRequested blocks a second bind before the connection is reported.
		if ( !serviceBound && !bindRequested ) {
			bindRequested = true;
			Intent intent = new Intent(
					"quavonix.croatia.radio.ws.audio.action.START", null, this,
					AudioService.class );
			intent.putExtra( "quavonix.croatia.radio.ws.extra.PLAYER_TYPE",
					3 );

			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		// Each receiver is registered only when none exists and is not exported; onStop
		// unregisters it and clears the field, so the next onStart registers a new one.
		if ( audioReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"quavonix.croatia.radio.ws.broadcast.STATE_CHANGED" );
			filter.addAction( "quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED" );
			filter.addAction( "quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED" );
			filter.addAction( "quavonix.croatia.radio.ws.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new Radio28701$AudioServiceReceiver( this );
			if ( audioReceiver != null ) {
				registerReceiver( audioReceiver, filter, RECEIVER_NOT_EXPORTED );
			}
		}


		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "quavonix.croatia.radio.ws.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new Radio28701$SetRingtoneReceiver( this );
			if ( ringtoneReceiver != null ) {
				registerReceiver( ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED );
			}
		}

		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"quavonix.croatia.radio.ws.Radio28701.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "quavonix.croatia.radio.ws.Radio28701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "quavonix.croatia.radio.ws.Radio28701.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "quavonix.croatia.radio.ws.Radio28701.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "quavonix.croatia.radio.ws.Radio28701.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new Radio28701$PlaylistManagerReceiver( this );
			if ( playlistReceiver != null ) {
				registerReceiver( playlistReceiver, filter, RECEIVER_NOT_EXPORTED );
			}
		}


		// Refreshes the time and buttons for whatever the service is doing when the activity comes
		// back.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving.
		if ( playlistExpandable
				&& !Radio28701_PlaylistManager.isSaving( this ) ) {
			savePlaylist();
		}

		if ( loadTask != null ) {
			loadTask.cancel( true );
			loadTask = null;
		}

		// Unbinding resets both bind flags so onStart binds again.
		if ( serviceBound ) {
			unbindService( audioConnection );
			serviceBound = false;
			bindRequested = false;
		}

		if ( audioReceiver != null ) {
			unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}


		if ( ringtoneReceiver != null ) {
			unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null ) {
			unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// Cached views are dropped so the next lookup finds them again.
		titleView = null;
		seekBar = null;

		hideProgress();
		AdsFacade.stop();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;

	}
}
