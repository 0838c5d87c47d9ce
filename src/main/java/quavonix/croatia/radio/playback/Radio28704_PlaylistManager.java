/*
 * Runs playlist jobs as an IntentService, handling one queued intent at a time on a worker thread
 * and announcing each outcome as a broadcast. A LOAD reads a stored playlist, rejects it when its
 * timestamp is outside the allowed age, and publishes it in the static currentPlaylist. An EXPAND
 * builds a new playlist from that current one plus four string-array resources and may then save
 * it. A SAVE writes the current playlist to a named file. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, which the static helpers read. A CANCEL is acted on
 * in onStartCommand, before it is queued, by flagging the service and cancelling the active store
 * or expander.
 */
package quavonix.croatia.radio.playback;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio28704_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and read by static callers. LOAD and EXPAND replace it, and SAVE
     * and EXPAND read it, so EXPAND or SAVE only has input after a LOAD or setCurrentPlaylist has
     * stored one.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These four are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL and never cleared in this instance, so later LOAD and EXPAND intents it
     * handles also report cancellation; SAVE does not check it.
     */
    private volatile boolean cancelled;
    /**
     * The last status set; its name is sent in the ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store of the current load or save, so a CANCEL or onDestroy can mark it CANCELLED.
     */
    private volatile PlaylistStore store;

    public Radio28704_PlaylistManager() {
        super("Radio28704_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh. Otherwise it returns null
     * with status STALE, NOT_FOUND or ERROR_LOADING, or leaves the status unchanged when the store
     * reports itself cancelled or failed.
     */
    private Playlist loadPlaylist(final String fileName, final long locationMaxAgeMillis) {

        Playlist playlist = null;

        store = new PlaylistStore();
        if (store != null) {
            try {
                // Taken before the load, so the age is measured from when the read started.
                long currentTimeMillis = System.currentTimeMillis();

                store.load(this, fileName);
                if (!store.isCancelled() && !store.isFailed()) {
                    long locationAgeMillis = currentTimeMillis - store.timestamp;
                    // Example with the default limit of 86,400,000 ms: a timestamp 25 h old gives
                    // an age of 90,000,000, which is over the limit, so the result is STALE and
                    // null. One 2 h old gives 7,200,000 and is returned as FRESH. A negative age,
                    // from a timestamp later than now, is also stale, and a limit of 0 or less
                    // turns the check off.
                    if ((locationMaxAgeMillis > 0) &&
                            ((locationAgeMillis < 0) || (locationAgeMillis > locationMaxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets NOT_FOUND; any other IOException gets ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none is stored, and needs
     * only a context, not a running service. setStatus stores enum names, so valueOf maps them
     * back; any other text under STATUS makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "quavonix.croatia.radio.ws.Radio28704.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(preferences.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    /**
     * Puts the current status name in the ERROR broadcast, so callers set the status first. The
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String id) {
        Intent intent = new Intent();
        intent.setAction("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);
        if (id != null)
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", id);
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success, sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty name,
     * or an IOException ends in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {

        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            // Set again because EXPAND calls this right after setting EXPANDED. While the status
            // is SAVING, onDestroy leaves this store running.
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                    // Returning here skips the error reporting below, which only rejected input or
                    // a failed save reaches.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else
                return;
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the status in the field for this instance's broadcasts and in shared preferences for
     * the static readers. Because commit writes synchronously, a reader sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {

        status = playlistStatus;

        SharedPreferences preferences = getSharedPreferences(
                "quavonix.croatia.radio.ws.Radio28704.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * This helper and the two after it judge by the persisted status, so they answer without a
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStoredStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStoredStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A store that is saving is left to finish. A pending or running load is marked cancelled, and
     * a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = TaskState.CANCELLED;
                }
            }
        }
        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        super.onDestroy();
    }

    /**
     * Sets the status before any work, so a caller polling the status sees the job as started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            //quavonix.croatia.radio.playback.Radio28704.PlaylistManager.action.LOAD
            if ("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                // The default max age is 1000*60*60*24 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                if ((fileName != null) && !"".equals(fileName)) {

                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Checked after the load, because a CANCEL in onStartCommand can set the flag
                    // or mark the store while the load runs. A store that failed without an
                    // exception leaves the status at LOADING, and the NOT_LOADED broadcast below
                    // carries that.
                    if (!cancelled && ((store == null) || !store.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before sending, so receivers can read it through
                                // getCurrentPlaylist.
                                Radio28704_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Gives receivers the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING when the store failed without an exception.
                            broadcastIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else          //if ((fileName != null) && !"".equals(fileName))
                {
                    // A null or empty file name skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }

            //quavonix.croatia.radio.playback.Radio28704.PlaylistManager.action.EXPAND
            else if ("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Input is the static current playlist, so EXPAND needs a prior LOAD or
                // setCurrentPlaylist.
                final Playlist inputPlaylist = getCurrentPlaylist();

                if (inputPlaylist != null) {
                    final String id = inputPlaylist.getId();
                    // An absent extra gives 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int expandedFilesResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int expandedTitlesResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int expandedDescriptionsResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int expandedTrackTypesResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty check, and savePlaylist then reports
                    // ERROR_SAVING; an empty name skips the save.
                    final boolean saveExpanded = (!"".equals(fileName)) &&
                            intent.getBooleanExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (!cancelled) {
                        if (inputPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Assigned to the field before building, so a CANCEL that arrives
                                // during the build can reach it.
                                expander = new PlaylistExpander(inputPlaylist.getId(), inputPlaylist.getName());
                                if (expander != null) {
                                    final String[] expandedFiles = res.getStringArray(expandedFilesResId);
                                    final String[] expandedTitles = res.getStringArray(expandedTitlesResId);
                                    final String[] expandedDescriptions = res.getStringArray(expandedDescriptionsResId);
                                    final String[] expandedTrackTypes = res.getStringArray(expandedTrackTypesResId);
                                    // Copies description, playlist mode, image and repeat mode
                                    // from the input, and uses its id and name, then adds the
                                    // tracks from the four arrays.
                                    playlist = expander.withDescription(inputPlaylist.getDescription()).setPlaylistMode(inputPlaylist.getPlaylistMode())
                                            .withImage(inputPlaylist.getImage()).setRepeatMode(inputPlaylist.getRepeatMode())
                                            .addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                                }
                            }
                        }
                    } else {
                        // Reached when a CANCEL was handled before this intent started, so no
                        // expander was built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.getId());
                        return;
                    }

                    // A cancel that arrives while the playlist is built is reported here.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, so receivers and a
                            // later SAVE see the expanded one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast, so a failed save sends a separate
                        // ERROR with ERROR_SAVING.
                        if (saveExpanded)
                            savePlaylist(playlist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }       //if (inputPlaylist != null)
                else {
                    // With no current playlist, the error carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            //quavonix.croatia.radio.playback.Radio28704.PlaylistManager.action.SAVE
            else if ("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current when this intent is handled, which can be
                // one an earlier EXPAND produced.
                final Playlist playlist = Radio28704_PlaylistManager.getCurrentPlaylist();
                final String fileName = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            }

            //quavonix.croatia.radio.playback.Radio28704.PlaylistManager.action.CANCEL
            else if ("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }               //if (intent != null)
    }

    /**
     * Runs on the main thread as each intent arrives, before it waits in the worker queue. A
     * CANCEL therefore takes effect while an earlier job is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("quavonix.croatia.radio.ws.Radio28704.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null)
                    store.state = TaskState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                this.stopSelf();
            }
        }

        // A CANCEL still passes to super, so it is queued and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
