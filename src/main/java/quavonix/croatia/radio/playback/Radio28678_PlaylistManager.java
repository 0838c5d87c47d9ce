/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a stored playlist and rejects
 * it when it is too old, EXPAND builds a fuller playlist from the current one plus track data from
 * string-array resources, and SAVE writes the current playlist to a file. Requests run one at a
 * time in onHandleIntent, while CANCEL is caught earlier in onStartCommand on the main thread so
 * it can mark the running store or expander. Each step records a PlaylistStatus in a field and in
 * a private SharedPreferences file, which the static helpers read back. Results go out as
 * broadcasts, and a successful load or expansion replaces the static current playlist.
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
 * Load, expand and save playlists (class {@link Playlist})
 */
public class Radio28678_PlaylistManager extends IntentService {

    /**
     * Set by a CANCEL intent and never cleared, so afterwards every LOAD or EXPAND handled by this
     * instance reports a cancelled status. It is volatile because the main thread writes it while
     * the worker thread reads it.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and the not-loaded broadcast send this value's name, so it must be set before
     * they are called.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by every load or save and kept in a field so that onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile PlaylistStore playlistStore;
    /**
     * Remains after its expansion ends, so the cancellation test in LOAD can still see an expander
     * that was cancelled earlier.
     */
    private volatile PlaylistExpander expander;

    public Radio28678_PlaylistManager() {
        super("Radio28678_PlaylistManager");
        // Only the field starts as UNKNOWN. The stored preference keeps its old value until the
        // first setPlaylistStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    public void onCreate() {
        super.onCreate();
    }

