/*
 * An IntentService that handles LOAD, EXPAND and SAVE requests for one shared playlist, one at a
 * time on its worker thread, and reports every outcome by broadcast. The playlist lives in a
 * static field: LOAD reads it from a file through PlaylistStore, EXPAND rebuilds it with tracks
 * from four string-array resources through PlaylistExpander, and SAVE writes it to a file. EXPAND
 * and SAVE therefore depend on an earlier successful LOAD or a call to setCurrentPlaylist. Each
 * status change is also written under "STATUS" in a private SharedPreferences file, so the static
 * query helpers work from any ContextWrapper without a service instance. CANCEL is caught in
 * onStartCommand before it is queued, so it can flag the task the worker is running.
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
public class Radio28684_PlaylistManager extends IntentService {

    /**
     * Holds the store from the latest load or save; each call replaces it, so onDestroy and
     * onStartCommand can reach only the newest file task. It is volatile because the main thread
     * reads it while the worker thread writes it.
     */
    private volatile PlaylistStore playlistStore;
    /**
     * Holds the expander from the latest EXPAND and keeps it afterwards, so a later LOAD's
     * cancellation check still sees whether that expander was cancelled.
     */
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set on the main thread by CANCEL and read by the worker between steps; nothing in this class
     * clears it, so it affects every later LOAD or EXPAND this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; broadcastError reads it for the STATUS extra, and
     * onDestroy checks it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so every instance and every package caller of getCurrentPlaylist and
     * setCurrentPlaylist share the same playlist.
     */
    private static Playlist currentPlaylist;

    public Radio28684_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Radio28684_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        // Returns the playlist stored by the last successful LOAD or EXPAND, or by
        // setCurrentPlaylist; null before any of these.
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
                // The clock is read before loading, so the time spent reading the file does not
                // count toward its age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or failed load returns null and sets no status here, so the caller's
                // LOADING status stays; the caller checks the store again to tell a cancel apart.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long fileAge = now - playlistStore.timestamp;
                    // With maxAge 86400000 (24 hours), a file written 25 hours ago gives fileAge
                    // 90000000, which is greater, so the status is STALE and null is returned. A
                    // negative age (timestamp in the future) is also stale, and a maxAge of 0 or
                    // less turns the check off.
                    if (maxAge > 0L && (fileAge < 0L || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus last stored in this class's preferences file, so it still
     * holds after the service is destroyed; UNKNOWN if none was ever stored. valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        String PLAYLISTMANAGER_PREFS = "quavonix.croatia.radio.ws.Radio28684.PlaylistManager";
        SharedPreferences sp = context.getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastError(String filename, String playlistId) {
        // Callers set the status first, because the STATUS extra carries the current field; a null
        // filename or playlist id is simply left out of the intent.
        Intent intent = new Intent();
        intent.setAction("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist for all callers; the worker calls it only after a
        // successful load or expansion.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once, without creating a store, and
        // reports ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // SAVING is set here too, because EXPAND calls this method right after EXPANDED; it
            // also tells onDestroy not to cancel the store.
            setStatus(PlaylistStatus.SAVING);
            boolean saved = false;
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    // Reached only if save returned without throwing; otherwise saved stays false
                    // and the check below reports ERROR_SAVING with an ERROR broadcast.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * Updates both the field and the shared preferences file. commit writes synchronously, so by
     * the time this returns, getStatus from another component sees the new value. It blocks the
     * worker thread, not the main thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        String PREFS = "quavonix.croatia.radio.ws.Radio28684.PlaylistManager";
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
     * These helpers read only the stored status. Since nothing here writes a status when the
     * service stops mid-task, a value such as LOADING stays stored until the next setStatus.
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
     * Runs on the main thread while the worker may still be inside load, save or build; it only
     * marks the tasks as cancelled, and stopping depends on those tasks checking their state.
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
     * IntentService calls this on its worker thread, one intent at a time, so LOAD, EXPAND and
     * SAVE never overlap within an instance. Unknown actions and a null intent do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // --------
            // Load: load playlist from file without expanding it
            // --------
            if ("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding turns
                // true as soon as the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                // A caller can pass 0 or a negative value to accept a file of any age.
                final long maxAge = intent.getLongExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 24 hours by default
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a loaded playlist. It can come from the CANCEL flag,
                    // the store, or an expander left over from an earlier EXPAND. The result is
                    // discarded and the shared playlist is not changed.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result means STALE, NOT_FOUND, ERROR_LOADING, or a failed store
                        // that left LOADING; the STATUS extra tells receivers which one.
                        if (playlist == null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", this.status.name());
                            intent2.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent2);
                        } else {
                            // Successful loading: broadcast filename.
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared playlist is replaced before the broadcast, so
                                // receivers can read it at once with getCurrentPlaylist.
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
            else if ("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever playlist is currently shared. Without one, it ends in
                // ERROR_EXPANDING and an ERROR broadcast with no extras.
                Playlist playlist = getCurrentPlaylist();
                // The id is captured before the local variable is reassigned or cleared, so cancel
                // and error broadcasts still name the original playlist.
                String playlistId = playlist == null ? null : playlist.getId();
                if (playlist != null) {
                    // String array resource IDs for the files, titles, descriptions and track types
                    final int filesResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
                    // A missing resource-id extra leaves 0, and getStringArray rejects that with
                    // Resources.NotFoundException, which is not caught here and leaves the status
                    // at EXPANDING.
                    final int titlesResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename with SAVE_AFTER_EXPANDING true
                    // still sets the flag; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before building returns early, without creating an
                    // expander.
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

                                // The expander takes the id and name, and the chain copies the
                                // other metadata before adding the tracks from the four arrays.
                                playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getName());
                                if (playlistExpander != null) {
                                    String[] audioFiles = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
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

                    // Checked before success, so a cancel during build reports CANCELLED_EXPANDING
                    // even if build returned a playlist, and the shared playlist is not replaced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is set and broadcast before any save, so receivers see
                        // EXPANDED, then SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Successful expanding:
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            intent2.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(intent2);
                        }

                        // Save the expanded playlist if requested
                        if (saveAfterExpanding) {
                            // Saves the expanded playlist, which is now also the shared one.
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
            else if ("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before savePlaylist checks its input, so isSavingOrExpanding turns
                // true at once; with no shared playlist it becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            // --------
            // Cancel: handled in onStartCommand()
            // --------
            else if ("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.action.CANCEL".equals(action)) {
            }
        } // if (intent != null)
    } // onHandleIntent()

    /**
     * Runs on the main thread before IntentService queues the intent, so CANCEL can act while the
     * worker is busy. stopSelf leads to onDestroy, and the CANCEL intent is still passed to super,
     * where onHandleIntent treats it as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "quavonix.croatia.radio.ws.Radio28684.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) playlistStore.state = TaskState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

} // class
