/*
 * An IntentService that keeps one static current playlist and loads, expands or saves it on
 * request, reporting every result as a broadcast. Intents are queued and run one at a time on the
 * worker thread through onHandleIntent. LOAD restores a PlaylistStore from a file subject to a
 * maximum age. EXPAND builds a new playlist from the current one plus tracks drawn from four
 * string-array resources. SAVE persists the current playlist. setStatus mirrors each state into
 * shared preferences so static helpers such as readStatus can query progress, and a CANCEL intent
 * is intercepted in onStartCommand to flag the running store or expander.
 */
package quavonix.croatia.radio.playback;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio28687_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared across service instances; it is written after a successful LOAD or
	 * EXPAND and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; this
	 * class never resets it.
	 */
	private volatile boolean cancelled;
	/**
	 * The latest value passed to setStatus; its name is sent with error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each load or save creates a new store here, so onStartCommand and onDestroy can cancel
	 * whichever one is current.
	 */
	private volatile PlaylistStore storage;
	private volatile PlaylistExpander expander;

	public Radio28687_PlaylistManager() {
		super("Radio28687_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the load succeeds and the data is young enough. Example: with
	 * maxAgeMillisecs 3600000 and a stored timestamp two hours old, age is 7200000, which exceeds
	 * the limit, so the status is set to STALE and no playlist is returned. A non-positive limit
	 * skips the age check, and a future timestamp (negative age) is treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		storage = new PlaylistStore();
		if (storage != null) {
			try {
                // Captured before loading, so the time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
				storage.load(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long age = now - this.storage.timestamp;
                    // When the store reports cancelled or failed without an exception, none of
                    // these statuses is set and LOADING remains.
                    if (0 < maxAgeMillisecs && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
			}
			catch (FileNotFoundException e) {
				// This catch must precede the IOException one, since FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a value; because it needs only a context, other
	 * components can poll it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"quavonix.croatia.radio.ws.Radio28687.PlaylistManager",
				Context.MODE_PRIVATE
		);
		if (sp != null && sp.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(
					sp.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}
		return ret;
	}

	/**
	 * Filename and playlist id extras are included only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(
					"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename
			);
		}
		if (id != null) {
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio28687_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, leads to ERROR_SAVING plus an error broadcast.
	 * SAVING is set first so that onDestroy leaves this store running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean failed = false;
		if (playlist != null &&  filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistStore(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(
							"quavonix.croatia.radio.ws.Radio28687.PlaylistManager.broadcast.PLAYLIST_SAVED"
					);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename
					);
					sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
			}
		}
		else {
			failed = true;
		}
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus returns the new state immediately afterwards.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(
				"quavonix.croatia.radio.ws.Radio28687.PlaylistManager",
				Context.MODE_PRIVATE
		);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both LOADING and EXPANDING mean currentPlaylist may soon be replaced.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Only a store that is not in the middle of a save is marked cancelled.
		if (status != PlaylistStatus.SAVING && storage != null) {
			if (storage.isPending() || storage.isRunning()) {
				storage.state = TaskState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME"
				);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(
						"quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L
				);
				// An empty or missing filename is rejected before any store is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancellation sources turns the result into
					// CANCELLED_LOADING.
					if (!cancelled && (storage == null || !storage.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(
										"quavonix.croatia.radio.ws.Radio28687" +
												".PlaylistManager.broadcast.PLAYLIST_LOADED"
								);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sending, so receivers reading getCurrentPlaylist
								// get the loaded playlist.
								currentPlaylist = playlist;
								intent2.putExtra(
										"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
										filename
								);
								sendBroadcast(intent2);
							}
						}
						else {
							// The status extra tells receivers whether the file was STALE,
							// NOT_FOUND or unreadable.
							Intent intent2 = new Intent();
							intent2.setAction(
									"quavonix.croatia.radio.ws.Radio28687" +
											".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
							);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra(
									"quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS",
									status.name()
							);
							intent2.putExtra(
									"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
									filename
							);
							sendBroadcast(intent2);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Without a current playlist there is nothing to expand, so the request falls
				// through to ERROR_EXPANDING.
				Playlist other = currentPlaylist;
				if (other != null) {
					String id = other.getId();
					int filesResId = intent.getIntExtra(
							"quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0
					);
					int titlesResId = intent.getIntExtra(
							"quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0
					);
					int descriptionsResId = intent.getIntExtra(
							"quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0
					);
					int trackTypesResId = intent.getIntExtra(
							"quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0
					);
					String filename = intent.getStringExtra(
							"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME"
					);
					// Saving is requested only by a true extra and a non-empty filename; a null
					// filename gets through here and fails later in savePlaylist.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(
							"quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false
					);
					// A cancel received before building starts returns early and builds nothing.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, other.getId());
						return;
					} else if (other != null) {
						Resources res = getResources();
						if (res != null) {
							// Metadata is copied from the current playlist, and tracks come from
							// four parallel string-array resources whose ids default to 0.
							expander = new PlaylistExpander(other.getId(), other.getName());
							if (expander != null) {
								playlist = expander
										.withDescription(other.getDescription())
										.setPlaylistMode(other.getPlaylistMode())
										.withImage(other.getImage())
										.withCategory(other.getCategory())
										.addTracks(
												res.getStringArray(filesResId),
												res.getStringArray(titlesResId),
												res.getStringArray(descriptionsResId),
												res.getStringArray(trackTypesResId)
										)
										.build();
							}
						}
					}
					// A cancelled expander wins over a non-null build result, so nothing cancelled
					// is published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(
									"quavonix.croatia.radio.ws.Radio28687" +
											".PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent2.putExtra(
									"quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID",
									playlist.getId()
							);
							sendBroadcast(intent2);
						}
						// Saving happens only after the new playlist has been made current and
						// broadcast.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the static current playlist; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(
								"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME"
						)
				);
			}
			else if ("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel must act here on the main thread, because onHandleIntent would only see it after
		// the running request ends. stopSelf then triggers onDestroy, and the intent still reaches
		// super, where onHandleIntent ignores it.
		if (intent != null) {
			if ("quavonix.croatia.radio.ws.Radio28687.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (storage != null) {
                    storage.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
