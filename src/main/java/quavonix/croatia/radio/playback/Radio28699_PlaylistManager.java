/*
 * Runs playlist jobs for one station on a background worker. A load intent reads a cached playlist
 * file and checks its age. An expand intent rebuilds the current playlist with tracks from
 * string-array resources, and a save intent writes the current playlist to a file. Results go into
 * the class-wide currentPlaylist, each step's status is persisted to private shared preferences
 * for the static query helpers, and outcomes are broadcast under this manager's prefix. Cancel
 * intents are acted on in onStartCommand on the main thread, which sets flags and task states that
 * the worker checks.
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

public class Radio28699_PlaylistManager extends IntentService
{
	/**
	 * Prefix for actions, broadcasts and the shared-preferences file, so each station manager's
	 * intents and stored status stay apart.
	 */
	private static final String TPACKAGE = "quavonix.croatia.radio.ws.Radio28699.PlaylistManager";
	// extras share one prefix with the other playlist managers
	private static final String EPACKAGE = "quavonix.croatia.radio.ws.PlaylistManager";

	/**
	 * Handled by onHandleIntent, except CANCEL. The worker takes intents one at a time and would
	 * reach a cancel only after the running job, so onStartCommand acts on it instead.
	 */
	public static final String ACTION_LOAD = TPACKAGE + ".action.LOAD";
	public static final String ACTION_EXPAND = TPACKAGE + ".action.EXPAND";
	public static final String ACTION_SAVE = TPACKAGE + ".action.SAVE";
	public static final String ACTION_CANCEL = TPACKAGE + ".action.CANCEL";

	public static final String BROADCAST_ERROR = TPACKAGE + ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = TPACKAGE + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = TPACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = TPACKAGE + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = TPACKAGE + ".broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_STATUS = EPACKAGE + ".extra.STATUS";
	public static final String EXTRA_FILENAME = EPACKAGE + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EPACKAGE + ".extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EPACKAGE + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EPACKAGE + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EPACKAGE + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EPACKAGE + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EPACKAGE + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EPACKAGE + ".extra.MAX_AGE_MILLISECS";

	private static final int MILLISECONDS_IN_ONE_DAY = 24*60*60*1000;	

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStore playlistFile;
	private volatile PlaylistExpander expander;
	/**
	 * Static, so it is shared by every instance in the process and outlives the service. Load and
	 * expand replace it only on success.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Radio28699_PlaylistManager()
	{
		super("Radio28699_PlaylistManager");
	}	

	/**
	 * Tries to read the file '<code>cacheFilename</code>'. If the file does not exist
	 * or is more than <code>maxAgeMiliSeconds</code> old a <code>null</code> playlist
	 * is returned.
	 * @param cacheFilename
	 * @param maxAgeMiliSeconds
	 * @return <code>Playlist</code>
	 */
	private Playlist loadPlaylist(String cacheFilename, long maxAgeMiliSeconds)
	{
		// Returns a playlist only when the store loads, is neither cancelled nor failed, and the
		// data is not stale. Other paths return null and leave STALE, NOT_FOUND or ERROR_LOADING
		// behind, or keep the caller's LOADING if the store reports cancel or failure without
		// throwing.
		Playlist playlist = null;
		playlistFile = new PlaylistStore();
		if (playlistFile != null)
		{
			try
			{
				// The clock is read before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, cacheFilename);			// read the file
				if ((!playlistFile.isCancelled() && !(playlistFile.isFailed())))	// not cancelled and not failed
				{
					long age = now-playlistFile.timestamp;			// calculate age from 'now'
					// A max age of zero or less disables the check. With the default of 86,400,000
					// ms, a file stamped 90,000,000 ms before now is STALE. One stamped 1,000 ms
					// in the future has a negative age and is also STALE, and one stamped an hour
					// ago is FRESH.
					if ((maxAgeMiliSeconds > 0) && ((age < 0) || ((age) > maxAgeMiliSeconds)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistFile.getPlaylist(this);	// build the playlist from the store
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException fnf)
			{
				// FileNotFoundException extends IOException, so this catch must come first for a
				// missing cache to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Reads the last stored status, <code>UNKNOWN</code> if none was stored.
	 * @param context
	 * @return
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Static, so other components can check progress from any ContextWrapper, using the same
		// file and key that setStatus writes.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// read status
		SharedPreferences sp = context.getSharedPreferences(TPACKAGE, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				// The stored text must be a PlaylistStatus constant name; Enum.valueOf throws
				// IllegalArgumentException for any other string.
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Sends the status field as it stands at call time, so callers set the failure status first.
	 * Filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(i);
	}

	/**
	 * Assigns a new value to private '<code>currentPlaylist</code>' field.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves <code>playlist</code> into '<code>filename</code>' and broadcasts
	 * the result.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// first make sure we have playlist
		if (playlist != null)
		{
			if ((filename != null) && !("".equals(filename)))
			{
				// Set here as well because the expand path calls this method without first setting
				// SAVING.
				setStatus(PlaylistStatus.SAVING);

				// save playlist
				playlistFile = new PlaylistStore(playlist);

				if (playlistFile != null)
				{
					boolean done = false;

					try
					{
						playlistFile.save(this, filename);
						done = true;
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}

					if (done)
					{
						setStatus(PlaylistStatus.SAVED);

						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(intent);

						return;
					}
				}	
			}
		}

		// getting here means error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Remembers the <code>status</code> and stores it in the shared preferences.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// remember
		this.status = status;

		// store status
		SharedPreferences sp = getSharedPreferences(TPACKAGE, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();

			if (spe != null)
			{
				spe.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before the caller
				// broadcasts, and readStatus elsewhere sees it.
				spe.commit();
			}
		}
	}
	/**
	 * These helpers read the persisted status, not the field, so they need no service instance and
	 * report whatever was written last.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A store that is saving is left alone, so the file write is not marked cancelled during
		// shutdown. Pending or running load and expand tasks are cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null)
			{
				if (playlistFile.isPending() || playlistFile.isRunning())
				{
					playlistFile.state = TaskState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the IntentService worker thread, one intent at a time, so load, expand and save
		// never overlap within this service.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
			else
			{
				if (ACTION_LOAD.equals(action))
				{
					setStatus(PlaylistStatus.LOADING);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final long staleAfterMiliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_IN_ONE_DAY);

					if ((filename != null) && !("".equals(filename)))
					{
						Playlist playlist = loadPlaylist(filename, staleAfterMiliSeconds);

						// The cancel flag or a cancelled store turns any result into
						// CANCELLED_LOADING, even a successfully read playlist.
						if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled()))
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
						else
						{
							if (playlist != null)
							{
								if (playlist != null)
								{
									Intent i = new Intent();
									i.setAction(BROADCAST_PLAYLIST_LOADED);
									i.addCategory(Intent.CATEGORY_DEFAULT);
									// The static is set before sending, so a receiver calling
									// getCurrentPlaylist on this broadcast sees the new playlist.
									currentPlaylist = playlist;
									i.putExtra(EXTRA_FILENAME, filename);
									sendBroadcast(i);
								}
							}
							else
							{
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);

								// Carries the reason nothing was loaded: STALE, NOT_FOUND or
								// ERROR_LOADING from loadPlaylist, or LOADING if the store
								// reported failure without throwing.
								i.putExtra(EXTRA_STATUS, status.name());
								i.putExtra(EXTRA_FILENAME, filename);

								sendBroadcast(i);
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				}
				else if (ACTION_EXPAND.equals(action))
				{
					// Expansion builds on the current playlist from an earlier load, expand or
					// setCurrentPlaylist. Without one, it ends with ERROR_EXPANDING and no id.
					setStatus(PlaylistStatus.EXPANDING);

					Playlist playlist = null;
					Playlist PL = currentPlaylist;
					String playlistId = null;
					if (PL != null)
					{
						playlistId = PL.getId();
						// Each extra must name a string-array resource. The default 0 is not a
						// valid resource id, and getStringArray throws Resources.NotFoundException
						// for it.
						int filesUri = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesUri = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsUri = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesUri = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);

						boolean save = false;

						// An empty filename ignores the save flag. A missing filename still reads
						// it, and savePlaylist then rejects the null name with ERROR_SAVING.
						if (!"".equals(filename))
							save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						if (cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, PL.getId());
							return;
						}
						else if (PL != null)
						{
							Resources resources = getResources();

							if (resources != null)
							{
								expander = new PlaylistExpander(PL.getId(), PL.getName());
								if (expander != null)
								{
									String[] files = resources.getStringArray(filesUri);
									String[] titles = resources.getStringArray(titlesUri);
									String[] descriptions = resources.getStringArray(descriptionsUri);
									String[] mediaTypes = resources.getStringArray(trackTypesUri);
									playlist = expander.withDescription(PL.getDescription()).withImage(PL.getImage()).withCategory(PL.getCategory()).withTags(PL.getTags()).addTracks(files, titles, descriptions, mediaTypes).build();
								}
							}
						}

						// A cancel that reached the expander while it was building wins, and the
						// built playlist is not stored or broadcast.
						if ((expander != null) && expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
						else
						{
							if (playlist != null)
							{
								setStatus(PlaylistStatus.EXPANDED);

								if (playlist != null)
								{
									Intent i = new Intent();
									i.setAction(BROADCAST_PLAYLIST_EXPANDED);
									i.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = playlist;
									i.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
									sendBroadcast(i);
								}

								// save playlist if necessary
								if (save)
								{
									// Runs after the EXPANDED broadcast, so receivers may get
									// PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or ERROR. The
									// stored status ends as SAVED or ERROR_SAVING.
									savePlaylist(playlist, filename);
								}
							}
							else
							{
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				}
				else if (ACTION_SAVE.equals(action))
				{
					setStatus(PlaylistStatus.SAVING);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// save playlist
					savePlaylist(currentPlaylist, filename);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy. The cancel intent still goes to the superclass, is queued, and is
		// ignored by onHandleIntent.
		if(intent!=null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (playlistFile != null)
			{
				// cancel any loading/saving task
				playlistFile.state = TaskState.CANCELLED;
			}
			if (expander != null)
			{
				// cancel any expansion task
				expander.cancel();
			}
			
			// gracefully shut down
			stopSelf();
		}

		return super.onStartCommand(intent,flags,startId);
	}

}
