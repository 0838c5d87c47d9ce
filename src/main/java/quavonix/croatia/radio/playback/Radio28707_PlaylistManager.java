/*
 * Handles playlist jobs sent as intents, LOAD, SAVE and EXPAND, on the single worker thread of an
 * IntentService and announces each result with a broadcast. LOAD goes through loadPlaylist, which
 * rejects stale or unreadable files. SAVE hands the shared static playlist to savePlaylist. EXPAND
 * builds a new playlist from the current one plus tracks taken from four string-array resources,
 * then can save it. setStatus records each step in a field and in shared preferences that
 * readStatus reads back, while onStartCommand intercepts CANCEL on the main thread and flags the
 * store and expander in use.
 */
package quavonix.croatia.radio.playback;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio28707_PlaylistManager extends IntentService {

    /**
     * Package accessor for the shared playlist; because it is static, it survives the service
     * stopping and restarting.
     */
    static Playlist getCurrentPlaylist() {
        return Radio28707_PlaylistManager.currentPlaylist;
    }

    /**
     * One value for all instances; successful LOAD and EXPAND overwrite it, and SAVE writes it
     * out.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand sets it on the main thread while the worker reads it;
     * nothing resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Latest store used for a load or save, visible to onStartCommand and onDestroy so they can
     * mark it cancelled.
     */
    private volatile PlaylistStore playlistFile;
    /**
     * Latest expander, reachable by a cancel during build; the LOAD branch also checks it.
     */
    private volatile PlaylistExpander expander;

    /**
     * Current status of this instance, copied by name into the STATUS extra of error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio28707_PlaylistManager() {

        super("Radio28707_PlaylistManager");
    }

    /**
     * Gives back the playlist only if the load is neither cancelled nor failed and the file is
     * young enough; otherwise null, with status naming why. maxAgeMillisec of 0 or less disables
     * the age limit.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {

        Playlist playlist = null;

        playlistFile = new PlaylistStore();

        if (playlistFile != null) {

            try {

                // Captured before loading so load time is not added to the age.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, fileName);

                // A cancelled or failed store sets no status here; status remains LOADING and null
                // comes back.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {

                    final long ageInMillisec = now - playlistFile.timestamp;

                    // A timestamp in the future gives a negative age, also stale. Example: limit
                    // 86,400,000 and a timestamp 90,000,000 ms old give age above the limit, so
                    // STALE and null.
                    if (maxAgeMillisec > 0 && (ageInMillisec < 0 || ageInMillisec > maxAgeMillisec))

                        setStatus(PlaylistStatus.STALE);

                    else {

                        playlist = playlistFile.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }

            catch (FileNotFoundException e) {

                // Ordered ahead of the IOException catch since FileNotFoundException extends it; a
                // missing file is NOT_FOUND rather than a loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException e) {

                e.printStackTrace();

                // Other read failures are logged and marked ERROR_LOADING; the result stays null.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Broadcasts the current status name, plus file name and playlist id only if non-null, so both
     * extras are optional for receivers. Status must be set before the call.
     */
    private void broadcastError(String fileName, String playlistId) {

        final Intent intent = new Intent();

        intent.setAction("quavonix.croatia.radio.ws.Radio28707.PlaylistManager.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);

        if (playlistId != null) intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(intent);
    }

    /**
     * Swaps the shared playlist without touching status or broadcasting; later SAVE and EXPAND use
     * it.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        Radio28707_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The success path breaks out of the labeled block; a null playlist, a null or empty name, or
     * an IOException fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        BAD_BAD:
        {
            if (playlist != null && fileName != null && !"".equals(fileName)) {

                setStatus(PlaylistStatus.SAVING);

                // Held in the field so onDestroy sees it, which skips it while status is SAVING.
                playlistFile = new PlaylistStore(playlist);

                if (playlistFile != null) {

                    try {

                        playlistFile.save(this, fileName);

                        // Status is final before the broadcast, so receivers reading it see SAVED.
                        setStatus(PlaylistStatus.SAVED);

                        final Intent intent = new Intent();

                        intent.setAction("quavonix.croatia.radio.ws.Radio28707.PlaylistManager.broadcast.PLAYLIST_SAVED");

                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);

                        sendBroadcast(intent);

                        // Leaves the block and so skips the error report below.
                        break BAD_BAD;
                    }

                    catch (IOException e) {

                        e.printStackTrace();
                    }
                }
            }

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fileName, null);
        }
    }

    /**
     * Saves the status both in the field and under "STATUS" in private shared preferences for
     * readStatus; commit is synchronous, so the stored value is in place before the next
     * broadcast.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        final SharedPreferences preferences = this.getSharedPreferences("quavonix.croatia.radio.ws.Radio28707.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {

            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }

    /**
     * UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException on text that matches
     * no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = c.getSharedPreferences("quavonix.croatia.radio.ws.Radio28707.PlaylistManager", MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS"))

            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Compares against EXPANDING only; EXPANDED and CANCELLED_EXPANDING return false.
     */
    static boolean isExpanding(ContextWrapper c) {

        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {

        final PlaylistStatus status = readStatus(c);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Can be briefly true for a SAVE whose input savePlaylist then rejects, since SAVING is stored
     * before the checks.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {

        final PlaylistStatus status = readStatus(c);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    /**
     * Cancels unfinished work on destruction, except a store while status is SAVING, so a write
     * under way is not flagged cancelled; a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))

            playlistFile.state = TaskState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

        super.onDestroy();
    }

    /**
     * Called on the worker thread for each queued intent in turn; a null intent or unknown action
     * is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("quavonix.croatia.radio.ws.Radio28707.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                final String fileName = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");

                // Default limit of 86,400,000 ms, that is 24 hours; 0 or less disables it.
                final long maxAgeMillisec = intent.getLongExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (fileName != null && !"".equals(fileName)) {

                    playlist = loadPlaylist(fileName, maxAgeMillisec);

                    // Checked before the result, so a loaded playlist is discarded after a CANCEL;
                    // an expander cancelled in an earlier EXPAND also counts.
                    if (cancelled || ((playlistFile != null && playlistFile.isCancelled())) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);
                    }

                    else if (playlist != null) {

                        if (playlist != null) {

                            final Intent broadcast = new Intent();

                            broadcast.setAction("quavonix.croatia.radio.ws.Radio28707.PlaylistManager.broadcast.PLAYLIST_LOADED");

                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assigned before the broadcast so getCurrentPlaylist already returns
                            // it to receivers; status remains FRESH.
                            Radio28707_PlaylistManager.currentPlaylist = playlist;

                            broadcast.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);

                            sendBroadcast(broadcast);
                        }
                    }

                    else {
                        // No playlist and no cancel: status gives the reason, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, in the STATUS extra.
                        final Intent broadcast = new Intent();

                        broadcast.setAction("quavonix.croatia.radio.ws.Radio28707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS", status.name());

                        broadcast.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", fileName);

                        sendBroadcast(broadcast);
                    }
                }

                else {

                    // A missing or empty name counts as an error, not a not-loaded result.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);
                }
            }

            else if ("quavonix.croatia.radio.ws.Radio28707.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // A null name is passed through; savePlaylist rejects it like an empty one.
                savePlaylist(Radio28707_PlaylistManager.currentPlaylist, intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME"));
            }

            else if ("quavonix.croatia.radio.ws.Radio28707.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // Local copy keeps checks and build on one playlist even if the shared one is
                // replaced meanwhile.
                final Playlist currentPlaylist = Radio28707_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null) {

                    final String playlistId = currentPlaylist.getId();

                    // Ids default to 0 when absent and go straight to getStringArray, so all four
                    // must be supplied.
                    final int files_resId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);

                    final int titles_resId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);

                    final int desc_resId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    final int types_resId = intent.getIntExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String fileName = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME");

                    // An empty name disables saving; a null name still reads the flag, leading to
                    // ERROR_SAVING in savePlaylist.
                    final boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylist.getId());

                        return;
                    }

                    else if (currentPlaylist != null) {

                        final Resources res = getResources();

                        if (res != null) {

                            // Assigned to the field before the build so CANCEL can reach it during
                            // it.
                            expander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getName());

                            if (expander != null) {

                                final String[]
                                        files = res.getStringArray(files_resId),
                                        titles = res.getStringArray(titles_resId),
                                        descriptions = res.getStringArray(desc_resId),
                                        track_types = res.getStringArray(types_resId);

                                expandedPlaylist = expander.withImage(currentPlaylist.getImage()).withDescription(currentPlaylist.getDescription())
                                        .withTags(currentPlaylist.getTags()).withCategory(currentPlaylist.getCategory()).addTracks(files, titles, descriptions, track_types).build();

                            }
                        }
                    }

                    // A cancel during build wins over any result it produced.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }

                    else if (expandedPlaylist != null) {

                        // Set before the broadcast and any save, which then moves status to SAVED
                        // or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {

                            final Intent broadcast = new Intent();

                            broadcast.setAction("quavonix.croatia.radio.ws.Radio28707.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            Radio28707_PlaylistManager.currentPlaylist = expandedPlaylist;

                            broadcast.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());

                            sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {

                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }

                    else {

                        // Resources or expander unavailable, or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }

                else {

                    // No current playlist, so neither file name nor id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }

            else if ("quavonix.croatia.radio.ws.Radio28707.PlaylistManager.action.CANCEL".equals(action)) {

                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Called on the main thread for each intent before it is queued; CANCEL is handled here
     * because a queued CANCEL would only run after the current job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && "quavonix.croatia.radio.ws.Radio28707.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            cancelled = true;

            // Flags the store; the LOAD branch reads isCancelled once loadPlaylist returns.
            if (playlistFile != null) playlistFile.state = TaskState.CANCELLED;

            if (expander != null) expander.cancel();

            stopSelf();
        }

        // super still queues CANCEL, which lands in the empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

}
