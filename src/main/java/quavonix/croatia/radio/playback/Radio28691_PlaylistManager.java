/*
 * Serves playlist requests one intent at a time on the IntentService worker thread and answers
 * each with a broadcast. onHandleIntent chooses by action. LOAD reads a stored playlist via
 * loadPlaylist and accepts it only within an age limit. EXPAND builds a larger playlist from the
 * static currentPlaylist plus string-array resources, and SAVE writes currentPlaylist via
 * savePlaylist. Each status change goes to a field and to SharedPreferences, which is what the
 * static query methods read. CANCEL is handled in onStartCommand on the main thread, so it can
 * reach a task that is still running.
 */
package quavonix.croatia.radio.playback;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p/>
 * An {@link android.app.IntentService} subclass for loading, expanding
 * and saving the playlist and reporting the results
 * through broadcasts
 *
 */
public class Radio28691_PlaylistManager extends IntentService {
    // broadcasts
    private static final String BROADCAST_PLAYLIST_EXPANDED = "quavonix.croatia.radio.ws.Radio28691.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "quavonix.croatia.radio.ws.Radio28691.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "quavonix.croatia.radio.ws.Radio28691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "quavonix.croatia.radio.ws.Radio28691.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "quavonix.croatia.radio.ws.Radio28691.PlaylistManager.broadcast.ERROR";

    // insents and their extras
    private static final String ACTION_LOAD = "quavonix.croatia.radio.ws.Radio28691.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "quavonix.croatia.radio.ws.Radio28691.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "quavonix.croatia.radio.ws.Radio28691.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "quavonix.croatia.radio.ws.Radio28691.PlaylistManager.action.SAVE";

    /**
     * The extra keys have no class-specific segment, unlike the action and broadcast names;
     * EXTRA_FILENAME appears in both requests and responses.
     */
    private static final String EXTRA_FILENAME = "quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less accepts any age; when the extra is absent, LOAD uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When true and a non-empty filename is present, EXPAND saves the expanded playlist to that
     * file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS";


    /**
     * Name of the private SharedPreferences file whose PREF_KEY_STATUS entry holds the persisted
     * status.
     */
    private static final String PREF_KEY = "quavonix.croatia.radio.ws.Radio28691.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Static, so the playlist survives between intents and is what EXPAND, SAVE and the accessors
     * below use.
     */
    private static Playlist currentPlaylist;


    // status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
     * is never cleared, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;


    // tasks
    private volatile PlaylistStore storage;
    /**
     * Kept in fields so that onStartCommand and onDestroy can reach the task in progress and
     * cancel it.
     */
    private volatile PlaylistExpander expander;


    public Radio28691_PlaylistManager() {
        super("Radio28691_PlaylistManager");
    }

