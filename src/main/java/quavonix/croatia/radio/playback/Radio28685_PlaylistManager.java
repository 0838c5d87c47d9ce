/*
 * An IntentService that runs playlist requests in order on its worker thread and broadcasts each
 * outcome. A static playlist field is shared by all callers: LOAD fills it from a file through
 * PlaylistStore, EXPAND replaces it with a version built by PlaylistExpander from four
 * string-array resources, and SAVE writes it to a file. EXPAND and SAVE need that field to be set
 * first. Each status change is written under "STATUS" in its own preferences file and uses its own
 * action names, so its progress and broadcasts stay separate from Radio28684_PlaylistManager's.
 * CANCEL is handled in onStartCommand, on the main thread, before it is queued.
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
 * {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate thread.
 */
public class Radio28685_PlaylistManager extends IntentService {

    /**
     * The latest load or save store, replaced on each call; volatile because the main thread reads
     * it to cancel while the worker thread assigns it.
     */
    private volatile PlaylistStore playlistStore;
    /**
     * Kept after EXPAND finishes, so a later LOAD still treats a cancelled expander as a
     * cancellation.
     */
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL, and never cleared in this class, so it affects every later LOAD or
     * EXPAND this instance runs.
     */
    private volatile boolean cancelled;

    /**
     * The STATUS extra of error broadcasts comes from this field, and onDestroy reads it to spare
     * a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so one playlist is shared by all instances and every package caller.
     */
    private static Playlist currentPlaylist;

