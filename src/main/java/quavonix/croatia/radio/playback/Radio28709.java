/*
 * Shows a radio station's track list and controls playback through a bound AudioService. The
 * playlist is either built straight from resource arrays or, when those arrays describe an
 * expandable playlist, obtained from the Radio28709_PlaylistManager service through load, expand
 * and save requests. The playlist travels through the manager's static current-playlist slot, and
 * results come back as broadcasts to the receiver classes, which write this activity's
 * package-visible fields. onStart binds the audio service and registers three receivers; onStop
 * unbinds, unregisters them and saves an expandable playlist. Buttons and menus send action
 * intents to the audio or cache service, and the track-info dialogs run an async loader whose
 * results fill the trackInfo fields.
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

public class Radio28709 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * File name handed to the playlist manager with every load, save and expand request.
	 */
	private static final String PLAYLIST_FILENAME = "Radio28709_playlist.json";
	/**
	 * Folder set on each built playlist; track-info lookups also use it for asset paths when there
	 * is no playlist.
	 */
	private static final String PLAYLISTS_FOLDER1 = "Radio28709/radio_playlist_257528_271569_28709";
	private static final String ACTION_LOAD_PLAYLIST = "quavonix.croatia.radio.ws.Radio28709.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "quavonix.croatia.radio.ws.Radio28709.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "quavonix.croatia.radio.ws.Radio28709.PlaylistManager.action.EXPAND";
	/**
	 * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int DIALOG_ABOUT_ID = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Context menu group ids. Each menu item's id is the row's list position, and
	 * onContextItemSelected adds listOffset to get the playlist index.
	 */
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int GROUP_SET_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;

	private static boolean enabled = true;
	AudioService audioService;
	AudioCacheService cacheService;
	Playlist playlist;
	/**
	 * -1 means not yet resolved. onCreate fills it from UiHelper.getThemeId, and it is then used
	 * for the action bar theme and the station name.
	 */
	int accentTheme = -1;
	SeekBar seekBar;
	private TextView trackTitleView;
	TextView timeCurrentView;
	private ImageView albumArtView;
	private ImageButton playButton, pauseButton, stopButton;
	private PlayerType playerType = PlayerType.STREAM;
	private static ActionBarStyler resolver = new ActionBarStyler();
	private Toast toast = null;
	/**
	 * bindRequested stops onStart from binding a second time while a bind is pending; onStop
	 * clears both flags after unbinding.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both the context menu entries and their handlers. With the values set here
	 * only the share entry is offered, and shareEnabled keeps the share action out of the options
	 * menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = false;
	/**
	 * True when the resource arrays describe an expandable playlist. It selects the
	 * playlist-manager path and survives recreation through the saved bundle.
	 */
	private boolean playlistExpandable;
	private CacheSyncTask loadTask;
	AudioCache pendingTask;
	AudioItem pendingTrackItem;
	boolean discardFlag = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; onPrepareDialog posts
	 * its failure runnables here.
	 */
	private final Handler handler = new Handler();
	/**
	 * The track-info task in flight, cancelled in onDestroy.
	 */
	Cancelable currentTask;
	/**
	 * Added to list positions to turn them into playlist indices.
	 */
	private int listOffset;
	/**
	 * List view scroll state from the saved bundle, applied once in onResume and then cleared.
	 */
	private Parcelable listState;
	private boolean pendingRestore;
	/**
	 * True only when onCreate had no saved bundle; updateListAdapter uses it to start playback
	 * once.
	 */
	boolean firstResume;
	boolean restoring;
	private ServiceConnection audioConnection = new PlaybackServiceConnection4(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection13(this);
	/**
	 * Each receiver is non-null exactly while it is registered: it is created in onStart, then
	 * unregistered and nulled in onStop.
	 */
	private Radio28709$AudioServiceReceiver audioServiceReceiver;
	private Radio28709$SetRingtoneReceiver ringtoneReceiver;
	private Radio28709$PlaylistManagerReceiver playlistManagerReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request that came before the refresh menu item existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean progressShowing;
	/**
	 * Whether the refresh item stays in the options menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Started when playback is paused, and stopped on the other state changes and in onDestroy.
	 */
	PeriodicTask seekUpdater = new PeriodicTask(new ToggleVisibilityRunnable3(this));
	/**
	 * Posted one second after refreshPlayback sees the service playing.
	 */
	Runnable positionUpdater = new PositionUpdateRunnable28709(this);
	int trackInfoScrollY;
	/**
	 * Filled by the track-info loaders, shown by the info dialog and saved across recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Last title passed to setTrackTitle; the receivers compare it with the no-track string, and
	 * onCreate restores it.
	 */
	String statusText;

	/**
	 * Asks the playlist first, then the service, falling back to SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode;
		
		mode = null;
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
	 * Stores the first visible row and its top offset in pixels so updateListAdapter can restore
	 * the scroll with setSelectionFromTop. For example, row 5 scrolled 40 pixels out of view saves
	 * listIndex 5 and listTop -40. When there is a playlist, it also stores the playlist's player
	 * state name and current index.
	 */
	private void saveListPosition() {
    	int pos = getListView().getFirstVisiblePosition();
    	int top;
    	View firstItem = getListView().getChildAt(0);

    	// An empty list has no child, so the offset falls back to 0.
    	if (firstItem == null) {
    		top = 0;
    	} else {
    		top = firstItem.getTop();
    	}
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	
    	if (prefs != null) {
    	    SharedPreferences.Editor editor = prefs.edit();

    	    if (editor != null) {
				editor.putInt("listIndex", pos);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before onPause returns.
				editor.commit();
    	    }
    	}
	}

	/**
	 * Brings the time text, title and buttons in line with the service, and does nothing unless
	 * the service is bound and holds a matching playlist.
	 */
	final void refreshPlayback() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				int seekPos;
				
				if (audioService.hasCurrentTrack()) {
					// The title is read from the service only after playTrack or onStop has
					// dropped the cached view; setTrackTitle then looks that view up again.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					seekPos = audioService.getPosition();
					// -1 from getPosition means no position yet, shown as 0:00.
					if (seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							// The position updater is posted only while the service is playing.
							timeCurrentView.postDelayed(positionUpdater, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Handles taps on the player control buttons.
	 */
	public void onClick(View v) {
		int viewId;

		if (v != null) {
			viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Hands this playlist to the service before the play request so it plays from
					// this list; with no playlist, the index sent is 0.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass()).putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0).putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3));
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					// Pause and stop go to the service whatever playlist it holds.
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this playlist, the request goes to it. Otherwise only the
				// local playlist cursor moves, and the rows are redrawn to show it.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// This button switches shuffle between on and off.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				RepeatMode mode;

				// The saved mode decides the next one: off, one track, all tracks, then off again.
				mode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				// A stored name that is not a RepeatMode constant makes valueOf throw; a missing
				// one counts as OFF.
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
				}
			}
		}
	}

	/**
	 * Called when the Back button is pressed.
	 */
	@Override
	public void onBackPressed() {
		AdsFacade.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Builds the share text from the service's current title, skipping an empty title or the "no
	 * track" string. It adds the item's URI when item.hasName() holds, falls back to the selected
	 * playlist item, and last to the station name.
	 */
	private Intent buildShareIntent() {
		Intent shareIntent;
		String desc;
		AudioItem item;

		desc = "";
		// For example, title "Song" with a named item gives the listening_to text for "Song", then
		// a space and the item's URI. With no usable title, only the URI is added.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				desc = getString(R.string.listening_to, title);
			}
			item = audioService.getCurrentItem();
			if (item != null && item.hasName()) {
				if (desc.length() > 0)
					desc += " ";
				desc += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			desc = describeItem(playlist.getCurrentItem());
		}
		if (desc.length() == 0)
			desc = getString(R.string.listening_to, UiHelper.getStationName(this, accentTheme));
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
		return shareIntent;
	}

	/**
	 * Handles a tap on one of the items of the track context menu.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		boolean handled;

		// Id -1 marks an item not added with a list position, so it goes to the superclass.
		if (itemId != -1) {
			// Items were added with the raw list position as their id, so listOffset is added
			// here, as it is in onCreateContextMenu.
			int index = listOffset + itemId;
			AudioItem item;
			Intent intent;

			switch (menuItem.getGroupId()) {
			case GROUP_SET_RINGTONE:
				// The flag is checked again here, not only when the menu is built.
				if (ringtoneAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case GROUP_SET_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case GROUP_SET_ALARM_SOUND:
				if (alarmAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			case GROUP_SHARE:
				// The share text comes from describeItem, with the station fallback. A missing
				// playlist or item shows an error toast and nothing is sent.
				if (shareAllowed) {
					if (playlist != null) {
						item = playlist.getItem(index);
						if (item != null) {
							String desc = describeItem(item);
								
							if (desc.length() == 0)
								desc = getString(R.string.listening_to, UiHelper.getStationName(this, accentTheme));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, desc);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null)
						startActivity(intent);
				}
				break;

			case GROUP_TRACK_INFO:
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						// The result of item.getSource().isLive() is thrown away here; every track-info
						// request goes on to the progress dialog, whose onPrepareDialog chooses the
						// loader.
						item.getSource().isLive();
						pendingTrackItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
				
			case 11:
				if (playlist != null) {
					item = playlist.getItem(index);
					// Downloads only items that are downloadable and not live streams. Group
					// 11 autoplays once the download finishes and group 12 does not.
					if (item != null && item.isDownloadable() && !item.getSource().isLive()) {
						// With the cache service bound, the download is requested directly;
						// otherwise a DOWNLOAD intent carrying the same URI and autoplay choice
						// starts the service.
						if (cacheService != null) {
							cacheService.download(item.getUri(), false, true);
						} else {
							intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", item.getUri());
							intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
				
			case 12:
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.getSource().isLive()) {
						if (cacheService != null) {
							cacheService.download(item.getUri(), false, false);
						} else {
							intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", item.getUri());
							intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
				
			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && cacheService != null) {
					item = playlist.getItem(index);
					if (item != null) {
						cacheService.cancelDownload(item.getUri());
					}
				}
				break;
				
			// Both groups play the chosen track the same way.
			case 14:
			case 15:
				playTrack(index);
				break;
				
			case 16:
				// Pauses (group 16) or stops (group 17) only when the service holds this playlist
				// and the chosen track is its current one.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
				
			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
				
			// Resets the saved position of a track. If it is this playlist's current track in the
			// service, the service position is reset too, and the cache service records 0 for its
			// URI when bound. Rows redraw only when something changed; nothing changes for a
			// non-current track when the cache service is not bound.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (cacheService != null) {
							cacheService.putInt(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.putInt(playlist.getUri(index), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
				
			// Deleting uses the bound cache service, or a DELETE intent when it is not bound.
			case 19:
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item.getUri());
						} else {
							intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", item.getUri());
							startService(intent);
						}
					}
				}
				break;
				
			default:
				// Unknown groups return straight away, skipping the handled flag.
				return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}
	
	/**
	 * Asks the playlist manager service to save the current playlist.
	 */
	final void savePlaylist() {
        // The intent carries only the file name. The playlist itself goes to the manager through
        // setCurrentPlaylist, which is set before the request starts.
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Radio28709_PlaylistManager.class);

        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio28709_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid with an item, and that the item is not a live stream. A toast is shown at the first
	 * failure.
	 */
	private void setAsRingtone(int index, int type) {
		Intent intent;
		AudioItem item;
		TelephonyManager telephonyMgr;
		int phoneType;
		// Stays true when there is no TelephonyManager, so the ringtone check below then passes.
		boolean isPhone = true;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.getSource().isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						telephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						if (telephonyMgr != null) {
							phoneType = telephonyMgr.getPhoneType();
							isPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
						}
						// Only the ringtone type needs a phone radio; notification and alarm
						// sounds skip this check.
						if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types used here to their labels. Any other type, such as
	 * TYPE_ALL, throws IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getTypeName(int type) {
		String typeName;
		
		typeName = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		}
		if (typeName == null) {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	
	/**
	 * Called when an activity returns a result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Called when the activity is created.
	 */
	@Override
	public void onCreate(Bundle bndlSavedInstanceState) {
		// True when restoring a shown or pending track-info dialog; it makes the playlist load
		// pass a max age of 0 instead of one day.
		boolean descend = false;
		
		super.onCreate(bndlSavedInstanceState);
		
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id set in their own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated != null) {
				TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// An unparsable colour leaves the title's default colour.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			} else {
				// If inflation yields nothing, the stub is hidden.
				stub.setVisibility(View.GONE);
			}
		}

		// Each control button sends its taps to onClick.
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
		
		if (accentTheme == -1) {
			accentTheme = UiHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, resolver.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(actionBar, accentTheme);
		}
        
		ListView listView = getListView();
		// Long presses on rows open onCreateContextMenu.
		registerForContextMenu(listView);
		View blankView = findViewById(R.id.background_frosting);
		if (blankView != null) {
			blankView.setBackgroundColor(0x7f333333);
		}

		// Restore any persisted values.
		if (bndlSavedInstanceState != null) {
			// A pending track-info item sets descend even when the info dialog itself was not
			// showing.
			descend = showingTrackInfo = bndlSavedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = (AudioItem)bndlSavedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				descend = true;
			}
			trackInfoTitle = bndlSavedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = bndlSavedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = bndlSavedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = bndlSavedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = bndlSavedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = bndlSavedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = bndlSavedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = (String)bndlSavedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressShowing = (boolean)bndlSavedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = (boolean)bndlSavedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = (boolean)bndlSavedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// A fresh create is the only case in which updateListAdapter may autoplay.
		firstResume = (bndlSavedInstanceState == null);
		// If the manager is already loading or expanding, no new request is sent. The flags are
		// computed only on a fresh create, since a restore brings them from the bundle, and
		// progress shows only for an expansion.
		if (Radio28709_PlaylistManager.isLoadingOrExpanding(this)) {
			if (bndlSavedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio28709_track_types, R.array.Radio28709_track_files);
			}
			if (Radio28709_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio28709_track_types, R.array.Radio28709_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
				loadPlaylist(descend ? 0 : 1 * 24 * 60 * 60 * 1000);
			} else {
				// A non-expandable playlist is built in place from the resource arrays and shown
				// right away, with no manager round trip.
				playlist = new PlaylistExpander(this).setFolder(PLAYLISTS_FOLDER1).setTracks(this, R.array.Radio28709_track_files, R.array.Radio28709_track_titles, R.array.Radio28709_track_descriptions, R.array.Radio28709_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
				updateListAdapter(listView);
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsFacade.showInterstitial(this);
		AppInitializer.initialize(this);
	}

	/**
	 * Asks the manager to load the saved playlist, no older than maxAge milliseconds. The answer
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to an
	 * expansion.
	 */
	private void loadPlaylist(long maxAge) {
        Intent intent;

        intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Radio28709_PlaylistManager.class);
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Sets up the context menu shown when the user long-clicks a track in the list.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AudioItem item;
		
		super.onCreateContextMenu(menu, v, menuInfo);

		// The index is only used to check and fetch the item, while each menu item's id is the raw
		// position. For example, row 2 with offset 0 gives id 2 and index 2.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
			// The track-info entry is added only when the item exists; the other entries depend
			// only on the permission flags.
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed) {
				menu.add(GROUP_SET_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(GROUP_SET_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(GROUP_SET_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns the about dialog, the track-info dialog or an indeterminate progress dialog shown
	 * while track info loads. onPrepareDialog fills the track-info dialog's inflated view, and
	 * onSaveInstanceState reads its scroll. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int nId) {
		ProgressDialog dialog;
		Dialog outDlg;
		
		outDlg = null;
	   	switch (nId) {
    	case DIALOG_ABOUT_ID:
		    outDlg = AboutDialogs.create2(this);
    		break;
    		
    	case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		    outDlg = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new Radio28709_OkClickListener(this)).setOnCancelListener(new Radio28709_DialogCancelListener(this)).create();
    		break;

		case DIALOG_GETTING_TRACK_INFO:
    		dialog = new ProgressDialog(this);
    		outDlg = dialog;
    		dialog.setMessage(getString(R.string.getting_track_info));
    		dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new Radio28709_ProgressCancelListener(this));
    		break;
			
    	default:
    		outDlg = super.onCreateDialog(nId);
    		break;
    	}
    	return outDlg;
	}

	/**
	 * Creates the options menu.
	 * @return True if the menu was created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu and then the default menu. The share item is kept only when
        // shareEnabled, with its share intent built from the current track.
        MenuInflater inflater = getSupportMenuInflater();
        ShareActionProvider shareProvider;
		
      	inflater.inflate(R.menu.radio_list_options_menu, menu);
      	if (shareEnabled) {
          	MenuItem shareItem = menu.findItem(R.id.share);
          	if (shareItem != null) {
          		shareProvider = (ShareActionProvider)shareItem.getActionProvider();
              	shareProvider.a("share_history.xml");
              	shareProvider.a(buildShareIntent());
          	}
      	} else {
      		menu.removeItem(R.id.share);
      	}

      	inflater.inflate(R.menu.default_options_menu, menu);
      	
      	// The refresh item is kept for expandable playlists and remembered so showProgress can
      	// swap its action view. A progress request made before the menu existed is replayed now.
      	if (needRefreshAction) {
      		refreshMenuItem = menu.findItem(R.id.refresh);
      		if (progressShowing) {
      			showProgress();
      		}
      	} else {
          	refreshMenuItem = null;
      		menu.removeItem(R.id.refresh);
      	}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		AudioService audioService;

		AdsFacade.onActivityPaused(this);
		super.onDestroy();
		seekUpdater.stop();
	   	audioService = this.audioService;
	   	if (currentTask != null) {
	   		currentTask.cancel(true);
	   		currentTask = null;
	   	}
	   	pendingTrackItem = null;
	   	this.audioService = null;
	   	if (albumArtView != null) {
	   		albumArtView.setImageDrawable(null);
	   		albumArtView.setBackgroundDrawable(null);
	   		albumArtView = null;
	   	}
	}
	
   /**
    * Called when one of the items in the ListView is tapped.
    */
   @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	   // Converts the row to a playlist index; negative results are ignored.
	   int index = position + listOffset;

	   if (index >= 0) {
		   playTrack(index);
	   }
       super.onListItemClick(l, v, position, id);
   }

	/**
	 * Moves the playlist cursor first, so the cursor changes even when no service is bound. With a
	 * bound service and an item at that adapter position, it hands over the playlist, turns
	 * autoplay off and sends the play action with the index.
	 */
	void playTrack(int index) {
		Intent intent;
		AudioItem item;
		
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		item = ((AudioItem)getListAdapter().getItem(index));
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()).putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes refreshPlayback fetch the new title from the
			// service.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the same intent; otherwise the
			// screen refreshes at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayback();
			}
		}
	}

	/**
	 * Called when an item on the options menu is tapped.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem mnuItem) {
		// Items not handled here, including the shuffle items, fall through to
		// UiHelper.handleOptionsItem and then to the superclass.
		boolean outDlg;
		int nMenuId;

		outDlg = false;
		nMenuId = mnuItem.getItemId();
		switch (nMenuId) {
		case R.id.refresh:
			// The scroll position is saved before the expansion replaces the list, so
			// updateListAdapter can restore it.
			saveListPosition();
			expandPlaylist();
			outDlg = true;
			break;

		case R.id.stop:
			// Stop is sent whenever the service is bound, and the item counts as handled even
			// without a service.
			if (audioService != null ) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			outDlg = true;
			break;

		case R.id.share:
			startActivity(buildShareIntent());
			outDlg = true;
        	break;

        case R.id.shuffle_mode_on:
        	setPlaylistMode(PlaylistMode.SHUFFLE, null);
        	break;
        	
        case R.id.shuffle_mode_off:
        	setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        	break;
   		
        case R.id.repeat_mode_off:
        	if (playlist != null) {
            	// The repeat items count as handled only when a playlist exists.
            	setRepeatMode(RepeatMode.OFF, null);
        		outDlg = true;
        	}
        	break;
        	
        case R.id.repeat_mode_single:
        	if (playlist != null) {
            	setRepeatMode(RepeatMode.ONE_TRACK, null);
        		outDlg = true;
        	}
        	break;

        case R.id.repeat_mode_all:
        	if (playlist != null) {
            	setRepeatMode(RepeatMode.ALL_TRACKS, null);
        		outDlg = true;
        	}
        	break;
        	
        case R.id.goto_current_track:
        	if (playlist != null) {
				AudioService audioService = this.audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			outDlg = true;
        	break;
        	
		default:
			break;
        }
	    return outDlg || UiHelper.handleOptionsItem(this, mnuItem) || super.onOptionsItemSelected(mnuItem);
	}

	@Override
	protected void onPause() {
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();
		// Saves the scroll and player state each time the screen leaves the foreground.
		saveListPosition();
		pendingRestore = false;
	}
	
	/**
	 * Called when showDialog is called for a dialog in the current activity.
	 * @param nId The dialog ID.
	 * @param dialog The dialog that will be shown.
	 */
	@Override
	protected void onPrepareDialog(int nId, Dialog dialog) {
		AudioItem item;
		MetadataCallback2 callback;
		TrackInfoListener infoListener;
		
		super.onPrepareDialog(nId, dialog);
		// The info dialog is filled only while showingTrackInfo is set. Each field's heading, line
		// and text are shown for a non-empty value and hidden otherwise.
		if (nId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				
				// Set up the title text view.
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						// An empty or missing title shows the no-title text instead.
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Set up the artist text view heading, line, and text.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
				
				// Set up the album text view heading, line, and text.
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				
				// Set up the year text view heading, line, and text.
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				
				// Set up the shoutcast text view heading, line, and text.
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				
				// Set up the description text view heading, line, and text.
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) { 
						descriptionHeading.setVisibility(View.VISIBLE); 
					}
					if (descriptionLine != null) { 
						descriptionLine.setVisibility(View.VISIBLE); 
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// The runnable is posted so it runs after the new text has been laid
							// out.
							sv.post(new ScrollToTopRunnable(this, sv));
						}
					}
				} else {
					if (descriptionHeading != null) { 
						descriptionHeading.setVisibility(View.GONE); 
					}
					if (descriptionLine != null) { 
						descriptionLine.setVisibility(View.GONE); 
					}
					if (descriptionText != null) { 
						descriptionText.setVisibility(View.GONE); 
					}
				}
			}
		} else if (nId == DIALOG_GETTING_TRACK_INFO) {
			// Starts the loader for pendingTrackItem. Live sources use UrlLoadTask, packaged
			// assets use MetadataTask on an asset descriptor, and all others use StreamLoadTask on
			// the URI. currentTask holds the started task so onDestroy can cancel it.
			final Radio28709 trackInfoActivity = this;
			
			item = pendingTrackItem;
			if (item != null) {
				if (item.getSource().isLive()) {
					pendingTrackItem = item;
					callback = new MetadataCallback2(trackInfoActivity, item);
					UrlLoadTask urlTask = new UrlLoadTask(callback);
					currentTask = urlTask;
					urlTask.execute(item.getUri());
				} else {
					pendingTrackItem = item;
					infoListener = new Radio28709TrackInfoListener(trackInfoActivity, item);
					
					// The track is packaged in the app's assets.
					if (item.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(infoListener);
						currentTask = metadataTask;
						try {
							String fileName = item.getUri();
							String playlistFolder = (playlist != null) ? playlist.getFolder() : PLAYLISTS_FOLDER1;
							AssetFileDescriptor afd;
							String resName;
							
							// For example, folder "f" and file "a.mp3" give the asset path
							// "f/a.mp3"; a null or empty folder leaves the file name alone.
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								resName = playlistFolder + '/' + fileName;
							} else {
								resName = fileName;
							}
							afd = getAssets().openFd(resName);
							metadataTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if (handler != null)
								handler.post(new TrackInfoErrorRunnable28709(trackInfoActivity, item));
						}
					} else {
						StreamLoadTask streamTask = new StreamLoadTask(infoListener);
						currentTask = streamTask;
						streamTask.execute(item.getUri());
					}
				}
			} else {
				// With no pending item, a runnable is posted instead of starting a loader.
				if (handler != null)
					handler.post(new MissingTrackRunnable(this));
			}
		}
	}
   
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * When the user goes back to the activity and the activity was brought
	 * into the foreground from the background, then this method is called.
	 * See the Activity documentation for more details.
	 */
	@Override
	protected void onRestart() {
		// For expandable playlists, the manager's stored status decides what follows: EXPANDED
		// expands again, SAVED reloads with a one-day max age, and other statuses do nothing.
		super.onRestart();
		if (playlistExpandable) {
			PlaylistStatus status;
			
			AdsFacade.isEnabled();
			status = Radio28709_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1 * 24 * 60 * 60 * 1000);
			}
		}
	}

	
	/**
	 * The opposite of onSaveInstanceState(). This method is called
	 * only if the activity was destroyed and recreated.
	 * @param savedData The saved Bundle object.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedData) {
		super.onRestoreInstanceState(savedData);
		// Only stored here; onResume applies it to the list view.
		listState = savedData.getParcelable("listState");
	}
	
	/**
	 * Restores the saved list position when the activity comes back.
	 */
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
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		pendingRestore = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Persists the state of the activity.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		View scrollView;

     	// The keys written here match those read back in onCreate and onRestoreInstanceState.
     	super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// The pending item is written only when present, so otherwise onCreate reads null.
		if (pendingTrackItem != null) {
     		outState.putParcelable("GettingTrackInfo", pendingTrackItem);
     	}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the info dialog is shown; otherwise the key is
		// absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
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
  		outState.putBoolean("StartProgressWhenActionReady", progressShowing);
  		outState.putBoolean("NeedRefreshAction", needRefreshAction);
  		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
 		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
 		super.onStart();
 		
 		AdsFacade.dismissAd(this);
 		
   		UiHelper.updateActionBar(getSupportActionBar(), accentTheme);
		
   		playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when not bound and no bind is pending.
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
			Intent intent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this, AudioService.class).putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are made afresh on each start, since onStop nulls them.
        if (audioServiceReceiver == null) {
        	IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio28709$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				// RECEIVER_NOT_EXPORTED keeps these receivers from getting broadcasts sent by
				// other apps.
				registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
        }
        
        if (ringtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio28709$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
        }

		if (playlistManagerReceiver == null) {
        	IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio28709$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
        }
        
        // Brings the screen up to date in case the service is already bound.
        refreshPlayback();
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        
		if (playlistExpandable) {
			// Saves an expandable playlist unless the manager is already saving or expanding it.
			if (!Radio28709_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
        if (loadTask != null) {
        	loadTask.cancel(true);
        	loadTask = null;
        }
        
        // Release services that were bound when the activity started.
        if (serviceBound) {
        	unbindService(audioConnection);
        	serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        // The cached views are dropped so later calls look them up again, and hideProgress clears
        // any pending progress flag.
        trackTitleView = null;
        seekBar = null;
		hideProgress();
		AdsFacade.stop();
    }
    
	/**
	 * Called when the user is about to leave the activity.
	 */
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
	
	/**
	 * Looks the view up once and keeps it; if the layout lacks it, the call does nothing.
	 */
	void setTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}
	
	/**
	 * Sets up the adapter or points it at the new playlist, restores the saved scroll position,
	 * and on the first start plays track 0 when the service is stopped, or when it is paused and
	 * the service has a different playlist.
	 */
	void updateListAdapter(ListView listView) {
		PlaylistAdapter adapter;
		SharedPreferences prefs;

    	if (listView != null) {
    	    // The adapter is created once; later calls point it at the new playlist object.
    	    if (getListAdapter() == null) {
    	    	setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28709));
    	    } else {
    	    	adapter = (PlaylistAdapter)getListAdapter();
    	    	if (adapter != null)
    	    		adapter.setPlaylist(playlist);
    	    }
	        prefs = getPreferences(Context.MODE_PRIVATE);
	    	if (prefs != null) {
	    		int oldPosition, oldTopOfFirstItem;
		    
	    		// With nothing saved, the list opens at the top.
	    		oldPosition = prefs.getInt("listIndex", 0);
	    		oldTopOfFirstItem = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(oldPosition, oldTopOfFirstItem);
	    	}
	    	
	    	// On first start, begin playing from the top of the list when needed.
	        if (firstResume) {
	        	// firstResume is cleared only when both the playlist and the service exist, so a
	        	// call made before the service binds leaves the autoplay for a later call.
	        	if (playlist != null && audioService != null) {
	        		boolean sameAsOldPlaylist = playlist.matches(audioService.getPlaylist());
	            	if (audioService.isStopped() || (audioService.isPaused() && !sameAsOldPlaylist)) {
	            		playTrack(0);
	            	}
		        	firstResume = false;
	        	}
	        }
		}
	}

	/**
	 * Passes the given playlist to the audio service, carrying over the
	 * service's current track and player state.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			// A service with no playlist just receives the new one.
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds this activity's playlist object, no index search
				// is done and only the player state is copied.
				if (!servicePlaylist.sameAs((Object)playlist)) {
					int index;
					
					// A service playlist that does not match the new one is left alone, and the
					// method returns without handing the new one over.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept when its item is the track the service is
					// playing. Otherwise the playing item is looked up in the new list, first by
					// item and then by URI. For example, a service cursor at 3 playing a track
					// found at 7 in the new list gives 7. A track not found gives -1, which leaves
					// the cursor as it was.
					index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							index = newPlaylist.indexOf(nowPlaying);
							if (index == -1)
								index = newPlaylist.indexOf(nowPlaying.getUri());
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * Reuses one Toast and changes its text, so quick repeated taps update a single message; empty
	 * or null text shows nothing.
	 */
	private void showToast(String msg) {
    	if (msg != null && msg.length() > 0) {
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
	 * Applies the mode to the service and the playlist and saves its name under REPEAT_MODE, which
	 * onClick reads to pick the next mode. A null or empty message, as the menu items pass, shows
	 * no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
			    editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}
	
	/**
	 * Sets the mode on both this playlist and the service's, which may be the same object, and
	 * saves its name under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMsg) {
		Playlist otherPlaylist;
		
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		otherPlaylist = null;
		if (audioService != null) {
			otherPlaylist = audioService.getPlaylist();
		}
		if (otherPlaylist != null) {
			otherPlaylist.setPlaylistMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
			    editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}
	
	/**
	 * Gives "title (album, artist, composer)" with the empty fields left out, plus the URI when
	 * hasName() holds; without a title it gives the URI. The result is always wrapped in listening_to,
	 * so it is never empty, and the length checks done by callers never find an empty string.
	 */
	private String describeItem(AudioItem item) {
		String statusText;

		statusText = "";
		if (item != null) {
			String title = item.getTitle();

			if (title != null && title.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String composer = item.getYear();
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasComposer = (composer != null && composer.length() > 0);
				
				// For example, title "Song", no album, artist "Band" and year "1999" give "Song
				// (Band, 1999)" before wrapping.
				statusText = title;
				if (hasAlbum || hasArtist || hasComposer) {
					statusText += " (";
					if (hasAlbum) {
						statusText += album;
						if (hasArtist)
							statusText += ", " + artist;
						if (hasComposer)
							statusText += ", " + composer;
					} else if (hasArtist) {
						statusText += artist;
						if (hasComposer)
							statusText += ", " + composer;
					} else if (hasComposer) {
						statusText += composer;
					}
					statusText += ")";
				}
				if (item.hasName()) {
					if (statusText.length() > 0)
						statusText += ' ';
					statusText += item.getUri();
				}
			} else {
				title = item.getUri();
				if (title != null && title.length() > 0)
					statusText = item.getUri();
			}
		}
		statusText = getString(R.string.listening_to, statusText);
		
		return statusText;
	}
	
	/**
	 * The service counts as playing this playlist when its playlist matches this
	 * one, not only when it is the same object.
	 */
	final boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the cached file exists
	 * on disk.
	 */
	boolean isTrackCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getCachedPath(uri)).exists();
	}
	
	/**
	 * Shows pause and hides play only when the caller reports playing and the service holds this
	 * playlist; otherwise play is shown and pause is hidden.
	 */
	void updatePlayButtons(boolean visible) {
		if (visible && isPlayingThisPlaylist()) {
			visible = true;
		} else {
			visible = false;
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * statusText is updated even when the view is missing, so the saved state and the receivers
	 * still see the latest title.
	 */
	void setTrackTitle(String title) {
 		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	/**
	 * Builds a playlist without tracks and puts it in the manager's slot. The intent carries the
	 * resource array ids so the manager can fill the playlist, and asks it to save afterwards. The
	 * reply arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Radio28709_PlaylistManager.class);
		Playlist altPlaylist = new PlaylistExpander(this).setFolder(PLAYLISTS_FOLDER1).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
		
		if (altPlaylist != null) {
			Radio28709_PlaylistManager.setCurrentPlaylist(altPlaylist);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28709_track_files);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28709_track_titles);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28709_track_descriptions);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28709_track_types);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		} else {
			// If no playlist can be built, the list is redrawn with the current playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * Swaps the refresh item to a spinner layout when the menu exists; otherwise sets
	 * progressShowing so onCreateOptionsMenu shows it later.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressShowing = false;
		} else {
			progressShowing = true;
		}
	}
	
	/**
	 * Also clears the pending flag, so a later menu creation shows no progress.
	 */
	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressShowing = false;
	}

	static boolean loadSavedState() {
		return true;
	}

	/**
	 * Restarts the periodic task, as the Paused state does.
	 */
	static void resumePlayback(Radio28709 radio) {
		if (radio.seekUpdater != null) {
			radio.seekUpdater.start();
		}
	}

	/**
	 * Clearing firstResume stops updateListAdapter from autoplaying; the method always returns
	 * false.
	 */
	static boolean restoreListState(Radio28709 radio) {
		radio.firstResume = false;
		return false;
	}

	static AudioCache resetCacheState(Radio28709 radio) {
		radio.pendingTask = null;
		return null;
	}

	static AudioItem resetTrackInfo(Radio28709 radio) {
		radio.pendingTrackItem = null;
		return null;
	}

	static int refreshTrackInfo(Radio28709 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Drops the track-info task reference without cancelling it and returns null.
	 */
	static Cancelable updateTrackInfoDialog(Radio28709 radio) {
		radio.currentTask = null;
		return null;
	}
	
}
