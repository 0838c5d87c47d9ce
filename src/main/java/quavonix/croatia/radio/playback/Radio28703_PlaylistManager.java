/*
 * Loads, expands and saves playlists on a single IntentService worker thread, handling queued
 * requests in order and announcing each result with a broadcast. onHandleIntent selects a branch
 * by action: LOAD goes through loadPlaylist, EXPAND runs a PlaylistExpander builder over
 * string-array resources, and SAVE goes through savePlaylist. Every transition passes through
 * setStatus, which updates the status field and commits the same value to SharedPreferences for
 * the static readStatus helpers. The static currentPlaylist carries a playlist between requests:
 * LOAD and EXPAND replace it, and EXPAND and SAVE read it. CANCEL is handled early in
 * onStartCommand, which flags whichever store or expander is active.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio28703_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
     * main thread may cancel them at any moment.
     */
    private volatile PlaylistStore playlistStorage;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Written only when onStartCommand receives CANCEL; LOAD tests it after the file is read, and
     * EXPAND tests it before the builder runs.
     */
    private volatile boolean cancelRequested;

    /**
     * Mirrors the value last passed to setStatus; its name goes into error and not-loaded
     * broadcasts, and onDestroy uses it to spare a save in progress.
     */
    private volatile PlaylistStatus status;

    /**
     * Package-wide hand-off through the static accessors; written by successful LOAD and EXPAND
     * requests and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;


    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Gives UNKNOWN until a status has been written, and otherwise turns the stored name back into
     * the enum. Since each setStatus call commits, any component can see the worker's current step
     * without binding to the service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("quavonix.croatia.radio.ws.Radio28703.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True for LOADING or EXPANDING only; after a save-after-expand switches the status to SAVING
     * this reports false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Allows other code to set the playlist that later EXPAND and SAVE requests will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }


    public Radio28703_PlaylistManager() {
        super("Radio28703_PlaylistManager");

        // Gives status a name to broadcast before any request has called setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Puts the current status name on the ERROR broadcast, so callers set the failing status
     * before calling. Filename and playlist id go on only when non-null, so load and save errors
     * carry a filename and expansion errors a playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(broadcastIntent);
    }

    /**
     * commit is synchronous, so the preference already holds the new value when the broadcast that
     * follows a status change is sent.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences("quavonix.croatia.radio.ws.Radio28703.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Yields a playlist only when the file is read without failure or cancellation and is within
     * the age limit, marking it FRESH. Otherwise it gives null with STALE, NOT_FOUND or
     * ERROR_LOADING, or with LOADING unchanged when the store reports failure or cancellation
     * without an exception.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        playlistStorage = new PlaylistStore();
        if (playlistStorage != null) {

            // Time when we start loading from disk
            long timestamp = System.currentTimeMillis();

            try {
                playlistStorage.load(this, filename);

                // Remember to check for cancellation again when done reading the file
                if (!playlistStorage.isFailed() && !playlistStorage.isCancelled()) {

                    // Age of the stored playlist at the time loading started
                    long elapsedTime = timestamp - playlistStorage.timestamp;
                    // maxAgeMillisecs of zero or less skips the age test. With the 86,400,000 ms
                    // default, an age of 7,200,000 ms passes and 100,000,000 ms fails. A negative
                    // age, where the stored timestamp is after the start time, also fails and
                    // marks the playlist STALE.
                    if ((maxAgeMillisecs <= 0) || ((elapsedTime >= 0) && (elapsedTime <= maxAgeMillisecs))) {
                        result = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                // The subclass FileNotFoundException is caught before IOException, so an absent
                // file reports NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);

                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Stops with ERROR_SAVING when the playlist is null or the name is null or empty. A completed
     * write sets SAVED and broadcasts PLAYLIST_SAVED with the filename; an IOException sets
     * ERROR_SAVING and sends the error broadcast.
     */
    private void savePlaylist(Playlist selectedPlaylist, String savePlaylistAs) {
        if ((selectedPlaylist == null) || (savePlaylistAs == null) || ("".equals(savePlaylistAs))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePlaylistAs, null);
        }
        else {
            // Because SAVING is stored before the write, onDestroy leaves this store unflagged
            // while it writes.
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new PlaylistStore(selectedPlaylist);

            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, savePlaylistAs);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", savePlaylistAs);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException e) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    e.printStackTrace();
                    broadcastError(savePlaylistAs, null);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running store is flagged as cancelled only outside a save, while a running
        // or pending expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (playlistStorage != null) && (playlistStorage.isPending() || playlistStorage.isRunning()))
            playlistStorage.state = TaskState.CANCELLED;

        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();


            // LOAD -------------------------------------------------------------------------------------------------------

            if ("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.action.LOAD".equals(action)) {
                // Storing LOADING first means isLoadingOrExpanding is true throughout the request
                // until a later status replaces it.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                // The 24-hour default works out to 86,400,000 ms and stays within int range before
                // it is widened to long.
                long maxAgeMillisecs = intent.getLongExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation can happen externally via the CANCEL action
                    if (cancelRequested ||
                            ((playlistStorage != null) && playlistStorage.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        // Any cancellation signal beats the result: the CANCEL flag, a cancelled
                        // store, or a cancelled expander from an earlier EXPAND on this instance
                        // each yield CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            // Broadcast
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is set before sending, so a receiver that calls
                                // getCurrentPlaylist gets this playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // Broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Carries the reason left by loadPlaylist, for example STALE or
                            // NOT_FOUND, so receivers learn why no playlist arrived.
                            broadcastIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    // With no usable filename the request fails as ERROR_LOADING and storage is
                    // never created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }


            // EXPAND -----------------------------------------------------------------------------------------------------

            else if ("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND relies on the shared playlist, which needs an earlier successful LOAD or
                // a setCurrentPlaylist call. Without it the request ends with ERROR_EXPANDING and
                // an error broadcast with no filename or playlist id.
                Playlist selectedPlaylist = currentPlaylist;
                if (selectedPlaylist != null) {
                    String selectedPlaylistId = selectedPlaylist.getId();

                    // Each id refers to a string-array resource; the arrays are fetched through
                    // getResources and given to addTracks as files, titles, descriptions and track
                    // types.
                    int filesArrayId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String savePlaylistAs = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                    // Requires the flag and a filename that is not empty; a null filename passes
                    // this test and then makes savePlaylist end with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(savePlaylistAs) && intent.getBooleanExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


                    // Cancellation can happen externally via the CANCEL action

                    Playlist expandedPlaylist = null;
                    // This one check of the cancel flag happens before building; later cancels
                    // show up through the expander's cancelled state.
                    if (!cancelRequested) {
                        if (selectedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder is created with the selected playlist's id and name,
                                // then receives its image, description, tags and category before
                                // the tracks are added.
                                playlistExpander = new PlaylistExpander(selectedPlaylist.getId(), selectedPlaylist.getName());

                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesArrayId);
                                    String[] titles = resources.getStringArray(titlesArrayId);
                                    String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                    String[] trackTypes = resources.getStringArray(trackTypesArrayId);

                                    // Expand the selected playlist
                                    expandedPlaylist = playlistExpander
                                            .withImage(selectedPlaylist.getImage())
                                            .withDescription(selectedPlaylist.getDescription())
                                            .withTags(selectedPlaylist.getTags())
                                            .withCategory(selectedPlaylist.getCategory())
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Returning here skips the result handling below, since no expander was
                        // created for this request.
                        broadcastError(null, selectedPlaylist.getId());
                        return;
                    }

                    // Cancellation is tested ahead of the built result, so a playlist completed
                    // just as a cancel came in is dropped as CANCELLED_EXPANDING.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, selectedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // Status and broadcast for the expansion come first; any requested save
                        // follows and reports SAVED or ERROR_SAVING with its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replacing the shared playlist before the broadcast means a SAVE
                            // queued behind this request writes the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        // After expanding, save playlist?
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, savePlaylistAs);

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, selectedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            }


            // SAVE -------------------------------------------------------------------------------------------------------

            else if ("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is in place before the checks in savePlaylist. The playlist saved is
                // whichever one is current when this request is taken from the queue.
                setStatus(PlaylistStatus.SAVING);

                Playlist selectedPlaylist = currentPlaylist;
                String filename = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");

                // Function below takes care of its own error reporting
                savePlaylist(selectedPlaylist, filename);
            }


            // CANCEL -----------------------------------------------------------------------------------------------------

            else if ("quavonix.croatia.radio.ws.Radio28703.PlaylistManager.action.CANCEL".equals(action)) {
                /* Do nothing */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Called on the main thread when each start request arrives, before it joins the worker
        // queue, so a CANCEL reaches the store and expander while an earlier request is still
        // running; the worker sees their flags at its next check.
        if (intent != null && "quavonix.croatia.radio.ws.Radio28703.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;

            if (playlistStorage != null) {
                playlistStorage.state = TaskState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Requests that the service stop, which leads to onDestroy and its own cancellation
            // checks.
            stopSelf();
        }

        // Every intent, CANCEL included, is passed on to the superclass, which queues it for
        // onHandleIntent, where CANCEL is a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
