/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. onHandleIntent dispatches on the action: LOAD reads a
 * file through loadPlaylist and a PlaylistStore, EXPAND rebuilds the static current playlist
 * through a PlaylistExpander fed from string-array resources, and SAVE writes the current playlist
 * through savePlaylist. Each step records its PlaylistStatus with setStatus, both in a field and
 * in private SharedPreferences, so the static readStatus helpers can check progress from any
 * component holding a ContextWrapper. A CANCEL intent is acted on in onStartCommand on the main
 * thread, which flags cancellation and cancels the active store and expander that the worker
 * checks afterwards.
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

public class Radio28682_PlaylistManager extends IntentService {
    /**
     * Store of the most recent load or save, replaced on each. It is read from the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStore fileStore;
    /**
     * Expander of the most recent EXPAND request. It stays set after that request finishes, so
     * later LOAD requests also consult its isCancelled().
     */
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared in this class, so once true
     * every later LOAD or EXPAND handled by this instance reports cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Last status passed to setStatus. broadcastError and the not-loaded broadcast send its name,
     * so it must be updated before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Preloaded/latest loaded/expanded/saved playlist
    private static Playlist currentPlaylist;

    public Radio28682_PlaylistManager() {
        // The name labels the worker thread that the IntentService creates.
        super("Radio28682_PlaylistManager");
    }

