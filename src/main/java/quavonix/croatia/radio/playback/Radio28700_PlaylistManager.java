/*
 * Runs playlist jobs on a background worker. LOAD reads a stored playlist and accepts it only if
 * it is younger than a maximum age. EXPAND builds a fuller playlist from the loaded one plus
 * string-array resources, and SAVE writes the current playlist to a file. The jobs share the
 * static current playlist, so LOAD or setCurrentPlaylist must come before EXPAND or SAVE, and
 * EXPAND replaces it with its result. Each step records a status in a field and in private shared
 * preferences, and each job ends with a broadcast naming the outcome. A CANCEL request is handled
 * as soon as it arrives, outside the job queue.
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
 * IntentService runs onHandleIntent on one worker thread, one intent at a time in arrival order,
 * while onStartCommand and onDestroy run on the main thread; the volatile fields below are the
 * ones both threads touch.
 */
public class Radio28700_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with the package
	 * through the getter and setter; LOAD and EXPAND write it, EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the value last written by setStatus; broadcasts and onDestroy read this copy, while
	 * other components read the persisted one through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it between steps of a
	 * job.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the store of the job in progress so a cancel on the main thread can reach it;
	 * loadPlaylist and savePlaylist each replace it with a new store.
	 */
	private volatile PlaylistStore storage;
	
	/**
	 * Holds the expander of the current EXPAND job so onStartCommand and onDestroy can cancel it
	 * while build() runs.
	 */
	private volatile PlaylistExpander expander;
	
	public Radio28700_PlaylistManager() {
		
		super("Radio28700_PlaylistManager");
		
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}
	
	/**
	 * Reads the file into a new store and returns its playlist only when the stored timestamp is
	 * fresh, otherwise null with the reason left in the status; when the store reports cancelled
	 * or failed no status is set, so it stays LOADING.
	 */
	private Playlist loadPlaylist(
			final String filename,
			final long maxAgeMillis) {
		
		Playlist result = null;
		
		storage = new PlaylistStore();
		
		if (storage != null) {
			
			try {
				
				// Taken before the load, so the age is measured from the start of the request
				// rather than from when reading ended.
				final long now = System.currentTimeMillis();
				
				storage.load(this, filename);
				
				if (storage.isCancelled() || storage.isFailed()) {
					
					//
					// Ne radi se o svjezoj playlisti...
					//
					
				} else {
					
					final long age = now - storage.timestamp;
					
					// A zero or negative max age turns the check off. With the default of
					// 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE, and so is one
					// stamped in the future, whose age is negative.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						
						//
						// Ne radi se o svjezoj playlisti...
						//
						
						setStatus(PlaylistStatus.STALE);
						
					} else {
						
						//
						// Radi se o svjezoj playlisti.
						//
						
						result = storage.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
					}
					
				}
				
			} catch (final FileNotFoundException fnfe) {
				
				// FileNotFoundException is caught before the general IOException, of which it is a
				// subclass, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (final IOException ioe) {
				
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
			
		}
		
		return result;
		
	}
	
	/**
	 * Reads the persisted status, so callers need no instance of the service; returns UNKNOWN when
	 * nothing has been stored yet, and valueOf throws IllegalArgumentException if the stored
	 * string is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = wrapper.getSharedPreferences(
				"quavonix.croatia.radio.ws.Radio28700.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {

			if (prefs.contains("STATUS")) {

				result =
						PlaylistStatus.valueOf(
								prefs.getString(
										"STATUS",
										PlaylistStatus.UNKNOWN.name()));

			}

		}

		return result;

	}
	
	/**
	 * Sends ERROR carrying the status field as set just before the call; filename and playlist id
	 * are attached only when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(
			final String filename,
			final String playlistId) {
		
		final Intent i = new Intent();
		
		i.setAction("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			
			i.putExtra(
					"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
					filename);
			
		}
		
		if (playlistId != null) {
			
			i.putExtra(
					"quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
			
		}
		
		sendBroadcast(i);
		
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		
		currentPlaylist = playlist;
		
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; if either is missing, or the write
	 * throws IOException, control falls to the end and reports ERROR_SAVING with an error
	 * broadcast. On success it sets SAVED, sends PLAYLIST_SAVED with the filename and returns
	 * early.
	 */
	private void savePlaylist(
			final Playlist playlist,
			final String filename) {
		
		//
		// Iskljucivo izvrsavati u pozadini [a nikako u GUI-u].
		//
		
		if (playlist != null &&
				filename != null &&
				!"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the field lets onDestroy see this store, which it leaves running while the
			// status is SAVING.
			storage = new PlaylistStore(playlist);
			
			if (storage == null) {
				
				return;
				
			} else {
				
				try {
					
					storage.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					final Intent i = new Intent();
					
					i.setAction("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					i.putExtra(
							"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
							filename);
					
					sendBroadcast(i);
					
					return;
					
				} catch (final IOException ioe) { ioe.printStackTrace(); }
				
			}
			
		}
		
		//
		// Ako je doslo dovde, onda se dogodila greska...
		//
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
		
	}
	
	/**
	 * Updates the field first, then persists the name under STATUS with commit(), which writes
	 * synchronously, so by the time the following broadcast goes out getStatus already returns the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(
				"quavonix.croatia.radio.ws.Radio28700.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			final SharedPreferences.Editor ed = prefs.edit();
			
			if (ed != null) {
				
				ed.putString(
						"STATUS",
						status.name());
				
				ed.commit();
				
			}
			
		}
		
	}
	
	/**
	 * These static checks read the persisted status through the given wrapper, so any component
	 * can poll them without holding the service.
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
		
	}
	
	static boolean isLoading(final ContextWrapper wrapper) {
		
		final PlaylistStatus localStatus =
				getStatus(wrapper);
		
		return (localStatus == PlaylistStatus.LOADING) ||
				(localStatus == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isSaving(final ContextWrapper wrapper) {
		
		final PlaylistStatus localStatus =
				getStatus(wrapper);
		
		return (localStatus == PlaylistStatus.SAVING) ||
				(localStatus == PlaylistStatus.EXPANDING);
		
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
	}
	
	/**
	 * Cancels unfinished work when the service is torn down; the store is left alone while the
	 * status is SAVING so a file being written is not cut short, while an unfinished expander is
	 * cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		
		//
		// Ugasiti ukupan posao [ako ima nesto od toga].
		//
		
		if (status != PlaylistStatus.SAVING) {
			
			if (storage != null) {
				
				if (storage.isPending() || storage.isRunning()) {
					
					storage.state = TaskState.CANCELLED;
					
				}
				
			}
			
		}
		
		if (expander != null) {
			
			if (expander.isPending() || expander.isRunning()) {
				
				expander.cancel();
				
			}
			
		}
		
		super.onDestroy();
		
	}
	
	/**
	 * Dispatches on the intent action; a null intent or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		//
		// Iskljucivo izvrsavati u pozadini [a nikako u GUI-u].
		//
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if ("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.action.LOAD".equals(action)) {
				
				//
				// Ucitati playlistu predana u datoteci...
				//
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename =
						intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
				
				// When the extra is absent the max age is 24*60*60*1000 = 86,400,000 ms, one day;
				// the product fits in an int before it widens to long.
				final long maxAgeMillis =
						intent.getLongExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				
				// A missing or empty filename fails at once with ERROR_LOADING and an error
				// broadcast, without creating a store.
				if (filename == null || "".equals(filename)) {
					
					//
					// Greska pri osvjezavanju playliste...
					//
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
				} else {
					
					//
					// Osvjezavanje playliste...
					//
					
					final Playlist playlist =
							loadPlaylist(
									filename,
									maxAgeMillis);
					
					// Checked after the load, so a cancel that arrives while reading wins over any
					// result: the loaded playlist is dropped and CANCELLED_LOADING is reported.
					if (cancelled ||
							(storage != null && storage.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						
						//
						// Posao je ugasen [prije nego je zavrsio].
						//
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
						
					} else {
						
						// Null here can mean stale, missing, unreadable or a failed store; the
						// STATUS extra passes on whichever status loadPlaylist left.
						if (playlist == null) {
							
							//
							// Playlista nije ucitana...
							//
							
							final Intent i = new Intent();
							
							i.setAction("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							i.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
							
							i.putExtra(
									"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
									filename);
							
							sendBroadcast(i);
							
						} else {
							
							//
							// Playlista je uspjesno ucitana...
							//
							
							if (playlist != null) {
								
								final Intent i = new Intent();
								
								i.setAction("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before the broadcast is sent, so a receiver reacting to
								// PLAYLIST_LOADED finds the new playlist through
								// getCurrentPlaylist.
								currentPlaylist = playlist; // OVO VAZNO!!!
								
								i.putExtra(
										"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
										filename);
								
								sendBroadcast(i);
								
							}
							
						}
						
					}
					
				}
				
			} else if ("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.action.EXPAND".equals(action)) {
				
				//
				// Prosiriti ucitanu playlistu na listu za snimanje
				// u datoteku potrebnih [minimum] podataka.
				//
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local so a concurrent setCurrentPlaylist cannot change which
				// playlist is expanded midway.
				final Playlist playlist = currentPlaylist; // OVO VAZNO!!!
				
				if (playlist == null) {
					
					//
					// PlaylistExpander NE moze izaci na kraj bez Playliste!!!
					//
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
				} else {
				
					// Captured up front so the error broadcasts below still carry the source
					// playlist's id.
					final String playlistId = playlist.getId();
					
					//
					// Provjeriti i uzeti potrebne stvari iz Intent-a...
					//
					
					final int filesArrayResId = 
							intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
					
					// Each missing resource-id extra defaults to 0, which is never a valid
					// resource id, so getStringArray below throws Resources.NotFoundException for
					// it.
					final int titlesArrayResId = 
							intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
					
					final int descriptionsArrayResId = 
							intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					
					final int trackTypesArrayResId = 
							intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename =
							intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
					
					// True only for a non-empty filename together with the SAVE_AFTER_EXPANDING
					// extra set to true; the leading false has no effect, since && binds tighter
					// than ||.
					final boolean savePlaylistAfterExpanding =
						false ||
						(!"".equals(filename)) &&
						intent.getBooleanExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					//
					// Ispitati da nije vec stigao zahtjev za prekid/ukidanje posla...
					//
					
					Playlist expandedPlaylist;
					
					// A CANCEL that arrived before this point stops the job here, reporting
					// CANCELLED_EXPANDING and returning before any expander is created.
					if (cancelled) {
						
						//
						// Posao je poceo ali je "iznutra" dobio zahtjev za prekid...
						//
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						expandedPlaylist = null;
						
						broadcastError(null, playlist.getId());
						
						return;
					} else {
						
						if (playlist == null) {
							
							//
							// PlaylistExpander NE moze izaci na kraj bez Playliste!!!
							//
							
							expandedPlaylist = null;
							
						} else {
							
							final Resources rsrc = getResources();
							
							if (rsrc == null) {
								
								//
								// PlaylistExpander NE moze izaci na kraj bez Resources!!!
								//
								
								expandedPlaylist = null;
								
							} else {
							
								// Assigned to the field before any work so onStartCommand can
								// cancel it while build() runs.
								expander =
										new PlaylistExpander(
												playlist.getId(),
												playlist.getName());
								
								if (expander == null) {
									
									expandedPlaylist = null;
									
								} else {
								
									// Image, category, description and tags carry over from the
									// loaded playlist; the tracks come from these four arrays,
									// passed to addTracks together.
									final String[] filesArray =
											rsrc.getStringArray(filesArrayResId);
									
									final String[] titlesArray =
											rsrc.getStringArray(titlesArrayResId);
									
									final String[] descriptionsArray =
											rsrc.getStringArray(descriptionsArrayResId);
									
									final String[] trackTypesArray =
											rsrc.getStringArray(trackTypesArrayResId);
									
									//
									// Napokon, prosiriti playlistu...
									//
									
									expandedPlaylist =
											expander.withImage(playlist.getImage()).withCategory(playlist.getCategory()).withDescription(playlist.getDescription()).withTags(playlist.getTags())
											.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
											.build();
									
								}
								
							}
							
						}
						
					}
					
					// Checked after build() returns, so a cancel during expansion discards the
					// result even when build succeeded.
					if (expander != null && expander.isCancelled()) {
						
						//
						// Posao je ugasen [prije/za vrijeme da je zavrsio].
						//
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError((String) null, playlistId);
						
					} else {
					
						if (expandedPlaylist == null) {
							
							//
							// Ucitana playlista nije dobro prosirena...
							//
							
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError((String) null, playlistId);
							
						} else {
							
							//
							// Ucitana playlista je uspjesno prosirena...
							//
							
							setStatus(PlaylistStatus.EXPANDED);
							
							if (expandedPlaylist != null) {
								
								final Intent i = new Intent();
								
								i.setAction("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Replaced before broadcasting so receivers of PLAYLIST_EXPANDED
								// see the expanded playlist as current and a later SAVE writes it.
								currentPlaylist = expandedPlaylist; // OVO VAZNO!!!
								
								i.putExtra(
										"quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.getId());
								
								sendBroadcast(i);
								
							}
							
							// Runs after the EXPANDED broadcast, so receivers get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error, and the
							// status moves on from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING.
							if (savePlaylistAfterExpanding) {

								//
								// Zelja je da Playlista bude snimljena u jednu cijelinu
								// zajedno s njenim dijelovima...
								//
								
								savePlaylist(expandedPlaylist, filename);
								
							}
							
						}
						
					}
					
				}
				
			} else if ("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.action.SAVE".equals(action)) {
				
				//
				// Snimiti playlistu predanu u datoteku...
				//
				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever LOAD or EXPAND last made current; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist; // OVO VAZNO!!!
				
				final String filename =
						intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
					
				savePlaylist(playlist, filename);
				
			} else if ("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.action.CANCEL".equals(action)) {
				
				//
				// Prekini PlaylistManager...
				//
				
				; // Ovo je obradeno u "onStartCommand"...
				
			}
			
		}
		
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which is why CANCEL is handled here: in
	 * onHandleIntent it would wait behind the job it should stop. The intent is still passed to
	 * the superclass, which queues it, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(
			final Intent intent,
			final int flags,
			final int startId) {
		
		//
		// Obraditi eventualni Intent za istoimeni prekid/ukidanje posla...
		//
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if ("quavonix.croatia.radio.ws.Radio28700.PlaylistManager.action.CANCEL".equals(action)) {
				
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
