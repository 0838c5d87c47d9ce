/*
 * Serves queued playlist requests on one worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND builds a fuller playlist from the current one plus string-array resources, and
 * SAVE writes the current playlist to a file. Every stage writes a PlaylistStatus to a field and
 * to private SharedPreferences, and static readers let other components poll it. Results and
 * errors go out as broadcasts, and the error broadcasts carry the status name. The static
 * currentPlaylist links the steps: LOAD and EXPAND replace it, and EXPAND and SAVE read it. CANCEL
 * is applied in onStartCommand so it can reach work that is already running.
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

public class Radio28711_PlaylistManager extends IntentService {
	/**
	 * Process-wide and shared by every instance; it keeps the last loaded or expanded playlist
	 * between requests.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistExpander expander;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing clears it once set.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}
	
	/**
	 * Gives null unless the store finished loading without being cancelled or failing and the age
	 * check passes; FRESH or STALE is then recorded. Example: a limit of 3,600,000 and a timestamp
	 * 7,200,000 ms old give STALE and null.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		Playlist playlist = null;
			
		playlistStore = new PlaylistStore();

		if (playlistStore != null) {
			try {
				// The clock is read before load, so time spent reading the file is not counted in
				// the age.
				long now = System.currentTimeMillis();
	
				playlistStore.load(this, filename);
			
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long age = now - playlistStore.timestamp;
			
					// A limit of zero or less accepts any age; a timestamp in the future gives a
					// negative age and is treated as stale.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistStore.getPlaylist(this);
					
						writeStatus(PlaylistStatus.FRESH);
					}
					else {
						writeStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();

				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A static reader, so any component can check progress without binding; it gives UNKNOWN until
	 * writeStatus has stored a value.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences("quavonix.croatia.radio.ws.Radio28711.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void broadcastError (String filename, String id) {
		Intent intent = new Intent();

		intent.setAction("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.broadcast.ERROR");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);
		}

		if (id != null) {
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", id);
		}

		sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist (Playlist playlist) {
		Radio28711_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Records SAVED and broadcasts only after save returns normally; a null playlist, a null or
	 * empty filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist (Playlist playlist, String filename) {		
		if (playlist != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);

			playlistStore = new PlaylistStore(playlist);
			
			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.save(this, filename);
				
				writeStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();

				intent.setAction("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.broadcast.PLAYLIST_SAVED");

				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(intent);
				
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		writeStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the preference in step; commit writes synchronously, so a poller never
	 * sees an older stage after a newer one is set.
	 */
	private void writeStatus (PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences("quavonix.croatia.radio.ws.Radio28711.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", status.name());
				preferencesEditor.commit();
			}
		}
	}
	
	static boolean isExpanding (ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, matching isLoading.
	 */
	static boolean isSaving (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Radio28711_PlaylistManager() {
		super("Radio28711_PlaylistManager");
	}

	@Override
	public void onCreate () {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Stops only a load; a running save is allowed to finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = TaskState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * IntentService calls this on its worker thread in arrival order, so requests run one after
	 * another and never overlap.
	 */
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.action.LOAD".equals(action)) {
				// Load playlist...
				
				writeStatus(PlaylistStatus.LOADING);
				
				final String filename =
						intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");

				long maxAgeMillis =
						intent.getLongExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); // 24 hours
									
				// A missing filename fails at once, and the store is never touched.
				if (filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
				else {
					final Playlist runningPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is tested before the result, so a playlist read just before a
					// cancel is still discarded.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					else if (runningPlaylist != null) {
						if (runningPlaylist != null) {
							Intent runningIntent = new Intent();

							runningIntent.setAction("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.broadcast.PLAYLIST_LOADED");

							runningIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before sending, so a receiver that reads getCurrentPlaylist gets
							// this playlist.
							currentPlaylist = runningPlaylist;

							runningIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(runningIntent);
						}
					}
					else {
						// The load ended without a playlist; the status extra gives the recorded
						// reason.
						Intent runningIntent = new Intent();

						runningIntent.setAction("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

						runningIntent.addCategory(Intent.CATEGORY_DEFAULT);

						runningIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());

						runningIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(runningIntent);
					}
				}
			}
			else if ("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand playlist...

				writeStatus(PlaylistStatus.EXPANDING);

				Playlist runningPlaylist = null;

				// Taken once so the build keeps working on the same playlist if the static field
				// changes meanwhile.
				final Playlist pl = currentPlaylist;

				if (pl != null) {
					final String id = pl.getId();
					// Each id falls back to 0 when its extra is missing; all four must name string
					// arrays in this app's resources.
					final int filesId =
							intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId =
							intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId =
							intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId =
							intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename =
							intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
					// A null filename is not equal to the empty string, so the flag alone decides,
					// and the later save then ends in ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(filename) && intent.getBooleanExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// A cancel received earlier in this instance ends the request before any
					// resources are read.
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError((String)null, pl.getId());
						return;
					}
					else if (pl != null) {
						final Resources resources = getResources();

						if (resources != null) {
							expander = new PlaylistExpander(pl.getId(), pl.getName());

							if (expander != null) {
								runningPlaylist =
									expander
									.withImage(pl.getImage())
									.withCategory(pl.getCategory())
									.withDescription(pl.getDescription())
									.withTags(pl.getTags())
									.addTracks(
										resources.getStringArray(filesId),
										resources.getStringArray(titlesId),
										resources.getStringArray(descriptionsId),
										resources.getStringArray(trackTypesId)
									)
									.build();
							}
						}
					}
					
					// A cancel sent during build marks the expander, and that takes precedence
					// over whatever playlist it returned.
					if (expander != null && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError((String)null, id);
					}
					else if (runningPlaylist != null) {
						writeStatus(PlaylistStatus.EXPANDED);

						if (runningPlaylist != null) {
							Intent runningIntent = new Intent();

							runningIntent.setAction("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

							runningIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = runningPlaylist;

							runningIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", runningPlaylist.getId());

							sendBroadcast(runningIntent);
						}

						// The save runs only after the EXPANDED broadcast, so receivers hear about
						// the new playlist before the save result.
						if (saveAfterExpanding) {
							savePlaylist(runningPlaylist, filename);
						}
					}
					else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError((String)null, id);
					}
				}
				else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError((String)null, (String)null);
				}
			}
			else if ("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.action.SAVE".equals(action)) {
				// Save playlist...
				
				writeStatus(PlaylistStatus.SAVING);
				
				// Uses whatever playlist was last loaded or expanded; savePlaylist writes SAVING
				// again and ends in ERROR_SAVING if there is none.
				savePlaylist(currentPlaylist,
							intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME"));
			}
			else if ("quavonix.croatia.radio.ws.Radio28711.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so CANCEL reaches the running
        // store or expander, not just the queue.
        if (intent != null && "quavonix.croatia.radio.ws.Radio28711.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        	cancelled = true;
        	
			if (playlistStore != null) {
				playlistStore.state = TaskState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
        }

		return super.onStartCommand(intent, flags, startId);
    }
}