    // Returns the current playlist
    // Returns null if no playlist has been set yet
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when the load finishes neither cancelled nor failed and the
     * file is not older than age milliseconds; otherwise returns null and leaves the reason in the
     * status. An age of zero or less turns the age check off. Example: with age 86,400,000 and a
     * timestamp 90,000,000 ms before now, lastModAge exceeds age, so the status becomes STALE and
     * null is returned. A timestamp later than now gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String fileName, long age) {
        Playlist playlist = null;

        fileStore = new PlaylistStore();
        if (fileStore != null) {
            try {
                // Check lastModified date
                long now = System.currentTimeMillis();
                // now is taken before the load starts, so the age is measured from the moment of
                // the request.
                fileStore.load(this, fileName);
                // A cancelled or failed store sets no status here, so the status stays LOADING as
                // set by the caller and null is returned.
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    long lastModAge = now - fileStore.timestamp;
                    if (age > 0 && (lastModAge < 0 || lastModAge > age)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Reads the current status of the PlaylistManager from persistent storage.
    // Returns UNKNOWN if no status has been stored.
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The preferences name and STATUS key must match those written by setStatus. A stored
        // string that is not the name of a PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        PlaylistStatus st = PlaylistStatus.UNKNOWN;

        SharedPreferences pref =
                context.getSharedPreferences("quavonix.croatia.radio.ws.Radio28682.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            st = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return st;
    }

    /**
     * Sends ERROR with the current status name; the file name and playlist id are added only when
     * non-null, so receivers must treat both extras as optional. Callers set the status first so
     * the extra carries the failure reason.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent err = new Intent();
        err.setAction("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.broadcast.ERROR");
        err.addCategory(Intent.CATEGORY_DEFAULT);
        err.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            err.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            err.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(err);
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Writes pl to fileName through a new PlaylistStore and announces PLAYLIST_SAVED. A null
     * playlist, a null or empty name, or an IOException each end in ERROR_SAVING and an ERROR
     * broadcast carrying fileName.
     */
    private void savePlaylist(Playlist pl, String fileName) {
        boolean error = false;

        if (pl != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new PlaylistStore(pl);
            try {
                if (fileStore != null) {
                    fileStore.save(this, fileName);
                    // SAVED and its broadcast are reached only when save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    Intent loaded = new Intent();
                    loaded.setAction("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(loaded);
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        else {
            error = true;
        }

        if (error) {
            // An error has occurred
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * readStatus call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        SharedPreferences pref =
                getSharedPreferences("quavonix.croatia.radio.ws.Radio28682.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("STATUS", st.name());
                edit.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a reference to the service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus st = readStatus(cw);
        return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus st = readStatus(cw);
        return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left alone, so a save in progress at destruction
        // is not marked cancelled; a pending or running load is.
        if (status != PlaylistStatus.SAVING && fileStore != null &&
                (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = TaskState.CANCELLED;
        }
        // A pending or running expander is cancelled, so a later isCancelled() check treats its
        // result as cancelled.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Handles load, expand and save requests
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order; a null intent is
        // ignored.
        if (intent != null) {
            final String action = intent.getAction();

            // The status stays LOADING until loadPlaylist replaces it with FRESH, STALE, NOT_FOUND
            // or ERROR_LOADING.
            if ("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.action.LOAD".equals(action)) {
                // Load playlist from file
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is 86,400,000 ms, that is 24 hours.
                long maxAge = intent.getLongExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Don't keep loaded playlist if cancel was requested
                    if (cancelRequested || (fileStore != null && fileStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Cancellation wins over a successful read: the playlist just loaded is
                        // dropped, currentPlaylist keeps its old value, and ERROR is sent with
                        // status CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            // Send broadcast and keep playlist loaded
                            if (playlist != null ) {
                                Intent loaded = new Intent();
                                loaded.setAction("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes current before receivers hear of it,
                                // so getCurrentPlaylist returns it while PLAYLIST_LOADED is
                                // handled.
                                Radio28682_PlaylistManager.currentPlaylist = playlist;
                                loaded.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(loaded);
                            }
                        } else {
                            // Send broadcast of failed loading attempt
                            Intent failure = new Intent();
                            failure.setAction("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            failure.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                            // when the store reported failure.
                            failure.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
                            failure.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(failure);
                        }
                    }
                } else {
                    // A null or empty file name skips the load and reports ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand the current playlist from string array resources
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs an existing current playlist; without one it ends in
                // ERROR_EXPANDING with neither file name nor id.
                Playlist pl = getCurrentPlaylist();
                if (pl != null) {
                    // The id is kept because pl may be replaced or set to null below, and the
                    // error broadcasts still need it.
                    String playlistId = pl.getId();

                    // Each resource extra must name a string-array resource; the default 0 names
                    // none, and getStringArray then throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                    // save is false for an empty name. A missing name is null rather than empty,
                    // so save then follows the extra and savePlaylist reports ERROR_SAVING.
                    boolean save = ("".equals(fileName) ? false :
                                      intent.getBooleanExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelRequested) {
                        // A cancel received before expansion starts ends the request here without
                        // reading any resources.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.getId());
                        pl = null;
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Create an expander for the current playlist
                            expander = new PlaylistExpander(pl.getId(), pl.getName());
                            if (expander != null) {
                                // Get resources
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Now expand
                                pl = expander.withDescription(pl.getDescription())
                                        .withImage(pl.getImage())
                                        .withTags(pl.getTags())
                                        .withCategory(pl.getCategory())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                pl = null;
                            }
                        } else {
                            pl = null;
                        }
                    }

                    // Write back expanded playlist to file
                    // (only if requested to do so in intent)
                    if (expander != null && expander.isCancelled()) {
                        // The cancel check comes after build, so a cancel landing during expansion
                        // discards the result even though build completed.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Send broadcast and set expanded playlist as loaded
                        if (pl != null) {
                            Intent expanded = new Intent();
                            expanded.setAction("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before PLAYLIST_EXPANDED is
                            // sent.
                            Radio28682_PlaylistManager.currentPlaylist = pl;
                            expanded.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", pl.getId());
                            sendBroadcast(expanded);
                        }
                        if (save) {
                            // Saving follows the EXPANDED broadcast, so receivers learn of the
                            // expansion before the file is written; the status then moves to SAVED
                            // or ERROR_SAVING.
                            savePlaylist(pl, fileName);
                        }
                    } else { // Expanding in error state
                        // Reached when pl ended up null, as when getResources returned null or
                        // build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.action.SAVE".equals(action)) {
                // Save preloaded/expanded playlist to file
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever is current, so it must follow a LOAD, EXPAND or
                // setCurrentPlaylist; with no current playlist it reports ERROR_SAVING.
                final String fileName = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                Playlist pl = getCurrentPlaylist();
                savePlaylist(pl, fileName);
            } else if ("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier request is still running on the worker thread.
        if (intent != null && "quavonix.croatia.radio.ws.Radio28682.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Cancel any running load or expand
            cancelRequested = true;
            if (fileStore != null) {
                fileStore.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, and its onDestroy again cancels a pending or running
            // store or expander.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
