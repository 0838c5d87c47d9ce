package quavonix.croatia.radio.playback;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, saves and expands the current
 * playlist in a background thread. The tasks can be cancelled; the outcome of
 * every task is persisted as a status and broadcast to listeners.
 */
public class Radio28676_PlaylistManager extends IntentService {
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistExpander expander;
	/**
	 * Set on the main thread by onStartCommand and read by the worker. Nothing in this class
	 * resets it, so once set, later load and expand requests on this instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared with every caller of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/*
	 * Intent actions for the PlaylistManager service.
	 */
	private static final String ACTION_LOAD = "quavonix.croatia.radio.ws.Radio28676.PlaylistManager.action.LOAD";
	/**
	 * Action and preference names carry this class's prefix, so each manager class uses its own
	 * actions and status store. The extra keys are shared.
	 */
	private static final String ACTION_SAVE = "quavonix.croatia.radio.ws.Radio28676.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "quavonix.croatia.radio.ws.Radio28676.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "quavonix.croatia.radio.ws.Radio28676.PlaylistManager.action.CANCEL";

	/*
	 * Intent broadcasting actions for the PlaylistManager service.
	 */
	private static final String BROADCAST_ERROR = "quavonix.croatia.radio.ws.Radio28676.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
			"quavonix.croatia.radio.ws.Radio28676.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"quavonix.croatia.radio.ws.Radio28676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"quavonix.croatia.radio.ws.Radio28676.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"quavonix.croatia.radio.ws.Radio28676.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/*
	 * Intent extra's for the PlaylistManager service.
	 */
	private static final String EXTRA_FILENAME = "quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID";

	/*
	 * Shared preferences in which the status is persisted.
	 */
	private static final String PREFS_NAME = "quavonix.croatia.radio.ws.Radio28676.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/*
	 * Default values for intent extras.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 360 * 10000L;
	/**
	 * Used when an expand intent omits a resource extra.
	 */
	private static final int DEFAULT_NO_RESOURCE_ID = 0;

	/**
	 * Construct a Radio28676_PlaylistManager instance.
	 */
	public Radio28676_PlaylistManager() {
		super("Radio28676_PlaylistManager");
	}

