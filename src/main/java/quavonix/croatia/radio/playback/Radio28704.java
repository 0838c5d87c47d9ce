/*
 * Activity that lists a fixed set of radio tracks and drives playback through a bound audio
 * service. onCreate either builds the playlist directly from resource arrays or, when the playlist
 * is expandable, asks the playlist manager service to load or expand it. Those results come back
 * through broadcast receivers that are registered in onStart and removed in onStop. The activity's
 * mPlaylist and the service's playlist are compared with matches before playback UI changes, so
 * buttons, time and status follow only this playlist. Context menu actions work on the tapped row,
 * track-info dialogs fetch metadata asynchronously, and the list position and the modes are kept
 * in shared preferences.
 */
package quavonix.croatia.radio.playback;

import android.app.Activity;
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

public class Radio28704 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * Shared by all instances. In onCreate it resolves the action bar resource by its name.
	 */
	private static ActionBarStyler mStyler = new ActionBarStyler();
	
	private static boolean ENABLED = true;
	
	/**
	 * -1 means the theme is not resolved yet. onCreate fills it in from UiHelper, and it is then
	 * used for the action bar theme and the station-name fallback text.
	 */
	int mThemeId = -1;
	
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private ImageButton mStopButton;
	
	/**
	 * Replaced in every onStart by the player type read from PodcastPreferences.
	 */
	private PlayerType mType = PlayerType.STREAM;
	
	/**
	 * mBound and mBindRequested together keep onStart from calling bindService again while a bind
	 * is pending or connected. onStop clears both after unbinding.
	 */
	boolean mBound = false;
	private boolean mBindRequested = false;
	/**
	 * These flags decide which context menu entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them. Their initial values enable only the share entry.
	 */
	private boolean mUseContextRingtone = false;
	private boolean mUseContextNotificationSound = false;
	private boolean mUseContextAlarmSound = false;
	private boolean mUseContextShareButton = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring up a
	 * ShareActionProvider.
	 */
	private boolean mUseShareActionProvider = false;
	boolean mStopping = false;
	/**
	 * Created lazily by showToast and reused for every later message.
	 */
	private Toast mMsgToast = null;

	/**
	 * Metadata shown by the track-info dialog. These fields are written to and read back from
	 * instance state, so the dialog content survives recreation.
	 */
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Item whose metadata is being fetched. When it is restored as non-null, onCreate treats a
	 * dialog as shown and loads with a maximum age of 0.
	 */
	AudioItem mAudioItemPendingInfo;
	/**
	 * Metadata task currently running. onDestroy cancels it.
	 */
	Cancelable mInfoTask;
	
	/**
	 * Whether the track-info dialog is up, and the scroll offset of its scroll view, which is
	 * captured in onSaveInstanceState only while the dialog shows.
	 */
	boolean mShowingTrackInfo;
	int mScrollY;

	/**
	 * Builds the listening-to text for one item. It takes the title, adds whichever of artist,
	 * album and year are non-empty inside parentheses separated by comma and space, then adds a
	 * space and the URI if the item has a name. Without a title only the URI is used, and a null
	 * item or empty URI puts an empty string into the template. Example: title "Song", artist "A",
	 * no album, year "1999", no name gives "Song (A, 1999)".
	 */
	private String getNowText(AudioItem item) {
		String nowText;
		
		if (item != null) {
			nowText = item.getTitle();
			if ((nowText != null) && (nowText.length() > 0)) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				
				// Append the available details in parentheses
				if (hasArtist || hasAlbum || hasYear) {
					String details = nowText + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					nowText = details + ")";
				}
				
				if (item.hasName()) {
					if (nowText.length() > 0) {
						nowText += " ";
					}
					nowText += item.getUri();
				}
			} else {
				String t = item.getUri();
				if ( (t != null) && (t.length() > 0) ) {
					nowText = item.getUri();
				} else {
					nowText = "";
				}
			}
		} else {
			nowText = "";
		}
		
		return getString(R.string.listening_to, nowText);
	}
	
	/**
	 * Checks several conditions before handing the item to SetRingtoneService: external storage
	 * must be mounted, a playlist must exist, the index must be valid and the source must not be
	 * live. The ringtone type also needs a device with a phone radio. Each failed check shows a
	 * long toast instead.
	 */
	private void setRingtone(int position, int type) {
		boolean canSet = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
		if (canSet) {
			Playlist playlist = mPlaylist;
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				
				if (item != null) {
					SourceType up = item.getSource();
					boolean isLiveStream = up.isLive();
					if (isLiveStream) {
						// getTypeLabel throws IllegalArgumentException for a type that is not a
						// ringtone, notification or alarm type.
						String s = getTypeLabel(type);
						String text = getString(R.string.unable_to_set_live_stream, s);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);						
						// A device counts as a phone unless the telephony manager exists and
						// reports PHONE_TYPE_NONE, so a null manager is treated as a phone.
						boolean isPhone = !((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
						
						// Only the ringtone type is refused on a device without a phone.
						// Notification and alarm sounds still go ahead.
						if (!isPhone && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The service receives the item, the playlist's asset folder and the
							// RingtoneManager type. The ringtone receiver listens for its
							// RINGTONE_SET and ERROR broadcasts.
							Intent intent = new Intent(this, SetRingtoneService.class);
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
			String s = getTypeLabel(type);
			String text = getString(R.string.unable_to_set_no_external_storage, s);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMilliseconds
	 * through as the age limit. The playlist receiver handles the PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED replies.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.action.LOAD", null, this, Radio28704_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28704_playlist.json");
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	
	/**
	 * Binding callbacks for the audio service. The connection object is given this activity, and
	 * onStart, playTrack and onStop use it for binding and unbinding.
	 */
	private ServiceConnection mServiceConnection = new AudioServiceConnectionB(this);
	
	private ServiceConnection mCacheServiceConnection = new CacheServiceConnectionB(this);
	
	/**
	 * Bound service, or null before it connects and after onDestroy. Every use in this class
	 * checks it for null first.
	 */
	AudioService mAudioService;
	
	boolean mReady;
	
	/**
	 * Used to post fallback runnables from onPrepareDialog, so they run after dialog preparation
	 * has returned.
	 */
	private final Handler mHandler = new Handler();
	
	/**
	 * Set when the activity hands over non-configuration state, and cleared in every onPause.
	 */
	private boolean mConfigRetained = false;
	
	/**
	 * Periodic task that startUiFader starts for the paused state. stopFaderAndShowTime and
	 * onDestroy stop it.
	 */
	PeriodicTask mFader = new PeriodicTask(new BlinkRunnable6(this));
	
	/**
	 * Content view of the track-info dialog. It is inflated in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View mTrackInfoView;
	
	/**
	 * List state carried from onRestoreInstanceState to onResume, applied once there and then
	 * cleared.
	 */
	private Parcelable mListState;

	/**
	 * Posted on the time label one second after refreshPlaybackUi whenever the service is playing.
	 */
	Runnable mNowUpdater = new ProgressUpdateRunnable7(this);
	
	private Radio28704$PlaylistManagerReceiver mPlaylistMgrReceiver;

	/**
	 * Whether the track arrays describe a playlist that has to go through the playlist manager. It
	 * decides loading or expansion in onCreate and onRestart, and saving in onStop.
	 */
	private boolean mPlaylistExpandable;

	/**
	 * True only on a launch without saved state. updateListAdapter then starts track 0 once, as
	 * soon as both the playlist and the service exist.
	 */
	boolean mCatWaitForAudioService;
	
	/**
	 * Playlist shown in the list. The playlist manager receiver replaces it, and it is compared
	 * with the service's playlist through matches.
	 */
	Playlist mPlaylist;
	
	/**
	 * mRefreshItem is the menu's refresh item, or null. mStartProgressWhenReady remembers a
	 * progress request made before the menu existed. mNeedRefreshAction decides whether the
	 * refresh item stays in the menu.
	 */
	private MenuItem mRefreshItem;
	private boolean mStartProgressWhenReady;
	private boolean mNeedRefreshAction;

	/**
	 * Offset added to adapter positions to get playlist indices in clicks and context menus.
	 */
	private int mListIndex;
	
	private Radio28704$SetRingtoneReceiver mRingtoneReceiver;
	
	private Radio28704$AudioServiceReceiver mAudioServiceReceiver;
	/**
	 * Last text passed to setNowText. It is saved as StatusText, and the receivers compare it with
	 * the no-track string.
	 */
	String mNowText;
	
	/**
	 * Inflates the controls, wires up the buttons and restores saved dialog and status state, then
	 * decides how the playlist arrives. If the manager is already loading or expanding, it only
	 * recomputes flags and shows progress for an expansion. Otherwise an expandable playlist is
	 * requested from the manager, and a fixed playlist is built here and bound to the list right
	 * away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);

		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			// With the inflated id set to View.NO_ID, the inflated layout keeps its own id.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			} else {
				TextView nowText = (TextView) inflatedView.findViewById(R.id.track_title);
				if (nowText != null) {
					// If ColorParser rejects the colour, the title keeps its default colour.
					try {
						int greyText = ColorParser.parse("#bebebe");
						nowText.setTextColor(greyText);
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		
		// Buttons that are already cached are reused. Each button found gets this activity as its
		// click listener.
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(this);
		}
		
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(this);
		}
		
		if (mStopButton == null) {
			mStopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (mStopButton != null) {
			mStopButton.setOnClickListener(this);
		}
		
		if (mThemeId == -1) {
			mThemeId = UiHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, mStyler.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(actionBar, mThemeId);
		}
		
		ListView listView = getListView();
		
		registerForContextMenu(listView);

		boolean dlgShown = false;
		View view;
		
		view = findViewById(R.id.background_frosting);
		if (view != null) {
			view.setBackgroundColor(2134061875);
		}
		
		// dlgShown becomes true when the info dialog was showing or a metadata fetch was pending.
		// It makes the load below pass a maximum age of 0.
		if (savedInstanceState != null) {
			mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			dlgShown = mShowingTrackInfo;
			
			mAudioItemPendingInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (mAudioItemPendingInfo != null) {
				dlgShown = true;
			}
			
			// Read metadata and progress state
			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The saved status text is written straight into the title view.
			mNowText = savedInstanceState.getString("StatusText");
			if (mNowText != null) {
				setNowText(mNowText);
			}
			
			mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// mCatWaitForAudioService is true only when there is no saved state, so the automatic
		// start of track 0 happens on a fresh launch and not after recreation.
		boolean restored = (savedInstanceState == null);
		mCatWaitForAudioService = restored;

		// A running manager operation will broadcast its own result, so no new request is sent
		// here. On a fresh start only the expandable flag and the refresh action are recomputed.
		if (Radio28704_PlaylistManager.isLoadingOrExpanding(this)) { 
			if (savedInstanceState == null) {
				mPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio28704_track_types, R.array.Radio28704_track_files);
				mNeedRefreshAction = mPlaylistExpandable;
			}
			
			if (Radio28704_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		} else {

			mPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio28704_track_types, R.array.Radio28704_track_files);		

			if (mPlaylistExpandable) {
				mNeedRefreshAction = true;
				// The maximum age is 0 when a track-info dialog is being restored, and 86400000 ms
				// (24 hours) otherwise.
				long maxMillis = (dlgShown || mShowingTrackInfo) ? 0L : 86400000L;
				loadPlaylist(maxMillis);
			} else {
				// A playlist that is not expandable is built directly from the resource arrays in
				// the fixed asset folder, with repeat off.
				mPlaylist = new PlaylistExpander(this)
					.setFolder("Radio28704/radio_playlist_257528_271569_28704")
					.setTracks(this, R.array.Radio28704_track_files, R.array.Radio28704_track_titles, R.array.Radio28704_track_descriptions, R.array.Radio28704_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				
				updateListAdapter(listView);
			}
		}
				
		// Make volume buttons adjust the media volume instead of ringer volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsFacade.showInterstitial(this);
		AppInitializer.initialize(this);
	}
	
	/**
	 * Inflates both menus. The share item is removed unless the share action provider is in use.
	 * The refresh item is kept only while mNeedRefreshAction is set, and in that case a progress
	 * request made before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (mUseShareActionProvider) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// Access the object responsible for putting together the
				// correct share intent based on our underlying data
				ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
				 
				// Show the user's recent history for easy access
				actionProvider.a("share_history.xml");
	
				actionProvider.a(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		if (mNeedRefreshAction) {
			mRefreshItem = menu.findItem(R.id.refresh);
			if (mStartProgressWhenReady) {
				showProgress();
			}
		} else {
			mRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
        return super.onCreateOptionsMenu(menu);
	}

	/**
	 * If the refresh item does not exist yet, the request is stored in mStartProgressWhenReady and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showProgress() {
		if (mRefreshItem != null) {
			// Show an indeterminate progress indicator in place of the refresh item
			mRefreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			mStartProgressWhenReady = false;
		} else {
			mStartProgressWhenReady = true;
		}
	}
	
	/**
	 * Clears both the progress view and any deferred request, so a request still waiting for the
	 * menu is dropped.
	 */
	final void hideProgress() {
		if (mRefreshItem != null) {
			mRefreshItem.setActionView(null);
		}
		mStartProgressWhenReady = false;
	}
	
	/**
	 * Each entry uses its group id as the action code and the row position as its item id.
	 * onContextItemSelected adds mListIndex to that position to get a playlist index. The
	 * track-info entry is added only for a non-null item, and nothing is added for an invalid
	 * index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + mListIndex;
		
		Playlist playlist = mPlaylist;
		if ((playlist != null) && (playlist.isValidIndex(index))) {
			
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (mUseContextRingtone) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (mUseContextNotificationSound) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (mUseContextAlarmSound) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (mUseContextShareButton) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Stops the fader, cancels a running metadata task and drops the references to the service and
	 * to the album-art view. Unbinding from the service happens earlier, in onStop.
	 */
	@Override
	protected void onDestroy() {
		AdsFacade.onActivityPaused(this);
		
		super.onDestroy();
		mFader.stop();
		
		AudioService service = mAudioService;
		
		if (mInfoTask != null) {
			mInfoTask.cancel(true);
			mInfoTask = null;
		}

		mAudioItemPendingInfo = null;
		
		mAudioService = null;
		
		if (mAlbumArt != null) {
			mAlbumArt.setImageDrawable(null);
			mAlbumArt.setBackgroundDrawable(null);
			mAlbumArt = null;
		}
	}
	

	@Override
	public Object onRetainNonConfigurationInstance() {
		mConfigRetained = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Saves the list state, the pending metadata item, whether the dialog shows and its scroll
	 * offset, every track-info string, the progress and refresh flags, and the status text.
	 * onCreate and onRestoreInstanceState read the same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle source) {
		
		super.onSaveInstanceState(source);
		
		mListState = getListView().onSaveInstanceState();
		source.putParcelable("listState", mListState);
		
		// Maintain state of the progress dialog.
		AudioItem info = mAudioItemPendingInfo;
		if (info != null) {
			source.putParcelable("GettingTrackInfo", info);
		}
		boolean shown = mShowingTrackInfo;
		source.putBoolean("ShowingTrackInfo", shown);
		if (shown) {
			View v = mTrackInfoView;
			if (v != null) {
				View scroller = v.findViewById(R.id.scrollview);
				if (scroller != null) {
					// The scroll offset is only captured while the info dialog shows. Otherwise no
					// TrackInfoScrollY entry is written.
					mScrollY = scroller.getScrollY();
					source.putInt("TrackInfoScrollY", mScrollY);
				}
			}
		}
		
		source.putString("TrackInfoTitle", mTrackInfoTitle);
		source.putString("TrackInfoAlbum", mTrackInfoAlbum);
		source.putString("TrackInfoArtist", mTrackInfoArtist);
		source.putString("TrackInfoYear", mTrackInfoYear);
		source.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		source.putString("TrackInfoDescription", mTrackInfoDescription);
		
		source.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
		
		source.putBoolean("NeedRefreshAction", mNeedRefreshAction);
		source.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
		
		source.putString("StatusText", mNowText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle in) {
		
		super.onRestoreInstanceState(in);

		mListState = in.getParcelable("listState");
	}
	
	/**
	 * Applies the saved list state once, after onCreate may have set the adapter, and then drops
	 * it.
	 */
	@Override
	protected void onResume() {
		
		super.onResume();
		
		if (mListState != null) {
			getListView().onRestoreInstanceState(mListState);
			mListState = null;
		}
		
		AdsFacade.onActivityResumed(this);
	}

	/**
	 * Saves the list position and the playback state to preferences each time the activity leaves
	 * the foreground.
	 */
	@Override
	protected void onPause() {
		
		AdsFacade.release();
		AdsFacade.resume(this);
		
		super.onPause();
		
		savePosition();

		mConfigRetained = false;
	}
	
	/**
	 * Stores the first visible row and its pixel offset, which updateListAdapter restores with
	 * setSelectionFromTop. When a playlist exists it also stores the player state name and the
	 * current track index. commit writes synchronously.
	 */
	private void savePosition() {
		
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = 0;
		if (v != null) {
			top = v.getTop();
		}
		
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", listIndex);
				edit.putInt("listTop", top);
				
				if (mPlaylist != null) {
					edit.putString("playerState", mPlaylist.getPlayerState().name());

					int trackIndex = mPlaylist.getCurrentIndex();
					edit.putInt("currentTrack", trackIndex);
				}
				
				edit.commit();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * After the activity comes back from the stopped state, an expandable playlist is requested
	 * again according to the manager's stored status. EXPANDED starts a new expansion, SAVED
	 * starts a load with a 24-hour age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		
		super.onRestart();

		if (mPlaylistExpandable) {
			AdsFacade.isEnabled();
			
			PlaylistStatus status = Radio28704_PlaylistManager.readStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Takes the mode from the activity's playlist, otherwise from the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode pm = null;
		if (pm == null) {
			if (mPlaylist != null) {
				pm = mPlaylist.getPlaylistMode();
			} else if (mAudioService != null) {
				pm = mAudioService.getPlaylistMode();
			} else {
				pm = PlaylistMode.SEQUENTIAL;
			}
		}
		return pm;
	}

    /**
     * Binds the audio service at most once per start and registers three receivers, each guarded
     * by a null field so that repeated calls do not register twice. onStop undoes all of this.
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. refreshPlaybackUi does nothing
     * while mAudioService is null.
     */
    @Override
    protected void onStart() {

    	super.onStart();
    	
    	AdsFacade.dismissAd(this);

		UiHelper.updateActionBar(getSupportActionBar(), mThemeId);
		
		mType = PodcastPreferences.getPlayerType(this);
    	
    	if (!mBound && !mBindRequested) {
    		mBindRequested = true;
	    	Intent intent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this, AudioService.class);
	    	intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
	    	bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    	}
    	
    	if (mAudioServiceReceiver == null) {
	    	IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
	    	filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
	    	filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
	    	filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        mAudioServiceReceiver = new Radio28704$AudioServiceReceiver(this);
	        if (mAudioServiceReceiver != null) {
	        	registerReceiver(mAudioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
	        }
    	}
    	
    	if (mRingtoneReceiver == null) {
	    	IntentFilter ringFilter = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
	    	ringFilter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
	        ringFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        mRingtoneReceiver = new Radio28704$SetRingtoneReceiver(this);
	        if (mRingtoneReceiver != null) {
	        	registerReceiver(mRingtoneReceiver, ringFilter, RECEIVER_NOT_EXPORTED);
	        }
    	}

    	if (mPlaylistMgrReceiver == null) {
	    	IntentFilter playlistMgrFilter = new IntentFilter("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	playlistMgrFilter.addAction("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	playlistMgrFilter.addAction("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	playlistMgrFilter.addAction("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	playlistMgrFilter.addAction("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.broadcast.ERROR");
	        playlistMgrFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        mPlaylistMgrReceiver = new Radio28704$PlaylistManagerReceiver(this);
	        if (mPlaylistMgrReceiver != null) {
	        	registerReceiver(mPlaylistMgrReceiver, playlistMgrFilter, RECEIVER_NOT_EXPORTED);
	        }
    	}
    	
    	refreshPlaybackUi();
    }
    
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the expansion task, unbinds and unregisters the receivers. Clearing mTrackTitle and mSeekBar
	 * makes them be looked up again, and lets the next refreshPlaybackUi rewrite the now-playing
	 * text.
	 */
	@Override
    protected void onStop() {
       
    	super.onStop();

		if (mPlaylistExpandable) {
	    	if (!Radio28704_PlaylistManager.isSavingOrExpanding(this)) {
	    		savePlaylist();
	    	}
		}
		
		if (expandTask != null) {
			expandTask.cancel(true);
			expandTask = null;
		}
    	
    	if (mBound) {
    		unbindService(mServiceConnection);
    		mBound = false;
    		mBindRequested = false;
    	}
    	
    	if (mAudioServiceReceiver != null) {
    		unregisterReceiver(mAudioServiceReceiver);
    		mAudioServiceReceiver = null;
    	}
    	
    	if (mRingtoneReceiver != null) {
    		unregisterReceiver(mRingtoneReceiver);
    		mRingtoneReceiver = null;
    	}
    	
    	if (mPlaylistMgrReceiver != null) {
    		unregisterReceiver(mPlaylistMgrReceiver);
    		mPlaylistMgrReceiver = null;
    	}
    	
    	mTrackTitle = null;
    	mSeekBar = null;
    	
    	hideProgress();

    	AdsFacade.stop();
    }
    
    /**
     * b set to true means this method fully handled the item. The shuffle items leave b false, so
     * UiHelper or the superclass also sees them, and the repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
    	boolean b = false;
    	
        switch (item.getItemId()) {
        case R.id.stop:
        	if (mAudioService != null) {
        		startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
        	}
        	b = true;
        	break;
        	
        case R.id.refresh:
        	// Saves the list position first so the rebuilt list can return to it, then starts a
        	// new expansion.
        	savePosition();
    		expandPlaylist();    		
        	b = true;
            break;
        	
        case R.id.share:
        	Intent intent = createShareIntent();
        	startActivity(intent);
        	b = true;
        	break;
        	
        case R.id.shuffle_mode_on:
        	applyPlaylistMode(PlaylistMode.SHUFFLE, null);
        	b = false;
        	break;
        	
        case R.id.shuffle_mode_off:
        	applyPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        	b = false;
        	break;
        	
        case R.id.repeat_mode_off:
        	if (mPlaylist != null) {
        		applyRepeatMode(RepeatMode.OFF, null);
        		b = true;
        	}
        	break;
        	
        case R.id.repeat_mode_single:
        	if (mPlaylist != null) {
        		applyRepeatMode(RepeatMode.ONE_TRACK, null);
        		b = true;
        	}
        	break;
        	
        case R.id.repeat_mode_all:
        	if (mPlaylist != null) {
        		applyRepeatMode(RepeatMode.ALL_TRACKS, null);
        		b = true;
        	} 
        	break;
        	
        case R.id.goto_current_track:
        	Playlist playlist = mPlaylist;
        	if (playlist != null) {
        		AudioService service = mAudioService;
        	}
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	b = true;
        	break;
        }
        
        return (b || UiHelper.handleOptionsItem(this, item)) ? true : super.onOptionsItemSelected(item);
    }
    
    /**
     * When the service has a current track, the text is the service's now-playing text in the
     * listening-to template, skipped if empty or the no-track string, plus the item's URI when it
     * has a name. Otherwise the activity playlist's current item is formatted with getNowText.
     * Empty text falls back to the station name.
     */
    private Intent createShareIntent() {
		String nowText = "";

		AudioService service = mAudioService;
		if ((service != null) && (service.hasCurrentTrack())) {
			String playing = service.getNowPlayingText();

			if ( (playing != null) && (playing.length() > 0) && !playing.equals(getString(R.string.no_track)) ) {
				nowText = getString(R.string.listening_to, playing);
			}
			
			AudioItem item = service.getCurrentItem();
			if ((item != null) && item.hasName()) {
				String dot = "";
				if (nowText.length() > 0) {
					dot = " ";
				}
		    	nowText += dot + item.getUri();
			}
		} else {
			Playlist playlist = mPlaylist;
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				// -1 means the playlist has no current track.
				if (index != -1) {
					AudioItem item = playlist.getCurrentItem();
					
					nowText = getNowText(item);
				}
			}
		}
		
		if (nowText.length() == 0) {
			nowText = getString(R.string.listening_to, UiHelper.getStationName(this, mThemeId));
		}
		
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, nowText);
		return intent;
    }


    /**
     * Dialog 0 is the about dialog. Dialog 3 is an indeterminate progress dialog shown while
     * metadata is fetched, with a cancel listener bound to this activity. Dialog 2 is the
     * track-info dialog, whose view is kept in mTrackInfoView for onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	Dialog dialog = null;
    	
        LayoutInflater inf;
        
    	switch (id) {
    	case 0:
    		dialog = AboutDialogs.create2(this);
    		break;
    		
    	case 3:
    		ProgressDialog progress = new ProgressDialog(this);
    		dialog = progress;
    		progress.setMessage(getString(R.string.getting_track_info));
    		progress.setIndeterminate(true);
    		progress.setOnCancelListener(new CancelTaskCancelListenerB(this));
    		break;
    		
    	case 2:
            inf = LayoutInflater.from(this);
            mTrackInfoView = inf.inflate(R.layout.audio_track_info, null);
            
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(mTrackInfoView)
            .setPositiveButton(android.R.string.ok, new ClearFlagClickListenerB(this))
            .setOnCancelListener(new DismissFlagCancelListenerB(this))
            .create();
            break;
    	default:
    		dialog = super.onCreateDialog(id);
    	}
    	
    	return dialog;
    }
    
	/**
	 * For dialog 2, each metadata section shows its heading, divider and text only when its string
	 * is non-empty, and the title falls back to a placeholder. For dialog 3, a fetch starts for
	 * the pending item: live sources load their URL, asset items open the file from the playlist
	 * folder, and others load as a stream. The callback objects receive the results.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
	  		if (mShowingTrackInfo) {
	    		if (mTrackInfoView != null) {
	    			View c = mTrackInfoView;

	    			TextView t = (TextView) c.findViewById(R.id.title_text);
	    			if (t != null) {
	    				String title = mTrackInfoTitle;
						if ((title != null) && (title.length() > 0)) {
							t.setText(title);
						} else {
							t.setText(getString(R.string.track_has_no_title));
						}
				    }
	    			
	    			View labelView = c.findViewById(R.id.artist_heading);
	    			View lineView = c.findViewById(R.id.artist_line);
	    			TextView dataView = (TextView) c.findViewById(R.id.artist_text);
	    			String data = mTrackInfoArtist;
	    			if ((data != null) && (data.length() > 0)) {
	    				if (labelView != null) {
	    					labelView.setVisibility(View.VISIBLE);
	    				}
	    				if (lineView != null) {
	    					lineView.setVisibility(View.VISIBLE);
	    				}
	    				if (dataView != null) {
	    					dataView.setText(data);
	    					dataView.setVisibility(View.VISIBLE);
	    				}
	    			} else {
	    				if (labelView != null) {
	    					labelView.setVisibility(View.GONE);
	    				}
	    				if (lineView != null) {
	    					lineView.setVisibility(View.GONE);
	    				}
	    				if (dataView != null) {
	    					dataView.setVisibility(View.GONE);
	    				}
	    			}
					
	    			labelView = c.findViewById(R.id.album_heading);
	    			lineView = c.findViewById(R.id.album_line);
					dataView = (TextView) c.findViewById(R.id.album_text);
					data = mTrackInfoAlbum;
	    			if ((data != null) && (data.length() > 0)) {
	    				if (labelView != null) {
	    					labelView.setVisibility(View.VISIBLE);
	    				}
	    				if (lineView != null) {
	    					lineView.setVisibility(View.VISIBLE);
	    				}
	    				if (dataView != null) {
	    					dataView.setText(data);
	    					dataView.setVisibility(View.VISIBLE);
	    				}
	    			} else {
	    				if (labelView != null) {
	    					labelView.setVisibility(View.GONE);
	    				}
	    				if (lineView != null) {
	    					lineView.setVisibility(View.GONE);
	    				}
	    				if (dataView != null) {
	    					dataView.setVisibility(View.GONE);
	    				}
	    			}
					
	    			labelView = c.findViewById(R.id.year_heading);
	    			lineView = c.findViewById(R.id.year_line);
					dataView = (TextView) c.findViewById(R.id.year_text);
					data = mTrackInfoYear; 
	    			if ((data != null) && (data.length() > 0)) {
	    				if (labelView != null) {
	    					labelView.setVisibility(View.VISIBLE);
	    				}
	    				if (lineView != null) {
	    					lineView.setVisibility(View.VISIBLE);
	    				}
	    				if (dataView != null) {
	    					dataView.setText(data);
	    					dataView.setVisibility(View.VISIBLE);
	    				}
	    			} else {
	    				if (labelView != null) {
	    					labelView.setVisibility(View.GONE);
	    				}
	    				if (lineView != null) {
	    					lineView.setVisibility(View.GONE);
	    				}
	    				if (dataView != null) {
	    					dataView.setVisibility(View.GONE);
	    				}
	    			}
					
	    			labelView = c.findViewById(R.id.shoutcast_heading);
	    			lineView = c.findViewById(R.id.shoutcast_line);
					dataView = (TextView) c.findViewById(R.id.shoutcast_text);
					data = mTrackInfoShoutcast;
	    			if ((data != null) && (data.length() > 0)) {
	    				if (labelView != null) {
	    					labelView.setVisibility(View.VISIBLE);
	    				}
	    				if (lineView != null) {
	    					lineView.setVisibility(View.VISIBLE);
	    				}
	    				if (dataView != null) {
	    					dataView.setText(data);
	    					dataView.setVisibility(View.VISIBLE);
	    				}
	    			} else {
	    				if (labelView != null) {
	    					labelView.setVisibility(View.GONE);
	    				}
	    				if (lineView != null) {
	    					lineView.setVisibility(View.GONE);
	    				}
	    				if (dataView != null) {
	    					dataView.setVisibility(View.GONE);
	    				}
	    			}
					
	    			labelView = c.findViewById(R.id.description_heading);
	    			lineView = c.findViewById(R.id.description_line);
					dataView = (TextView) c.findViewById(R.id.description_text);
					data = mTrackInfoDescription;
	    			if ((data != null) && (data.length() > 0)) {
	    				if (labelView != null) {
	    					labelView.setVisibility(View.VISIBLE);
	    				}
	    				if (lineView != null) {
	    					lineView.setVisibility(View.VISIBLE);
	    				}
	    				if (dataView != null) {
	    					dataView.setText(data);
	    					dataView.setVisibility(View.VISIBLE);
	    					
	        				// Posted so the scroll runs after dialog preparation, once the
	        				// description text has been set.
	        				ScrollView scroller = (ScrollView) c.findViewById(R.id.scrollview);
	        				if (scroller != null) {
		    					scroller.post(new ScrollToPositionRunnableB(this, scroller));
	        				}
	    				}
	    			} else {
	    				if (labelView != null) {
	    					labelView.setVisibility(View.GONE);
	    				}
	    				if (lineView != null) {
	    					lineView.setVisibility(View.GONE);
	    				}
	    				if (dataView != null) {
	    					dataView.setVisibility(View.GONE);
	    				}
	    			}		    			
	    		}
	  		}
		} else if (id == 3) {
			AudioItem audioItem = mAudioItemPendingInfo;
			if (audioItem != null) {

				SourceType parser = audioItem.getSource();

				if (parser.isLive()) {
					mAudioItemPendingInfo = audioItem;
					
					MetadataDialogCallbackA callback = new MetadataDialogCallbackA(this, audioItem);
					
					UrlLoadTask task = new UrlLoadTask(callback);
					mInfoTask = task;
					task.execute(audioItem.getUri());
				} else {
					mAudioItemPendingInfo = audioItem;

					MetadataFetchCallbackB callback = new MetadataFetchCallbackB(this, audioItem);

					if (audioItem.isAsset()) {
						MetadataTask task = new MetadataTask(callback);
						mInfoTask = task;
						
						AssetFileDescriptor afd;
						try {
							String uri = audioItem.getUri();
							
							// The asset path is folder/uri when the folder is non-empty. For
							// example, folder "F" and uri "a.mp3" give "F/a.mp3", and an empty
							// folder leaves "a.mp3".
							String folder = mPlaylist.getFolder();
							if (folder != null) {
								if (!"".equals(folder)) {
					    			uri = folder + "/" + uri;
								}
							}
							
							afd = getAssets().openFd(uri);
							task.execute(afd);
						} catch (IOException e) {
							// When the asset cannot be opened, the task and the pending item are
							// cleared and a runnable built with the item is posted instead.
							e.printStackTrace();
							mInfoTask = null;
							mAudioItemPendingInfo = null;
							Handler handler = mHandler;
							if (handler != null) {
								handler.post(new ShowMetadataRunnable(this, audioItem));
							}
						}
					} else {
						StreamLoadTask task = new StreamLoadTask(callback);
						mInfoTask = task;
						task.execute(audioItem.getUri());
					}
				}
			} else {
				// With no pending item, an error runnable is posted and no task is started.
				Handler handler = mHandler;
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnableB(this));
				}
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = mAudioService;
	}
 	
 	/**
 	 * Turns the row position into a playlist index with mListIndex and plays it. Negative indices
 	 * are ignored.
 	 */
 	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
 		int index = position + mListIndex;
 		if (index >= 0) {
 			playTrack(index);
 		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Creates the playlist adapter on first use, or swaps the playlist into the existing one, then
	 * restores the saved scroll position from preferences. On a fresh launch it also performs the
	 * one-time automatic start of track 0 once both the playlist and the service exist.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
	    	if (getListAdapter() == null) {
	    		setListAdapter(new PlaylistAdapter(this, mPlaylist, R.layout.audio_list_row_radio28704));
	    	} else {
		    	PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		    	if (adapter != null) {
					adapter.setPlaylist(mPlaylist);
		    	}
	    	}

			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(index, top);
			}
			
			if (mCatWaitForAudioService && (mPlaylist != null) && (mAudioService != null)) {
				
		    	boolean playingPlaylist = mPlaylist.matches(mAudioService.getPlaylist());
		    	
		    	// Starts track 0 when the service is stopped, or when it is paused while
		    	// holding another playlist.
		    	if (mAudioService.isStopped() || (mAudioService.isPaused() && !playingPlaylist)) {
		    		playTrack(0);
		    	}

				// The flag is cleared whether or not playback started, so this check runs only
				// once.
				mCatWaitForAudioService = false;
			}	
		}
	}
	
	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if ( (text != null) && (text.length() > 0) ) {
			if (mMsgToast == null) {
				mMsgToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mMsgToast != null) {
				mMsgToast.setText(text);
				mMsgToast.show();
			}
		}
	}
	
	/**
	 * Hands vList to the service, first carrying over the service's track position and player
	 * state. If the service holds no playlist, vList is installed directly. If its playlist is
	 * neither the same as mPlaylist nor matching vList, the method returns and leaves the service
	 * unchanged.
	 */
	void applyPlaylistToService(Playlist vList) {
		// Apply the current playlist to the service as well
		if ((mAudioService != null) && (vList != null)) {
			Playlist svcList = mAudioService.getPlaylist();
			if (svcList != null) {
				Playlist.prepare();
				if (!svcList.sameAs(mPlaylist)) {
					if (!svcList.matches(vList)) {
						return;
					}
					
		    		int index = svcList.getCurrentIndex();
		    		// Example: the service playlist's index 2 holds a different track than the one
		    		// the service reports as current. That current item is looked up in vList by
		    		// item and then by URI. If it is found at 5, index 5 is used. If it is not
		    		// found, -1 is invalid and vList's index stays as it was.
		    		if ((index == -1) || !AudioItem.isSameTrack(svcList.getItem(index), mAudioService.getCurrentItem())) {
		    			// Fall back to the track the service is holding
		    			AudioItem itemRef = mAudioService.getCurrentItem();
		    			if (itemRef != null) {
		    				index = vList.indexOf(itemRef);
		    				if (index == -1) {
		    					index = vList.indexOf(itemRef.getUri());
		    				}
		    			} else {
		    				index = -1;
		    			}
		    		}
		    		
		    		if (vList.isValidIndex(index)) {
			    		vList.setCurrentIndex(index);
		    		}
				}
    			vList.setPlayerState(mAudioService.getState());
			}
			
			mAudioService.setPlaylist(vList);
    		mAudioService.refresh();
		}
	}
	
	/**
	 * True only when the cache service is connected, the URI is non-empty and the cached file
	 * exists on disk.
	 */
	boolean isCached(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getCachedPath(uri)).exists();
	}
	
	/**
	 * Sets the mode on both the activity playlist and the service's playlist, stores its name
	 * under PLAYLIST_MODE in the shared AudioActivity preferences, and shows msg only if it is
	 * non-empty.
	 */
	private void applyPlaylistMode(PlaylistMode mode, String msg) {
		if (mPlaylist != null) {
			mPlaylist.setPlaylistMode(mode);
		}

		Playlist svcList = null;
		if (mAudioService != null) {
			svcList = mAudioService.getPlaylist();
		}
		if (svcList != null) {
			svcList.setPlaylistMode(mode);
		}
		
		SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if ( (msg != null) && (msg.length() > 0) ) {
			showToast(msg);
		}
	}
	
	/**
	 * Sets repeat on the service itself rather than on the service's playlist, and on the activity
	 * playlist, then stores the mode's name under REPEAT_MODE, which the repeat box reads back.
	 */
	private void applyRepeatMode(RepeatMode mode, String msg) {
		if (mAudioService != null) {
			mAudioService.setRepeatMode(mode);
		}
		if (mPlaylist != null) {
			mPlaylist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		
		if ( (msg != null) && (msg.length() > 0) ) {
			showToast(msg);
		}
	}
	
	/**
	 * Pause replaces play only when asked and while the service plays this activity's playlist. In
	 * every other case play shows and pause is hidden. A button that is not cached is looked up
	 * again.
	 */
	void updatePlayButtons(boolean showPause) {
		showPause = showPause && isPlayingPlaylist();
		
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			if (showPause) {
				mPlayButton.setVisibility(View.GONE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			if (showPause) {
				mPauseButton.setVisibility(View.VISIBLE);
			} else {
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True when the service and the activity playlist both exist and the activity playlist matches
	 * the service's. The player state is not checked.
	 */
	final boolean isPlayingPlaylist() {
		boolean b = ((mAudioService != null) && (mPlaylist != null));
		if (b) {
			Playlist p = mAudioService.getPlaylist();
			b = mPlaylist.matches(p);
		}
		return b;
	}

	/**
	 * Marks the position as current, then, if the adapter has an item there and the service is
	 * connected, gives the service this playlist, turns auto-play off and sends a play intent with
	 * the track index. Nothing is sent without a service. When not bound, the same intent is also
	 * used to bind.
	 */
	void playTrack(int position) {
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(position);
		}

		AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
		if (audioItem != null) {
			AudioService service = mAudioService;
			if (service != null) {
				service.setPlaylist(mPlaylist);
				service.refresh();
				
				service.setAutoPlay(false);
				
				Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
				intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", position);
				startService(intent);
				
				// Refresh track title when the service starts up
				mTrackTitle = null;
				
				if (!mBound) {
					mBindRequested = true;
			    	bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}
	
	/**
	 * Acts only while the service plays this activity's playlist. The now-playing text is written
	 * only when the title view has not been looked up yet. A position of -1 shows 0:00, and while
	 * the service is playing, mNowUpdater is posted one second later.
	 */
	final void refreshPlaybackUi() {
		if ((mAudioService != null) && isPlayingPlaylist()) {
			if (mAudioService.hasCurrentTrack()) {
				if (mTrackTitle == null) {
					setNowText(mAudioService.getNowPlayingText());
				}
				
				int position = mAudioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				
				if (mAudioService.isPlaying() && (mTimeTextView != null)) {
					mTimeTextView.postDelayed(mNowUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(mAudioService.isPlaying());
		}
	}
	
	/**
	 * The playlist is published as the manager's current playlist before the SAVE request is
	 * started.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.action.SAVE", null, this, Radio28704_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28704_playlist.json");
		Radio28704_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(intent);
	}

	/**
	 * Play gives the service this playlist and plays its current index, or 0 when there is no
	 * playlist. Prev and next go through the service only while it plays this playlist; otherwise
	 * they just move the activity playlist's cursor and redraw the list. The shuffle box toggles
	 * between SEQUENTIAL and SHUFFLE.
	 */
	@Override
	public void onClick(View v) {

		Intent intent;
		
		if (v == null) {
		} else {
			switch (v.getId()) {
			case R.id.play:
				if (mAudioService != null) {
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.refresh();
					intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
					int index = (mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0;
					intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);
					intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
				break;
				
			case R.id.pause:
				if (mAudioService != null) {
	    			intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
	    			startService(intent);
				}
				break;
				
			case R.id.stop:
		    	if (mAudioService != null) {
		    		intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
	    			startService(intent);
				}
				break;
				
			case R.id.prev:
				if (isPlayingPlaylist()) {
	    			intent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
	    			startService(intent);
				} else {
		        	Playlist playlist = mPlaylist;
		        	if (playlist != null) {
		        		playlist.previous();
		        		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		        		if (adapter != null) {
		        			adapter.notifyDataSetChanged();
		        		}
		        	} else {
		            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
				}
				break;
			case R.id.next:
				if (isPlayingPlaylist()) {
	    			intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
	    			startService(intent);
				} else {
		        	Playlist playlist = mPlaylist;
		        	if (playlist != null) {
		        		playlist.advance(AdvanceMode.MANUAL);
		        		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		        		if (adapter != null) {
		        			adapter.notifyDataSetChanged();
		        		}
		        	} else {
		            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
				}
				break;
				
			case R.id.indicator_shuffle_box:
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					applyPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					applyPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
				break;
			case R.id.indicator_repeat_box:
			{
				// The repeat mode is read from preferences with OFF as the default and cycles from
				// OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A stored name that is not a
				// RepeatMode makes valueOf throw.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode) {
	        	case OFF:
	        		applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	        		break;
	        	case ONE_TRACK:
	        		applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	        		break;
	        	case ALL_TRACKS:
	        		applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	        		break;
	        	default:
	        		break;
	        	}
			} break;
			}
		}
	}
	
	/**
	 * The group id picks the action and the item id holds the row position, offset here by
	 * mListIndex. Groups 1 to 3 set sound types if enabled, 4 shares, 6 fetches metadata, 11, 12,
	 * 13 and 19 work on the audio cache, 14 and 15 play, 16 and 17 pause or stop the current
	 * track, and 18 resets saved progress. Any other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		
		boolean handled = false;
		
		int index = item.getItemId();
		
		// An item id of -1 is passed to the superclass without changes.
		if (index != -1) {
			index += mListIndex;
			
			switch (item.getGroupId()) {
			case 1:
				if (mUseContextRingtone) {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			case 2:
				if (mUseContextNotificationSound) {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			case 3:
				if (mUseContextAlarmSound) {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			case 4:
				if (mUseContextShareButton) {
					Intent intent;
		        	Playlist playlist = mPlaylist;
		        	if (playlist != null) {
		        		AudioItem audioItem = playlist.getItem(index);
		        		if (audioItem != null) {
		        			String nowText = getNowText(audioItem);
		        			if (nowText.length() == 0) {
		        				nowText = getString(R.string.listening_to, UiHelper.getStationName(this, mThemeId));
		        			}
		        			
	    				    intent = new Intent(android.content.Intent.ACTION_SEND);
	    					intent.setType("text/plain");
	    					intent.putExtra(android.content.Intent.EXTRA_TEXT, nowText);
		        		} else {
		        			intent = null;
		                	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        		}
		        	} else {
		        		intent = null;
		            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
		        	
					if (intent != null) {
						startActivity(intent); 
					}
				}
				handled = true;
				break;
			case 6:
				// Track info
	        	Playlist playlist = mPlaylist;
	        	if (playlist != null) {
	        		AudioItem audioItem = playlist.getItem(index);
	        		if (audioItem != null) {
	        			SourceType up = audioItem.getSource();
	        			boolean isLiveStream = up.isLive();
	        			
	        			mAudioItemPendingInfo = audioItem;
	        			
						showDialog(3);
	        		}
	        	}
				handled = true;
	     		break;
	     	case 11:
	     		// Download and play
	        	playlist = mPlaylist;
	        	if (playlist != null) {
	        		AudioItem audioItem = playlist.getItem(index);
	        		if (audioItem != null) {
	        			SourceType up = audioItem.getSource();
	        			if (audioItem.isDownloadable() && !up.isLive()) {
	        				// A connected cache service is called directly. Otherwise a DOWNLOAD
	        				// intent with the URI and the autoplay flag starts AudioCacheService.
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
				handled = true;
	     		break;
	     	case 12:
	     		// Download only
	        	playlist = mPlaylist;
	        	if (playlist != null) {
	        		AudioItem audioItem = playlist.getItem(index);
	        		if (audioItem != null) {
	        			SourceType up = audioItem.getSource();
	        			if (audioItem.isDownloadable() && !up.isLive()) {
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
				handled = true;
	     		break;
	     	case 13:
	     		// Cancel download
	        	playlist = mPlaylist;
	        	if (playlist != null) {
					if (audioCacheService != null) {
		        		AudioItem audioItem = playlist.getItem(index);
		        		if (audioItem != null) {
		        			audioCacheService.cancelDownload(audioItem.getUri());
		        		}	        			
					}
	        	}
	     		handled = true;
				break;
	     	case 19:
	     		// Delete cached file
	        	playlist = mPlaylist;
	        	if (playlist != null) {
	        		AudioItem audioItem = playlist.getItem(index);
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
				handled = true;
	    		break;
			case 14:
				playTrack(index);
				handled = true;
				break;
			case 15:
				playTrack(index);
				handled = true;
				break;
			case 16:
				// Pause
	        	AudioService service = mAudioService;
	        	playlist = mPlaylist;
	        	// Pause acts only when the service plays this playlist and index is its current
	        	// track. The service is refreshed and auto-play is turned off before the pause
	        	// intent.
	        	if ((service != null) && (playlist != null) && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
			    	service.refresh();
			    	service.setAutoPlay(false);
			    	Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
			    	startService(intent);
	        	}

				handled = true;
				break;
			case 17:
				// Stop
	        	service = mAudioService;
	        	playlist = mPlaylist;
	        	if ((service != null) && (playlist != null) && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
			    	service.refresh();
			    	service.setAutoPlay(false);
			    	Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
			    	startService(intent);
	        	}
				handled = true;
				break;
			case 18:
				// Reset playback progress
	        	service = mAudioService;
	        	playlist = mPlaylist;
	        	if ((service != null) && (playlist != null)) {
	        		boolean modified = false;
		        	// For the current track, the service position is reset and the cached entry,
		        	// keyed by the item's URI, is set to 0 when the cache service exists. For any
		        	// other track only that cache entry is reset, and only with a connected cache
		        	// service. The list is redrawn only if something changed.
		        	if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
				    	service.refresh();
				    	service.setAutoPlay(false);
				    	service.resetPosition();
				    	if (audioCacheService != null) {
				    		audioCacheService.putInt(playlist.getUri(index), 0);
				    	}
		        		modified = true;
					} else if (audioCacheService != null) {
						String uri = playlist.getUri(index);
						audioCacheService.putInt(uri, 0);		    				
		        		modified = true;
		        	}
					
		    		if (modified) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
		    		}
	        	}
	        	handled = true;
	      		break;
			default:
				handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * Looks the label up lazily and does nothing if the layout has none.
	 */
	void setTimeText(String text) {
		if (mTimeTextView == null) {
			mTimeTextView = (TextView) findViewById(R.id.time_current);
		}
		if (mTimeTextView != null) {
			mTimeTextView.setText(text);
		}
	}

	/**
	 * Views found lazily by their setters. onStop clears mTrackTitle and mSeekBar so they are
	 * looked up again.
	 */
	TextView mTimeTextView;
	private TextView mTrackTitle;
	SeekBar mSeekBar;
	private ImageView mAlbumArt;
	/**
	 * Connected cache service, or null. Context menu actions then fall back to starting
	 * AudioCacheService with intents.
	 */
	AudioCacheService audioCacheService;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTaskB expandTask;
	/**
	 * Cleared by clearServiceState.
	 */
	BackgroundJob mPendingOperation;
	
	/**
	 * Looks up the seek bar if needed, then resets it to 0 and the time label to 0:00.
	 */
	void resetProgressDisplay() {
		if (mSeekBar == null) {
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (mSeekBar != null) {
			mSeekBar.setProgress(0);
		}
		
		setTimeText("0:00");
	}
	
	/**
	 * The fader is stopped and the time label made visible only when that label has been found.
	 * Otherwise the fader keeps running.
	 */
	void stopFaderAndShowTime() {
		PeriodicTask fader = mFader;
		TextView text = mTimeTextView;
		if ((fader != null) && (text != null)) {
			fader.stop();
			
			text.setVisibility(View.VISIBLE);
		}
	}
	
	void startUiFader() {
		PeriodicTask fader = mFader;
		if (fader != null) {
			fader.start();
		}
	}
	
	/**
	 * Read by the helpers as a flag; it is always true.
	 */
	static boolean initUi() {
		return true;
	}
	
	/**
	 * Read by the helpers as a flag; it is always false.
	 */
	static boolean currentPlaybackMode() {
		return false;
	}
	
	/**
	 * Ends the first sync once the connection has started track 0.
	 */
	static void restoreState(Radio28704 activity) {
		activity.mCatWaitForAudioService = false;
	}
	
	/**
	 * Drops the cache-side object when the cache service goes away.
	 */
	static void clearServiceState(Radio28704 activity) {
		activity.mPendingOperation = null;
	}
	
	/**
	 * Clears the pending metadata item and returns null.
	 */
	static AudioItem clearPendingTrackItem(Radio28704 activity) {
		activity.mAudioItemPendingInfo = null;
		return null;
	}
	
	/**
	 * Clears the metadata task reference and returns null.
	 */
	static Cancelable clearTrackInfoTask(Radio28704 activity) {
		activity.mInfoTask = null;
		return null;
	}
	
	/**
	 * Only resets the saved dialog scroll offset to 0.
	 */
	static void updateTrackInfoViews(Radio28704 activity) {
		activity.mScrollY = 0;
	}
	
	/**
	 * Stores the text for instance state and for the receivers' comparisons, then shows it.
	 * Finding the title view here also keeps refreshPlaybackUi from overwriting it later.
	 */
	void setNowText(String nowText) {
		
		mNowText = nowText;
		
		if (mTrackTitle == null) {
			mTrackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (mTrackTitle != null) {
			mTrackTitle.setText(nowText);
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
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
	public void onBackPressed() {
		AdsFacade.onBackPressed(this);
		
		super.onBackPressed();
	}
	
	/**
	 * Builds a playlist without tracks, using the asset folder and the current modes, publishes it
	 * as the manager's current playlist and asks the manager to expand the resource arrays into it
	 * and save afterwards. The playlist receiver handles the PLAYLIST_EXPANDED and ERROR replies.
	 * If the builder returns null, a toast is shown and the list is rebuilt from the existing
	 * mPlaylist.
	 */
	final void expandPlaylist() {	
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28704_PlaylistManager.class);
		
		PlaylistMode pm = getPlaylistMode();
		
		Playlist pl = new PlaylistExpander(this)
			.setFolder("Radio28704/radio_playlist_257528_271569_28704")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlaylistMode(pm)
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		if (pl == null) {
			
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			ListView listView = getListView();
			// Degrade the experience to a simple list of items that the user can play
			updateListAdapter(listView);
		} else {
			Radio28704_PlaylistManager.setCurrentPlaylist(pl);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28704_track_files);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28704_track_titles);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28704_track_descriptions);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28704_track_types);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28704_playlist.json");
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			
			showProgress();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
