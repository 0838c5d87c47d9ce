/*
 * Handles playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome with a broadcast whose action names the result. The last loaded or expanded
 * playlist is kept in a static field, so an expand or save request works on whatever an earlier
 * load or expand left there. Each step writes its status into private shared preferences, which
 * lets the static helpers check progress from any Context without a service instance. A cancel
 * request is caught on the main thread before it is queued, and it flags the running store or
 * expander.
 */
package quavonix.croatia.radio.playback;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio28680_PlaylistManager extends IntentService {
	/**
	 * Preferences file holding the single "STATUS" key that setStatus writes and readStatus reads;
	 * the name differs from Radio28681_PlaylistManager's, so each service keeps its own status.
	 */
	private static final String PREFERENCES_NAME = "quavonix.croatia.radio.ws.Radio28680.PlaylistManager";

	private static final String ACTION_LOAD_PLAYLIST = "quavonix.croatia.radio.ws.Radio28680.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "quavonix.croatia.radio.ws.Radio28680.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "quavonix.croatia.radio.ws.Radio28680.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "quavonix.croatia.radio.ws.Radio28680.PlaylistManager.action.CANCEL";

	private static final String ACTION_BROADCAST_ERROR = "quavonix.croatia.radio.ws.Radio28680.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "quavonix.croatia.radio.ws.Radio28680.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "quavonix.croatia.radio.ws.Radio28680.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "quavonix.croatia.radio.ws.Radio28680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "quavonix.croatia.radio.ws.Radio28680.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String INTENT_EXTRA_STATUS = "quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS";
	private static final String INTENT_EXTRA_FILENAME = "quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME";
	private static final String INTENT_EXTRA_PLAYLIST_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_FILES_RES_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile; once set, it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
	 * broadcast read this copy, so the status has to be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStore fileStore;
	private volatile PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives a single request; load and expand replace it on success,
	 * and save and expand read it.
	 */
	private static Playlist currentPlaylist = null;
	
	public Radio28680_PlaylistManager() {
		super("Radio28680_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the store neither failed nor was cancelled and the file is
	 * fresh; otherwise it returns null, with the reason in status (STALE, NOT_FOUND,
	 * ERROR_LOADING), or with status left at LOADING if the store reports cancel or failure
	 * without throwing.
	 */
	private Playlist loadPlaylist(String sFileName, long lMaxPlaylistAgeMillisecs) {
		Playlist loadedPlaylist = null;
		fileStore = new PlaylistStore();
		if (fileStore != null) {
			try {
				long lLoadStartedMillisecs = System.currentTimeMillis();
				fileStore.load(this, sFileName);
				if (!fileStore.isCancelled() && !fileStore.isFailed()) {
					long lPlaylistAgeMillisecs = lLoadStartedMillisecs - fileStore.timestamp;
					// A limit of zero or less turns the age check off; otherwise a timestamp in
					// the future (negative age) also counts as stale. Example with limit 86400000:
					// start 100000000 and timestamp 10000000 give age 90000000, which is over the
					// limit, so the status is STALE and null is returned.
					if (lMaxPlaylistAgeMillisecs > 0 && (lPlaylistAgeMillisecs < 0 || lPlaylistAgeMillisecs > lMaxPlaylistAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else {
						loadedPlaylist = 
								fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException e) {
				// FileNotFoundException is caught before the wider IOException, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper callingContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = callingContext.getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) 
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The status extra comes from the field, so the failing status must be set first; a null file
	 * name or playlist ID is left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent outputIntent = new Intent();
		outputIntent.setAction(Radio28680_PlaylistManager.ACTION_BROADCAST_ERROR);
		outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outputIntent.putExtra(Radio28680_PlaylistManager.INTENT_EXTRA_STATUS, status.name());
		if (fileName != null)
			outputIntent.putExtra(Radio28680_PlaylistManager.INTENT_EXTRA_FILENAME,fileName);
		if (playlistID != null)
			outputIntent.putExtra(Radio28680_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID,playlistID);
		sendBroadcast(outputIntent);

	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty file name with ERROR_SAVING before touching
	 * storage; an IOException from the store falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String sPlaylistFileName) {
		if (playlist == null || sPlaylistFileName == null || "".equals(sPlaylistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(sPlaylistFileName,null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		fileStore = new PlaylistStore(playlist);
		if (fileStore == null) {
			return;
		}

		try {
			fileStore.save(this, sPlaylistFileName);
			
			setStatus(PlaylistStatus.SAVED);

			Intent outputIntent = new Intent();
			outputIntent.setAction(Radio28680_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
			outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
			outputIntent.putExtra(Radio28680_PlaylistManager.INTENT_EXTRA_FILENAME, sPlaylistFileName);
			sendBroadcast(outputIntent);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(sPlaylistFileName,null);
	}

	/**
	 * The field is updated first so broadcasts built right after match it; commit() writes
	 * synchronously, so readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status0) {
		status = status0;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status0.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper callingContext) {
		return readStatus(callingContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper callingContext) {
		PlaylistStatus currentPlaylistStatus = readStatus(callingContext);
		return currentPlaylistStatus == PlaylistStatus.LOADING || currentPlaylistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper callingContext) {
		PlaylistStatus currentPlaylistStatus = readStatus(callingContext);
		return currentPlaylistStatus == PlaylistStatus.SAVING || currentPlaylistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * During a save the store is not flagged, so the write can finish; otherwise a pending or
	 * running load store is marked cancelled, and a pending or running expander is cancelled in
	 * either case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
				fileStore.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order; each work
	 * branch records its in-progress status first and finishes by sending a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// Without this extra, files older than 86400000 ms (one day) count as stale.
				long maxPlaylistAgeMilliSecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,86400000L);
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName,null);
				}
				else {
					Playlist playlist = loadPlaylist(playlistFileName,maxPlaylistAgeMilliSecs);
					// Cancel is tested before the result, so a cancel during loading reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName,null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent outputIntent = new Intent();
							outputIntent.setAction(Radio28680_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
							outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							outputIntent.putExtra(Radio28680_PlaylistManager.INTENT_EXTRA_FILENAME,
									playlistFileName);
							sendBroadcast(outputIntent);
						}
					}
					else {
						// Reached when loadPlaylist returned null without a cancel; the status
						// extra tells receivers why, for example STALE or NOT_FOUND.
						Intent outputIntent = new Intent();
						outputIntent.setAction(Radio28680_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outputIntent.putExtra(Radio28680_PlaylistManager.INTENT_EXTRA_STATUS, status.name());
						outputIntent.putExtra(Radio28680_PlaylistManager.INTENT_EXTRA_FILENAME, playlistFileName);
						sendBroadcast(outputIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static playlist, so a load or an earlier expand must
				// have succeeded first; with none, the error broadcast carries neither a file name
				// nor an ID.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
				else {
					String playlistID = playlist.getId();
					int filesResourceID = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID,0);
					int titlesResourceID = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID,0);
					int descriptionsResourceID = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResourceID = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID,0);
					String playlistFileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// Saving needs both the boolean extra and a file name other than the empty
					// string; a null name is rejected later inside savePlaylist.
					boolean saveAfterExpanding = ! "".equals(playlistFileName) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.getId());
						return;
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Kept in the field before building, so a cancel on the main
								// thread can reach it through onStartCommand or onDestroy.
								expander = new PlaylistExpander(playlist.getId(), playlist.getName());
								if (expander != null)
									expandedPlaylist = expander.withDescription(playlist.getDescription())
											.withImage(playlist.getImage())
											.withCategory(playlist.getCategory())
											.withTags(playlist.getTags())
											.addTracks(
													resources.getStringArray(filesResourceID),
													resources.getStringArray(titlesResourceID),
													resources.getStringArray(descriptionsResourceID),
													resources.getStringArray(trackTypesResourceID))
										.build();
							}
						}
					}

					// Cancel is checked before the null result, so a cancelled build reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistID);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistID);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent outputIntent = new Intent();
							outputIntent.setAction(Radio28680_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
							outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so a
							// receiver calling getCurrentPlaylist sees the expanded one.
							currentPlaylist = expandedPlaylist;
							outputIntent.putExtra(Radio28680_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(outputIntent);
						}
						// The save runs afterwards on the same thread, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, playlistFileName);
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}	

	/**
	 * A cancel acts here at once on the main thread instead of waiting behind the running request;
	 * the intent still goes on to the queue, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileStore != null)
				fileStore.state = TaskState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}    	
		return super.onStartCommand(intent, flags, startId);
	}

}
