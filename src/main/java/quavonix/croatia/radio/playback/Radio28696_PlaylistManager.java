/*
 * Serves playlist load, expand and save requests one by one on an IntentService worker thread, and
 * broadcasts each result. A load gets a stored playlist from PlaylistStore and refuses it when its
 * timestamp is beyond a maximum age. An expand gives PlaylistExpander the current playlist's
 * metadata and tracks from string-array resources, optionally saving the result afterwards. The
 * static current playlist links the paths: load and expand set it, save persists it. Each stage
 * writes a PlaylistStatus to shared preferences, which the static readStatus helpers let other
 * components check.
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

/**
 * Work intents run sequentially in onHandleIntent. A cancel intent takes effect sooner, in
 * onStartCommand, even while another intent is running.
 */
public class Radio28696_PlaylistManager extends IntentService {

	public static final String PACKAGE_NAME = "quavonix.croatia.radio.ws";
	
	/**
	 * Actions handled by onHandleIntent. CANCEL does nothing in that method.
	 */
	public static final String ACTION_LOAD_PLAYLIST = PACKAGE_NAME + ".Radio28696.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = PACKAGE_NAME + ".Radio28696.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = PACKAGE_NAME + ".Radio28696.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL_EXPANDING = PACKAGE_NAME + ".Radio28696.PlaylistManager.action.CANCEL";

	/**
	 * Outcome actions. Every failure or cancellation uses ERROR_BROADCAST, with EXTRA_STATUS
	 * naming the cause.
	 */
	public static final String PLAYLIST_LOADED_BROADCAST = PACKAGE_NAME + ".Radio28696.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = PACKAGE_NAME + ".Radio28696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = PACKAGE_NAME + ".Radio28696.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = PACKAGE_NAME + ".Radio28696.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = PACKAGE_NAME + ".Radio28696.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Keys for request and result extras. The *_RES_ID values are string-array resource ids, used
	 * only when expanding.
	 */
	public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file in which STATUS_KEY holds the most recent status.
	 */
	private static final String STATUS_SHAREDPREF = PACKAGE_NAME + ".Radio28696.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It stays within int range before becoming a
	 * long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;
			
