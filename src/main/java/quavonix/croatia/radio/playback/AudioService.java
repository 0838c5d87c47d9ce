package quavonix.croatia.radio.playback;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * AudioService.java
 *
 * This service plays the current item of a playlist with a MediaPlayer: a live stream or a file by
 * its URL, or the file the audio cache holds for it. The screens bind it, send it their commands as
 * start intents, and follow it through the broadcasts it sends.
 */
public class AudioService extends Service implements AudioFocusListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    // How long to wait before the status of a live stream's server is read again (ms).
    static final long STREAM_CHECK_INTERVAL_WIFI = 15000;
    /**
     * Four times the Wi-Fi interval: 60 s against 15 s.
     */
    static final long STREAM_CHECK_INTERVAL_MOBILE = 60000;

    // The playlist set through setPlaylist()
    Playlist playlist;

    // The item the player holds, or null
    AudioItem currentItem;

    // A stream to play in place of a live stream whose server status cannot be read; none is set.
    AudioItem fallbackStream;

    MediaPlayer player;
    PlayerState state = PlayerState.Stopped;

    // Plays the current URL again; StreamErrorListener posts it once after a stream fails.
    Runnable restartTask;
    // Set once a failed stream has been restarted, so a second failure is reported.
    boolean retryAttempted;

    // True while the player reads from the network rather than from a cached file
    boolean streaming;

    // Whether playback resumes when the audio focus comes back after it was lost
    boolean autoPlay;

    // The now-playing text last broadcast
    String nowPlayingText = "";

    AudioCacheService cacheService;
    boolean cacheServiceBound;

    final Handler handler = new Handler();

    private final ServiceConnectionHandler cacheConnection = new ServiceConnectionHandler(this);
    private AudioFocusHelper focusHelper;
    /**
     * No focus is held until start() is granted it.
     */
    private AudioFocusState focusState = AudioFocusState.NoFocusNoDuck;

    // The pending and the running read of a live stream's server status, and the running read of a
    // file's tags
    private Runnable streamInfoRequest;
    private UrlLoadTask streamInfoTask;
    private MetadataTask trackInfoTask;

    public final Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Set the playlist to play from; refresh() applies it.
     */
    public final void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Apply the playlist just set: it takes the playlist and repeat modes the screens saved.
     */
    public final void refresh() {
        if (playlist != null) {
            // The modes come from the screens' saved preferences: OFF when none is saved, and a
            // name the enum lacks makes valueOf throw.
            playlist.setPlaylistMode(getPlaylistMode());
            playlist.setRepeatMode(RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity",
                    Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name())));
        }
    }

    /**
     * The playlist mode the screens saved.
     */
    public final PlaylistMode getPlaylistMode() {
        return PlaylistMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    }

    public final void setPlaylistMode(final PlaylistMode playlistMode) {
        if (playlist != null) playlist.setPlaylistMode(playlistMode);
    }

    public final void setRepeatMode(final RepeatMode repeatMode) {
        if (playlist != null) playlist.setRepeatMode(repeatMode);
    }

    /**
     * Whether playback resumes by itself when the audio focus comes back.
     */
    public final void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public final String getPlayAction() {
        return "quavonix.croatia.radio.ws.audio.action.PLAY";
    }

    public final String getPauseAction() {
        return "quavonix.croatia.radio.ws.audio.action.PAUSE";
    }

    public final String getStopAction() {
        return "quavonix.croatia.radio.ws.audio.action.STOP";
    }

    public final String getNextAction() {
        return "quavonix.croatia.radio.ws.audio.action.NEXT";
    }

    public final String getPreviousAction() {
        return "quavonix.croatia.radio.ws.audio.action.PREVIOUS";
    }

    public final PlayerState getState() {
        return state;
    }

    public final boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public final boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public final boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public final boolean isStreaming() {
        return streaming;
    }

    /**
     * True while the player holds a track: preparing, playing or paused.
     */
    public final boolean hasCurrentTrack() {
        return state != PlayerState.Stopped;
    }

    public final AudioItem getCurrentItem() {
        return currentItem;
    }

    public final String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The position in the track in milliseconds, or -1 when the player is not playing or paused.
     */
    public final int getPosition() {
        // Also -1 while Preparing or Stopped, when the player cannot report a position.
        return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    /**
     * Stop the track, so that its saved position can be reset.
     */
    public final void resetPosition() {
        stop();
    }

    /**
     * Plays the playlist's current item: the file the cache holds for it, or else its URL.
     */
    private void play() {
        // Lookups for the previous item are cancelled first, so their results do not land on the
        // new item.
        cancelLookups();
        currentItem = (playlist != null) ? playlist.getCurrentItem() : null;
        if (currentItem == null) {
            stop();
            return;
        }
        // Each new item gets one fresh retry.
        retryAttempted = false;
        final String uri = currentItem.getUri();
        // With no cache service bound, the path is empty and the item streams.
        final String path = cacheServiceBound ? cacheService.getCachedPath(uri) : "";
        // A cached file plays only when the service is bound, the item is locked and the file
        // exists; if any one fails, the URI streams.
        streaming = !(cacheServiceBound && cacheService.isLocked(uri) && new File(path).exists());
        // Screens hear of the new item before it has been prepared.
        notifyItemChanged();
        playStream(streaming ? uri : path);
    }

    /**
     * Hands the URL or path to the player, which prepares it in the background.
     */
    void playStream(final String url) {
        // Any restart pending for the old URL is dropped before one for this URL is made.
        if (restartTask != null) handler.removeCallbacks(restartTask);
        restartTask = new ServiceStopTask(this, url);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // The player is reset so that a reused player accepts a new data source.
        player.reset();
        try {
            player.setDataSource(url);
            player.prepareAsync();
            // Preparing is broadcast only once prepareAsync has been accepted; an IOException goes
            // to showError, which stops the player instead.
            state = PlayerState.Preparing;
            broadcastState();
        }
        catch (IOException e) {
            showError(getString(R.string.error_accessing_audio_file));
        }
    }

    /**
     * Starts the read of the status of the live stream at the URL.
     */
    void resolveStream(final String url) {
        streamInfoTask = new UrlLoadTask(new StreamResultListener(this));
        streamInfoTask.execute(url);
    }

    /**
     * Posts the next read of the current stream's server status. The title names the station.
     */
    void scheduleStreamInfoRequest(final String title, final long delay) {
        // Needs a current item; clearStreamInfoRequest cancels what is posted here.
        streamInfoRequest = new ServiceUrlTask(this, currentItem.getUri());
        handler.postDelayed(streamInfoRequest, delay);
    }

    void clearStreamInfoRequest() {
        if (streamInfoRequest != null) {
            handler.removeCallbacks(streamInfoRequest);
            streamInfoRequest = null;
        }
    }

    final void onTrackInfoDone() {
        trackInfoTask = null;
    }

    private void cancelLookups() {
        clearStreamInfoRequest();
        if (streamInfoTask != null) streamInfoTask.cancel(true);
        if (trackInfoTask != null) trackInfoTask.cancel(true);
        streamInfoTask = null;
        trackInfoTask = null;
    }

    private void start() {
        // Playback starts even when focus is refused; focusState changes only when focus is
        // granted.
        if (focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = AudioFocusState.Focused;
        }
        // Only called once the player is prepared or paused.
        player.start();
        state = PlayerState.Playing;
        broadcastState();
        broadcastPosition();
    }

    private void pause() {
        // Ignored unless playing, so a track that is preparing is not paused.
        if (isPlaying()) {
            player.pause();
            state = PlayerState.Paused;
            broadcastState();
            broadcastPosition();
        }
    }

    private void stop() {
        cancelLookups();
        // Removing the restart task keeps a stopped stream from starting again.
        if (restartTask != null) handler.removeCallbacks(restartTask);
        releaseResources();
        state = PlayerState.Stopped;
        // Focus is given up on every stop, including stops caused by errors.
        focusHelper.abandonFocus();
        focusState = AudioFocusState.NoFocusNoDuck;
        broadcastState();
    }

    void releaseResources() {
        if (player != null) {
            // The player is released and set to null, so the next playStream builds a new one.
            player.release();
            player = null;
        }
    }

    /**
     * The player stopped a stream that is restarted: the restart counts as the one retry.
     */
    void onStreamReset() {
        retryAttempted = true;
        broadcastState();
    }

    /**
     * Stops the player and broadcasts the message as an error.
     */
    void showError(final String message) {
        // Stopping first means STATE_CHANGED with Stopped goes out before the error.
        stop();
        final Intent bi = new Intent();
        bi.setAction("quavonix.croatia.radio.ws.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE", message);
        this.sendBroadcast(bi);
    }

    /**
     * The now-playing text of the current item: its title, and what it plays when that is known.
     */
    String buildNotificationText() {
        final String playing = currentItem.getArtist();
        // Title "Station" with artist "Song" gives "Station - Song"; an empty or null artist gives
        // just "Station".
        return (playing == null || playing.length() == 0) ? currentItem.getTitle() : currentItem.getTitle() + " - " + playing;
    }

    /**
     * Keeps the now-playing text and broadcasts it.
     */
    void updateNotification(final String text) {
        nowPlayingText = text;
        final Intent bi = new Intent();
        bi.setAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT", text);
        this.sendBroadcast(bi);
    }

    void notifyItemChanged() {
        final Intent bi = new Intent();
        bi.setAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        this.sendBroadcast(bi);
    }

    private void broadcastState() {
        final Intent bi = new Intent();
        bi.setAction("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("quavonix.croatia.radio.ws.extra.STATE", state.name());
        this.sendBroadcast(bi);
    }

    private void broadcastPosition() {
        final Intent bi = new Intent();
        bi.setAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("quavonix.croatia.radio.ws.extra.SEEK_POSITION", getPosition());
        this.sendBroadcast(bi);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // Playback starts before the now-playing text is broadcast.
        start();
        updateNotification(buildNotificationText());
        // A live stream's server is asked what it plays; a file's tags are read.
        if (currentItem.getSource().isLive()) {
            // A delay of 0 reads the status at once; later reads are posted again.
            scheduleStreamInfoRequest(currentItem.getTitle(), 0);
        }
        else {
            // onTrackInfoDone clears trackInfoTask when this read ends.
            trackInfoTask = new StreamLoadTask(new MetadataResultListener(this));
            trackInfoTask.execute(currentItem.getUri());
        }
    }

    /**
     * Plays the track again when repeating one track, else the next one; at the end of the
     * playlist, playback stops unless all tracks repeat.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        if (playlist == null) {
            stop();
        }
        else if (playlist.getRepeatMode() == RepeatMode.ONE_TRACK) {
            play();
        }
        else {
            // An unchanged index after advance is taken as the end of the list, and playback goes
            // on only when all tracks repeat.
            final int index = playlist.getCurrentIndex();
            playlist.advance(AdvanceMode.MANUAL);
            if (playlist.getCurrentIndex() != index || playlist.getRepeatMode() == RepeatMode.ALL_TRACKS) {
                play();
            }
            else {
                stop();
            }
        }
    }

    /**
     * A live stream's server status tells an offline stream from a passing failure
     * (StreamErrorListener); any other failure is reported.
     */
    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // Only a live item read from the network gets the status check; a cached file or a file
        // URL is reported at once.
        if (streaming && currentItem.getSource().isLive()) {
            cancelLookups();
            streamInfoTask = new UrlLoadTask(new StreamErrorListener(this));
            streamInfoTask.execute(currentItem.getUri());
        }
        else {
            showError(getString(R.string.error_accessing_audio_file));
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    /**
     * A loss that allows ducking lowers the volume; any other loss pauses playback, which resumes
     * when the focus comes back unless setAutoPlay(false) was called in between.
     */
    @Override
    public void onFocusLost(final boolean canDuck) {
        if (canDuck) {
            focusState = AudioFocusState.NoFocusCanDuck;
            // Ducking lowers the volume to 10 percent; onFocusGained restores it.
            if (player != null) player.setVolume(0.1f, 0.1f);
        }
        else {
            focusState = AudioFocusState.NoFocusNoDuck;
            if (isPlaying()) {
                pause();
                // Set only when it was playing, so a track the user paused stays paused.
                autoPlay = true;
            }
        }
    }

    @Override
    public void onFocusGained() {
        // The volume is restored only when coming back from a loss, not on a repeated gain.
        if ((focusState != AudioFocusState.Focused) && (player != null)) player.setVolume(1.0f, 1.0f);
        focusState = AudioFocusState.Focused;
        if (autoPlay && isPaused()) {
            // Cleared before start, so a later gain does not resume playback again.
            autoPlay = false;
            start();
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Clients may bind again with bindService().
        return true;
    }

    @Override
    public void onCreate() {
        focusHelper = new AudioFocusHelper(this, this);
        // Until this connects, cacheServiceBound stays false and play() streams every item.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Stopping first releases the player and gives up focus before the cache service is
        // unbound.
        stop();
        unbindService(cacheConnection);
        cacheServiceBound = false;
    }

    /**
     * Runs the screens' commands: PLAY (with the TRACK_INDEX to play), PAUSE, STOP, NEXT and
     * PREVIOUS. START only starts the service.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The intent is read with no null check; START_NOT_STICKY below means the system does not
        // restart the service with a null intent.
        final String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            if (playlist != null) {
                // A missing extra gives -1, which fails isValidIndex, so the current item is kept.
                final int index = intent.getIntExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", -1);
                if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
                // A paused track resumes; any other is played from its start.
                if (isPaused() && AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
                    start();
                }
                else if (!hasCurrentTrack() || !AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
                    play();
                }
            }
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // NEXT always plays, even when advance leaves the index where it was.
                playlist.advance(AdvanceMode.MANUAL);
                play();
            }
        }
        else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // PREVIOUS always plays whatever item previous() leaves current.
                playlist.previous();
                play();
            }
        }
        // Do not recreate the service after the system kills it.
        return START_NOT_STICKY;
    }
}
