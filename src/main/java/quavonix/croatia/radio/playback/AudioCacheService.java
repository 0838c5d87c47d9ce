package quavonix.croatia.radio.playback;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * AudioCacheService.java
 *
 * This service interfaces with a cache of custom objects, and broadcasts events
 * describing the state of the cache.
 */
public class AudioCacheService extends Service implements AudioCache {

    // The listener set through addListener()
    CacheListener listener;

    // The name of the current cache, or the blank string
    String currentName = "";

    // The name of the pending cache while we wait for the pending save and/or
    //  pending load to complete.
    String pendingName = "";

    // The current pending save and load filenames.
    //  Otherwise, they are empty strings.
    String pendingSaveName;
    /**
     * Both names start as null, not empty; onCreate sets them to "" once each receiver is
     * registered, and every completion or failure resets them to "".
     */
    String pendingLoadName;

    // Boolean flags indicating whether the service is currently saving or loading an audio cache file.
    boolean saving;
    boolean loading;

    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy, so a later onCreate registers a fresh one.
     */
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;

    AudioCache cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    public AudioCacheService() {
        super();
    }

    /**
     * From API 33 (TIRAMISU) on, a receiver for non-system broadcasts must state whether it is
     * exported; these are registered as not exported, so only this app's own broadcasts reach
     * them.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * A request for the file already being saved is dropped, so repeated saves of one name start
     * one saver until SAVED, CANCELLED or ERROR clears pendingSaveName.
     */
    private void saveCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null)
            if (!filename.equals(pendingSaveName)) {
                final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The cache is passed as an AudioCacheMap extra, so any other AudioCache
                // implementation would fail this cast.
                saveIntent.putExtra("quavonix.croatia.radio.ws.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                saveIntent.putExtra("quavonix.croatia.radio.ws.extra.FILENAME", filename);
                saving = true;
                pendingSaveName = filename;
                startService(saveIntent);
            }
    }

    /**
     * Get the directory that holds the cached files.
     */
    @Override
    public final String getCacheDirectory() {
        return (cache != null ? cache.getCacheDirectory() : "");
    }

    /**
     * Get the cached object with the given name.
     *
     * @param name the name of the object to retrieve (e.g. its URL)
     * @return the cached object
     */
    @Override
    public final CacheItem getItem(final String name) {
        return (cache != null ? cache.getItem(name) : CacheItem.empty());
    }

    /**
     * Add an int value to the item with the given name.
     *
     * @param name the key of the item to retrieve
     * @param value the int value to put in the item
     */
    @Override
    public final void putInt(final String name, final int value) {
        if (cache != null) cache.putInt(name, value);
    }

    /**
     * Change an int value and the status of the item with the given name.
     *
     * @param name the key of the item in the cache
     * @param duration the int value to put in the item
     * @param status the new status of the cache item
     */
    @Override
    public final void putStateItem(final String name, final int duration, final CacheState status) {
        if (cache != null) cache.putStateItem(name, duration, status);
    }

    /**
     * Change the value of a string-based property in the item with the given name.
     *
     * @param name the key of the item to retrieve
     * @param value the String value to put in the item
     */
    @Override
    public final void putString(final String name, final String value) {
        if (cache != null) cache.putString(name, value);
    }

    final void broadcastDownloaded(final String fromURI, final String toPath,
                                         final boolean autoplay) {
        final Intent bi = new Intent();
        bi.setAction("quavonix.croatia.radio.ws.AudioCache.broadcast.DOWNLOADED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", fromURI);
        bi.putExtra("quavonix.croatia.radio.ws.extra.TO_PATH", toPath);
        bi.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(bi);
    }

    @Override
    public final void putItem(final String name, final CacheState status) {
        if (cache != null) cache.putItem(name, status);
    }

    @Override
    public final void putBoolean(final String name, final boolean value) {
        if (cache != null) cache.putBoolean(name, value);
    }

    @Override
    public final void addListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when the file is already cached or a download was handed off; false on a null
     * or empty URI, a null cache, or no network.
     */
    public final boolean download(final String fromURI, final boolean overwrite, final boolean autoplay) {
        if (cache != null && fromURI != null && fromURI.length() > 0) {
            // Reuse the cached file unless overwriting was requested.
            if (!overwrite && cache.isLocked(fromURI)) {
                final String filename = cache.getCachedPath(fromURI);
                final File file = new File(filename);
                if (file.exists()) {
                    cache.putItem(fromURI, CacheState.READY);
                    // Broadcast that the item is already in the cache
                    final Intent bi = new Intent();
                    bi.setAction("quavonix.croatia.radio.ws.AudioCache.broadcast.ALREADY_IN_CACHE");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", fromURI);
                    bi.putExtra("quavonix.croatia.radio.ws.extra.TO_PATH", filename);
                    bi.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(bi);
                    return true;
                }
            }
            if (NetworkUtil.isConnected()) {
                // The item is marked QUEUED before the downloader starts, so a cancel request that
                // arrives before DOWNLOADING is ignored by cancelDownload.
                cache.putItem(fromURI, CacheState.QUEUED);
                final File destDirectory = new File(cache.getCacheDirectory());
                // Make the directories leading up to this path if they do not already exist.
                destDirectory.mkdirs();
                // The item's string value is set to the cached URL, while the downloader is given
                // the cached path.
                final String toPath = cache.getCachedUrl(fromURI);
                cache.putString(fromURI, toPath);
                // Hand the download over to the downloader service.
                final Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", fromURI);
                downloader.putExtra("quavonix.croatia.radio.ws.extra.TO_PATH", cache.getCachedPath(fromURI));
                downloader.putExtra("quavonix.croatia.radio.ws.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", autoplay);
                // This is always false even when overwrite was requested; overwrite only decides
                // whether the cached copy is reused.
                downloader.putExtra("quavonix.croatia.radio.ws.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // An HTML reply (such as an error or login page) is rejected, not stored as audio.
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("quavonix.croatia.radio.ws.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloader);
                return true;
            }
        }
        return false;
    }

    final void broadcastError() {
        // Deliver the broadcast
        final Intent bi = new Intent();
        bi.setAction("quavonix.croatia.radio.ws.AudioCache.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends an empty FILE extra, so receivers can tell this apart from broadcastErrorMessage
        // and broadcastFileError.
        bi.putExtra("quavonix.croatia.radio.ws.extra.FILE", "");
        this.sendBroadcast(bi);
    }

    final void broadcastDownloading(final String fromURI, final String toPath) {
        // Deliver the broadcast
        final Intent bi = new Intent();
        bi.setAction("quavonix.croatia.radio.ws.AudioCache.broadcast.DOWNLOADING");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", fromURI);
        bi.putExtra("quavonix.croatia.radio.ws.extra.TO_PATH", toPath);
        this.sendBroadcast(bi);
    }

    final void broadcastStatusChange(final String file, final CacheState status) {
        // Deliver the broadcast
        final Intent bi = new Intent();
        bi.setAction("quavonix.croatia.radio.ws.AudioCache.broadcast.STATUS_CHANGE");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("quavonix.croatia.radio.ws.extra.STATUS", status.name());
        bi.putExtra("quavonix.croatia.radio.ws.extra.FILE", file);
        this.sendBroadcast(bi);
    }

    @Override
    public final boolean hasItem(final String name) {
        return (cache != null ? cache.hasItem(name) : false);
    }

    final void broadcastDeleted(final String fromURI, final String toPath) {
        // Deliver the broadcast
        final Intent bi = new Intent();
        bi.setAction("quavonix.croatia.radio.ws.AudioCache.broadcast.DELETED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", fromURI);
        bi.putExtra("quavonix.croatia.radio.ws.extra.TO_PATH", toPath);
        this.sendBroadcast(bi);
    }

    @Override
    public final boolean isLocked(final String name) {
        return (cache != null ? cache.isLocked(name) : false);
    }

    @Override
    public final CacheState getItemState(final String name) {
        return (cache != null ? cache.getItemState(name) : CacheState.NONE);
    }

    final void broadcastErrorMessage(final String file, final String errorMsg) {
        // Deliver the broadcast
        final Intent bi = new Intent();
        bi.setAction("quavonix.croatia.radio.ws.AudioCache.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE", errorMsg);
        bi.putExtra("quavonix.croatia.radio.ws.extra.FILE", file);
        this.sendBroadcast(bi);
    }

    /**
     * Get the full path to the cached file of the given URI.
     */
    @Override
    public final String getCachedPath(final String fromURI) {
        return (cache != null ? cache.getCachedPath(fromURI) : "");
    }

    /**
     * Get the title of the audio cached at the given URI.
     */
    @Override
    public final String getCachedTitle(final String fromURI) {
        return (cache != null ? cache.getCachedTitle(fromURI) : "");
    }

    /**
     * Get the url of the cached file of the given URI.
     */
    @Override
    public final String getCachedUrl(final String fromURI) {
        return (cache != null ? cache.getCachedUrl(fromURI) : "");
    }

    /**
     * As with saveCache, a repeat request for the file already loading is dropped; a load of the
     * pending switch target also clears pendingName.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null)
            if (!filename.equals(pendingLoadName)) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("quavonix.croatia.radio.ws.extra.FILENAME", filename);
                loading = true;
                pendingLoadName = filename;
                startService(loadIntent);
                if (filename.equals(pendingName)) {
                    pendingName = "";
                }
            }
    }

    /**
     * Switch to the cache with the given name.
     *
     * @param filename the file name of the cache to load (e.g. quavonix.croatia.radio.ws_cache.dat).
     */
    public final void switchCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (currentName == null || currentName.length() == 0) {
                // There has not been a cache loaded or the name is set as the empty string.
                loadCache(filename);
            }
            else {
                if (!filename.equals(currentName)) {
                    // This will cause a switch to the new cache on the broadcast completion of the
                    //  current cache's save.
                    pendingName = filename;
                    // If a save of currentName is already pending, saveCache does nothing, and the
                    // switch waits for that save's outcome.
                    saveCache(currentName);
                }
                else {
                    // This means we are trying to switch to the same cache,
                    //  but does not necessarily mean that we are trying to
                    //  cancel a previous pending switch operation.
                    pendingName = "";
                }
            }
        }
    }

    public final void cancelDownload(final String fromURI) {
        // Cancel the download of the given item if it is downloading.
        if (cache != null && fromURI != null && fromURI.length() > 0) {
            final CacheState state = cache.getItemState(fromURI);
            // Only an item in DOWNLOADING sends a cancel; QUEUED and every other state are left as
            // they are.
            if (state != CacheState.QUEUED) {
                if (state == CacheState.DOWNLOADING) {
                    final Intent cancelIntent =
                            new Intent("quavonix.croatia.radio.ws.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                    cancelIntent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", fromURI);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Returns true whenever the item qualified, even if the path was empty and nothing changed.
     * Requires network and a locked item.
     */
    public final boolean deleteItem(final String fromURI) {
        // Delete the cached file of the given item, if there is one.
        if (cache != null && fromURI != null && fromURI.length() > 0 &&
                NetworkUtil.isConnected() && cache.isLocked(fromURI)) {
            final String filename = cache.getCachedPath(fromURI);
            if (filename != null && filename.length() > 0) {
                final File fileToDelete = new File(filename);
                if (fileToDelete.exists()) {
                    // Delete the file in the background
                    final DeleteCallback delCallback = new DeleteCallback(this, fromURI, filename);
                    final FileCheckTask delTask = new FileCheckTask(delCallback);
                    delTask.execute(filename);
                }
                else {
                    // The file is already gone, so only reset the item
                    cache.putBoolean(fromURI, false);
                    cache.putItem(fromURI, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    final void broadcastSaved(final String filename) {
        // Deliver the broadcast
        final Intent bi = new Intent();
        bi.setAction("quavonix.croatia.radio.ws.AudioCache.broadcast.SAVED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("quavonix.croatia.radio.ws.extra.FILENAME", filename);
        this.sendBroadcast(bi);
    }

    final void broadcastLoaded(final String filename) {
        // Deliver the broadcast
        final Intent bi = new Intent();
        bi.setAction("quavonix.croatia.radio.ws.AudioCache.broadcast.LOADED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("quavonix.croatia.radio.ws.extra.FILENAME", filename);
        this.sendBroadcast(bi);
    }

    final void broadcastCancelled(final String filename) {
        // Deliver the broadcast
        final Intent bi = new Intent();
        bi.setAction("quavonix.croatia.radio.ws.AudioCache.broadcast.CANCELLED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("quavonix.croatia.radio.ws.extra.FILENAME", filename);
        this.sendBroadcast(bi);
    }

    final void broadcastFileError(final String file) {
        // Deliver the broadcast
        final Intent bi = new Intent();
        bi.setAction("quavonix.croatia.radio.ws.AudioCache.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("quavonix.croatia.radio.ws.extra.FILE", file);
        this.sendBroadcast(bi);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A new binder is created for each bind.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // All clients have unbound with unbindService() we allow clients to
        //  rebind with bindService().
        return true;
    }

    @Override
    public void onCreate() {
        NetworkUtil.context = getApplicationContext();
        // The cache is rebuilt here because onDestroy leaves it null.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Attach the cache listener to this service
        cache.addListener(new ServiceCacheListener(this));
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("quavonix.croatia.radio.ws.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("quavonix.croatia.radio.ws.FileDownloader.broadcast.CANCELLED");
            filter.addAction("quavonix.croatia.radio.ws.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("quavonix.croatia.radio.ws.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("quavonix.croatia.radio.ws.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Save and load state is reset only when its receiver is newly registered, so any
                // outcome of an earlier save or load is no longer tracked.
                saving = false;
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("quavonix.croatia.radio.ws.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("quavonix.croatia.radio.ws.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                pendingLoadName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister the downloader receiver
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister the saver receiver
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveName = "";
        }
        // Unregister the loader receiver
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadName = "";
        }
        // Save the cache before detaching the listener
        saveCache(currentName);
        // Detach the listener from the cache
        if (cache != null) {
            cache.addListener(null);
        }
        // After this, the AudioCache methods return defaults (empty strings, NONE, false) until
        // onCreate runs again.
        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The intent and its action must not be null; a restart with a null intent would throw
        // here.
        final String action = intent.getAction();
        if (action.equals("quavonix.croatia.radio.ws.AudioCache.action.START")) {

        }
        else if (action.equals("quavonix.croatia.radio.ws.AudioCache.action.SAVE_CACHE")) {
            // Both SAVE_CACHE and LOAD_CACHE fall back to the default file name when none is
            // given.
            String filename = intent.getStringExtra("quavonix.croatia.radio.ws.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Set the filename to the default
                filename = "quavonix.croatia.radio.ws_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("quavonix.croatia.radio.ws.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("quavonix.croatia.radio.ws.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Set the filename to the default
                filename = "quavonix.croatia.radio.ws_cache.dat";
            }
            loadCache(filename);
        }
        else if (action.equals("quavonix.croatia.radio.ws.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("quavonix.croatia.radio.ws.extra.FROM_URI"),
                    intent.getBooleanExtra("quavonix.croatia.radio.ws.extra.OVERWRITE", false),
                    intent.getBooleanExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false));
        }
        else if (action.equals("quavonix.croatia.radio.ws.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("quavonix.croatia.radio.ws.extra.FROM_URI"));
        }
        // Do not recreate the service after the system kills it.
        return START_NOT_STICKY;
    }
}
