/*
 * Shows one radio station's playlist in a list, controls an AudioService through start-service
 * intents, and keeps the screen in step with it through three broadcast receivers registered in
 * onStart and unregistered in onStop. The playlist is either built directly from resource arrays
 * or, when expandable, loaded and expanded by the Radio28702_PlaylistManager service, whose result
 * arrives later as a broadcast handled by the playlist receiver. Many fields are package-visible
 * because those receivers and the static helpers below read and change them. List position,
 * playlist mode and repeat mode are kept in preferences, and track-info dialog state survives
 * recreation through the saved-instance bundle.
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

public class Radio28702 extends SherlockListActivity implements View.OnClickListener
{
	//region Instance variables

	private static boolean				sDebugFlag				= true;
	// Resolves resource IDs by name
	private static ActionBarStyler		sIconResolver			= new ActionBarStyler();

	/**
	 * Created and registered in onStart only when null, then unregistered and nulled in onStop;
	 * the other two receivers follow the same pattern.
	 */
	private Radio28702$PlaylistManagerReceiver	playlistReceiver;

	/**
	 * Inflated when dialog 2 is created and filled in by onPrepareDialog; its scroll view's offset
	 * is saved with the instance state.
	 */
	private View						trackInfoView;

	int									trackInfoScrollY;
	/**
	 * Track-info texts shown by dialog 2 and carried across recreation in the instance bundle; a
	 * null or empty value hides that field's heading, line and text.
	 */
	String								trackInfoTitle;
	String								trackInfoAlbum;
	String								trackInfoArtist;
	String								trackInfoYear;
	String								trackInfoShoutcast;
	String								trackInfoDescription;

	/**
	 * Item whose info dialog 3 is fetching; saved as GettingTrackInfo across recreation, and
	 * cleared when the asset cannot be opened or the activity is destroyed.
	 */
	AudioItem							pendingItem;
	/**
	 * Metadata or URL task started by onPrepareDialog; onDestroy cancels it.
	 */
	Cancelable							currentTask;

	/**
	 * True when the resource arrays describe a playlist that the playlist manager loads or expands
	 * instead of one built in place; gates saving in onStop and reloading in onRestart.
	 */
	private boolean						playlistExpandable;

	/**
	 * True only after a creation without saved state; updateListAdapter clears it after its one
	 * auto-play check.
	 */
	boolean								needsListRefresh;
	/**
	 * Set by onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean						retainingConfiguration;

	/**
	 * List scroll state taken from the saved bundle and applied once in onResume, then dropped.
	 */
	private Parcelable					savedListState;

	/**
	 * Refresh action item, present only when needRefreshAction held as the menu was built;
	 * progressPending records a showProgress call made before it existed so onCreateOptionsMenu
	 * can replay it.
	 */
	private MenuItem					refreshMenuItem;
	private boolean						progressPending;
	private boolean						needRefreshAction;
	boolean								showingTrackInfo;

	/**
	 * Added to adapter positions to obtain playlist indices in the click and context-menu
	 * handlers.
	 */
	private int							listOffset;

	/**
	 * Playlist the list shows; it may differ from the one the service plays, which
	 * isPlayingPlaylist compares.
	 */
	Playlist							playlist;

	AudioCache							loadTask;

	/**
	 * Views looked up lazily; onStop clears seekBar and trackTitleView so they are found again on
	 * the next use.
	 */
	SeekBar								seekBar;
	TextView							timeCurrentView;
	private TextView					trackTitleView;

	private ImageView					albumArtView;

	private ImageButton					playButton;
	private ImageButton					pauseButton;
	private ImageButton					stopButton;

	/**
	 * Last text given to setTrackTitle, saved with the instance state and compared with the
	 * no-track string by the receivers.
	 */
	String								statusText;

	/**
	 * Starts null and is cleared in onDestroy; callers check it before use.
	 */
	AudioService						audioService;

	private Radio28702$AudioServiceReceiver	audioServiceReceiver;
	boolean								serviceBound;
	/**
	 * Theme index; -1 until onCreate asks UiHelper for it, and also passed to
	 * UiHelper.getStationName for share text.
	 */
	int									selectedIndex			= -1;

	private PlayerType					playerType				= PlayerType.STREAM;
	private Toast						toast					= null;

	/**
	 * bindRequested stops onStart and playTrack from binding again while a bind is pending; onStop
	 * resets both flags after unbinding.
	 */
	boolean								isBound					= false;
	private boolean						bindRequested			= false;
	/**
	 * Feature switches that decide which context-menu entries are offered and whether their
	 * handlers act.
	 */
	private boolean						ringtoneEnabled			= false;
	private boolean						notificationEnabled		= false;
	private boolean						alarmEnabled			= false;
	private boolean						shareEnabled			= true;
	private boolean						shareProviderEnabled	= false;

	boolean								dialogShown				= false;

	AudioCacheService					audioCacheService;

	private CacheSyncTask9				pendingTask;

	/**
	 * Created with the activity, so posted tasks run on the thread that constructed it.
	 */
	final private Handler				handler					= new Handler();

	private ServiceConnection			audioConnection			= new StationConnection(this);

	private ServiceConnection			cacheConnection			= new CacheConnection3(this);

	/**
	 * Periodic task started while the service is paused on this playlist and stopped on Preparing,
	 * Stopped, Playing and in onDestroy.
	 */
	PeriodicTask						cacheController			= new PeriodicTask(new BlinkTask2(this));

	/**
	 * Posted one second ahead by updateNowPlaying while the service is playing.
	 */
	Runnable							progressUpdater			= new ProgressTask(this);

	private Radio28702$SetRingtoneReceiver	setRingtoneReceiver;

	//endregion

	//region Utility methods

	private String describeItem(AudioItem item)
	{
		// Builds the share description: the title, then a bracketed list of the non-empty artist,
		// album and getYear values, then the URI when the item reports hasName; with no title the
		// URI alone is used. For title Song, artist A, empty album and year 1999 the text is Song
		// (A, 1999). The result always goes through the listening_to format, also for a null item.
		String s = "";

		if (item != null)
		{
			String title = item.getTitle();
			if ((title != null) && (title.length() > 0))
			{
				s = title;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String composer = item.getYear();
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasComposer = (composer != null) && (composer.length() > 0);
				if (hasArtist || hasAlbum || hasComposer)
				{
					s += " (";
					if (hasArtist)
					{
						s += artist;
						if (hasAlbum)
						{
							s += ", " + album;
						}
						if (hasComposer)
						{
							s += ", " + composer;
						}
					} else if (hasAlbum)
					{
						s += album;
						if (hasComposer)
						{
							s += ", " + composer;
						}
					} else if (hasComposer)
					{
						s += composer;
					}
					s += ")";
				}
				if (item.hasName())
				{
					if (s.length() > 0)
					{
						s += " ";
					}
					s += item.getUri();
				}
			} else
			{
				String filename = item.getUri();
				if ((filename != null) && (filename.length() > 0))
				{
					s = item.getUri();
				}
			}
		}

		return getString(R.string.listening_to, s);
	}

	private void setAsRingtone(int selectedIndex, int type)
	{
		// Works only with mounted external storage, a playlist, a valid index and a non-live item;
		// each failure shows its own toast and the service is not started.
		String s = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(s))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(selectedIndex))
				{
					item = playlist.getItem(selectedIndex);
				}
				if (item != null)
				{
					if (item.getSource().isLive())
					{
						Toast
								.makeText(
									this,
									getString(R.string.unable_to_set_live_stream,
												getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else
					{
						// isGSM stays true when no TelephonyManager is returned and becomes false
						// only for PHONE_TYPE_NONE; such a device may still set notification and
						// alarm sounds, but not a ringtone.
						boolean isGSM = true;

						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						if (telephonyManager != null)
						{
							isGSM = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						}

						boolean ok = isGSM;

						if (!ok && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
											Toast.LENGTH_LONG).show();
						} else
						{
							// SetRingtoneService receives the item, the playlist folder and the
							// RingtoneManager type; its outcome comes back as a broadcast for the
							// ringtone receiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent
									.putExtra(
										"quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM",
										item);
							intent.putExtra(
											"quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER",
											playlist.getFolder());
							intent.putExtra(
											"quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE",
											type);
							startService(intent);
						}
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this,
							getString(R.string.unable_to_set_no_external_storage,
										getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void loadPlaylist(long maxAge)
	{
		// Asks the playlist manager service to load the saved JSON playlist, passing maxAge
		// through unchanged; the answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
		// the latter triggers expandPlaylist.
		Intent intent = new Intent(
				"quavonix.croatia.radio.ws.Radio28702.PlaylistManager.action.LOAD", null, this,
				Radio28702_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
						"Radio28702_playlist.json");
		intent
				.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
							maxAge);
		startService(intent);
	}

	void updateListAdapter(ListView listView)
	{
		// Does nothing without a list view. The first call creates the PlaylistAdapter and later
		// calls only swap its playlist; then the scroll position saved by savePlaybackPosition is
		// restored.
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28702);
				setListAdapter(adapter);
			} else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// Auto-play runs at most once per fresh creation, because needsListRefresh is cleared
			// here. It plays track 0 only when the service is stopped, or paused on another
			// playlist.
			if (needsListRefresh && (playlist != null) && (audioService != null))
			{
				boolean fromService = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !fromService))
				{
					playTrack(0);
				}
				needsListRefresh = false;
			}
		}
	}

	private void showToast(String text)
	{
		// Null or empty text is ignored. One Toast is kept and its text replaced, so quick
		// repeated taps update the visible message instead of queueing new toasts.
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setPlaylistMode(PlaylistMode mode, String toastText)
	{
		// Applies the mode to the shown playlist and to the service's playlist, which can be
		// different objects, then stores the mode name under PLAYLIST_MODE with a synchronous
		// commit.
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
		}
		Playlist playlist2 = null;
		if (audioService != null)
		{
			playlist2 = audioService.getPlaylist();
		}
		if (playlist2 != null)
		{
			playlist2.setPlaylistMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	private void setRepeatMode(RepeatMode mode, String toastText)
	{
		// Same pattern for repeat mode; REPEAT_MODE is read back by the repeat toggle in onClick,
		// so the stored value, not the playlist, decides the next mode.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	void updatePlayButtons(boolean isPlaying)
	{
		// Pause is shown and play hidden only when playing and the service holds this screen's
		// playlist; otherwise play is shown.
		boolean show = isPlaying && isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (show)
			{
				playButton.setVisibility(View.GONE);
			} else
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
			if (show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void playTrack(int position)
	{
		// The current index is set before the adapter lookup, and getListAdapter must already be
		// set. The service then gets this playlist with autoplay off and a play intent carrying
		// TRACK_INDEX.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem)(getListAdapter().getItem(position));
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes updateNowPlaying, which sets the title only
			// when that view is null, refresh the title.
			trackTitleView = null;

			// When not bound the activity binds with the same play intent; otherwise the screen is
			// refreshed at once.
			if (!isBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				updateNowPlaying();
			}
		}
	}

	void setTimeText(String text)
	{
		// Looks the view up on first use and skips the text silently when the layout lacks it.
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	static void syncServicePlaylist(Radio28702 activity, Playlist newPlaylist)
	{
		// Does nothing while the service is missing or newPlaylist is null. If the service holds a
		// playlist other than the activity's, it proceeds only when that playlist matches
		// newPlaylist and then carries its current track over. The service's player state is
		// copied to newPlaylist before the service is given it and refreshed.
		if ((activity.audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.sameAs(activity.playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						// A different, non-matching service playlist is left in place and
						// newPlaylist is not handed over.
						return;
					}
					int track = servicePlaylist.getCurrentIndex();
					// When the service's index is -1 or no longer points at the item it plays,
					// that item is searched in newPlaylist, first as an item and then by URI. If
					// the service plays item X at index 5 and X sits at index 3 in newPlaylist,
					// the new current index becomes 3.
					if ((track == -1)
							|| (!AudioItem.isSameTrack(servicePlaylist.getItem(track),
														activity.audioService.getCurrentItem())))
					{
						AudioItem item = activity.audioService.getCurrentItem();
						if (item != null)
						{
							// Find the index of this track in the new list
							track = newPlaylist.indexOf(item);
							if (track == -1)
							{
								track = newPlaylist.indexOf(item.getUri());
							}
						} else
						{
							track = -1;
						}
					}
					// An index of -1 or outside newPlaylist leaves its current index unchanged.
					if (newPlaylist.isValidIndex(track))
					{
						newPlaylist.setCurrentIndex(track);
					}
				}
				newPlaylist.setPlayerState(activity.audioService.getState());
			}
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.refresh();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		// Maps the three RingtoneManager types to display names; any other value throws
		// IllegalArgumentException, also when the name is wanted for a toast.
		String typeName;

		switch (type)
		{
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	void setTrackTitle(String text)
	{
		// statusText is updated even when the title view cannot be found.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	static String formatPosition(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * True when a cached file exists for the URI, false while the cache service is not bound or
	 * the URI is empty.
	 */
	static boolean isCached(Radio28702 activity, String uri)
	{
		return (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(activity.audioCacheService.getCachedPath(uri)).exists();
	}

	/**
	 * Fixed answers: elapsed time is shown and cache state is not.
	 */
	static boolean showsElapsedTime()
	{
		return true;
	}

	/**
	 * This and the following static helpers let callers outside the activity set its package
	 * fields; each clearing helper returns the value it just stored, which is null, false or 0.
	 */
	static AudioItem clearPendingTrackItem(Radio28702 activity)
	{
		activity.pendingItem = null;
		return null;
	}

	static boolean showsCacheState()
	{
		return false;
	}

	static int resetTrackInfoScrollY(Radio28702 activity)
	{
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static Cancelable clearTrackInfoTask(Radio28702 activity)
	{
		activity.currentTask = null;
		return null;
	}

	static void showTimeText(Radio28702 activity, String text)
	{
		activity.setTimeText(text);
	}

	static void startBlinking(Radio28702 activity)
	{
		if (activity.cacheController != null)
		{
			activity.cacheController.start();
		}
	}

	static void playFirstTrack(Radio28702 activity)
	{
		activity.playTrack(0);
	}

	static boolean clearNeedsListRefresh(Radio28702 activity)
	{
		activity.needsListRefresh = false;
		return false;
	}

	static AudioCache clearLoadTask(Radio28702 activity)
	{
		activity.loadTask = null;
		return null;
	}

	//endregion

	//region Utility methods

	final void expandPlaylist()
	{
		// Builds a playlist shell with the folder, automatic load mode, current playlist mode and
		// repeat OFF, publishes it as the manager's current playlist, then starts the EXPAND
		// request with the four track resource arrays. The manager saves the result itself and
		// answers with PLAYLIST_EXPANDED or an ERROR status, both of which hide the progress shown
		// here.
		Intent intent = new Intent(
				"quavonix.croatia.radio.ws.Radio28702.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio28702_PlaylistManager.class);

		// Expand the playlist
		Playlist p = new PlaylistExpander(this)
				.setFolder("Radio28702/radio_playlist_257528_271569_28702").setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
		if (p != null)
		{
			// The shell is published before startService; the intent itself carries only resource
			// ids, the file name and the save flag.
			Radio28702_PlaylistManager.setCurrentPlaylist(p);

			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID",
							R.array.Radio28702_track_files);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Radio28702_track_titles);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Radio28702_track_descriptions);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Radio28702_track_types);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28702_playlist.json");
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showProgress();
		} else
		{
			// When the builder returns null the existing playlist is rebound to the list instead.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	final PlaylistMode getPlaylistMode()
	{
		// The playlist, the service or SEQUENTIAL supplies the mode.
		PlaylistMode result = null;
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.getPlaylistMode();
			} else if (audioService != null)
			{
				result = audioService.getPlaylistMode();
			} else
			{
				result = PlaylistMode.SEQUENTIAL;
			}
		}
		return result;
	}

	//endregion

	//region Utility methods

	private void savePlaybackPosition()
	{
		// Stores the first visible row and its child's pixel offset, 0 for an empty list, which
		// updateListAdapter passes to setSelectionFromTop; with a playlist it also stores the
		// player state name and current index.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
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

	//endregion

	//region Utility methods

	final boolean isPlayingPlaylist()
	{
		// Identity test used throughout: false without a service or playlist, otherwise whatever
		// Playlist.matches says about the service's playlist.
		return ((audioService != null) && (playlist != null) && (playlist
				.matches(audioService.getPlaylist())));
	}

	private Intent createShareIntent()
	{
		// Picks share text from the service's current track (listening_to around the now-playing
		// text, ignoring the no-track string, plus the URI for named items), else from the
		// playlist's current item through describeItem, and finally from the station name when
		// both yield nothing.
		String nowPlayingText = "";
		if ((audioService != null) && (audioService.hasCurrentTrack()))
		{
			String title = audioService.getNowPlayingText();
			if ((title != null) && (title.length() > 0)
					&& (!title.equals(getString(R.string.no_track))))
			{
				nowPlayingText = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null)
			{
				if (item.hasName())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += item.getUri();
				}
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		{
			nowPlayingText = describeItem(playlist.getCurrentItem());
		}
		if (nowPlayingText.length() == 0)
		{
			nowPlayingText = getString(R.string.listening_to,
										UiHelper.getStationName(this, selectedIndex));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

		return intent;
	}

	private void showProgress()
	{
		// Before the options menu exists there is no refresh item, so the request is remembered in
		// progressPending and replayed by onCreateOptionsMenu; the flag is also saved across
		// recreation.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else
		{
			progressPending = true;
		}
	}

	/**
	 * Also clears progressPending, so a request still waiting for the menu is dropped.
	 */
	final void hideProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	final void updateNowPlaying()
	{
		// Acts only when this screen's playlist is the service's. A position of -1 shows 0:00, and
		// while playing progressUpdater is posted one second ahead on the time view, which must
		// already have been found.
		if ((audioService != null) && isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is set here only when the title view is not cached; playTrack and
				// onStop clear it to force this.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				if (pos != -1)
				{
					setTimeText(TimeFormatter.format(pos));
				} else
				{
					setTimeText("0:00");
				}

				if ((audioService.isPlaying()) && (timeCurrentView != null))
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else
			{
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	final void savePlaylist()
	{
		// The playlist travels through the manager's static current playlist, set before
		// startService, while the intent names only the JSON file.
		Intent intent = new Intent(
				"quavonix.croatia.radio.ws.Radio28702.PlaylistManager.action.SAVE", null, this,
				Radio28702_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
						"Radio28702_playlist.json");
		Radio28702_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	//endregion

	//region Framework overrides

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed()
	{
		AdsFacade.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View view)
	{
		// Play, pause and stop send the service's own action to its class; prev and next go to the
		// service only when it plays this playlist, and otherwise just move the local selection
		// and redraw the rows.
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service is given this screen's playlist before play; the index is the
					// playlist's current one, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
							.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);
					intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
							.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
							.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService
							.getClass());
					startService(intent);
				} else
				{
					if (playlist != null)
					{
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService
							.getClass());
					startService(intent);
				} else
				{
					if (playlist != null)
					{
						playlist.advance(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
				// getPlaylistMode.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box)
			{
				// Each tap moves from the saved repeat mode to the next one.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				// A missing preference falls back to OFF, so the first tap selects ONE_TRACK; a
				// stored name that is not a RepeatMode makes valueOf throw.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
										getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
										getString(R.string.repeating_all_songs));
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
	 * {@inheritDoc}
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;

		// The item ID holds the position in our list view, or -1
		int selectedIndex = item.getItemId();

		if (selectedIndex != -1) // Item is in our list view
		{
			// Get the list ordinal position of the selected item
			int position = listOffset + selectedIndex;

			// Do the appropriate action
			switch (item.getGroupId())
			{
				// Groups 1 to 4 consume the click even when their feature switch is off, so
				// disabled entries do nothing instead of reaching the superclass.
				case 1:
					if (ringtoneEnabled)
					{
						setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					handled = true;
					break;

				case 2:
					if (notificationEnabled)
					{
						setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					handled = true;
					break;

				case 3:
					if (alarmEnabled)
					{
						setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					handled = true;
					break;

				case 4:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String descr = describeItem(audioItem);
								if (descr.length() == 0)
								{
									descr = getString(R.string.listening_to,
														UiHelper.getStationName(this, this.selectedIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, descr);
							} else
							{
								Toast.makeText(this,
												R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG).show();
							}
						} else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					handled = true;
					break;

				case 13:
					// Cancels the item's download only when the cache service is bound; otherwise
					// the click is consumed without effect.
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					handled = true;
					break;

				// Groups 12 and 11 differ only in the autoplay flag, false and true. Live or
				// non-downloadable items are skipped, and without a bound cache service the same
				// request goes out as a DOWNLOAD intent to AudioCacheService.
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && (audioItem.isDownloadable())
								&& (!audioItem.getSource().isLive()))
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.getUri(), false, false);
							} else
							{
								Intent intent = new Intent(
										"quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent
										.putExtra(
											"quavonix.croatia.radio.ws.extra.FROM_URI",
											audioItem.getUri());
								intent.putExtra(
												"quavonix.croatia.radio.ws.extra.AUTOPLAY",
												false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && (audioItem.isDownloadable())
								&& (!audioItem.getSource().isLive()))
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.getUri(), false, true);
							} else
							{
								Intent intent = new Intent(
										"quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent
										.putExtra(
											"quavonix.croatia.radio.ws.extra.FROM_URI",
											audioItem.getUri());
								intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				// Deletes the cached copy, directly or through a DELETE intent when the cache
				// service is not bound.
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.getUri());
							} else
							{
								Intent intent = new Intent(
										"quavonix.croatia.radio.ws.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent
										.putExtra(
											"quavonix.croatia.radio.ws.extra.FROM_URI",
											audioItem.getUri());
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				// Pause and stop apply only to the row that is the current track of the playlist
				// the service holds; other rows are ignored.
				case 16:
					if ((audioService != null) && (playlist != null)
							&& (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))))
					{
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
								.getClass());
						startService(intent);
					}
					handled = true;
					break;

				case 17:
					if ((audioService != null) && (playlist != null)
							&& (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))))
					{
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
								.getClass());
						startService(intent);
					}
					handled = true;
					break;

				// Resets the stored position for the row's URI to 0; for the service's current
				// track the service position is reset too. Rows are redrawn only when something
				// changed, which for other rows needs a bound cache service.
				case 18:
					if ((audioService != null) && (playlist != null))
					{
						boolean updated = false;
						if (playlist.matches(audioService.getPlaylist())
								&& (playlist.isCurrentIndex(position)))
						{
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							updated = true;
							if (audioCacheService != null)
							{
								audioCacheService.putInt(playlist.getUri(position), 0);
							}
						} else
						{
							if (audioCacheService != null)
							{
								audioCacheService.putInt(playlist.getUri(position), 0);
								updated = true;
							}
						}
						if (updated)
						{
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

				// Groups 14 and 15 both start the row through playTrack.
				case 14:
					playTrack(position);
					handled = true;
					break;

				case 15:
					playTrack(position);
					handled = true;
					break;

				// Dialog 3 is shown with pendingItem set; its onPrepareDialog starts the metadata
				// fetch.
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.getSource().isLive();

							pendingItem = audioItem;
							showDialog(3);
						}
					}
					handled = true;
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.audio_list);

		// The controls stub is inflated with the radio layout; if nothing is inflated the stub is
		// hidden.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			} else
			{
				TextView tv = (TextView)inflated.findViewById(R.id.track_title);
				if (tv != null)
				{
					// A parse failure is swallowed and leaves the layout's text colour.
					try
					{
						int color = ColorParser.parse("#bebebe");
						tv.setTextColor(color);
					} catch (IllegalArgumentException e)
					{
					}
				}
			}
		}

		// Play, pause and stop get this activity as click listener when their views exist.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// selectedIndex starts at -1, so a new instance always takes the theme id here.
		if (selectedIndex == -1)
		{
			selectedIndex = UiHelper.getThemeId(this);
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			UiHelper.setupActionBar(ab, false, sIconResolver.resolve(this, "button_grid"));

			UiHelper.setActionBarTheme(ab, selectedIndex);
		}

		ListView listView = getListView();

		// Long presses on rows open the menu built by onCreateContextMenu.
		registerForContextMenu(listView);

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
		{
			int borderColor = 0x7F333333;
			backgroundFrosting.setBackgroundColor(borderColor);
		}

		// trackInfoPending is true when a fetch was in progress or the info dialog was open;
		// either lowers the playlist age limit below to 0.
		boolean trackInfoPending = false;
		if (icicle != null)
		{
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			pendingItem = (AudioItem)icicle.getParcelable("GettingTrackInfo");
			trackInfoPending = (pendingItem != null) ? true : showingTrackInfo;
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

			statusText = icicle.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");

			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		// Only a creation without saved state may auto-play in updateListAdapter.
		needsListRefresh = (icicle == null);

		// When the manager is idle the playlist is set up here; while it is still loading or
		// expanding, its broadcast delivers the playlist later and only the flags and progress are
		// restored.
		if (!Radio28702_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist
					.isExpandable(
						this,
						R.array.Radio28702_track_types, R.array.Radio28702_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				boolean isTrackInfoShowing = showingTrackInfo;

				// With no track info involved the saved playlist may be up to 86400000 ms, one
				// day, old; otherwise maxAge is 0.
				long maxAge = (!isTrackInfoShowing) && (!trackInfoPending) ? 86400000L
						: 0L;

				loadPlaylist(maxAge);
			} else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once.
				playlist = new PlaylistExpander(this).setFolder("Radio28702/radio_playlist_257528_271569_28702")
						.setTracks(this, R.array.Radio28702_track_files, R.array.Radio28702_track_titles, R.array.Radio28702_track_descriptions,
								R.array.Radio28702_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
				updateListAdapter(listView);
			}
		} else
		{
			// After recreation playlistExpandable comes from the bundle; only a fresh start
			// recomputes it, and needRefreshAction follows it.
			if (icicle == null)
			{
				needRefreshAction = playlistExpandable = Playlist
						.isExpandable(
							this,
							R.array.Radio28702_track_types, R.array.Radio28702_track_files);
			}
			if (Radio28702_PlaylistManager.isExpanding(this))
			{
				showProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsFacade.showInterstitial(this);

		AppInitializer.initialize(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo)
	{
		// Offers entries only for a valid playlist index. Each entry uses the action as group id
		// and the adapter position as item id, and onContextItemSelected adds listOffset back;
		// track info needs a non-null item, the other four entries need their feature switch.
		super.onCreateContextMenu(menu, v, menuInfo);

		// The selected item is in our list view
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = listOffset + info.position;
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());

				menu
						.add(6, info.position, 0,
								R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Set as phone ringtone or notification sound if enabled
			if (ringtoneEnabled)
			{
				menu
						.add(1, info.position, 0,
							R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2,
							info.position, 0,
							R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, info.position, 0,
							R.string.audio_context_menu_alarm_sound);
			}

			// Share
			if (shareEnabled)
			{
				menu.add(4, info.position, 0,
							R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Ids 0, 2 and 3 are built here; the content of 2 and the fetch for 3 are set up in
		// onPrepareDialog each time they are shown.
		Dialog dialog = null;

		switch (id)
		{
			case 0:
				dialog = AboutDialogs.create2(this);
				break;

			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogOkListener4(this))
						.setOnCancelListener(new DialogCancelListener2(this)).create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DownloadCancelListener(this));
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Our menu is defined in an XML file
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Without the share provider the share item is removed from the inflated menu.
		if (shareProviderEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider actionProvider = (ShareActionProvider)item.getActionProvider();
				actionProvider.a("share_history.xml");
				actionProvider.a(createShareIntent());
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only when needRefreshAction is set; a progress request made
		// before the menu existed is replayed now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showProgress();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(menu));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy()
	{
		// Cleanup stops the periodic cache task, cancels the running metadata task and drops
		// references to the service and the album art view.
		AdsFacade.onActivityPaused(this);

		super.onDestroy();
		cacheController.stop();

		AudioService service = audioService;

		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (albumArtView != null)
		{
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Adds listOffset to the adapter position; negative results are ignored.
		int index = listOffset + position;
		if (index >= 0)
		{
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return true if item was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Shuffle items leave handled false, so after changing the mode the item still goes to
		// UiHelper and the superclass. Repeat items count as handled only with a playlist, and
		// goto_current_track always shows the no-current-track toast.
		boolean							handled		= false;

		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
							.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved before expanding so updateListAdapter can restore it
				// when the expanded playlist arrives.
				savePlaybackPosition();

				expandPlaylist();
				handled = true;
				break;

			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null)
				{
					AudioService service = audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (!handled)
		{
			handled = UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause()
	{
		AdsFacade.release();
		AdsFacade.resume(this);

		super.onPause();

		// The list position is saved on every pause so a later updateListAdapter can restore it.
		savePlaybackPosition();
		retainingConfiguration = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Dialog 2 is filled only while showingTrackInfo is set; each optional field shows
				// its heading, line and text together or hides all three.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (tv != null)
						{
							// An empty title shows the no-title string instead of being hidden.
							if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							{
								tv.setText(trackInfoTitle);
							} else
							{
								tv.setText(getString(R.string.track_has_no_title));
							}
						}

						View tv2 = trackInfoView.findViewById(R.id.artist_heading);
						View tv3 = trackInfoView.findViewById(R.id.artist_line);
						tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
						{
							if (tv2 != null)
							{
								tv2.setVisibility(View.VISIBLE);
							}
							if (tv3 != null)
							{
								tv3.setVisibility(View.VISIBLE);
							}
							if (tv != null)
							{
								tv.setText(trackInfoArtist);
								tv.setVisibility(View.VISIBLE);
							}
						} else
						{
							if (tv2 != null)
							{
								tv2.setVisibility(View.GONE);
							}
							if (tv3 != null)
							{
								tv3.setVisibility(View.GONE);
							}
							if (tv != null)
							{
								tv.setVisibility(View.GONE);
							}
						}

						tv2 = trackInfoView.findViewById(R.id.album_heading);
						tv3 = trackInfoView.findViewById(R.id.album_line);
						tv = (TextView)trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
						{
							if (tv2 != null)
							{
								tv2.setVisibility(View.VISIBLE);
							}
							if (tv3 != null)
							{
								tv3.setVisibility(View.VISIBLE);
							}
							if (tv != null)
							{
								tv.setText(trackInfoAlbum);
								tv.setVisibility(View.VISIBLE);
							}
						} else
						{
							if (tv2 != null)
							{
								tv2.setVisibility(View.GONE);
							}
							if (tv3 != null)
							{
								tv3.setVisibility(View.GONE);
							}
							if (tv != null)
							{
								tv.setVisibility(View.GONE);
							}
						}

						tv2 = trackInfoView.findViewById(R.id.year_heading);
						tv3 = trackInfoView.findViewById(R.id.year_line);
						tv = (TextView)trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
						{
							if (tv2 != null)
							{
								tv2.setVisibility(View.VISIBLE);
							}
							if (tv3 != null)
							{
								tv3.setVisibility(View.VISIBLE);
							}
							if (tv != null)
							{
								tv.setText(trackInfoYear);
								tv.setVisibility(View.VISIBLE);
							}
						} else
						{
							if (tv2 != null)
							{
								tv2.setVisibility(View.GONE);
							}
							if (tv3 != null)
							{
								tv3.setVisibility(View.GONE);
							}
							if (tv != null)
							{
								tv.setVisibility(View.GONE);
							}
						}

						tv2 = trackInfoView.findViewById(R.id.shoutcast_heading);
						tv3 = trackInfoView.findViewById(R.id.shoutcast_line);
						tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
						{
							if (tv2 != null)
							{
								tv2.setVisibility(View.VISIBLE);
							}
							if (tv3 != null)
							{
								tv3.setVisibility(View.VISIBLE);
							}
							if (tv != null)
							{
								tv.setText(trackInfoShoutcast);
								tv.setVisibility(View.VISIBLE);
							}
						} else
						{
							if (tv2 != null)
							{
								tv2.setVisibility(View.GONE);
							}
							if (tv3 != null)
							{
								tv3.setVisibility(View.GONE);
							}
							if (tv != null)
							{
								tv.setVisibility(View.GONE);
							}
						}

						tv2 = trackInfoView.findViewById(R.id.description_heading);
						tv3 = trackInfoView.findViewById(R.id.description_line);
						tv = (TextView)trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null)
								&& (trackInfoDescription.length() > 0))
						{
							if (tv2 != null)
							{
								tv2.setVisibility(View.VISIBLE);
							}
							if (tv3 != null)
							{
								tv3.setVisibility(View.VISIBLE);
							}
							if (tv != null)
							{
								tv.setText(trackInfoDescription);
								tv.setVisibility(View.VISIBLE);
								final ScrollView sv = (ScrollView)trackInfoView
										.findViewById(R.id.scrollview);
								if (sv != null)
								{
									// Posting runs ScrollToPositionTask2 after the current layout
									// pass instead of immediately.
									sv.post(new ScrollToPositionTask2(this, sv));
								}
							}
						} else
						{
							if (tv2 != null)
							{
								tv2.setVisibility(View.GONE);
							}
							if (tv3 != null)
							{
								tv3.setVisibility(View.GONE);
							}
							if (tv != null)
							{
								tv.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case 3:
				// Dialog 3 starts the fetch for pendingItem: live streams through UrlLoadTask,
				// asset files through MetadataTask on an opened asset descriptor, other files
				// through StreamLoadTask; each task is kept in currentTask so onDestroy can cancel
				// it.
				AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.getSource().isLive())
					{
						// This is a live stream
						pendingItem = item;
						StationMetadataListener listener = new StationMetadataListener(this, item);
						UrlLoadTask task = new UrlLoadTask(listener);
						currentTask = task;
						task.execute(new String[] { item.getUri() });
					} else
					{
						// This is a file
						pendingItem = item;
						StationTrackInfoListener listener = new StationTrackInfoListener(this,
								item);
						boolean isLocalFile = item.isAsset();
						if (isLocalFile)
						{
							MetadataTask task = new MetadataTask(listener);
							currentTask = task;
							try
							{
								String filename = item.getUri();
								// The asset path is the playlist folder, or the default folder
								// without a playlist, joined with the item URI; for folder F and
								// URI t.mp3 the path is F/t.mp3, and an empty folder leaves the
								// URI unchanged.
								String folderName = (playlist != null) ? playlist.getFolder()
										: "Radio28702/radio_playlist_257528_271569_28702";
								if ((folderName != null) && (!"".equals(folderName)))
								{
									filename = folderName + "/" + filename;
								}
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
							} catch (IOException e)
							{
								e.printStackTrace();

								currentTask = null;

								pendingItem = null;

								if (handler != null)
								{
									handler.post(new StationTrackResetTask(this, item));
								}
							}
						} else
						{
							// Get metadata for remote file
							StreamLoadTask streamTask = new StreamLoadTask(listener);
							currentTask = streamTask;
							streamTask.execute(new String[] { item.getUri() });
						}
					}
				} else
				{
					// Without a pending item an error task is posted instead of starting a fetch.
					if (handler != null)
					{
						handler.post(new TrackInfoErrorTask(this));
					}
				}
				break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Expandable playlists are refreshed from the manager's last status: EXPANDED re-runs the
		// expansion, SAVED reloads the file with a one-day age limit, and other statuses do
		// nothing.
		if (playlistExpandable)
		{
			AdsFacade.isEnabled();
			PlaylistStatus status = Radio28702_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Kept and applied to the list in onResume, then cleared.
		savedListState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if (savedListState != null)
		{
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}

		AdsFacade.onActivityResumed(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// An orientation change is in progress
		retainingConfiguration = true;

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The same list state is also kept in savedListState, which onResume applies and clears.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		if (pendingItem != null)
		{
			// Saving context menu item while getting track info
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is shown; otherwise no
		// TrackInfoScrollY is written.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null)
				{
					trackInfoScrollY = sv.getScrollY();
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

		// These keys match those read back in onCreate.
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		AdsFacade.dismissAd(this);

		UiHelper.updateActionBar(getSupportActionBar(), selectedIndex);

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start; bindRequested covers the time until the connection reports back,
		// and onStop resets it after unbinding.
		if (!isBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this, AudioService.class);
			intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Intent filter for Broadcast Receiver
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Radio28702$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				// Registered as not exported, so broadcasts from other apps do not reach the
				// receiver.
				registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// Intent filter for Broadcast Receiver
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Radio28702$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}

		if (playlistReceiver == null)
		{
			// Intent filter for Broadcast Receiver
			IntentFilter filter = new IntentFilter(
					"quavonix.croatia.radio.ws.Radio28702.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28702.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28702.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Radio28702$PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}

		// Brings the controls up to date from the service, when one is already set, on each start.
		updateNowPlaying();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable)
		{
			if (!Radio28702_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again.
		if (isBound)
		{
			unbindService(audioConnection);
			isBound = false;
			bindRequested = false;
		}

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

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up afresh on their next use.
		trackTitleView = null;
		seekBar = null;

		// Hiding progress also clears progressPending.
		hideProgress();

		AdsFacade.stop();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onUserLeaveHint()
	{
		AudioService service = audioService;
	}

	//endregion
}
