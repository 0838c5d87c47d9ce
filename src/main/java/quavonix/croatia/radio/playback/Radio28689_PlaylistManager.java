/*
 * Handles playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread,
 * while CANCEL is acted on as soon as it arrives. LOAD reads a stored playlist and keeps it only
 * if it is fresh. EXPAND copies the current playlist's details and adds tracks from four
 * string-array resources. SAVE writes the current playlist to a file. The static currentPlaylist
 * links these jobs, and each status change is committed to SharedPreferences under this class's
 * own name, so the static readStatus helpers can follow progress from outside. Results are
 * reported through broadcasts whose action names are specific to this class.
 */
package quavonix.croatia.radio.playback;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist Store and Expander
 *
 */
public class Radio28689_PlaylistManager extends IntentService {

    /**
     * Only onStartCommand sets this, on a CANCEL intent; LOAD and EXPAND read it. It is never
     * cleared here, so it stays true until this service instance ends.
     */
    private volatile boolean cancelled;

    /**
     * Keeps the last expander after its job finishes, so cancellation in onStartCommand or
     * onDestroy can still reach it, and LOAD treats a cancelled one as a cancelled load. It is
     * volatile because the main thread and the worker thread share it.
     */
    private volatile PlaylistExpander playlistExpander;

    /**
     * Each load or save creates a new store. The main-thread callbacks may set its state to
     * CANCELLED while the worker is still using it.
     */
    private volatile PlaylistStore playlistStore;

