/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * picking the work from the intent's action, and reports each outcome as a broadcast whose action
 * carries the Radio28673 prefix. A loaded or expanded playlist becomes the static current
 * playlist, and a later SAVE or EXPAND works on whatever that holds, so both depend on an earlier
 * LOAD, EXPAND or setCurrentPlaylist call. Every status change goes both to a field and to a
 * private preferences file named for Radio28673, which the static status queries read from any
 * context. A CANCEL intent is handled in onStartCommand on the main thread, where it flags the
 * running store or expander and stops the service.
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
 * An {@link IntentService} subclass for managing {@link Playlist} objects.
 */
public class Radio28673_PlaylistManager extends IntentService
{
    /**
     * Hold the task in progress so that onStartCommand and onDestroy, which run on the main
     * thread, can cancel work that onHandleIntent is doing on the worker thread; volatile makes
     * each new assignment visible across those threads.
     */
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStore playlistStore;

    /**
     * Set only by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Last status written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name, so the specific status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by every instance and by callers of the static getter and setter; a successful LOAD
     * or EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Radio28673_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Creates the service; the class name is used to name the worker thread.
     */
    public Radio28673_PlaylistManager()
    {
        super(Radio28673_PlaylistManager.class.getSimpleName());
    }

    /**
     * Reads the persisted status rather than the field, so any component can ask without a service
     * instance; it reports what setStatus last wrote, not whether work is running right now.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean expanding = false;

        PlaylistStatus currentStatus = getStoredStatus(contextWrapper);
        if ((currentStatus == PlaylistStatus.EXPANDING))
        {
            expanding = true;
        }

        return expanding;
    }


    /**
     * LOADING and EXPANDING are the two states whose success replaces the current playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean loadingOrExpanding = false;

        // Get the current status.
        PlaylistStatus currentStatus = getStoredStatus(contextWrapper);
        if ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING))
        {
            loadingOrExpanding = true;
        }

        return loadingOrExpanding;
    }


    /**
     * EXPANDING is counted because an expand with SAVE_AFTER_EXPANDING set goes on to save inside
     * the same handler.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean savingOrExpanding = false;

        // Get the current status.
        PlaylistStatus currentStatus = getStoredStatus(contextWrapper);
        if ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING))
        {
            savingOrExpanding = true;
        }

        return savingOrExpanding;
    }


    /**
     * Returns the stored playlist only when the store reports neither cancel nor failure and the
     * file is fresh enough; in every other case it returns null and leaves the reason in the
     * status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMS)
    {
        Playlist playlist = null;

        playlistStore = new PlaylistStore();
        if (playlistStore != null)
        {
            try
            {
                // Taken before the read so that time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);

                // On cancel or failure without an exception, no status is set here, so the status
                // stays LOADING from onHandleIntent.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed())
                {
                    long fileAge = now - playlistStore.timestamp;
                    // A maxAgeMS of zero or less skips the check. With the default 86,400,000 ms,
                    // a file saved 2 hours ago has age 7,200,000 and is FRESH; one saved 30 hours
                    // ago has age 108,000,000 and is STALE; a timestamp later than now gives a
                    // negative age, which also counts as STALE.
                    if ((maxAgeMS <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMS)))
                    {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so its handler must come
                // first for a missing file to be told apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist under fileName and broadcasts PLAYLIST_SAVED; a null playlist, a null or
     * empty name, or a write that throws all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)

    {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new PlaylistStore(playlist);
            if (playlistStore != null)
            {
                try
                {
                    playlistStore.save(this, fileName);
                    // The status is committed before the broadcast, so a receiver that calls
                    // isSavingOrExpanding sees the save as finished.
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(savedIntent);

                    // Returning here is what keeps a successful save out of the error path below.
                    return;
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    // Fall through and set status to PlaylistStatus.ERROR_SAVING.
                }
            }
        }

        // A null fileName is simply left out of the error intent by broadcastError.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }


    /**
     * Sends the ERROR broadcast with the current status name, plus the file name and playlist id
     * only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            errorIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }


    /**
     * Uses commit, which writes synchronously, so the stored status is on disk before the caller
     * goes on to broadcast.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences sharedPreferences = this.getSharedPreferences("quavonix.croatia.radio.ws.Radio28673.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("quavonix.croatia.radio.ws.Radio28673.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    /**
     * Cancels the store unless a save is under way, so that a save in progress is not marked
     * cancelled; a pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy()
    {
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state = TaskState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action string; an
     * unknown action or a null intent does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.action.LOAD".equals(action))
            {
                // Written before reading, so status queries report LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);

                // Get the extras for the load operation.
                final String fileName = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                // A missing extra gives 86,400,000 ms; a caller can pass zero or less to accept a
                // file of any age.
                final long maxAge = intent.getLongExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) (1000 * 60 * 60 * 24)); // Default to 1 day.

                // A null or empty name never reaches the store and is reported as ERROR_LOADING.
                if ((fileName != null) && !"".equals(fileName))
                {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Checked after the load finishes, so a cancel that arrived during the read
                    // still wins over a playlist that was loaded.
                    if (this.cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Indicate the result.
                            if (playlist != null)
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast goes out, so a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(loadedIntent);
                            }
                        }
                        else
                        {
                            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING from
                            // loadPlaylist, or still LOADING when the store reported failure
                            // without throwing.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                }
                else
                {
                    // fileName may be null here, in which case the error intent carries no file
                    // name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }

            else if ("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.action.EXPAND".equals(action))
            {
                // Expands the current playlist with tracks from four string-array resources named
                // in the intent, and can then save the result.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.getId();

                    // Get the extras for the expand operation.
                    int filesResID = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
                    // A missing resource-ID extra leaves its ID at 0.
                    int titlesResID = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                    // A null file name passes this empty-string test, so SAVE_AFTER_EXPANDING with
                    // no FILENAME still tries to save, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = (!"".equals(fileName)) && intent.getBooleanExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // A CANCEL already received stops the work before any resources are read.
                    if (this.cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The new expander keeps the id and name and copies the description,
                            // image, category and tags before adding the tracks.
                            this.playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if (this.playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expandedPlaylist = this.playlistExpander
                                    .withDescription(playlist.getDescription())
                                    .withImage(playlist.getImage())
                                    .withCategory(playlist.getCategory())
                                    .withTags(playlist.getTags())
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // Catches a cancel that arrived while the expander was building; a cancelled
                    // expander is reported even if build returned a playlist.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Indicate the result.
                            if (expandedPlaylist != null)
                            {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so receivers see the expanded
                                // playlist through getCurrentPlaylist.
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                                sendBroadcast(expandedIntent);
                            }

                            // The save runs only after EXPANDED has been committed and broadcast,
                            // so the status then moves on to SAVING and SAVED or ERROR_SAVING.
                            if (saveAfter)
                            {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        }
                        else
                        {
                            // A null result from build is the only way to get here, and the id of
                            // the source playlist is sent.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is neither an id nor a file name to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if ("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.action.SAVE".equals(action))
            {
                // Set before validation; savePlaylist moves it to ERROR_SAVING when there is no
                // current playlist or no file name.
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");

                // Saves the static playlist as it stands when this intent is handled, which may
                // have been replaced by a LOAD or EXPAND queued earlier.
                savePlaylist(currentPlaylist, fileName);
            }

            else if ("quavonix.croatia.radio.ws.Radio28673.PlaylistManager.action.CANCEL".equals(action))
            {
                // Do nothing
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach
     * work that the worker thread is still doing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "quavonix.croatia.radio.ws.Radio28673.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Read by onHandleIntent between steps, so work that has not yet checked it ends as
            // cancelled.
            cancelRequested = true;

            if (playlistStore != null)
            {
                // The store is cancelled by setting its state directly; loadPlaylist and the LOAD
                // handler then see isCancelled.
                playlistStore.state = TaskState.CANCELLED;
            }

            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy once the system tears it down.
            stopSelf();
        }

        // Every intent, CANCEL included, is passed on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