    public void onDestroy() {
        // While status is SAVING the store is left alone, so a save in progress continues. A
        // pending or running expander is cancelled in every case.
        if ( status!=PlaylistStatus.SAVING ) {
            if ( (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning()) ) {
                playlistStore.state = TaskState.CANCELLED;
            }
        }
        if ( (expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The current Playlist, set when loaded or expanded
     */
    static private Playlist currentPlaylist;

    /**
     * Static, so the playlist outlives any one service instance and is shared with every caller in
     * the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Whether the playlist is currently loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the field, so callers need no running instance of
        // the service.
        PlaylistStatus status = readStatus(context);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the playlist is currently expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status==PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the playlist is currently saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }

    /**
     * @return the current PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when the preferences file has no STATUS key yet, for example before any
        // request has run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must equal the name used in setPlaylistStatus, or the status written there would not be
        // seen here.
        String prefsFileName = "quavonix.croatia.radio.ws.Radio28678.PlaylistManager";
        SharedPreferences preferences = context.getSharedPreferences(
                prefsFileName,Context.MODE_PRIVATE
        );
        if ( (preferences!=null) && preferences.contains("STATUS") ) {
            // valueOf needs the stored text to be the exact name of a constant. Any other text
            // throws IllegalArgumentException.
            status = PlaylistStatus.valueOf(
                    preferences.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()
                    )
            );
        }
        return status;
    }

    /**
     * Receivers tell load, expand, save and cancel failures apart by the STATUS extra. The file
     * name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intentErrorBroadcast = new Intent();
        intentErrorBroadcast.setAction(
                "quavonix.croatia.radio.ws.Radio28678.PlaylistManager.broadcast.ERROR"
        );
        intentErrorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentErrorBroadcast.putExtra(
                "quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS",
                status.name()
        );
        if ( fileName!=null ) {
            intentErrorBroadcast.putExtra(
                    "quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
                    fileName
            );
        }
        if ( playlistId!=null ) {
            intentErrorBroadcast.putExtra(
                    "quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId
            );
        }
        sendBroadcast(intentErrorBroadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before the intent is queued, so a CANCEL
        // can reach the store or expander while the worker is still busy with an earlier intent.
        if ((intent != null) && "quavonix.croatia.radio.ws.Radio28678.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = TaskState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels anything still pending or
            // running.
            stopSelf();
        }
        // The CANCEL intent is still queued through the superclass, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ( "quavonix.croatia.radio.ws.Radio28678.PlaylistManager.action.LOAD".equals(action)) {
                setPlaylistStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                // The default is 24*60*60*1000 = 86,400,000 ms, one day, and the product fits in
                // an int before it widens to long. A value of 0 or below turns off the age check
                // in loadPlaylist.
                final long  maxPlaylistAgeMs = intent.getLongExtra(
                        "quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24*60*60*1000
                );
                if ( (fileName==null) || "".equals(fileName) ) {
                    setPlaylistStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxPlaylistAgeMs);
                    // Cancellation is tested before the null result, so a cancelled load reports
                    // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                    if ( cancelled || (playlistStore!=null && playlistStore.isCancelled()) || (expander!=null && expander.isCancelled()) ) {
                        setPlaylistStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if ( playlist==null ) {
                        // A null result comes from STALE, NOT_FOUND or ERROR_LOADING, or from a
                        // store that reported failure, which leaves the status at LOADING. The
                        // STATUS extra lets receivers tell these cases apart.
                        Intent playlistNotLoadedBroadcast = new Intent();
                        playlistNotLoadedBroadcast.setAction(
                                "quavonix.croatia.radio.ws.Radio28678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        );
                        playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedBroadcast.putExtra(
                                "quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS",
                                status.name()
                        );
                        playlistNotLoadedBroadcast.putExtra(
                                "quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
                                fileName
                        );
                        sendBroadcast(playlistNotLoadedBroadcast);
                    } else {
                        if ( playlist!=null ) {
                            Intent playlistLoadedBroadcast = new Intent();
                            playlistLoadedBroadcast.setAction(
                                    "quavonix.croatia.radio.ws.Radio28678.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            );
                            playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist gets the new one. The status stays FRESH,
                            // as loadPlaylist set it.
                            currentPlaylist = playlist;
                            playlistLoadedBroadcast.putExtra(
                                    "quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
                                    fileName
                            );
                            sendBroadcast(playlistLoadedBroadcast);
                        }
                    }
                }
            } else if ( "quavonix.croatia.radio.ws.Radio28678.PlaylistManager.action.EXPAND".equals(action)) {
                setPlaylistStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from whatever the last LOAD or EXPAND left. With none, the
                // status becomes ERROR_EXPANDING and the error carries neither a file name nor an
                // id.
                final Playlist p = currentPlaylist;
                if (p!=null) {
                    final String playlistId = p.getId();
                    Playlist expandedPlaylist = null;
                    // Each id defaults to 0 when its extra is absent, and getStringArray throws
                    // Resources.NotFoundException for an id that has no resource.
                    final int filesResId = intent.getIntExtra(
                            "quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID",
                            0
                    );
                    final int titlesResId = intent.getIntExtra(
                            "quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
                            0
                    );
                    final int descriptionsResId = intent.getIntExtra(
                            "quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0
                    );
                    final int trackTypesResId = intent.getIntExtra(
                            "quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0
                    );
                    final String fileName = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                    // Only an empty name clears this flag. A null name leaves it as the extra
                    // says, and savePlaylist then answers ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Tested before any expander exists, so after a CANCEL the resource arrays are
                    // never read.
                    if ( cancelled ) {
                        setPlaylistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.getId());
                        return;
                    } else if (p!=null) {
                        final Resources resources = getResources();
                        if (resources!=null) {
                            expander = new PlaylistExpander(p.getId(), p.getName());
                            if (expander!=null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The result keeps the id, name, tags, description, category and
                                // image of the source playlist and adds the tracks from the four
                                // arrays.
                                expandedPlaylist = expander
                                        .withTags(p.getTags())
                                        .withDescription(p.getDescription())
                                        .withCategory(p.getCategory())
                                        .withImage(p.getImage())
                                        .addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation wins over the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if ( (expander!=null) && expander.isCancelled() ) {
                        setPlaylistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if ( expandedPlaylist==null ) {
                        setPlaylistStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // The status becomes EXPANDED, then the broadcast goes out, then the
                        // optional save runs, so listeners hear of the expansion even if the save
                        // later sends an ERROR. A save moves the status on to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        setPlaylistStatus(PlaylistStatus.EXPANDED);

                        if ( expandedPlaylist!=null ) {
                            Intent playlistExpandedBroadcast = new Intent();
                            playlistExpandedBroadcast.setAction(
                                    "quavonix.croatia.radio.ws.Radio28678.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            );
                            playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedBroadcast.putExtra(
                                    "quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.getId()
                            );
                            sendBroadcast(playlistExpandedBroadcast);
                        }

                        if ( saveAfterExpanding ) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                } else {
                    setPlaylistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ( "quavonix.croatia.radio.ws.Radio28678.PlaylistManager.action.SAVE".equals(action)) {
                // Readers see SAVING at once, before savePlaylist checks its inputs.
                setPlaylistStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            } else if ("quavonix.croatia.radio.ws.Radio28678.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * A null playlist, a null or empty name, or an IOException from save gives ERROR_SAVING and an
     * error broadcast that carries the file name. Other exceptions are not caught here.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ( playlist==null || fileName==null || "".equals(fileName)) {
            setPlaylistStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setPlaylistStatus(PlaylistStatus.SAVING);
            // Stored in the field so that a CANCEL can mark this save cancelled, although
            // onDestroy skips it while the status is SAVING.
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore==null) {
                return;
            } else {
                try {
                    playlistStore.save(this, fileName);
                    setPlaylistStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedBroadcast = new Intent();
                    playlistSavedBroadcast.setAction(
                            "quavonix.croatia.radio.ws.Radio28678.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    );
                    playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedBroadcast.putExtra(
                            "quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
                            fileName
                    );
                    sendBroadcast(playlistSavedBroadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setPlaylistStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Returns the stored playlist only when the load is neither cancelled nor failed and the
     * playlist is within the age limit. Any other case returns null, with the status set to STALE,
     * NOT_FOUND or ERROR_LOADING, or left unchanged when the store reports cancellation or
     * failure.
     */
    private Playlist loadPlaylist(String fileName, long maxPlaylistAgeMS) {
        Playlist p = null;
        playlistStore = new PlaylistStore();
        if (playlistStore!=null) {
            try {
                // The time is read before loading, so the time spent reading the file does not
                // count toward the age.
                final long currentMS = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    // Loading cancelled or failed
                } else {
                    // Has playlist expired?
                    long ageMS = currentMS - playlistStore.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as stale.
                    // With the default limit, a timestamp of 1,000 and a current time of
                    // 86,401,001 give an age of 86,400,001, which is above 86,400,000, so the
                    // result is STALE and null.
                    if (maxPlaylistAgeMS>0 && (ageMS<0 || ageMS>maxPlaylistAgeMS) ) {
                        setPlaylistStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistStore.getPlaylist(this);
                        setPlaylistStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is an IOException, so its catch must come first to yield
                // NOT_FOUND rather than ERROR_LOADING.
                setPlaylistStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setPlaylistStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Writes to the same preferences file that readStatus reads. commit writes synchronously, so
     * readStatus sees the new value once this method returns.
     */
    private void setPlaylistStatus(PlaylistStatus status) {
        this.status = status;
        String prefsFileName = "quavonix.croatia.radio.ws.Radio28678.PlaylistManager";
        SharedPreferences preferences = getSharedPreferences(prefsFileName,Context.MODE_PRIVATE);
        if (preferences!=null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor!=null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
}
