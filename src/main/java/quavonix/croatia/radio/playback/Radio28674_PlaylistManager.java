/*
 * Runs playlist load, expand, save and cancel requests as an Android IntentService, which handles
 * queued intents one at a time on a worker thread and reports each outcome by broadcast. The last
 * loaded or expanded playlist sits in a static field that expand and save read, so those requests
 * only have input after a successful load or a call to setCurrentPlaylist. Each request writes a
 * PlaylistStatus both to the instance field and to private shared preferences, and the static
 * query methods read that stored value back from any context. Cancel requests are caught in
 * onStartCommand on the main thread before they are queued, and they flag whatever store or
 * expander the worker is using.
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

public class Radio28674_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process and not persisted, so it is gone when the process
     * ends; loads and expands replace it, while expands and saves read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStore playlistStore;
    /**
     * Created by the expand branch on the worker thread and cancelled from the main thread, hence
     * volatile.
     */
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never cleared, so once set, every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; onDestroy tests it, and error broadcasts copy its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio28674_PlaylistManager() {
        // The name given to super names the IntentService worker thread.
        super("Radio28674_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value rather than an instance field, so code without a service instance
     * can poll progress. Returns UNKNOWN when nothing is stored yet; a stored string that is not a
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same preferences file and key as setStatus; the two must stay in step or the queries
        // always see UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("quavonix.croatia.radio.ws.Radio28674.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Seeds the playlist that a later expand or save request will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio28674_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Judged only by the last stored status, so a value of LOADING or EXPANDING stays true until
     * some later setStatus call replaces it.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        /** make sure we don't interrupt a save operation. */
        if (status != PlaylistStatus.SAVING) {
            // Only a store that is pending or running is flagged; the state field is assigned
            // directly rather than through a method.
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = TaskState.CANCELLED;
            }
        }

        // Unlike the store, the expander is cancelled whatever the current status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so load, expand and save
     * never overlap within one instance; an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Load.ACTION_LOAD.equals(action)) {
                // Stored before any work begins, so isLoadingOrExpanding reports the load from its
                // start.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Load.EXTRA_FILENAME);
                // The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(Load.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over any result: a playlist that did load is dropped if
                    // the flag, the store or an expander left by an earlier expand reports
                    // cancelled.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Load.ACTION_BROADCAST_LOAD);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced before broadcasting, so receivers
                            // calling getCurrentPlaylist see the new one; the status stays FRESH
                            // as set by loadPlaylist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(Load.EXTRA_FILENAME, filename);

                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // No playlist and no cancellation: the status sent is whatever
                        // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING if the store reported failure without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Load.ACTION_BROADCAST_LOAD_ERROR);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                        broadcastIntent.putExtra(Load.EXTRA_FILENAME, filename);

                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    /** filename not specified: report an error. */
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Expand.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the shared playlist; with none, the branch ends in
                // ERROR_EXPANDING with neither filename nor id in the broadcast.
                final Playlist inputPlaylist = getCurrentPlaylist();
                Playlist outputPlaylist = null;

                if (inputPlaylist != null) {
                    final String playlistId = inputPlaylist.getId();
                    // All four ids must name string-array resources; the default 0 is never a
                    // valid resource id, and getStringArray throws Resources.NotFoundException for
                    // it.
                    final int filesResId = intent.getIntExtra(Expand.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Expand.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Expand.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Expand.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String originalFilename = intent.getStringExtra(Expand.EXTRA_FILENAME);
                    // Saving needs the flag set and a name other than empty; an absent name gives
                    // null, which gets past this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(originalFilename)
                            && intent.getBooleanExtra(Expand.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked once before building; a cancel that arrives during the build is
                    // caught by the expander check after it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.getId());
                        return;
                    } else if (inputPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expanded playlist keeps the input's id and name, so success and
                            // error broadcasts carry the same id.
                            playlistExpander = new PlaylistExpander(inputPlaylist.getId(), inputPlaylist.getName());

                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Tracks come from the four resource arrays, while description,
                                // image, tags and category carry over from the input.
                                outputPlaylist = playlistExpander.withDescription(inputPlaylist.getDescription())
                                        .withImage(inputPlaylist.getImage())
                                        .withTags(inputPlaylist.getTags())
                                        .withCategory(inputPlaylist.getCategory())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled expander discards outputPlaylist even when build returned one.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (outputPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (outputPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Expand.ACTION_BROADCAST_EXPAND);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast, so receivers and the optional save below
                            // see the expanded playlist.
                            currentPlaylist = outputPlaylist;

                            broadcastIntent.putExtra(Expand.EXTRA_PLAYLIST_ID, outputPlaylist.getId());

                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs inline on the same worker thread, so EXPANDED is soon
                        // replaced by SAVING and then by SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(outputPlaylist, originalFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Save.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is shared right now; with none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlistToSave = getCurrentPlaylist();
                final String filename = intent.getStringExtra(Save.EXTRA_FILENAME);

                savePlaylist(playlistToSave, filename);
            } else if (Cancel.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued, so a
     * cancel takes effect while onHandleIntent is still busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Cancel.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                // Unlike onDestroy, this also flags a store that is in the middle of a save.
                playlistStore.state = TaskState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // After stopSelf the cancel intent is still handed to super below; if onHandleIntent
            // ever receives it, that branch does nothing.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the stored copy loaded and is fresh enough; otherwise it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new PlaylistStore();

        if (playlistStore != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not add to
                // the age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    final long age = now - playlistStore.timestamp;

                    // A maximum age of zero or less turns the check off, and a timestamp in the
                    // future (negative age) counts as stale. With 86,400,000 as the maximum and a
                    // timestamp 90,000,000 ms old, age exceeds the limit, giving STALE and null.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Success returns right after the saved broadcast; bad input and an IOException both fall
     * through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // A new store wraps the playlist and replaces any store left from a load, so cancel
            // and onDestroy act on this save.
            playlistStore = new PlaylistStore(playlist);

            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Save.ACTION_BROADCAST_SAVE);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Save.EXTRA_FILENAME, filename);

                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the current status name, so callers set the status first; filename and id are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            // Uses Load's key, which is the same string as the Save and Expand filename keys.
            broadcastIntent.putExtra(Load.EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(Expand.EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    /**
     * The field is set first for in-process readers; commit writes synchronously, so readStatus
     * sees the value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.Radio28674.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /** Broadcasts */
    public final static String ACTION_BROADCAST_ERROR = "quavonix.croatia.radio.ws.Radio28674.PlaylistManager.broadcast.ERROR";

    /**
     * Keys for load requests and their result broadcasts; the extra keys, unlike the action
     * strings, carry no service number.
     */
    public final static class Load {
        public final static String ACTION_LOAD = "quavonix.croatia.radio.ws.Radio28674.PlaylistManager.action.LOAD";
        public final static String ACTION_BROADCAST_LOAD = "quavonix.croatia.radio.ws.Radio28674.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public final static String ACTION_BROADCAST_LOAD_ERROR = "quavonix.croatia.radio.ws.Radio28674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public final static String EXTRA_FILENAME = "quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME";
        public final static String EXTRA_MAX_AGE_MILLISECS = "quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }

    /**
     * Acted on in onStartCommand rather than in onHandleIntent.
     */
    public final static class Cancel {
        public final static String ACTION_CANCEL = "quavonix.croatia.radio.ws.Radio28674.PlaylistManager.action.CANCEL";
    }

    public final static class Expand {
        public final static String ACTION_EXPAND = "quavonix.croatia.radio.ws.Radio28674.PlaylistManager.action.EXPAND";
        public final static String ACTION_BROADCAST_EXPAND = "quavonix.croatia.radio.ws.Radio28674.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

        /**
         * resource id of string array with file names.
         */
        public final static String EXTRA_FILES_RES_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID";

        /**
         * resource id of string array with titles.
         */
        public final static String EXTRA_TITLES_RES_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID";

        /**
         * resource id of string array with descriptions.
         */
        public final static String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

        /**
         * resource id of string array with track types.
         */
        public final static String EXTRA_TRACK_TYPES_RES_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        /**
         * save the expanded {@link Playlist} to the given file name.
         * By default this option is false. Use {@link Save#ACTION_SAVE} to save the playlist later when specified as false.
         */
        public final static String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        /**
         * Same string as the Load and Save filename keys, so one extra name serves all three
         * requests.
         */
        public final static String EXTRA_FILENAME = "quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME";
        /**
         * Also used by broadcastError to name the playlist in expansion failures.
         */
        public final static String EXTRA_PLAYLIST_ID = "quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
    }

    /**
     * A save request reads its filename from this key and gets the same key back in the saved
     * broadcast.
     */
    public final static class Save {
        public final static String ACTION_SAVE = "quavonix.croatia.radio.ws.Radio28674.PlaylistManager.action.SAVE";
        public final static String ACTION_BROADCAST_SAVE = "quavonix.croatia.radio.ws.Radio28674.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public final static String EXTRA_FILENAME = "quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME";
    }

    /** Broadcast Extras */
    public final static String EXTRA_STATUS = "quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS";
}
