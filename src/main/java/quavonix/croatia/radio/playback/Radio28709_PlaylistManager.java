/*
 * Accepts playlist save, load and expand requests as intents and processes them sequentially on
 * the IntentService worker thread, reporting every result through a broadcast. A static field
 * holds the active playlist: SAVE persists it, LOAD swaps in the one read from a file, and EXPAND
 * replaces it with a version built from string-array resources. Progress is kept in a status field
 * and in a private preferences file, which the static query methods read so other components can
 * check on the work. CANCEL intents are handled early in onStartCommand on the main thread,
 * raising flags that the worker inspects around each step.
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

public class Radio28709_PlaylistManager extends IntentService {

    /**
     * Shared by all instances in the process and kept after the service stops; LOAD and EXPAND
     * overwrite it on success, SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile since the worker thread writes them and the main thread reads them in
     * onStartCommand and onDestroy to stop work.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander expander;
    /**
     * Only a CANCEL intent sets this; LOAD and EXPAND consult it around their work.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent setStatus value, letting broadcasts report it without a preferences
     * read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Radio28709_PlaylistManager() {
        super("Radio28709_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gives UNKNOWN if nothing has been stored; if the stored text names no PlaylistStatus
     * constant, valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref =
                cw.getSharedPreferences("quavonix.croatia.radio.ws.Radio28709.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(sharedPref.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * EXPANDING is stored when an EXPAND request begins and overwritten by its outcome, so this is
     * true only during that span.
     */
    static boolean isExpanding(ContextWrapper cw) {
        boolean ret = false;
        PlaylistStatus status = readStatus(cw);
        if (status != null) {
            ret = (status == PlaylistStatus.EXPANDING);
        }
        return ret;
    }

    /**
     * Reports whether a LOAD or EXPAND request has started but not yet stored its outcome.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        boolean ret = false;
        PlaylistStatus status = readStatus(cw);
        if (status != null) {
            ret = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        }
        return ret;
    }

    /**
     * Covers SAVE requests and the save that may follow an expansion, since savePlaylist itself
     * also stores SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        boolean ret = false;
        PlaylistStatus status = readStatus(cw);
        if (status != null) {
            ret = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        }
        return ret;
    }

    /**
     * The field is set before the preferences so that broadcastError, called next, reports the new
     * status; commit writes synchronously, so readStatus sees it right away.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref =
                this.getSharedPreferences("quavonix.croatia.radio.ws.Radio28709.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * While SAVING, the store is not marked cancelled so a save in progress can finish; any
     * pending or running expander is cancelled regardless of status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = TaskState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Accepts the file only if its timestamp falls within maxAgeMillis before the time taken at
     * the start. For example, with maxAgeMillis 86400000, a timestamp 7200000 earlier gives age
     * 7200000 and FRESH with the playlist; 100000000 earlier, or a future timestamp giving
     * negative age, gives STALE and null. A cancelled or failed store also returns null without
     * changing the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist ret = null;
        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {
                // Read before loading so the time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long age = now - playlistStore.timestamp;
                    // a non-positive maximum age accepts any saved playlist
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        ret = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException extends IOException, so its catch must come first; a
                // missing file then yields NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Saves a playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // If the playlist is null or the filename is null or empty, nothing is written and the
        // method ends with ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                // Only a normal return from save reaches here; the early return stops the error
                // handling below from running on success.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Puts the status field into the STATUS extra, so the outcome status has to be set before
     * calling; filename and playlist ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Handled on the main thread ahead of the worker queue, so CANCEL can stop a request that
     * onHandleIntent is currently running. Afterwards the intent still goes to the superclass and
     * is queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Chooses a branch by action; a null intent or an unknown action is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean doSave = false;
        if (intent != null) {
            final String action = intent.getAction();
            if ("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                // Default maximum age is 86400000 milliseconds, one day; passing zero or less
                // disables the age check.
                final long maxAgeMillis = intent.getLongExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation may happen while loadPlaylist runs, so the flag and the store
                    // and expander states are all checked afterwards; any of them makes the result
                    // CANCELLED_LOADING.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent loaded = new Intent();
                                loaded.setAction("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before broadcasting so a receiver calling
                                // getCurrentPlaylist finds the newly loaded playlist.
                                currentPlaylist = loadedPlaylist;
                                loaded.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loaded);
                            }
                        } else {
                            // A null result comes from STALE, NOT_FOUND, ERROR_LOADING, or a
                            // failed store that kept LOADING; receivers distinguish these by the
                            // STATUS extra.
                            Intent loaded = new Intent();
                            loaded.setAction("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            loaded.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
                            loaded.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loaded);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.getId();
                    // Missing resource ID extras come through as 0.
                    final int filesResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                    // Because "".equals(null) is false, a null filename with the flag set still
                    // turns saving on, and savePlaylist then ends in ERROR_SAVING.
                    doSave = !"".equals(filename) &&
                            intent.getBooleanExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // This single pre-build check exits immediately with CANCELLED_EXPANDING, so
                    // no expansion or save happens.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if (expander != null) {
                                final String[] filesArray = res.getStringArray(filesResId);
                                final String[] titlesArray = res.getStringArray(titlesResId);
                                final String[] descsArray = res.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                // Builds a playlist with the current one's ID and name, carrying
                                // over its description, category, image and tags, and adds tracks
                                // taken from the four arrays.
                                expandedPlaylist = expander.withDescription(playlist.getDescription())
                                        .withCategory(playlist.getCategory())
                                        .withImage(playlist.getImage())
                                        .withTags(playlist.getTags())
                                        .addTracks(filesArray, titlesArray, descsArray, trackTypesArray)
                                        .build();
                            }
                        }
                    }
                    // If the expander was cancelled while building, that takes precedence over
                    // whatever build returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Updated before broadcasting; since saving happens afterwards,
                            // PLAYLIST_EXPANDED goes out before PLAYLIST_SAVED or the save error.
                            currentPlaylist = expandedPlaylist;
                            loaded.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(loaded);
                        }
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Happens when getResources or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist means nothing to expand; neither filename nor playlist
                    // ID is attached to the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("quavonix.croatia.radio.ws.Radio28709.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

}
