package quavonix.croatia.radio.playback;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist manager.
 * <p>
 * This class has functionality for loading and saving playlists, as well as expanding them.
 * <p>
 * Requests are queued and handled one after another, and not in parallel.
 * <p>
 * Progress can be tracked by broadcasts, errors can also be broadcasted. Also, status can polled from
 * the persistent storage (managed by {@link #loadStatus(ContextWrapper)}) and {@link #setStatus(PlaylistStatus)}
 * and provided by {@link PlaylistStatus}).
 *
 */
public class Radio28693_PlaylistManager extends IntentService {

	/** 
	 * Name of the store containing the current status.
	 */
	private static final String STORE_NAME ="quavonix.croatia.radio.ws.Radio28693.PlaylistManager";

	/**
	 * Content key for the status
	 */
	private static final String STORE_KEY_STATUS = "STATUS";

	// Actions

	/**
	 * Starts loading a playlist.
	 * <p>
	 * Mandatory intent parameter: {@link #EXTRA_FILENAME} (filename). Optional: {@link #EXTRA_MAX_AGE_MILLISECS}
	 * (maximum age of a persisted playlist, in milliseconds; one day by default).
	 * <p>
	 * In order to receive a broadcast notification when the playlist is actually loaded, recipients 
	 * should register a broadcast receiver for intents with action {@link #ACTION_BROADCAST_PLAYLIST_LOADED}.
	 * The same data ({@link #EXTRA_FILENAME}) is set with the broadcast.
	 *
	 */
	public static final String ACTION_LOAD = "quavonix.croatia.radio.ws.Radio28693.PlaylistManager.action.LOAD";

	/**
	 * Starts playlist expansion using the current playlist. In order to receive a broadcast notification
	 * when expansion is finished, recipients should register a BroadcastReceiver for intents with
	 * action {@link #ACTION_BROADCAST_PLAYLIST_EXPANDED}. In case of an error, 
	 * {@link #ACTION_BROADCAST_ERROR} with optional {@link #EXTRA_PLAYLIST_ID} is broadcasted. 
	 * {@link #EXTRA_PLAYLIST_ID}, if set, contains the ID of the playlist, where the error occurred.
	 * <p>
	 * Intent parameters: 
	 * <ul>
	 * <li>{@link #EXTRA_FILENAME} - The filename to save the playlist under, used together with
	 * {@link #EXTRA_SAVE_AFTER_EXPANDING}.</li>
	 * <li>{@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, 
	 * {@link #EXTRA_DESCRIPTIONS_RES_ID}, {@link #EXTRA_TRACK_TYPES_RES_ID} - 
	 * Resource IDs for arrays with the original data of the playlist items.</li>
	 * </ul>
	 *
	 */
	public static final String ACTION_EXPAND = "quavonix.croatia.radio.ws.Radio28693.PlaylistManager.action.EXPAND";

	/**
	 * Starts playlist saving for the current playlist. Mandatory intent parameters: {@link #EXTRA_FILENAME} 
	 * - The filename to save the playlist under. If filename is missing, saving is not performed. In order
	 * to receive broadcast notification when saving is finished, a broadcast receiver for intents with 
	 * action {@link #ACTION_BROADCAST_PLAYLIST_SAVED} must be registered. In case of an error, 
	 * {@link #ACTION_BROADCAST_ERROR} with optional {@link #EXTRA_FILENAME} is broadcasted. 
	 */
	public static final String ACTION_SAVE = "quavonix.croatia.radio.ws.Radio28693.PlaylistManager.action.SAVE";

	/**
	 * Cancels loading/expansion/saving (whatever is currently performed) and stops the service.
	 * Handled immediately in {@link #onStartCommand(Intent, int, int)}.
	 */	
	public static final String ACTION_CANCEL_LOADING = "quavonix.croatia.radio.ws.Radio28693.PlaylistManager.action.CANCEL";

	// Extras
	/**
	 * Name of the file in which the playlist will be saved or from which the playlist will be loaded.
	 */
	public static final String EXTRA_FILENAME = "quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME";

	/**
	 * Maximum age of the loaded playlist. In milliseconds.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource ID for the array with original filenames of the files in a playlist.
	 */
	public static final String EXTRA_FILES_RES_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Resource ID for the array with original titles of the files in a playlist.
	 */
	public static final String EXTRA_TITLES_RES_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Resource ID for the array with original descriptions of the files in a playlist.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/***
	 * Resource ID for the array with original track types of the files in a playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Flag, that indicates whether resulting playlist should be saved after expansion.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** 
	 * Playlist ID that is passed with broadcasts
	 */
	public static final String EXTRA_PLAYLIST_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID";

	/** 
	 * Current playlist status
	 */
	public static final String EXTRA_STATUS = "quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS";

	// Broadcasts

	/**
	 * Signals that a playlist has been expanded. Playlist ID is passed under {@link #EXTRA_PLAYLIST_ID}.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "quavonix.croatia.radio.ws.Radio28693.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Signals that the current playlist has been saved. Filename is passed under {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "quavonix.croatia.radio.ws.Radio28693.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Signals that the current playlist has been loaded. Filename is passed under {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "quavonix.croatia.radio.ws.Radio28693.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Signals that the current playlist has NOT been loaded. Filename is passed under {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "quavonix.croatia.radio.ws.Radio28693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Signals that an error occurred. Filename or playlist ID, if set, is passed under {@link #EXTRA_FILENAME} 
	 * or {@link #EXTRA_PLAYLIST_ID}.
	 */
	public static final String ACTION_BROADCAST_ERROR = "quavonix.croatia.radio.ws.Radio28693.PlaylistManager.broadcast.ERROR";

	// ================

	/**
	 * Currently loaded playlist
	 */
	private static Playlist currentPlaylist;

	/**
	 * Store used for loading and saving playlists. Declared here for possible concurrent access.
	 */
	private volatile PlaylistStore playlistStore;

	/**
	 * Playlist expander. Declared here for access outside {@link #onHandleIntent(Intent)}.
	 */
	private volatile PlaylistExpander playlistExpander;

	/**
	 * Current status. Declared here for possible concurrent access.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Flag that signals that the service should stop processing messages
	 */
	private volatile boolean cancelled;

	/**
	 * Default constructor. Sets the initial status to {@link PlaylistStatus#UNKNOWN} and clears
	 * the {@link #cancelled} flag.
	 */
	public Radio28693_PlaylistManager() {
		// IntentService uses this name for its worker thread; every intent is handled there, one
		// at a time.
		super("Radio28693_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
		cancelled = false;
	}

	/**
	 * Package-visible accessor to {@link #currentPlaylist}
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is static, so it outlives this service instance for as long as the process
		// lives. Other package classes read it here after a LOADED or EXPANDED broadcast.
		return currentPlaylist;
	}

	/**
	 * Private helper method for loading the playlist
	 * @param filename The filename from which the playlist should be loaded
	 * @param maxAge The maximum age of persisted playlist, in milliseconds
	 * @return Loaded playlist. If loading failed for any reason (controlled by filename, maxAge and/or situation),
	 * {@code null} is returned. Use {@link #status} to determine the reason for failure.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		// Create store
		playlistStore = new PlaylistStore();
		// The store is kept in a field so onStartCommand and onDestroy can mark it cancelled from
		// the main thread while this worker thread is loading.
		if (playlistStore != null) {			
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started, not from when the file finished reading.
				long now = System.currentTimeMillis();
				// Load all
				playlistStore.load(this, filename);
				// Skip cancelled or failed loads
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
				  // do nothing
				} else
				// Check playlist age. If it's older than allowed --- do not commit it, 
				// but flag status that it was not committed due to age.
				// A non-positive maximum age disables the check.
				if (maxAge > 0) {
					// A timestamp in the future gives a negative age and is treated as stale.
					// Example: with maxAge 86400000 and a file stamped 25 hours earlier, age is
					// 90000000, which is above maxAge, so the status becomes STALE.
					long age = now - playlistStore.timestamp;
					if (age < 0 || age > maxAge) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					// With maxAge zero or negative, any successfully read playlist is accepted.
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay above IOException, because FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		} 
		return playlist;
	}
	
	/**
	 * Helper method for getting the current status from the preferences store
	 * @param context The context for which the store should be accessed
	 * @return The current status
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = defaultStatus;
		// Only setStatus writes this key, so the value is always the name of a PlaylistStatus
		// constant.
		SharedPreferences pref = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		if (pref != null
				&& pref.contains(STORE_KEY_STATUS)) {
			// Callers in other components can poll the status without holding this instance.
			status = PlaylistStatus.valueOf(
					pref.getString(
							STORE_KEY_STATUS, defaultStatus.name()));
		}
		return status;
		
	}

	/**
	 * Helper method for sending broadcasts signaling an error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes with the broadcast, so callers must set the failure status
		// before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Package-visible helper method that sets current playlist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// This replaces the shared playlist for every instance; the next EXPAND or SAVE uses it.
		Radio28693_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Helper method for saving the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips saving and goes straight to
		// ERROR_SAVING.
		if (
				playlist != null
				&& filename != null
				&& ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Create store
			playlistStore = new PlaylistStore(playlist);
			if (playlistStore == null) return;
			try {
				// Save
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				
				// Returning here skips the error report below; an IOException falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Helper method for setting status 
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the new status
		SharedPreferences pref = getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(STORE_KEY_STATUS, status.name());
				// commit writes synchronously, so once it returns, loadStatus in another component
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Helper method that checks whether the playlist is expanding or not
	 * @param context The context for which the store should be accessed
	 * @return Whether the playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Helper method that checks whether the playlist is loading or expanding
	 * @param context The context for which the store should be accessed
	 * @return Whether the playlist is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Helper method that checks whether the playlist is saving or expanding
	 * @param context The context for which the store should be accessed
	 * @return Whether the playlist is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lifecycle method
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Lifecycle method
	 */
	@Override
	public void onDestroy() {
		// Stop loading unless saving is in progress
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is left to finish even when the service is destroyed. Only a
			// pending or running load is marked cancelled.
			if (playlistStore != null
					&& (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = TaskState.CANCELLED;
			}
		}
		// Cancel expansion
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Main method which handles intents
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Common intent data
			final String action = intent.getAction();
			// ACTION_LOAD
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is persisted before the filename is checked, so pollers see activity
				// right away.
				setStatus(PlaylistStatus.LOADING);
				
				// Load intent data
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 × 60 × 60 × 1000, which is one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename == null || "".equals(filename) ) {
					// Report error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load, then check whether loading or expansion was cancelled meanwhile
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel is delivered on the main thread through onStartCommand while
					// loading runs here, so the flags are checked again after loadPlaylist
					// returns.
					if (
							cancelled
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// Report error
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					// Actual loading may have finished w/o errors, but playlist may still not have been
					// loaded (e.g., because it was too old)
					} else if (playlist == null) {
						// Broadcast
						Intent broadcastIntent = new Intent();
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, depending on what
						// loadPlaylist set.
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Extras
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							// Broadcast
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Extras
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							// currentPlaylist is assigned before sending, so receivers can read
							// getCurrentPlaylist when the broadcast arrives.
							sendBroadcast(broadcastIntent);
						}
					}
				}
			// ACTION_EXPAND
			} else if (ACTION_EXPAND.equals(action)) {
				
				// The playlist is expanded from the shared current playlist, so a LOAD must have
				// succeeded earlier in the process.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Current playlist
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Current playlist ID. For reporting errors.
					String playlistId = playlist.getId();
					// Intent data
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still gives true here. savePlaylist then rejects it, reports
					// ERROR_SAVING and sends an error broadcast.
					final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Do not expand if cancellation was requested
					if (cancelled) {
						// Report error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						playlist = null;
						return;
					} else
					if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander is kept in a field so a cancel from onStartCommand or
							// onDestroy can reach it during build.
							playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getName());
							if (playlistExpander != null) {
								// All four resource IDs are needed; getStringArray throws
								// Resources.NotFoundException for an ID that does not exist, such
								// as the default 0.
								String[] originalFilenames = res.getStringArray(filesResId);
								String[] originalTitles = res.getStringArray(titlesResId);
								String[] originalDescs = res.getStringArray(descriptionsResId);
								String[] originalTrackTypes = res.getStringArray(trackTypesResId);
								playlist =
										playlistExpander
											.withDescription(playlist.getDescription())
											.withImage(playlist.getImage())
											.withCategory(playlist.getCategory())
											.withTags(playlist.getTags())
											.addTracks(originalFilenames, originalTitles, originalDescs, originalTrackTypes)
											.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// Cancellation is checked first, so a build interrupted by cancel is reported
					// as CANCELLED_EXPANDING, not ERROR_EXPANDING.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						// Report error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					// Actual expansion may have finished w/o errors, but playlist may still not have been
					// expanded
					} else if (playlist == null) {
						// Report error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// EXPANDED is persisted before the broadcast. An optional save afterwards
						// moves the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Broadcast
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Extras
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(broadcastIntent);
						}
						if (shouldSave) {
							savePlaylist(playlist, filename);
						}
					}
				}
			// ACTION_SAVE
			} else if (ACTION_SAVE.equals(action)) {
				
				// SAVING is set before the input is checked; savePlaylist sets it again, or
				// replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				// Intent data
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			// ACTION_CANCEL
			} else if (ACTION_CANCEL_LOADING.equals(action)) {
			// Fall through -- handled in onStartCommand()

			} 

		} // intent != null
	} // onHandleIntent 

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancellation is handled immediately instead of being queued
			if (ACTION_CANCEL_LOADING.equals(action)) {
				// The fields are volatile because this runs on the main thread while
				// onHandleIntent runs on the worker. The flag stays set for the rest of this
				// instance's life.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any pending or running
				// work again.
				stopSelf();
			}
		}
		// The cancel intent is still queued by super; onHandleIntent ignores it when it gets
		// there.
		return super.onStartCommand(intent, flags, startId);
	}

}