    public Radio28685_PlaylistManager() {
        // Names the worker thread that IntentService creates.
        super("Radio28685_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        // Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Loads a playlist from the given file.
     *
     * @param filename Filename from which to load the playlist.
     * @param maxAge Maximum age (in milliseconds) since last file modification allowed before loaded playlist is deemed stale.
     * @return A new Playlist instance or null if it could not be loaded or is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new PlaylistStore();

        if (playlistStore != null) {
            try {
                // Sampled before reading the file, so the reading time does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // If the store was cancelled or failed, null is returned and the caller's LOADING
                // status is left unchanged.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long fileAge = now - playlistStore.timestamp;
                    // With maxAge 3600000 (one hour), a file saved 90 minutes ago gives fileAge
                    // 5400000, which is greater, so the result is STALE and null. A timestamp
                    // ahead of the clock gives a negative age and is also stale. A maxAge of 0 or
                    // less skips the check.
                    if (maxAge > 0L && (fileAge < 0L || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }

                    else {

                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                    }
                }

            } catch (FileNotFoundException e) {

                // Caught ahead of IOException, its superclass, so a missing file reports
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }
        return playlist;
    }

    /**
     * Works without a running service because it reads the last status stored by setStatus,
     * returning UNKNOWN if none was stored. valueOf throws IllegalArgumentException on a name that
     * is not a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        String PLAYLISTMANAGER_PREFS = "quavonix.croatia.radio.ws.Radio28685.PlaylistManager";
        SharedPreferences sp = context.getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;

    }

    /**
     * Sends the current status field, so every caller sets the status before calling; null
     * arguments are left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * Called by the worker only after a successful load or expansion; other package code may set a
     * playlist before EXPAND or SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Fails at once with ERROR_SAVING if the playlist is null or the filename is null or empty.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {

            // Repeated here because the EXPAND path calls this directly after EXPANDED; SAVING
            // also keeps onDestroy from cancelling the store.
            setStatus(PlaylistStatus.SAVING);

            boolean saved = false;
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    // Set only when save returned normally; an IOException leaves it false, so the
                    // check below reports ERROR_SAVING.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (!saved) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the preferences file in step. commit is synchronous, so other components
     * reading getStatus see the new value as soon as this returns; it runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        String PREFS = "quavonix.croatia.radio.ws.Radio28685.PlaylistManager";
        SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    /**
     * These helpers read the stored status only. A task that stops without another setStatus
     * leaves its in-progress value stored.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called on the main thread while the worker may still be running. It only marks the store and
     * expander as cancelled, so stopping depends on those tasks noticing.
     */
    @Override
    public void onDestroy() {

        // Cancel pending or running file tasks, unless a save is in progress
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = TaskState.CANCELLED;
        }

        // Cancel a pending or running expansion
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one queued intent at a time, so no two requests overlap in
     * an instance; a null intent or unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // --------
            // Load: load playlist from file without expanding it
            // --------
            if ("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports the request
                // at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                // Passing 0 or a negative value disables the staleness check in loadPlaylist.
                final long maxAge = intent.getLongExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 24 hours by default
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of three sources counts as a cancel, including a cancelled expander from
                    // an earlier EXPAND; the loaded playlist is then dropped and the shared one is
                    // kept.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else {
                        // Null here covers STALE, NOT_FOUND, ERROR_LOADING and a failed store that
                        // left LOADING; receivers tell them apart by the STATUS extra.
                        if (playlist == null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", this.status.name());
                            intent2.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent2);
                        }
                        else {
                            // Successful loading: broadcast filename.
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before broadcasting, so a receiver can fetch the new
                                // playlist at once.
                                setCurrentPlaylist(playlist);

                                intent2.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(intent2);
                            }
                        }
                    }
                }
            }   // Load
            // --------
            // Expand: build the full playlist from the string array resources
            // --------
            else if ("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is set before anything else, so isExpanding is true even if the
                // request then fails.
                setStatus(PlaylistStatus.EXPANDING);

                // Without a shared playlist, this request ends in ERROR_EXPANDING with an ERROR
                // broadcast that has no extras.
                Playlist playlist = getCurrentPlaylist();

                // Taken now because the local variable is replaced or cleared later, and error
                // broadcasts still need the original id.
                String playlistId = playlist == null ? null : playlist.getId();

                if (playlist != null) {

                    // String array resource IDs for the files, titles, descriptions and track types
                    final int filesResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
                    // Each missing extra gives id 0, which getStringArray rejects with
                    // Resources.NotFoundException; it is not caught here and the status stays
                    // EXPANDING.
                    final int titlesResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so the flag can be true;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Returns before creating an expander when cancel came first; the local null
                    // assignment has no effect outside this method.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.getId());
                        playlist = null;
                        return;
                    }

                    else {

                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {

                                // The id and name go to the constructor; the chain below copies
                                // description, image, category and tags before adding the tracks.
                                playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getName());
                                if (playlistExpander != null) {
                                    String[] audioFiles = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The built playlist replaces only the local variable; the
                                    // shared one changes only after the cancel check below.
                                    playlist =
                                            playlistExpander
                                                    .withDescription(playlist.getDescription())
                                                    .withImage(playlist.getImage())
                                                    .withCategory(playlist.getCategory())
                                                    .withTags(playlist.getTags())

                                                    .addTracks(audioFiles, titles, descriptions, trackTypes)
                                                    .build()
                                    ;
                                }
                                else {
                                    playlist = null;
                                }
                            }
                            else {
                                playlist = null;
                            }
                        }

                    }

                    // Checked before success, so a cancel during build wins even if build returned
                    // a playlist, and the shared playlist stays as it was.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                    else if (playlist != null) {
                        // Set and broadcast before any save, so receivers see EXPANDED before
                        // SAVING and the save result.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Successful expanding:
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced before the broadcast so receivers
                            // read the expanded one.
                            setCurrentPlaylist(playlist);

                            intent2.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

                            sendBroadcast(intent2);
                        }

                        // Save the expanded playlist if requested
                        if (saveAfterExpanding) {
                            // Writes the expanded playlist; errors are reported by savePlaylist
                            // with the filename but no playlist id.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }

                }
                else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } // Expand
            // --------
            // Save: write the current playlist to a file
            // --------
            else if ("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.action.SAVE".equals(action)) {
                // Set before savePlaylist validates, so isSavingOrExpanding is true at once; a
                // missing playlist or filename then turns it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();

                String filename = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
            // --------
            // Cancel: handled in onStartCommand()
            // --------
            else if ("quavonix.croatia.radio.ws.Radio28685.PlaylistManager.action.CANCEL".equals(action)) {
            }
        } // if (intent != null)
    } // onHandleIntent()

    /**
     * On the main thread, before IntentService queues the intent, so CANCEL reaches a task the
     * worker is running. stopSelf triggers onDestroy, and the CANCEL intent still goes to super
     * and is a no-op in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "quavonix.croatia.radio.ws.Radio28685.PlaylistManager.action.CANCEL".equals(intent.getAction())) {


            cancelled = true;

            if (playlistStore != null) playlistStore.state = TaskState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

} // class
