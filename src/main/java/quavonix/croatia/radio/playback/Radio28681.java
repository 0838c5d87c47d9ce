/*
 * Shows a radio station's playlist in a list, with playback controls, and drives playback by
 * sending intents to a bound AudioService. When the track resource arrays make the playlist
 * expandable, the list is loaded or expanded by Radio28681_PlaylistManager, which hands the result
 * back through its static current-playlist slot and a broadcast. Otherwise onCreate builds the
 * list directly. Three receivers are registered in onStart and dropped in onStop; they turn
 * service and manager broadcasts into title, time, button and list updates. Most of those updates
 * run only while isPlayingThisPlaylist() holds, so a service busy with another playlist leaves the
 * screen alone. List scroll, playlist mode and repeat mode are kept in preferences, and the
 * track-info dialog state survives recreation through the saved-instance bundle.
 */
package quavonix.croatia.radio.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

/**
 * Radio player screen: shows the station playlist and the playback controls.
 */
public class Radio28681 extends SherlockListActivity implements
        View.OnClickListener {

    private static boolean sAutoPlayEnabled = true;

    /**
     * Static, so every instance of the activity shares one styler; onCreate uses it to resolve the
     * "button_grid" value passed to the action bar setup.
     */
    private static ActionBarStyler themeResolver = new ActionBarStyler();

    /* Instance variables */
    private CacheSyncTask5 loadTask;

    /**
     * True when the track type and file arrays make the playlist expandable. It decides whether
     * the list comes from the playlist manager (load or expand) or is built in onCreate, and
     * whether onStop saves it and onRestart reloads it. It is saved and restored with the instance
     * state.
     */
    private boolean playlistExpandable;

    /**
     * Playlist behind the adapter. For an expandable list it stays null until the manager
     * broadcasts LOADED or EXPANDED, so every reader checks for null. The receivers replace it
     * directly, which is why it is package-private.
     */
    Playlist playlist;

    /**
     * Bound audio service. It is null before the connection delivers it and after cleanup, so
     * every call site checks it first. isPlayingThisPlaylist compares its playlist with the one
     * shown here.
     */
    AudioService audioService;

    /**
     * Cache service used for downloads, saved ints and deletes. When it is null, the download and
     * delete menu actions fall back to starting AudioCacheService with an intent, and
     * isTrackCached answers false. onCacheDisconnected sets it back to null.
     */
    AudioCacheService cacheService;

    /**
     * Looked up lazily and set to null in onStop, so the Stopped branch of the receiver finds it
     * again after a restart.
     */
    SeekBar seekBar;

    /**
     * Current-time label, looked up lazily by setTimeText; positionUpdater is posted on it while a
     * track plays.
     */
    TextView timeView;

    /**
     * Cached title view. playTrack and onStop set it to null; setTrackTitle then looks it up
     * again, and updatePlaybackUi rewrites the title only while it is null.
     */
    private TextView titleView;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved as
     * "StatusText". The receiver compares it with the no_track string to decide whether to blank
     * the title once playback stops.
     */
    String statusText;

    private ImageView albumArt;

    /**
     * Found lazily. updatePlayPause shows the pause button or the play button, never both.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One toast reused for every status message, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast statusToast = null;

    /**
     * serviceBound gates unbindService in onStop. bindPending is raised by onStart and playTrack
     * when they call bindService, so a second bind is not started while one is in flight; onStop
     * clears both.
     */
    boolean serviceBound = false;
    private boolean bindPending = false;

    boolean connected;

    /**
     * List scroll state taken in onSaveInstanceState and read back in onRestoreInstanceState.
     * onResume applies it once and then clears it.
     */
    private Parcelable listState;

    /**
     * Refresh action item. It is null before the menu is built and when needRefreshAction removes
     * it; showProgress puts the spinner on it.
     */
    private MenuItem refreshItem;

    /**
     * Records a showProgress call made before refreshItem existed, so onCreateOptionsMenu can show
     * the spinner once the item is there. It is saved across recreation.
     */
    private boolean progressPending;

    /**
     * Added to adapter positions in the click and context-menu handlers to get playlist indices;
     * at its default of 0 the two are equal.
     */
    private int listOffset;

    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    UrlLoadTask streamInfoTask;

    /**
     * True only on a fresh start (no saved state). refreshList uses it to auto-play once and then
     * clears it; refreshPlaylistView clears it without playing.
     */
    boolean pendingListRefresh;

    /**
     * trackInfoTask is the fetch that onPrepareDialog(3) starts for pendingTrackItem. cleanup
     * cancels it, and the static reset helpers clear both fields when a fetch ends.
     * pendingTrackItem is saved as "GettingTrackInfo", so a fetch in progress marks a dialog as
     * showing after recreation.
     */
    Cancelable trackInfoTask;
    AudioItem pendingTrackItem;
    /**
     * The five info strings are filled by the info handlers and rendered by onPrepareDialog(2); a
     * null or empty value hides that row. All of them survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reset to 0 when new
     * info arrives.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to show. onPrepareDialog fills dialog 2 only when it is
     * set.
     */
    boolean showingTrackInfo;

    /**
     * Set in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * These three flags gate both adding the ringtone, notification and alarm menu entries and
     * acting on them. With all three false, those entries are never added and their groups are
     * ignored.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    /**
     * -1 means the theme colour is not resolved yet; onCreate fills it once from
     * UiHelper.getThemeId. It then themes the action bar and picks the station name in share text.
     */
    int accentColor = -1;

    /**
     * Handler for interacting with main thread
     */
    final private Handler handler = new Handler();

    /**
     * The same connection object is passed to every bindService call and to unbindService in
     * onStop; unbinding needs the very instance that was bound.
     */
    private ServiceConnection audioConnection = new LegacyPlayerServiceConnection(
            this);

    private ServiceConnection cacheConnection = new LegacyCacheServiceConnection(
            this);

    /**
     * Started when playback pauses, and stopped on Preparing, Stopped and Playing. onDestroy stops
     * it so its periodic runnable no longer holds the activity.
     */
    PeriodicTask progressIndicator = new PeriodicTask(
            new LegacyViewBlinkRunnable(this));

    /**
     * Posted on timeView one second after updatePlaybackUi sees the service playing.
     */
    Runnable positionUpdater = new LegacyProgressUpdateRunnable(this);

    /**
     * BroadcastReceiver for receiving broadcasts from AudioService
     */
    private Radio28681.AudioServiceReceiver audioReceiver;

    /**
     * BroadcastReceiver for receiving broadcasts from SetRingtoneService
     */
    private Radio28681.SetRingtoneReceiver ringtoneReceiver;

    /**
     * This receiver, like the other two, stays null while unregistered; onStart creates and
     * registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private Radio28681.PlaylistManagerReceiver playlistReceiver;

    /**
     * shareEnabled adds the share context entry and lets it act. shareAvailable stays false here,
     * so onCreateOptionsMenu removes the share action item.
     */
    private boolean shareEnabled = true;

    private boolean shareAvailable = false;

    boolean sHasOptions = false;

    /**
     * Static nested receiver holding an explicit activity reference, so onStart can create it and
     * onStop can drop it with the activity's lifecycle. It ignores every broadcast unless the
     * service's playlist matches the one shown here, then dispatches on the action.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        final Radio28681 activity;

        public AudioServiceReceiver(Radio28681 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (activity.isPlayingThisPlaylist()) {
                if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {

                    String stateText = intent
                            .getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
                    int playerType = intent.getIntExtra(
                            "quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws if the extra is missing or names no PlayerState, so the
                    // service must always send a valid state name.
                    PlayerState playerState = PlayerState.valueOf(stateText);
                    switch (playerState) {
                        // Preparing: show the service's now-playing text and the pause button,
                        // stop the indicator, and rewind the seek bar and time label to zero for
                        // the new track.
                        case Preparing:
                            if (activity.audioService != null) {
                                activity.setTrackTitle(activity.audioService
                                        .getNowPlayingText());
                            }
                            // updatePlayPause still checks isPlayingThisPlaylist, so passing true
                            // cannot show the pause button for another playlist.
                            activity.updatePlayPause(true);
                            if (activity.progressIndicator != null
                                    && activity.timeView != null) {
                                activity.progressIndicator.stop();
                                activity.timeView.setVisibility(View.VISIBLE);
                            }
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setTimeText("0:00");
                            break;
                        case Stopped:
                            // seekBar is set to null in onStop, so after a restart it has to be
                            // looked up again before it can be reset.
                            if (activity.seekBar == null) {
                                activity.seekBar = (SeekBar) activity
                                        .findViewById(R.id.seekbar);
                            }
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setTimeText("0:00");
                            activity.updatePlayPause(false);
                            if (activity.progressIndicator != null
                                    && activity.timeView != null) {
                                activity.progressIndicator.stop();
                                activity.timeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only when it shows something other than the
                            // no_track message; a no_track title is left as is.
                            if (activity.statusText != null
                                    && !activity.statusText.equals(activity
                                            .getString(R.string.no_track))) {
                                // Clear the title once playback has stopped.
                                activity.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Pulls the title and position from the service and, while it plays,
                            // schedules the one-second position update.
                            activity.updatePlaybackUi();

                            activity.updatePlayPause(true);
                            if (activity.progressIndicator != null
                                    && activity.timeView != null) {
                                activity.progressIndicator.stop();
                                activity.timeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            activity.updatePlayPause(false);
                            // Paused is the only state that starts the indicator; every other
                            // handled state stops it.
                            if (activity.progressIndicator != null) {
                                activity.progressIndicator.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows, because each row can reflect the
                    // current play state.
                    BaseAdapter baseAdapter = (BaseAdapter) activity
                            .getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                } else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // The position extra is in milliseconds and defaults to 0 when missing.
                    // Without a seek bar only the time label is updated.
                    if (activity.seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(seekPosition);
                        activity.setTimeText(TimeFormatter
                                .format(seekPosition));
                    } else {
                        int ms = intent.getIntExtra(
                                "quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
                        activity.setTimeText(TimeFormatter.format(ms));
                    }
                } else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String s = intent.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A non-empty text that arrives while
                    // the service is stopped is blanked, unless the title already shows no_track;
                    // in that case the new text replaces it.
                    if (s == null || s.length() == 0) {
                        s = activity.getString(R.string.no_track);
                    } else if (activity.audioService != null
                            && activity.audioService.getState() == PlayerState.Stopped) {
                        if (activity.statusText != null
                                && !activity.statusText.equals(activity
                                        .getString(R.string.no_track))) {
                            // Playback has stopped, so the text is not shown.
                            s = "";
                        }
                    }
                    activity.setTrackTitle(s);
                } else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes need no handling here.
                } else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
                    // A missing error message leaves the current title unchanged.
                    String s = intent
                            .getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
                    if (s != null) {
                        activity.setTrackTitle(s);
                    }
                }
            }
        }
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio28681 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {
        final Radio28681 activity;

        public SetRingtoneReceiver(Radio28681 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list becomes the activity's
     * playlist and is handed to the service. Not-loaded triggers an expand, and an expand error
     * stops the spinner.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {

        final Radio28681 activity;

        public PlaylistManagerReceiver(Radio28681 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.croatia.radio.ws.Radio28681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before activity.playlist is replaced. It is true when the service has
                // no playlist or still holds the one shown so far. After the swap the comparison
                // would be made against the new list and could no longer tell whether the service
                // was on the old one.
                boolean switchTrackIfNeeded = activity.audioService != null
                        && (activity.audioService.getPlaylist() == null || (activity.audioService
                                .getPlaylist()).matches(activity.playlist));

                // The shuffle mode is read from the current playlist before it is replaced, so it
                // carries over. Repeat is always reset to OFF on the new list.
                PlaylistMode mode = activity.getPlaylistMode();
                RepeatMode repeat = RepeatMode.OFF;

                // The manager passes the playlist through its static slot, not through the intent;
                // a null slot leaves everything unchanged.
                Playlist list = Radio28681_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    activity.playlist = list;
                    activity.playlist.setRepeatMode(repeat);
                    activity.playlist.setPlaylistMode(mode);

                    activity.syncServicePlaylist(activity.playlist);

                    activity.refreshList(activity.getListView());
                    // Saving also puts this playlist back into the manager's static slot before
                    // the SAVE request goes out.
                    activity.savePlaylist();

                    if (switchTrackIfNeeded) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }
                    activity.updatePlaybackUi();

                    // If the service is paused on this playlist, the indicator is restarted here,
                    // because no Paused broadcast follows a reload.
                    if (activity.audioService != null
                            && activity.isPlayingThisPlaylist()) {
                        if (activity.audioService.getState() == PlayerState.Paused) {
                            if (activity.progressIndicator != null) {
                                activity.progressIndicator.start();
                            }
                        }
                    }
                }
            } else if ("quavonix.croatia.radio.ws.Radio28681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays;
                // the manager answers later with EXPANDED or ERROR.
                activity.expandPlaylist();
            } else if ("quavonix.croatia.radio.ws.Radio28681.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list. There is no explicit save, because
                // expandPlaylist already asked the manager to save after expanding. The spinner is
                // hidden even when the slot is empty.
                boolean switchTrackIfNeeded = activity.audioService != null
                        && (activity.audioService.getPlaylist() == null || (activity.audioService
                                .getPlaylist()).matches(activity.playlist));

                PlaylistMode mode = activity.getPlaylistMode();
                RepeatMode repeat = RepeatMode.OFF;

                Playlist list = Radio28681_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    activity.playlist = list;
                    activity.playlist.setRepeatMode(repeat);
                    activity.playlist.setPlaylistMode(mode);

                    activity.syncServicePlaylist(activity.playlist);

                    activity.refreshList(activity.getListView());
                    if (switchTrackIfNeeded) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }
                }
                activity.hideProgress();
            } else if ("quavonix.croatia.radio.ws.Radio28681.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                ;
            } else if ("quavonix.croatia.radio.ws.Radio28681.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent
                        .getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // Only ERROR_EXPANDING hides the spinner. valueOf throws on a status name that
                    // PlaylistStatus lacks.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            activity.hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Called from onDestroy. It cancels an info fetch in progress and drops the service and
     * album-art references, so the finished activity keeps neither alive.
     */
    private void cleanup() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        if (albumArt != null) {
            albumArt.setImageDrawable(null);
            albumArt.setBackgroundDrawable(null);
            albumArt = null;
        }
    }

    /**
     * Builds the share label "Title (Album, Artist, Year)", leaving out empty parts and their
     * commas, and appends the item's uri after a space when the item has a name. For example,
     * title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)"; with only a
     * year it gives "Song (1999)". Without a title the label is just the uri. The result always
     * goes through the listening_to format string.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String t = audioItem.getTitle();
            if (t != null && t.length() > 0) {
                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String year = audioItem.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    t += " (";
                    if (hasAlbum) {
                        t += album;
                        if (hasArtist) {
                            t += ", " + artist;
                        }
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasArtist) {
                        t += artist;
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasYear) {
                        t += year;
                    }
                    t += ")";
                }
                // Here t is never empty because the title was non-empty, so a space always
                // separates the uri.
                if (audioItem.hasName()) {
                    String callSigns = audioItem.getUri();
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += callSigns;
                }
                s = t;
            } else {
                String callSigns = audioItem.getUri();
                if (callSigns != null && callSigns.length() > 0) {
                    s = audioItem.getUri();
                }
            }
        }

        // A null item, or one with neither a title nor a uri, formats listening_to with an empty
        // string.
        return getString(R.string.listening_to, s);
    }

    /**
     * Checks in order: external storage is mounted, there is a playlist, the index holds an item,
     * the item is not a live stream, and, for a ringtone only, the device has a phone. The first
     * failed check shows a toast and stops. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type, and it reports back through SetRingtoneReceiver.
     */
    private void setItemAs(int index, int type) {
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        }

        if (!externalStorageAvailable) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;

            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {

                if (item.getSource().isLive()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // The device counts as a phone unless TelephonyManager reports
                    // PHONE_TYPE_NONE; a missing manager also leaves it counted as a phone.
                    boolean isMobileNetwork = true;

                    TelephonyManager manager = (TelephonyManager) this
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    if (manager != null) {
                        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            isMobileNetwork = false;
                        }
                    }

                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // still set on a device without one.
                    if (!isMobileNetwork
                            && type == RingtoneManager.TYPE_RINGTONE) {

                        // Cannot set a ringtone without a phone.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, subject to the given maximum age in
     * milliseconds. It replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0
     * while an info dialog is showing and 86400000 (24 hours) otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "quavonix.croatia.radio.ws.Radio28681.PlaylistManager.action.LOAD",
                null, this, Radio28681_PlaylistManager.class);
        intent.putExtra(
                "quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
                "Radio28681_playlist.json");
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Used both for initial load of an ad-hoc playlist, and for reloading the
     * playlist after clearing/updating it.
     */
    private void refreshList(ListView lv) {
        if (lv != null) {
            // The first call creates the adapter; later calls only swap its playlist, so the
            // existing adapter and list view are reused.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_radio28681));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Restores the first visible row and its pixel offset that saveListState stored, so a
            // rebuilt list opens where the user left it.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Auto-play happens once per fresh activity start and needs both the playlist and the
            // bound service. A stopped service always plays the first track. Otherwise the first
            // track plays only if the service is paused and not on this playlist.
            if (pendingListRefresh && playlist != null
                    && audioService != null) {
                boolean isNowPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !isNowPlaying) {
                    playTrack(0);
                }
                // It is cleared only inside this branch, so a call made before the service is
                // bound keeps the auto-play for a later call.
                pendingListRefresh = false;
            }
        }
    }

    /**
     * Null or empty messages are dropped. The single toast is created on first use and then only
     * has its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object. It persists the enum name as PLAYLIST_MODE in the shared "AudioActivity"
     * preferences. The toast appears only for a non-empty message; the options menu passes null.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String msg) {
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
        }
        Playlist list = null;
        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        if (list != null) {
            list.setPlaylistMode(playlistMode);
        }

        SharedPreferences preferences = getSharedPreferences(
                "quavonix.croatia.radio.ws.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        playlistMode.name());
                // commit writes synchronously, so the stored value is in place before the next
                // click reads it.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist and stores the name as REPEAT_MODE. The
     * repeat box in onClick reads that stored value back to decide the next mode in its cycle.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences preferences = getSharedPreferences(
                "quavonix.croatia.radio.ws.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }

    }

    /**
     * A true argument is downgraded to false unless the service holds this playlist. The pause
     * button then shows only while this playlist plays, and the play button shows in every other
     * case.
     */
    private void updatePlayPause(boolean playing) {
        if (playing) {
            playing = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Whether the cache service holds a local copy of the given track.
     */
    boolean isTrackCached(String uri) {
        // The conditions short-circuit, so getCachedPath is called only with a bound cache service
        // and a non-empty uri.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getCachedPath(uri)).exists();
    }

    /**
     * Marks the index as current, hands the playlist to the service and starts it with the play
     * action and TRACK_INDEX. It binds if no binding exists yet. The list adapter must already be
     * set, because the item is read through it. If the adapter returns null for the index, or
     * there is no service, only the current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem playlistItem = (AudioItem) getListAdapter().getItem(
                trackIndex);
        if (playlistItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            // setAutoPlay(false) is called on the service before the play intent is sent.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio28681.this, audioService.getClass());
            intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so the next setTrackTitle looks the view up again and updatePlaybackUi
            // refreshes the title for the new track.
            titleView = null;
            if (!serviceBound) {
                // Raised before bindService so that onStart, if it runs while the bind is in
                // flight, does not bind a second time.
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The view is looked up on first use; if the layout has no time label, the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Static bridge so helper runnables and handlers can reach the private setter.
     */
    static void setTimeText(Radio28681 radio, String text) {
        radio.setTimeText(text);
    }

    // The flags and resets the helpers read through the class: the connection's pending sync
    // plays track 0 once, and a finished track-info fetch drops its item and task.
    static boolean syncPlaybackState() {
        return true;
    }

    static boolean getSavedIndex() {
        return false;
    }

    /**
     * Lets helpers restart the indicator in the same way the Paused state does.
     */
    static void resumePlayback(Radio28681 radio) {
        if (radio.progressIndicator != null) {
            radio.progressIndicator.start();
        }
    }

    static void performPendingSync(Radio28681 radio) {
        radio.playTrack(0);
    }

    /**
     * Cancels the one-time auto-play that refreshList would perform, and reports false.
     */
    static boolean refreshPlaylistView(Radio28681 radio) {
        radio.pendingListRefresh = false;
        return false;
    }

    /**
     * Called when the cache connection drops; afterwards the download and delete actions use the
     * intent fallback.
     */
    static AudioCacheService onCacheDisconnected(Radio28681 radio) {
        radio.cacheService = null;
        return null;
    }

    static AudioItem clearTrackInfoTask(Radio28681 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    static Cancelable resetTrackInfoState(Radio28681 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Same reset as updateTrackInfoView, reachable from static helpers; it always returns 0.
     */
    static int applyTrackInfoViews(Radio28681 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * New track info opens at the top of the dialog.
     */
    final void updateTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected in it.
     */
    private void syncServicePlaylist(Playlist list) {
        // When the service already has a playlist other than this activity's playlist object, that
        // playlist is replaced only if it matches the new list. The new list then gets the
        // service's current track selected: it reuses the service list's index when that index
        // still holds the service's current item, and otherwise looks the item up in the new list,
        // first as an item and then by uri. For example, a service index of 2 holding the current
        // item selects index 2; an index of -1 with the item found at 5 selects 5.
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.sameAs((Object) playlist)) {
                    if (!serviceList.matches(list)) {
                        // The service is on a different playlist, so it is left alone: no
                        // setPlaylist and no refresh.
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem pendingItem = audioService.getCurrentItem();
                        index = -1;
                        if (pendingItem != null) {
                            index = list.indexOf(pendingItem);
                            if (index == -1) {
                                index = list.indexOf(pendingItem.getUri());
                            }
                        }
                    }
                    // An index that no lookup found stays -1, and the new list keeps its own
                    // current index.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state into the list, so the rows can reflect it once
                // the service holds the list.
                list.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(list);
            audioService.refresh();
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other type throws
     * IllegalArgumentException. setItemAs calls it only with the types passed from the context
     * menu.
     */
    private String getRingtoneTypeName(int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * statusText is updated before the view lookup, so the text is saved with the instance state
     * even if the view is missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist for the station's asset folder, with the current shuffle mode,
     * repeat OFF and this class as owner, and puts it in the manager's static slot. It then asks
     * the manager to fill it from the four resource arrays and save it to the JSON file, and shows
     * the spinner until EXPANDED or ERROR arrives. If the builder returns null, the current
     * playlist is shown again after a toast.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
                "quavonix.croatia.radio.ws.Radio28681.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio28681_PlaylistManager.class);

        Playlist list = new PlaylistExpander(this)
                .setFolder("Radio28681/radio_playlist_257528_271569_28681")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

        if (list != null) {
            Radio28681_PlaylistManager.setCurrentPlaylist(list);
            intent.putExtra(
                    "quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio28681_track_files);
            intent.putExtra(
                    "quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio28681_track_titles);
            intent.putExtra(
                    "quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio28681_track_descriptions);
            intent.putExtra(
                    "quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio28681_track_types);
            intent.putExtra(
                    "quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
                    "Radio28681_playlist.json");
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Takes the mode from the shown playlist, then from the service, and falls back to SEQUENTIAL
     * when neither exists.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The ads facade is told about the back press before the activity finishes.
        AdsFacade.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the service as intents. Previous and
     * next go to the service only while it plays this playlist; otherwise they just move the
     * list's current index. The shuffle and repeat boxes switch modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play resumes this playlist at its current index, or at index 0 when there is
                    // no playlist. The PLAYER_TYPE value matches the one onStart binds with.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Radio28681.this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            Radio28681.this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            Radio28681.this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Radio28681.this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    // The service is not on this playlist, so only the highlighted row moves;
                    // nothing starts playing.
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            Radio28681.this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle_box) {

                // Toggles between the two modes. The toast texts are literal English strings, not
                // resources.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE,
                            "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL,
                            "Shuffle is off.");
                }

            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting from the
                // stored REPEAT_MODE (OFF when none is stored). A stored name that is not a
                // RepeatMode makes valueOf throw.
                RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the adapter position that onCreateContextMenu passed to menu.add, and the
     * group id picks the action. Groups 1 to 3 set a sound, 4 shares, 6 opens track info, 11 and
     * 12 download with and without auto-play, 13 cancels a download, 14 and 15 play, 16 pauses, 17
     * stops, 18 resets the position, and 19 deletes the cached file. Unknown groups, and an id of
     * -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result;
        int indexInList = item.getItemId();
        if (indexInList != -1) {
            // Turns the adapter position into a playlist index; with listOffset at 0 they are
            // equal.
            indexInList += listOffset;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        setItemAs(indexInList, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setItemAs(indexInList,
                                RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setItemAs(indexInList, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        String statusMessage = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist
                                    .getItem(indexInList);
                            if (playlistItem != null) {

                                statusMessage = formatTrackLabel(playlistItem);
                                // Falls back to the station name as the shared text when the track
                                // label is empty.
                                if (statusMessage.length() == 0) {
                                    statusMessage = getString(
                                            R.string.listening_to,
                                            UiHelper.getStationName(
                                                    this,
                                                    accentColor));
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (statusMessage != null) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, statusMessage);
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(indexInList);
                        if (playlistItem != null) {
                            playlistItem.getSource().isLive();

                            // The item is remembered before showDialog, because onPrepareDialog(3)
                            // reads it to start the fetch.
                            pendingTrackItem = playlistItem;

                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(indexInList);
                        if (playlistItem != null) {
                            // Only downloadable items that are not live streams are downloaded.
                            // With the cache service bound the request goes to it directly;
                            // otherwise an intent with the item's uri and the AUTOPLAY flag starts
                            // the service. Case 12 is the same without auto-play.
                            if (playlistItem.isDownloadable()) {
                                if (!playlistItem.getSource().isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(playlistItem.getUri(),
                                                false, true);
                                    } else {
                                        Intent intent = new Intent(
                                                "quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra(
                                                "quavonix.croatia.radio.ws.extra.FROM_URI",
                                                playlistItem.getUri());
                                        intent.putExtra(
                                                "quavonix.croatia.radio.ws.extra.AUTOPLAY",
                                                true);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(indexInList);
                        if (playlistItem != null) {
                            if (playlistItem.isDownloadable()) {
                                if (!playlistItem.getSource().isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(playlistItem.getUri(),
                                                false, false);
                                    } else {
                                        Intent intent = new Intent(
                                                "quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra(
                                                "quavonix.croatia.radio.ws.extra.FROM_URI",
                                                playlistItem.getUri());
                                        intent.putExtra(
                                                "quavonix.croatia.radio.ws.extra.AUTOPLAY",
                                                false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (cacheService != null) {
                            AudioItem playlistItem = playlist
                                    .getItem(indexInList);
                            if (playlistItem != null) {
                                cacheService
                                        .cancelDownload(playlistItem.getUri());
                            }
                        }
                    }
                    break;
                case 14:
                    playTrack(indexInList);
                    break;
                case 15:
                    playTrack(indexInList);
                    break;
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop act only when the row is the current track of the
                            // playlist the service holds, so the menu cannot interrupt another
                            // playlist.
                            boolean isPlayingTrackInPlaylist = playlist
                                    .matches(audioService.getPlaylist());
                            boolean isPlayingThisItem = isPlayingTrackInPlaylist
                                    && playlist.isCurrentIndex(indexInList);
                            if (isPlayingThisItem) {
                                audioService.refresh();
                                audioService.setAutoPlay(false);
                                startService(new Intent(
                                        audioService.getPauseAction(), null,
                                        Radio28681.this,
                                        audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingTrackInPlaylist = playlist
                                    .matches(audioService.getPlaylist());
                            boolean isPlayingThisItem = isPlayingTrackInPlaylist
                                    && playlist.isCurrentIndex(indexInList);
                            if (isPlayingThisItem) {
                                audioService.refresh();
                                audioService.setAutoPlay(false);
                                startService(new Intent(
                                        audioService.getStopAction(), null,
                                        Radio28681.this,
                                        audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingTrackInPlaylist = playlist
                                    .matches(audioService.getPlaylist());
                            boolean isPlayingThisItem = isPlayingTrackInPlaylist
                                    && playlist.isCurrentIndex(indexInList);
                            // For the current track, the service's position is reset and 0 is
                            // stored for the track's uri in the cache service. For any other track
                            // only the stored value is reset, which needs the cache service. The
                            // rows are redrawn only when something changed.
                            boolean didRestart = false;
                            if (isPlayingThisItem) {

                                audioService.refresh();
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();
                                if (cacheService != null) {
                                    cacheService.putInt(
                                            playlist.getUri(indexInList),
                                            0);
                                }
                                didRestart = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.putInt(
                                            playlist.getUri(indexInList),
                                            0);
                                    didRestart = true;
                                }
                            }
                            if (didRestart) {
                                BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                                if (baseAdapter != null) {
                                    baseAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(indexInList);
                        if (playlistItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(playlistItem.getUri());
                            } else {
                                Intent intent = new Intent(
                                        "quavonix.croatia.radio.ws.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "quavonix.croatia.radio.ws.extra.FROM_URI",
                                        playlistItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the list layout with the radio controls, wires the buttons and the action bar, and
     * restores the info-dialog and status state from a saved bundle. It then chooses where the
     * playlist comes from: a manager already busy is left to finish, an expandable list is loaded
     * from its saved file, and any other list is built here from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it with the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView title = (TextView) inflated
                        .findViewById(R.id.track_title);
                if (title != null) {
                    try {
                        title.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Keep the default text color.
                    }
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Resolved only while still unset, so a value already held is kept.
        if (accentColor == -1) {
            accentColor = UiHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "button_grid"));
            UiHelper.setActionBarTheme(actionBar, accentColor);
        }

        ListView lv = getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(lv);

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(2134061875);
        }

        // True when the info dialog was showing or a fetch was in progress. The playlist is then
        // loaded with a maximum age of 0 rather than a day.
        boolean showingDialog = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                showingDialog = true;
            }
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start may auto-play, so rotating the screen does not restart the first
        // track.
        pendingListRefresh = savedInstanceState == null;

        // A load or expand started by an earlier instance is still running, so no new request is
        // sent; its broadcast will deliver the playlist. Expandability is recomputed only on a
        // fresh start, since otherwise it comes from the restored bundle.
        if (Radio28681_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio28681_track_types,
                        R.array.Radio28681_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio28681_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio28681_track_types,
                    R.array.Radio28681_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours.
                loadPlaylist(showingTrackInfo || showingDialog ? 0 : 86400000);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, without the manager.
                playlist = expander
                        .setFolder("Radio28681/radio_playlist_257528_271569_28681")
                        .setTracks(this, R.array.Radio28681_track_files,
                                R.array.Radio28681_track_titles,
                                R.array.Radio28681_track_descriptions,
                                R.array.Radio28681_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                refreshList(lv);
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsFacade.showInterstitial(this);

        AppInitializer.initialize(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The adapter position is stored as each entry's item id; onContextItemSelected adds
        // listOffset again. Track info is offered only when the row has an item, while the sound
        // and share entries depend only on their flags and a valid index.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem cursor = playlist.getItem(position);
                if (cursor != null) {
                    menu.setHeaderTitle(cursor.getTitle());
                    menu.add(6,
                            info.position,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    menu.add(1, info.position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, info.position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, info.position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, info.position, 0,
                            R.string.audio_context_menu_share);
                }

            }
        }
    }

    /**
     * Dialog 0 comes from AboutDialogs, 2 shows track info and 3 shows progress while the info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        AlertDialog.Builder builder;

        switch (id) {
            case 0:
                dialog = AboutDialogs.create2(this);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so that onPrepareDialog can fill its rows
                // and onSaveInstanceState can read its scroll position. The framework creates a
                // dialog once per id and reuses it, and onPrepareDialog refreshes it each time it
                // is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogOkListener(this))
                        .setOnCancelListener(new RadioCancelListener(this));
                dialog = builder.create();
                break;
            case 3:
                // An indeterminate spinner shown while onPrepareDialog(3) fetches the info;
                // cancelling it goes to TaskCancelListener2.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new TaskCancelListener2(this));
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        int listResourceId = R.menu.radio_list_options_menu;
        inflater.inflate(listResourceId, menu);

        // shareAvailable is false here, so the share action is removed and the share intent is not
        // built.
        if (!shareAvailable) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                provider.a("share_history.xml");
                Intent intent = createShareIntent();
                provider.a(intent);
            }
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only for expandable playlists. Binding refreshItem here lets a
        // spinner requested earlier (progressPending) appear now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        // The ads facade is told the activity is pausing before the superclass tears the activity
        // down.
        AdsFacade.onActivityPaused(this);

        super.onDestroy();
        // The indicator is stopped before cleanup drops the service reference.
        progressIndicator.stop();

        AudioService service = audioService;

        cleanup();

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Adds listOffset to the row position; negative indices are ignored and the click still
        // reaches the superclass.
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = false;

        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null,
                            Radio28681.this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshList can restore it when the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                result = true;
                break;
            case R.id.share:
                Intent sharingIntent = createShareIntent();
                startActivity(sharingIntent);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                // Reporting false lets UiHelper and the superclass also see the shuffle items
                // after the mode is set.
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes apply only with a playlist; without one the item falls through to
                // the other handlers.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                }
                // Shows the no_current_track toast and reports the item handled.
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                result = true;
                break;
        }

        // Short-circuits, so UiHelper and the superclass see the item only when the switch above
        // left result false.
        result = result ||
                UiHelper.handleOptionsItem(this, item)
                || super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    protected void onPause() {
        AdsFacade.release();
        AdsFacade.resume(this);
        super.onPause();
        // Persists the scroll position and current track each time the activity leaves the
        // foreground, so refreshList can restore them later.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields. Each of artist, album, year, shoutcast and
        // description shows or hides its heading, divider line and text together, and a null or
        // empty value hides all three. A missing title shows track_has_no_title instead of being
        // hidden.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            ScrollView sv = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted rather than run directly, so it runs on the UI thread
                                // after this method returns.
                                sv.post(new ScrollToEndRunnable2(this, sv));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts a fetch for the item chosen in the context menu. A live stream gets
            // UrlLoadTask on its uri, a packaged asset gets MetadataTask on the asset's file
            // descriptor, and any other track gets StreamLoadTask on its uri. The task is kept in
            // trackInfoTask so cleanup can cancel it.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.getSource().isLive()) {
                    pendingTrackItem = item;

                    LegacyStreamInfoHandler handler = new LegacyStreamInfoHandler(this, item);

                    UrlLoadTask task = new UrlLoadTask(handler);
                    this.trackInfoTask = task;
                    task.execute(item.getUri());
                } else {
                    pendingTrackItem = item;

                    LegacyTrackInfoHandler handler = new LegacyTrackInfoHandler(this, item);

                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(handler);
                        trackInfoTask = task;
                        try {
                            String urlAdj = item.getUri();
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "F" and uri "song.mp3" open "F/song.mp3"; with an empty folder the
                            // uri is opened as is.
                            String basePath = playlist != null ? playlist.getFolder()
                                    : "Radio28681/radio_playlist_257528_271569_28681";
                            if (basePath != null && !"".equals(basePath)) {
                                urlAdj = basePath + "/" + urlAdj;
                            }
                            task.execute(getAssets().openFd(urlAdj));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the fetch state is cleared and
                            // PlayTrackRunnable is posted for the item instead.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new PlayTrackRunnable(this, item));
                            }
                        }
                    } else {
                        StreamLoadTask task = new StreamLoadTask(handler);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // Here handler is the activity's main-thread Handler field, since the local
                // handlers above exist only inside their branches; an item is null, for example,
                // when the dialog is prepared with no fetch pending.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable3(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable playlist repeats the step the manager last reached: an
        // EXPANDED status expands again, and a SAVED status loads the file if it is at most 24
        // hours old. Any other status changes nothing.
        if (playlistExpandable) {
            AdsFacade.isEnabled();
            PlaylistStatus status = Radio28681_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Only stored here; onResume applies it, once the list has its adapter.
        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            // Cleared so that later resumes do not throw away scrolling the user did since.
            listState = null;
        }

        AdsFacade.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change in progress until the next onPause.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list state is kept in the field as well as in the bundle.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState",
                listState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        // The dialog's scroll is read from the live view, so rotating keeps the reading position.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }
        }
        // The keys match the reads in onCreate; null strings are stored as null and restore as
        // null.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                progressPending);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText",
                statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        AdsFacade.dismissAd(this);
        UiHelper.updateActionBar(getSupportActionBar(), accentColor);

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when no binding exists or is in flight. The START action and PLAYER_TYPE
        // extra form the intent that onStop's unbind matches through audioConnection.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("quavonix.croatia.radio.ws.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, so a repeated onStart does not
        // register it twice. RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio28681.SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "quavonix.croatia.radio.ws.Radio28681.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28681.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.croatia.radio.ws.Radio28681.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio28681.PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter, RECEIVER_NOT_EXPORTED);
            }
        }

        // This does nothing until the service is bound and holds this playlist.
        updatePlaybackUi();
    }

    /**
     * Runs only while the service plays this playlist. It sets the title only when titleView was
     * cleared, shows the service position (or "0:00" when it reports -1 or has no track),
     * schedules the one-second position update while playing, and sets the play and pause buttons.
     */
    final void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter
                            .format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(positionUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPause(audioService.isPlaying());
        }
    }

    /**
     * Without the menu item the request is only recorded, and onCreateOptionsMenu shows the
     * spinner once the item exists.
     */
    private void showProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears a deferred request as well, so a menu rebuilt later does not show a stale spinner.
     */
    final void hideProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // An expandable playlist is saved unless the manager is already saving or expanding
            // it, which would race with this save.
            if (!Radio28681_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinds only when bound; clearing bindPending lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are set to null so that they are looked up again after a restart, and the
        // spinner is reset.
        titleView = null;
        seekBar = null;
        hideProgress();

        AdsFacade.stop();
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
     * request is sent.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
                "quavonix.croatia.radio.ws.Radio28681.PlaylistManager.action.SAVE",
                null, this, Radio28681_PlaylistManager.class);
        intent.putExtra(
                "quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
                "Radio28681_playlist.json");
        Radio28681_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist matches
     * it.
     */
    final boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stores the first visible row and its top edge in pixels. For example, row 12 scrolled 30 px
     * up stores listIndex 12 and listTop -30, and setSelectionFromTop restores the same view. With
     * a playlist, its player state name and current index are stored as well.
     */
    private void saveListState() {
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View top = getListView().getChildAt(0);
        int topOffset = top == null ? 0 : top.getTop();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", topOffset);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());

                    int currentIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentIndex);
                }
                editor.commit();
            }
        }
    }

    /**
     * Prefers the service's now-playing text, wrapped in listening_to, followed by the current
     * item's uri when the item has a name. Without a current track on the service, it uses the
     * playlist's current item through formatTrackLabel. If the text is still empty, it falls back
     * to the station name.
     */
    private Intent createShareIntent() {
        String statusText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            statusText = audioService.getNowPlayingText();
            // A no_track text counts as empty, so the station-name fallback is shared instead.
            if (statusText == null || statusText.length() == 0 || statusText.equals(getString(R.string.no_track))) {
                statusText = "";
            } else {
                statusText = getString(R.string.listening_to, statusText);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.hasName()) {
                    String callSigns = item.getUri();
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += callSigns;
                }
            }
        } else {
            if (playlist != null) {
                int playlistPosition = playlist.getCurrentIndex();
                if (playlistPosition != -1) {
                    statusText = formatTrackLabel(playlist.getCurrentItem());
                }
            }
        }
        if (statusText.length() == 0) {
            statusText = getString(R.string.listening_to,
                    UiHelper.getStationName(this, accentColor));
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, statusText);
        return sharingIntent;
    }
}