	/**
	 * Static state that survives across service instances. Expand and save read it; load and
	 * expand replace it.
	 */
	static private Playlist currentPlaylist; 
	/**
	 * Points at the store of the most recent load or save, so the main thread can mark it
	 * cancelled.
	 */
	private volatile PlaylistStore playlistFile;
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Only a cancel intent sets this, and nothing resets it within the instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the status used in broadcasts. setStatus keeps it in step with
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	
	public Radio28696_PlaylistManager() {
		super("Radio28696_PlaylistManager");
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * Reads the persisted status written by any instance. The result is UNKNOWN when the key has
	 * never been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences statuspref = ctx.getSharedPreferences(STATUS_SHAREDPREF, Context.MODE_PRIVATE); 
		if (statuspref != null && statuspref.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(statuspref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		
		return status;	
	}

	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Based on persisted state, so it works from any component that has a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
  
    
	@Override
	public void onDestroy() {
		// A store that is pending or running is marked cancelled unless the status is SAVING,
		// which leaves a save untouched. An active expander is always cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && (this.playlistFile.isPending() || this.playlistFile.isRunning()))
			this.playlistFile.state = TaskState.CANCELLED;

		if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
			this.playlistExpander.cancel();	
		
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);

				// With no file name, nothing is loaded and the error broadcast reports
				// ERROR_LOADING.
				if ((fileName == null) || "".equals(fileName)) {					
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
				else {
					final Playlist playlist = this.loadPlaylist(fileName, maxAge);

					// Cancellation overrides a successfully read playlist.
					if (this.cancelled || ((this.playlistFile != null) && this.playlistFile.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);							
							this.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						this.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// The prototype must come from an earlier load. If it is missing, the result is
				// ERROR_EXPANDING with no file name or id.
				Playlist playlistPrototype = getCurrentPlaylist();
				
				if (playlistPrototype != null) {
					final String playlistId = playlistPrototype.getId();			
					
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					
					// Only an empty name skips reading the flag; a null name makes the later save
					// fail with ERROR_SAVING.
					boolean saveAfterExpanding = false;
					if (!"".equals(fileName))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Returns before resources are touched, and skips the final status handling
					// below.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError((String)null, playlistPrototype.getId());
						playlist = null;
						return;
					}
					else {
						if (playlistPrototype != null) {
							final Resources res = this.getResources();
							
							if (res != null) {
								String files[] = null;
								String titles[] = null;
								String descriptions[] = null;
								String trackTypes[] = null;
								
								// The built playlist reuses the prototype's id, name and other
								// metadata, with tracks taken from the four resource arrays.
								this.playlistExpander = new PlaylistExpander(playlistPrototype.getId(), playlistPrototype.getName());
								
								if (this.playlistExpander != null) {
									files = res.getStringArray(filesId);                
									titles = res.getStringArray(titlesId);
									descriptions = res.getStringArray(descriptionsId);
									trackTypes = res.getStringArray(trackTypesId);
	
									playlist = this.playlistExpander.withImage(playlistPrototype.getImage())
												.withCategory(playlistPrototype.getCategory())
												.withTags(playlistPrototype.getTags())
												.withDescription(playlistPrototype.getDescription())
												.addTracks(files, titles, descriptions, trackTypes)
												.build();
								}
							}
						}		
					}
					
					// A cancel that reached the expander during build() outranks the built result.
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError((String)null, playlistId);
					}
					else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							this.sendBroadcast(broadcastIntent);
						}

						// Saving follows the EXPANDED broadcast, so the status ends as SAVED or
						// ERROR_SAVING rather than EXPANDED.
						if (saveAfterExpanding)
							this.savePlaylist(playlist, fileName);
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError((String)null, playlistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError((String)null, null);
				}
			}	
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Uses the static current playlist. If it is null, the save fails with
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		
				this.savePlaylist(getCurrentPlaylist(), fileName);
			}
			else if (ACTION_CANCEL_EXPANDING.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}	
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Executes on the main thread alongside the worker. The flag and the cancel calls on the
		// store and expander come before stopSelf, so in-flight work observes them.
		if ((intent != null) && ACTION_CANCEL_EXPANDING.equals(intent.getAction())) {
			this.cancelled = true;

			if (this.playlistFile != null)
				this.playlistFile.state = TaskState.CANCELLED;
	
			if (this.playlistExpander != null)
				this.playlistExpander.cancel();

			this.stopSelf();
		}
		
		// The cancel intent is still queued, and onHandleIntent skips it.
		return super.onStartCommand(intent,flags,startId);
	}

	
	/**
	 * Yields a playlist only for a successful, fresh enough load. Otherwise it returns null with
	 * the cause recorded in the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		this.playlistFile = new PlaylistStore();
		
		if (this.playlistFile != null) {
			try {
				// Captured before loading, so read time does not add to the age.
				long now = System.currentTimeMillis();
				
				this.playlistFile.load(this, fileName);
			
				if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed()) {
					long ageInMillisecs = now - this.playlistFile.timestamp;
					
					// Example: with maxAge 86,400,000, a file saved 90,000,000 ms ago is STALE,
					// and so is one with a future timestamp. A maxAge of 0 or less skips the age
					// test.
					if ((maxAge > 0L) && ((ageInMillisecs < 0) || (ageInMillisecs > maxAge)))
						this.setStatus(PlaylistStatus.STALE);
					else {
						playlist = this.playlistFile.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return playlist;
	}

	
	/**
	 * The status is set to SAVING again because the expand path reaches here directly.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {					
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}
			
		this.setStatus(PlaylistStatus.SAVING);
		this.playlistFile = new PlaylistStore(playlist);
		
		if (this.playlistFile != null) {
			try {
				this.playlistFile.save(this, fileName);

				this.setStatus(PlaylistStatus.SAVED);
				
				// Broadcast that the playlist has been successfully saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				this.sendBroadcast(broadcastIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(fileName, null);
			}
		}	
	}

	
	/**
	 * Field and preferences change together, keeping broadcasts consistent with readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences statuspref = this.getSharedPreferences(STATUS_SHAREDPREF, Context.MODE_PRIVATE); 
		if (statuspref != null) {
			SharedPreferences.Editor statuseditor = statuspref.edit(); 
			if (statuseditor != null) {
				statuseditor.putString(STATUS_KEY, status.name());
				// commit is synchronous, so the status is stored before any broadcast that
				// follows.
				statuseditor.commit();
			}
		}
	}
	
	
	/**
	 * Sends the current status, so the caller must set the failure status beforehand.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// Broadcast that something went wrong
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(broadcastIntent);
	}
	
}