	/*
	 * Getters and setters.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio28676_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Broadcast an error.
	 *
	 * @param filename   The filename.
	 * @param playlistID The playlist ID.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();

		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must call setStatus before
		// broadcasting.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(i);
	}

	/**
	 * Expand the current playlist with tracks from resources.
	 *
	 * @param currentPlaylist     The playlist to expand.
	 * @param filesResourceID     Resource ID of a string array of files.
	 * @param titlesResourceID    Resource ID of a string array of titles.
	 * @param descriptionResource Resource ID of a string array of descriptions.
	 * @param trackTypesResource  Resource ID of a string array of track types.
	 * @param filePath            Filename for saving the expanded playlist.
	 * @param saveAfterExpanding  Whether the expanded playlist is saved afterwards.
	 */
	private void expandPlaylist(Playlist currentPlaylist, int filesResourceID, int titlesResourceID, int descriptionResource, int trackTypesResource, String filePath, boolean saveAfterExpanding) {
		Playlist expandedPlaylist = null;

		if (currentPlaylist != null) {
			String playlistID = currentPlaylist.getId();
			Resources res = getResources();

			/*
			 * Expand the current playlist with tracks from resources.
			 */
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			} else if (currentPlaylist != null) {
				if (res != null) {
					expander = new PlaylistExpander(
							currentPlaylist.getId(),
							currentPlaylist.getName());
					if (expander != null) {
						String[] files = res.getStringArray(filesResourceID);
						String[] titles = res.getStringArray(titlesResourceID);
						String[] descriptions = res.getStringArray(descriptionResource);
						String[] trackTypes = res.getStringArray(trackTypesResource);

						expandedPlaylist =
								expander.withDescription(currentPlaylist.getDescription())
										.withImage(currentPlaylist.getImage())
										.withCategory(currentPlaylist.getCategory())
										.withTags(currentPlaylist.getTags())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
					}
				}
			}

			// The expander's own flag can be set from onStartCommand or onDestroy while build
			// runs. It is checked before the result is used, so a cancelled expansion never
			// replaces the current playlist.
			if ((expander != null) && expander.isCancelled()) {
				/*
				 * The current playlist was cancelled while it was being expanded.
				 */
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
			} else {
				/*
				 * The expansion was not cancelled.
				 */
				if (expandedPlaylist == null) {
					/*
					 * The current playlist could not be expanded.
					 */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				} else {
					/*
					 * The current playlist is expanded. Broadcast a message to
					 * any listeners that the current playlist is expanded, and
					 * optionally save the current playlist.
					 */
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The shared playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist see the expanded one.
						Radio28676_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
						sendBroadcast(broadcastIntent);
					}

					// Saving runs after the expanded broadcast, so the status goes EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filePath);
					}
				}
			}
		} else {
			/*
			 * The current playlist is unknown and could not be expanded.
			 */
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				setStatus(PlaylistStatus.LOADING);
				// A null or empty filename fails with ERROR_LOADING without touching the store.
				if ((filePath != null) && !"".equals(filePath)) {
					Playlist loadedPlaylist = loadPlaylist(filePath, maxAge);
					// Cancellation is checked after loading and wins over any result, even a
					// successfully loaded playlist.
					if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						/*
						 * The playlist was cancelled.
						 */
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else {
						/*
						 * The playlist was loaded or not loaded.
						 */
						if ((loadedPlaylist == null)) {
							/*
							 * The playlist was not loaded.
							 */
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here tells listeners why nothing loaded: STALE, NOT_FOUND
							// or ERROR_LOADING, or still LOADING if the store reported cancel or
							// failure without throwing.
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, filePath);
							sendBroadcast(result);
						} else {
							/*
							 * The playlist was loaded.
							 */
							if (loadedPlaylist != null) {
								Intent result = new Intent();
								result.setAction(BROADCAST_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before the broadcast so receivers read the new playlist.
								currentPlaylist = loadedPlaylist;
								result.putExtra(EXTRA_FILENAME, filePath);
								sendBroadcast(result);
							}
						}
					}
				} else {
					/*
					 * No filename was given.
					 */
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared static playlist. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filePath);

			} else if (ACTION_EXPAND.equals(action)) {
				final String filePath;
				final int filesResourceID;
				final int titlesResourceID;
				final int descriptionResourceID;
				final int trackTypesResourceID;
				final boolean saveAfterExpanding;

				setStatus(PlaylistStatus.EXPANDING);
				filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, DEFAULT_NO_RESOURCE_ID);
				titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, DEFAULT_NO_RESOURCE_ID);
				descriptionResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, DEFAULT_NO_RESOURCE_ID);
				trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, DEFAULT_NO_RESOURCE_ID);

				filePath = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename is filtered here. A null filename with the flag set still
				// reaches savePlaylist, which rejects it with ERROR_SAVING.
				saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				expandPlaylist(currentPlaylist, filesResourceID, titlesResourceID, descriptionResourceID, trackTypesResourceID, filePath, saveAfterExpanding);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Cancel is handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent would queue it behind the task it should stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super and later reaches onHandleIntent, where it is
		// ignored.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save a playlist to a file.
	 *
	 * @param currentPlaylist The playlist to be saved.
	 * @param filePath        The filename to save to.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filePath) {
		// A null playlist, null filename or empty filename is rejected before a store is created.
		if ((currentPlaylist == null) || (filePath == null) || "".equals(filePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistStore(currentPlaylist);
			if (playlistStore != null) {
				try {
					// Keeps the IOException handler below valid for the compiler.
					if (false) {
						throw new IOException();
					}
					playlistStore.save(this, filePath);
					setStatus(PlaylistStatus.SAVED);
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_FILENAME, filePath);
					sendBroadcast(result);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filePath, null);
				}
			}
		}
	}

	/**
	 * Load a playlist from a file.
	 *
	 * @param filePath  Path to a file.
	 * @param maxAge    Maximum age of the playlist in milliseconds.
	 * @return The loaded playlist. <code>null</code> if the playlist was not loaded.
	 */
	private Playlist loadPlaylist(String filePath, long maxAge) {
		Playlist loadedPlaylist = null;
		playlistStore = new PlaylistStore();

		if (playlistStore != null) {
			try {
				// The time is taken before loading, so age is measured from when the load started.
				long now = System.currentTimeMillis();

				playlistStore.load(this, filePath);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long playlistAge = now - playlistStore.timestamp;
					// A maxAge of 0 or less disables the age check. A timestamp later than now
					// gives a negative age and counts as STALE. Example: maxAge 86,400,000 and a
					// file saved 25 hours ago give an age of 90,000,000, so the result is STALE.
					if ((maxAge <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAge))) {
						/*
						 * Create a playlist and populate it with entries.
						 */
						loadedPlaylist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// A store running a save is left alone, so shutdown does not cut off a write in progress.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = TaskState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Set the service status.
	 *
	 * @param newStatus The new status of the service.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so loadStatus in other components sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Load the persisted status of the PlaylistManager.
	 *
	 * @param context The Context within which the status preferences are loaded.
	 * @return The persisted status.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Checks if the persisted status is expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the persisted status is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the persisted status is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