    /**
     * Shared across instances of this service and with setCurrentPlaylist callers; EXPAND reads it
     * as its source.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio28689_PlaylistManager() {
        super("Radio28689_PlaylistManager");
    }

    /**
     * Produces a playlist only for a successful and fresh load. Otherwise it returns null, with
     * status set to STALE, NOT_FOUND or ERROR_LOADING, or left as it was when the store ends up
     * cancelled or failed.
     */
    private Playlist loadPlaylist(String playlistName, long maxAge) {
        Playlist playlist = null;

        playlistStore = new PlaylistStore();

        if (playlistStore != null) {
            try {
                final long timeNow = System.currentTimeMillis();

                playlistStore.load(this, playlistName);

                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    return null;
                }

                // Example: with maxAge 3600000 and a stored timestamp 2 hours old, the age is
                // 7200000, so the status is STALE. A future timestamp makes the age negative and
                // also gives STALE. A maxAge of 0 or less accepts any age.
                long ageInMillisecs = timeNow - playlistStore.timestamp;
                if (maxAge > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistStore.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value; otherwise it turns the stored name back
     * into the enum constant. Mode 0 is Context.MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences("quavonix.croatia.radio.ws.Radio28689.PlaylistManager", 0);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The STATUS extra comes from the status field, which each caller updates right before
     * calling. FILENAME and PLAYLIST_ID are present only when the matching argument is non-null.
     */
    private void broadcastError(String playlistName, String url) {
        final Intent broadcast = new Intent();
        broadcast.setAction("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
        if (playlistName != null) {
            broadcast.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", playlistName);
        }
        if (url != null) {
            broadcast.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", url);
        }
        sendBroadcast(broadcast);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename, then returns. A missing
     * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist hvpl, String filename) {
        if (hvpl != null && filename != null && filename.equals("") == false) {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new PlaylistStore(hvpl);

            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastSaved = new Intent();
                broadcastSaved.setAction("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastSaved.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastSaved);

                // The early return keeps the error status below from overwriting SAVED.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * The field is updated for this instance's broadcasts, and the preference is committed
     * synchronously so outside readers see each change.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences preferences = getSharedPreferences("quavonix.croatia.radio.ws.Radio28689.PlaylistManager", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A running save is not interrupted, because the store is marked CANCELLED only when the
     * status is not SAVING. A pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = TaskState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs each queued intent on the worker thread. The action decides the job; CANCEL matches a
     * branch with no work, and unknown actions are ignored.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) { // Gets data from the incoming Intent
            String action = workIntent.getAction();

            if ("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.action.LOAD".equals(action)) { // ACTION LOAD
                setStatus(PlaylistStatus.LOADING);

                String filename = workIntent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86400000 ms) when the caller gives no limit.
                long maxAge = workIntent.getLongExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && filename.equals("") == false) {

                    Playlist hp = loadPlaylist(filename, maxAge);

                    // Any sign of cancellation here, including an expander cancelled during an
                    // earlier EXPAND, gives CANCELLED_LOADING and an ERROR broadcast, even when a
                    // playlist was read.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) { // ACTION CANCELLED
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (hp != null) { // STORE SUCCESS
                        if (hp != null) {
                            Intent broadcastLoaded = new Intent();
                            broadcastLoaded.setAction("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before PLAYLIST_LOADED goes out, so
                            // listeners can fetch it at once.
                            currentPlaylist = hp;
                            broadcastLoaded.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastLoaded);
                        }
                    } else { // STORE ERROR
                        Intent broadcastNotLoaded = new Intent();
                        broadcastNotLoaded.setAction("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells listeners why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the store failed without an exception.
                        broadcastNotLoaded.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
                        broadcastNotLoaded.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastNotLoaded);
                    }
                } else { // STORE ERROR
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if ("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.action.EXPAND".equals(action)) { // ACTION EXPAND
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Resources resources = null;
                String[] filesArray = null;
                String[] titlesArray = null;
                String[] descriptionsArray = null;
                String[] trackTypesArray = null;

                String currentPlaylistURL = null;

                // EXPAND depends on an earlier LOAD, EXPAND or setCurrentPlaylist; with no source
                // it ends in ERROR_EXPANDING.
                Playlist sourcePlaylist = Radio28689_PlaylistManager.getCurrentPlaylist();

                if (sourcePlaylist != null) {
                    currentPlaylistURL = sourcePlaylist.getId();

                    int filesResId = workIntent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = workIntent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = workIntent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = workIntent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = workIntent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                    // A filename of "" turns saving off even when SAVE_AFTER_EXPANDING is true. A
                    // null filename does not, and the later save then fails with ERROR_SAVING.
                    boolean save = ("".equals(filename) == false && workIntent.getBooleanExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // An earlier CANCEL returns here before any resource array is read.
                    if (cancelled) { // ACTION CANCELLED
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, sourcePlaylist.getId());
                        return;
                    } else if (sourcePlaylist != null && (resources = getResources()) != null) {
                        playlistExpander = new PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getName());

                        if (playlistExpander != null) {
                            filesArray = resources.getStringArray(filesResId);
                            titlesArray = resources.getStringArray(titlesResId);
                            descriptionsArray = resources.getStringArray(descriptionsResId);
                            trackTypesArray = resources.getStringArray(trackTypesResId);

                            // The result keeps the source's id and name from the constructor, plus
                            // its image, category, tags and description, and its tracks come from
                            // the four arrays.
                            playlist = playlistExpander.withImage(sourcePlaylist.getImage())
                                    .withCategory(sourcePlaylist.getCategory())
                                    .withTags(sourcePlaylist.getTags())
                                    .withDescription(sourcePlaylist.getDescription())
                                    .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                    .build();
                        }
                    }

                    // The expander can be cancelled from the main thread during build, so this
                    // check comes first; a playlist built by a cancelled expander is dropped.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) { // EXPAND CANCELLED
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylistURL);
                    } else if (playlist != null) { // STORE PLAYLIST AFTER EXPANSION

                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastExpanded = new Intent();
                            broadcastExpanded.setAction("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as the current playlist
                            // before listeners are notified.
                            currentPlaylist = playlist;
                            broadcastExpanded.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcastExpanded);
                        }

                        // An optional save runs last and moves the status on from EXPANDED to
                        // SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else { // EXPANDER ERROR

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, currentPlaylistURL);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.action.SAVE".equals(action)) { // ACTION SAVE
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current when this job runs, so earlier LOAD or EXPAND
                // jobs in the queue decide what is written.
                Playlist playlist = Radio28689_PlaylistManager.getCurrentPlaylist();
                String filename = workIntent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("quavonix.croatia.radio.ws.Radio28689.PlaylistManager.action.CANCEL".equals(action)) { // ACTION CANCEL is handled in onStartCommand

            }
        }
    }

    /**
     * Called on the main thread for every incoming intent, so CANCEL can flag the service and
     * cancel the store and expander while a job is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "quavonix.croatia.radio.ws.Radio28689.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = TaskState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The superclass still queues this intent for onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