    /**
     * Works from any component because it reads the persisted status; EXPANDING counts as loading
     * as well.
     */
    static boolean isBusyLoading(ContextWrapper that) {
        PlaylistStatus status = readStatus(that);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING is included because an EXPAND request calls savePlaylist at the end when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isBusySaving(ContextWrapper that) {
        PlaylistStatus status = readStatus(that);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper that) {
        return readStatus(that) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gives UNKNOWN when no status has been stored; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper that) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = that
                .getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

        if (pref != null && pref.contains(PREF_KEY_STATUS)) {
            String state = pref.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(state);
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // cancel pending or running tasks, unless a save is in progress
        if (status != PlaylistStatus.SAVING && storage != null) {
            // The store has no cancel method here; its state field is set directly instead.
            if (storage.isPending() || storage.isRunning()) {
                storage.state = TaskState.CANCELLED;
            }
        }

        // Unlike the store, the expander is cancelled regardless of status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so requests to this instance
     * never overlap; a null intent does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) { // load playlist
                // Persisted first so that isBusyLoading reports true while the blocking read runs.
                setStatus(PlaylistStatus.LOADING);

                final String fn = intent.getStringExtra(EXTRA_FILENAME);
                // The default, AlarmManager.INTERVAL_DAY, is 86,400,000 ms.
                long maxAge = intent
                        .getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS, // zero or less for any age
                                AlarmManager.INTERVAL_DAY); // by default load playlist
                // that is no older than a day

                // load in a blocking operation
                if (fn != null && !"".equals(fn)) {
                    // Blocks for the whole read; status then holds whatever loadPlaylist set.
                    Playlist playlist = loadPlaylist(fn, maxAge);

                    // A CANCEL during the read may set any of these three signals, and each one
                    // overrides the result.
                    if (!cancelled
                            && (storage == null || !storage.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent responde = new Intent();
                                responde.setAction(BROADCAST_PLAYLIST_LOADED);
                                responde.addCategory(Intent.CATEGORY_DEFAULT);

                                // Only a loaded, uncancelled playlist replaces the shared one.
                                currentPlaylist = playlist;
                                responde.putExtra(EXTRA_FILENAME, fn);

                                sendBroadcast(responde);
                            }
                        } else {
                            // Reports a null result with the status from loadPlaylist. For
                            // example, STALE when the file is two days old and the one-day default
                            // applies, or NOT_FOUND when the file is missing.
                            Intent responde = new Intent();
                            responde.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            responde.addCategory(Intent.CATEGORY_DEFAULT);
                            responde.putExtra(EXTRA_STATUS, status.name());
                            responde.putExtra(EXTRA_FILENAME, fn);
                            sendBroadcast(responde);
                        }
                    } else { // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fn, null);
                    }
                } else {
                    // A null or empty filename is rejected before any file is touched.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fn, null);
                }
            } else if (ACTION_EXPAND.equals(action)) { // expand previously loaded playlist
                // Set before the null check, so isExpanding reports true briefly even when nothing
                // is loaded.
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the shared playlist once, so the whole request works on one instance.
                Playlist lastPlylst = currentPlaylist;

                if (lastPlylst != null) {
                    String curr_playlist_id = lastPlylst.getId();
                    // Each id extra defaults to 0, which names no resource, so getStringArray
                    // below throws Resources.NotFoundException unless all four ids are supplied.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fn = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because only the empty string is excluded;
                    // savePlaylist then reports ERROR_SAVING for it.
                    boolean updateLoadFile = !"".equals(fn) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedResult = null;

                    // Returning here avoids the result block below, which would send another
                    // error.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlylst.getId());

                        expandedResult = null;
                        return;
                    } else if (lastPlylst != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // Assigned to the field before the resources are read so that a CANCEL
                            // can reach it during the build.
                            expander = new PlaylistExpander(lastPlylst.getId(), lastPlylst.getName());

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);

                                // Id and name come through the constructor, and image, tags,
                                // description and category are copied from the loaded playlist.
                                // The arrays are passed as files, titles, descriptions, track
                                // types.
                                expandedResult = expander
                                        .withImage(lastPlylst.getImage())
                                        .withTags(lastPlylst.getTags())
                                        .withDescription(lastPlylst.getDescription())
                                        .withCategory(lastPlylst.getCategory())
                                        .addTracks(files,
                                                titles,
                                                descriptions,
                                                trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes priority over the result, so even a built playlist is
                    // reported as CANCELLED_EXPANDING when the expander was cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curr_playlist_id);
                    } else if (expandedResult != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedResult != null) {
                            Intent responde = new Intent();
                            responde.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            responde.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist becomes the shared one, which later SAVE and
                            // EXPAND requests use.
                            currentPlaylist = expandedResult;
                            responde.putExtra(EXTRA_PLAYLIST_ID, expandedResult.getId());

                            sendBroadcast(responde);
                        }

                        // Runs after the EXPANDED broadcast, so the save result or save error
                        // follows it.
                        if (updateLoadFile) { // save the expanded playlist
                            savePlaylist(expandedResult, fn);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, curr_playlist_id);
                    }
                } else {
                    // No playlist is loaded, so the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist replaces this with ERROR_SAVING when the shared playlist is null or
                // the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Sets the field and persists the name with commit, which is synchronous, so any readStatus
     * call after this returns sees the change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREF_KEY,
                Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();

            if (edit != null) {
                edit.putString(PREF_KEY_STATUS,
                        status.name());
                edit.commit();
            }
        }
    }

    /**
     * Called on the main thread as each intent arrives, before the worker reaches it, so a CANCEL
     * acts while a LOAD or EXPAND is blocking; super still queues the CANCEL, which onHandleIntent
     * then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (storage != null) {
                storage.state = TaskState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop; onDestroy then cancels any store or expander still pending
            // or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Yields the stored playlist only when the store neither cancelled nor failed and the playlist
     * is within maxAge. Otherwise it yields null, with status STALE, NOT_FOUND or ERROR_LOADING,
     * or still LOADING when the store reports cancelled or failed.
     */
    private Playlist loadPlaylist(final String fn, long maxAge) {
        Playlist playlist = null;
        storage = new PlaylistStore();

        if (storage != null) {
            try {
                // try to load save playlist
                long now = System.currentTimeMillis();
                // The clock was read before this call, so read time is not counted in the age.
                storage.load(this, fn);

                if (!storage.isCancelled() && !storage.isFailed()) {
                    // For example, a playlist saved 90,000,000 ms ago under the default 86,400,000
                    // ms limit is STALE. A future timestamp gives a negative age, which is also
                    // STALE whenever maxAge is positive.
                    long age = now - storage.timestamp;

                    // if a time limit is set and the playlist age is invalid or exceeds it, set status to "STALE"
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This handler must precede the IOException handler because FileNotFoundException
                // is a subclass of it; a missing file is reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING and an
     * error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String fn) {
        if (playlist != null && fn != null && !"".equals(fn)) {
            setStatus(PlaylistStatus.SAVING);

            // Storing the new store in the field lets onDestroy see it, and the SAVING status set
            // above keeps onDestroy from cancelling it.
            storage = new PlaylistStore(playlist);

            if (storage == null) {
                return;
            }

            try {
                storage.save(this, fn);
                setStatus(PlaylistStatus.SAVED);
                Intent responde = new Intent();
                responde.setAction(BROADCAST_PLAYLIST_SAVED);
                responde.addCategory(Intent.CATEGORY_DEFAULT);

                responde.putExtra(EXTRA_FILENAME, fn);

                sendBroadcast(responde);
                // This return skips the error tail, which all other paths reach.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fn, null);
    }

    /**
     * Uses the instance's current status, so callers set the status first; the filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(error);
    }
}
