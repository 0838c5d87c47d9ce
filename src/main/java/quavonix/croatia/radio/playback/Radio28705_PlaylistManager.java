/*
 * Handles playlist load, expand and save requests on an IntentService worker, one intent at a
 * time, and reports results as broadcasts on its own action names. LOAD fills the static
 * currentPlaylist from a stored file if that file is recent enough. EXPAND derives a new playlist
 * from the current one plus resource arrays and can save it. SAVE writes the current playlist.
 * Every transition is committed to a private SharedPreferences file, so static helpers can report
 * progress without a service reference. CANCEL is acted on early in onStartCommand by setting a
 * flag and cancelling whichever store or expander is active.
 */
package quavonix.croatia.radio.playback;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio28705_PlaylistManager extends IntentService {

    /**
     * Set by a CANCEL on the main thread and read on the worker, and never reset here, so later
     * LOAD and EXPAND intents in this instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives the service instance. LOAD and EXPAND write it, and EXPAND
     * and SAVE take their input from it.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistExpander expander;
    /**
     * Its name is sent in ERROR and NOT_LOADED broadcasts, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The active load or save store, kept so CANCEL and onDestroy can mark it CANCELLED.
     */
    private volatile PlaylistStore store;

    public Radio28705_PlaylistManager() {
        super("Radio28705_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads and is within the age limit. Failures set STALE,
     * NOT_FOUND or ERROR_LOADING; a store that reports cancelled or failed leaves the status as it
     * was.
     */
    private Playlist loadPlaylist(final String fileName, final long locationMaxAgeMillis) {

        Playlist playlist = null;
        store = new PlaylistStore();
        if (store != null) {
            try {
                // Read before the load, so the age counts from when reading began.
                long currentTimeMillis = System.currentTimeMillis();
                store.load(this, fileName);
                if (!store.isCancelled() && !store.isFailed()) {
                    long locationAgeMillis = currentTimeMillis - store.timestamp;
                    // With a 3,600,000 ms limit, a timestamp 90 minutes old gives 5,400,000, which
                    // is STALE, while 30 minutes gives 1,800,000, which is FRESH. A future
                    // timestamp makes the age negative and also STALE. A limit of 0 or less
                    // accepts any age.
                    if (locationMaxAgeMillis > 0 && (locationAgeMillis < 0 || locationAgeMillis > locationMaxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // NOT_FOUND is kept apart from other read failures, which become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN until setStatus has committed something. Since setStatus stores enum names,
     * valueOf turns them back into constants; other text would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStoredStatus(final ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences("quavonix.croatia.radio.ws.Radio28705.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Status name is always included; the file name and id only when non-null.
     */
    private void broadcastError(final String fileName, final String id) {
        Intent intent = new Intent();
        intent.setAction("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);
        }
        if (id != null) {
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException from save falls through to
     * ERROR_SAVING and an ERROR broadcast; success returns early after PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // Repeated because EXPAND reaches this after setting EXPANDED. The SAVING status also
            // keeps onDestroy from cancelling this store.
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field for this instance and commits the same name to preferences, synchronously,
     * for the static readers.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {

        status = playlistStatus;

        SharedPreferences preferences = getSharedPreferences("quavonix.croatia.radio.ws.Radio28705.PlaylistManager",
                MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * This helper and the two below decide only from the committed status, so any component with a
     * context can call them.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStoredStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStoredStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Spares the store while saving, but cancels a pending or running load and a pending or
     * running expander.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Each branch sets its starting status first, so polling callers
     * see the job begin.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                // 86,400,000 ms is one day.
                final long maxAgeMillis = intent.getLongExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                Playlist playlist;
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked first, so a playlist that finished loading is still
                    // dropped if a CANCEL arrived meanwhile. A store that failed without an
                    // exception leaves the status at LOADING, which the NOT_LOADED broadcast then
                    // carries.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Set before the broadcast, so receivers find it through
                            // getCurrentPlaylist.
                            Radio28705_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a
                        // store failure without an exception.
                        broadcastIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty file name is rejected without touching the store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }

            //quavonix.croatia.radio.playback.Radio28705.PlaylistManager.action.EXPAND
            else if ("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist.
                final Playlist inputPlaylist = getCurrentPlaylist();
                if (inputPlaylist != null) {
                    final String id = inputPlaylist.getId();
                    // Each id defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for 0.
                    final int expandedFilesResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int expandedTitlesResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int expandedDescriptionsResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int expandedTrackTypesResId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty test and later yields ERROR_SAVING from
                    // savePlaylist; an empty name skips saving.
                    final boolean saveExpanded = !"".equals(fileName) && intent.getBooleanExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    // An earlier CANCEL stops the job before any expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.getId());
                        return;
                    } else if (inputPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before the build, so a CANCEL during the build
                            // can cancel it.
                            expander = new PlaylistExpander(inputPlaylist.getId(), inputPlaylist.getName());
                            if (expander != null) {
                                final String[] expandedFiles = res.getStringArray(expandedFilesResId);
                                final String[] expandedTitles = res.getStringArray(expandedTitlesResId);
                                final String[] expandedDescriptions = res.getStringArray(expandedDescriptionsResId);
                                final String[] expandedTrackTypes = res.getStringArray(expandedTrackTypesResId);
                                // Copies description, playlist mode, image and repeat mode from
                                // the input, and uses its id and name, before adding the tracks
                                // from the four arrays.
                                playlist = expander.withDescription(inputPlaylist.getDescription()).setPlaylistMode(inputPlaylist.getPlaylistMode())
                                        .withImage(inputPlaylist.getImage()).setRepeatMode(inputPlaylist.getRepeatMode()).
                                                addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives while the playlist is built is reported here.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Published before sending, so receivers and a following SAVE get the
                            // expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // The save comes after the EXPANDED broadcast, so a failed save sends its
                        // own ERROR with ERROR_SAVING.
                        if (saveExpanded) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // No current playlist, so neither a file name nor an id goes into the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            //quavonix.croatia.radio.playback.Radio28705.PlaylistManager.action.SAVE
            else if ("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Uses whatever playlist is current when this intent reaches the worker.
                savePlaylist(Radio28705_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME"));
            }

            //quavonix.croatia.radio.playback.Radio28705.PlaylistManager.action.CANCEL
            else if ("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as the intent arrives, ahead of queued jobs, so a CANCEL reaches a
     * job that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("quavonix.croatia.radio.ws.Radio28705.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // A CANCEL is still handed to super and queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
