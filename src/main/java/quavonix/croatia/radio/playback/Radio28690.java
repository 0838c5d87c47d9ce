/*
 * A list activity that shows one station's playlist and lets the user play, pause, stop, skip,
 * shuffle and repeat through a bound AudioService, with per-track context actions for sounds,
 * sharing, track info and the audio cache. In onCreate the playlist is either built directly from
 * resource arrays or requested from Radio28690_PlaylistManager, whose broadcasts deliver it later.
 * onStart binds the service and registers three receivers, and onStop undoes both. The playlist,
 * the bound audioService and the cached view references are shared with those receivers and with
 * helper runnables, which call back into package-visible methods such as updateControls,
 * setTrackTitle and updatePlaybackState. Commands reach the service as startService intents built
 * from its own action names, while playlists are handed over by direct calls.
 */
package quavonix.croatia.radio.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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

public class Radio28690 extends SherlockListActivity
        implements
            android.view.View.OnClickListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so one instance serves every activity; onCreate asks it to resolve the "button_grid"
     * style for the action bar.
     */
    private static ActionBarStyler actionBarStyler = new ActionBarStyler();

    /**
     * Non-null exactly while registered: created in onStart and unregistered and cleared in
     * onStop; audioReceiver and ringtoneReceiver follow the same pattern.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask28690 loadTask;
    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2); onSaveInstanceState reads
     * its scroll offset while the info dialog is showing.
     */
    private View trackInfoView;
    /**
     * Track-info dialog state; these values go into the instance-state bundle and are read back in
     * onCreate, so the dialog content survives recreation, and onPrepareDialog(2) displays them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is under way, and it is saved as
     * GettingTrackInfo so onCreate can tell that after recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata fetch; onDestroy cancels it.
     */
    Cancelable infoTask;
    /**
     * True when the playlist comes from Radio28690_PlaylistManager instead of being built in
     * onCreate; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only after a fresh onCreate without saved state; updateList consumes it the first time
     * both a playlist and a bound service are present.
     */
    boolean pendingPlaylistSync;
    private boolean configChanging;
    /**
     * List scroll state saved in onSaveInstanceState, restored in onRestoreInstanceState and
     * applied once, then cleared, in onResume.
     */
    private Parcelable listState;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again whenever refreshNeeded
     * is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed; onCreateOptionsMenu replays
     * it once the item is there.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * Added to adapter positions to turn them into playlist indexes, both for taps and for
     * context-menu item ids.
     */
    private int listOffset;
    /**
     * The playlist this screen shows; it may be a different object from the service's playlist,
     * which is why order and repeat changes are applied to both.
     */
    Playlist playlist;
    BackgroundJob setupTask;
    /**
     * May be null: resetPosition looks it up lazily, onStop clears it, and each user checks for
     * null first.
     */
    SeekBar seekBar;
    /**
     * Looked up lazily by setElapsedTime; stopPlaybackTimer does nothing while it is still null.
     */
    TextView currentTimeView;
    /**
     * Cleared by playTrack and onStop; while null, updatePlaybackState sets the title from the
     * service and setTrackTitle looks the view up again.
     */
    private TextView trackTitleView;
    private ImageView backgroundView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle, kept even when no view exists; the receivers compare it
     * with the no_track string, and it survives recreation under StatusText.
     */
    String statusText;
    /**
     * The bound audio service; null before the connection is made and after onDestroy, so callers
     * check it before use.
     */
    AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    boolean cacheServiceBound;
    /**
     * When null, the context-menu cache actions send intents to AudioCacheService instead of
     * calling it directly.
     */
    AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 until onCreate resolves the theme; also passed to UiHelper for the station name in share
     * text.
     */
    int themeId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast statusToast = null;
    /**
     * bindRequested stops onStart from calling bindService again while a bind is pending; onStop
     * clears both flags after unbinding.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context-menu entries and the share action provider; as initialised only
     * per-track sharing is on, and the share item is removed from the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = false;
    boolean loaded = false;
    /**
     * Created with the looper of the thread that constructs the activity; onPrepareDialog(3) posts
     * track-info results and errors through it.
     */
    private final Handler uiHandler = new Handler();
    private ServiceConnection audioConnection = new AudioServiceConnection28690(Radio28690.this);
    private ServiceConnection cacheConnection = new CacheServiceConnection7(Radio28690.this);

    /**
     * Started only when the service reports Paused, and stopped by stopPlaybackTimer and
     * onDestroy.
     */
    PeriodicTask playbackTimer = new PeriodicTask(new BlinkIndicatorRunnable(Radio28690.this));
    /**
     * Posted on the elapsed-time view one second after updatePlaybackState finds the service
     * playing.
     */
    Runnable positionUpdater = new ProgressUpdateRunnable4(Radio28690.this);

    /**
     * Builds the "listening to" line for one item. With a title, any non-empty album, artist and
     * year follow in parentheses in that order, separated by commas. Example: title "Song", album
     * "A", no artist, year "1999" gives "Song (A, 1999)", which is then passed to
     * R.string.listening_to.
     */
    private String describeTrack(AudioItem item) {
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        String artist;
        String album;
        String year;
        String title;

        if (item != null) {
            title = item.getTitle();
            if (title != null && title.length() > 0) {
                album = item.getAlbum();
                artist = item.getArtist();
                year = item.getYear();

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                // Only add the album, artist, year info if at least one value
                // exists. Otherwise, the parentheses are misleading...
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // The URI is appended only for items with a name, after a space when the title
                // text is non-empty.
                if (item.hasName()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.getUri();
                }
            } else {
                // An item with no title is described by its URI alone, without album, artist or
                // year.
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    title = item.getUri();
                } else {
                    title = "";
                }
            }
        } else {
            // A null item still yields the listening_to string, just with an empty title.
            title = "";
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Asks SetRingtoneService to install one playlist item as a ringtone, notification or alarm
     * sound. Checks run in order: external storage mounted, a playlist present, a valid index, a
     * source that is not live, and for ringtones a device with a phone radio; the first failure
     * shows a toast and stops. The service reports back through the RINGTONE_SET and ERROR
     * broadcasts that SetRingtoneReceiver is registered for. type must be one of the three
     * RingtoneManager types, or getTypeLabel throws when a toast needs the label.
     */
    private void setAsSound(int itemPos, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;

                if (playlist.isValidIndex(itemPos)) {
                    track = playlist.getItem(itemPos);
                }

                if (track != null) {
                    if (track.getSource().isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager tm = (TelephonyManager)
                                getSystemService(TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone, so only devices reporting
                        // PHONE_TYPE_NONE are refused, and only for the ringtone type.
                        boolean isPhone = tm == null ||
                                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        boolean deny = !isPhone && type == RingtoneManager.TYPE_RINGTONE;

                        if (deny) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The item, its playlist folder and the sound type travel to the
                            // service as extras.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                            serviceIntent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM",
                                    track);
                            serviceIntent.putExtra(
                                    "quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            serviceIntent.putExtra(
                                    "quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(serviceIntent);
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file. maxAge is in milliseconds: the
     * callers pass 86400000 (24 hours), or 0 from onCreate while track info is showing or being
     * fetched. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28690.PlaylistManager.action.LOAD", null,
                Radio28690.this, Radio28690_PlaylistManager.class);
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
                "Radio28690_playlist.json");
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Binds the list to the current playlist, creating the adapter on first use and later only
     * swapping its playlist so the same adapter instance is kept. It then restores the scroll
     * position stored by savePosition, and on the first call after a fresh start may begin playing
     * track 0. A null listView returns before any of this, including the start check.
     */
    final void updateList(ListView listView) {
        if (listView == null) {
            return;
        }

        PlaylistAdapter adapter = null;

        if (getListAdapter() == null) {
            adapter = new PlaylistAdapter(Radio28690.this, playlist,
                    R.layout.audio_list_row_radio28690);
            setListAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null) {
                // Make sure the adapter is synced with the playlist...
                adapter.setPlaylist(playlist);
            }
        }

        // Restore view scroll position
        SharedPreferences state = getPreferences(0);

        // getPreferences(0) is this activity's private preference file; listIndex and listTop
        // default to 0, the top of the list.
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            int listTop = state.getInt("listTop", 0);

            getListView().setSelectionFromTop(listIndex, listTop);
        }

        // On the first sync with the service, start the first track if the
        // service is stopped, or if it is paused on a different playlist.
        if (pendingPlaylistSync && playlist != null && audioService != null) {
            boolean isPartOfExistingPlaylist = playlist.matches(audioService
                    .getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isPartOfExistingPlaylist)) {
                playTrack(0);
            }
            // Cleared even when no track was started, so later updates never auto-play; while the
            // playlist or service is still missing it stays set and the check waits for a later
            // call.
            pendingPlaylistSync = false;
        }
    }

    /**
     * Reuses one Toast, so quick repeated changes replace its text instead of queueing several
     * toasts; null or empty text shows nothing.
     */
    private void showStatus(String statusText) {
        if (statusText != null && statusText.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(statusText);
                statusToast.show();
            }
        }
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, which may be
     * separate objects, then stores it as PLAYLIST_MODE in the shared AudioActivity preferences
     * with a synchronous commit. getPlaylistOrder reads it back from the playlist, not from these
     * preferences.
     */
    private void setPlaylistOrder(PlaylistMode order, String statusText) {
        if (playlist != null) {
            playlist.setPlaylistMode(order);
        }

        Playlist sp = audioService != null ? audioService.getPlaylist()
                : null;
        if (sp != null) {
            sp.setPlaylistMode(order);
        }

        SharedPreferences prefs = getSharedPreferences(
                "quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showStatus(statusText);
        }
    }

    /**
     * Same pattern as setPlaylistOrder, but the service receives the mode directly; the stored
     * REPEAT_MODE is what the repeat indicator in onClick reads to choose the next mode.
     */
    private void setRepeatMode(RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences(
                "quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showStatus(statusText);
        }
    }

    /**
     * Shows exactly one of play and pause: pause while playing, play otherwise. A true playing
     * flag is ignored unless the service is playing this activity's playlist, so another
     * playlist's playback leaves play visible. The buttons are looked up again if onCreate did not
     * find them; the stop button is not touched.
     */
    final void updateControls(boolean playing) {

        playing = playing && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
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
     * True only with a bound cache service, a non-empty URI and a file present at the path the
     * cache service gives for that URI.
     */
    final boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachedPath(uri)).exists();
    }

    /**
     * Starts the item at whichItem: marks it current in the playlist, hands the playlist to the
     * service and sends the play action with TRACK_INDEX. The item is read through the list
     * adapter, so the adapter must already exist. Without a service nothing is sent, although the
     * playlist's current index has already moved.
     */
    private void playTrack(int whichItem) {
        if (playlist != null) {
            playlist.setCurrentIndex(whichItem);
        }

        AudioItem currentItem = (AudioItem) getListAdapter().getItem(whichItem);

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", whichItem);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackState set the title from the
            // service, because it only does so while this field is null.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used for binding; otherwise
            // the clock and buttons are refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * Looks the time view up on first use and does nothing when the layout lacks it.
     */
    final void setElapsedTime(String elapsedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsedTime);
        }
    }

    // Hands the freshly loaded playlist to the service, carrying over the
    // service's current track when both describe the same playlist.
    final void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's playlist is the same object as the activity's, only the
                // player state is copied below. Otherwise the new playlist is handed over only if
                // it matches the service's one; a mismatch returns without touching the service.
                if (!current.sameAs((Object) playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // Starts from the service playlist's current index, but if that is -1 or
                    // points at a different track from the one the service is playing, the playing
                    // item is looked up in the new playlist, first as an item and then by URI.
                    // Example: old index 3 while the service plays an item found at 5 in the new
                    // list gives 5; an item found nowhere gives -1, which isValidIndex rejects, so
                    // the new playlist keeps its own index.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(playingItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's state, so savePosition records that
                // state for it.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String typeLabel = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeLabel = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeLabel = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeLabel = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeLabel;
    }

    /**
     * Records the text in statusText before touching the view, so it is saved across recreation
     * even when the view is missing.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the packaged track resources through the playlist manager. The
     * PlaylistExpander result becomes the manager's current playlist, then the EXPAND intent names
     * the four resource arrays and the file to save to after expanding; the replies are handled by
     * PlaylistManagerReceiver, which also hides the spinner shown here. If the builder returns
     * null, a toast is shown and the list is refreshed with the existing playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28690.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio28690_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist p = expander
                .setFolder("Radio28690/radio_playlist_257528_271569_28690")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistOrder())
                .setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
        if (p != null) {
            Radio28690_PlaylistManager.setCurrentPlaylist(p);
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio28690_track_files);
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio28690_track_titles);
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio28690_track_descriptions);
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio28690_track_types);
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
                    "Radio28690_playlist.json");
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    /**
     * Returns the playlist's order, else the service's, else SEQUENTIAL.
     */
    final PlaylistMode getPlaylistOrder() {
        PlaylistMode ord = null;
        if (ord == null) {
            if (playlist != null) {
                ord = playlist.getPlaylistMode();
            } else if (audioService != null) {
                ord = audioService.getPlaylistMode();
            } else {
                ord = PlaylistMode.SEQUENTIAL;
            }
        }

        return ord;
    }

    /**
     * Stores the first visible row and its top pixel offset so updateList can restore the scroll
     * with setSelectionFromTop, plus the playlist's player state and current index. Example:
     * scrolled so that row 12 starts 40 pixels above the top gives listIndex 12 and listTop -40;
     * with no visible row listTop stays 0.
     */
    private void savePosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        int listTop = 0;

        View itemView = getListView().getChildAt(0);
        if (itemView != null) {
            listTop = itemView.getTop();
        }

        SharedPreferences state = getPreferences(0);
        if (state != null) {
            SharedPreferences.Editor stateEditor = state.edit();

            if (stateEditor != null) {
                stateEditor.putInt("listIndex", listIndex);
                stateEditor.putInt("listTop", listTop);

                if (playlist != null) {
                    stateEditor.putString("playerState", playlist.getPlayerState()
                            .name());
                    stateEditor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                stateEditor.commit();
            }
        }
    }

    final boolean isServicePlayingPlaylist() {
        // Make sure that we're playing the track in the playlist
        // mapped by the currently bound AudioService.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds plain-text share content with three fallbacks. First the service's now-playing text
     * wrapped in listening_to, unless it is empty or the no_track placeholder, plus the URI of a
     * named current item. When the service is missing or has no current track, describeTrack of
     * the playlist's current item is used instead. If the text is still empty, the station name
     * fills it.
     */
    private Intent buildShareIntent() {
        String shareTrackText = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                shareTrackText = getString(R.string.listening_to, title);
            }

            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null) {
                if (playingItem.hasName()) {
                    if (shareTrackText.length() > 0) {
                        shareTrackText += " ";
                    }
                    shareTrackText += playingItem.getUri();
                }
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareTrackText = describeTrack(playlist.getCurrentItem());
            }
        }
        if (shareTrackText.length() == 0) {
            shareTrackText = getString(R.string.listening_to, UiHelper.getStationName(this,
                    themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareTrackText);

        return intent;
    }

    /**
     * Needs both the timer and the elapsed-time view: while the view has not been looked up the
     * timer keeps running. After stopping, the view is forced visible.
     */
    final void stopPlaybackTimer() {
        if (playbackTimer != null && currentTimeView != null) {
            playbackTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the indeterminate spinner on the refresh item, or records the request in
     * refreshPending when the options menu has not been created yet.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem
                    .setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Also clears refreshPending, so a later menu creation does not bring the spinner back.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Rewinds seek bar and clock to zero, looking up the seek bar lazily.
     */
    final void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedTime("0:00");
    }

    /**
     * Syncs title, clock and buttons with the service, but only while it is playing this
     * activity's playlist. A position of -1 shows 0:00, as does having no current track. While
     * playing, positionUpdater is posted one second later on the time view; with no time view
     * found yet nothing is posted.
     */
    final void updatePlaybackState() {
        if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {

                // This method might only get called if we're paused
                // or stopped, so the track title might not be set:
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentSeconds = audioService.getPosition();
                if (currentSeconds != -1) {
                    setElapsedTime(TimeFormatter.format(currentSeconds));
                } else {
                    setElapsedTime("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setElapsedTime("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot is set
     * before the SAVE intent is sent.
     */
    final void savePlaylist() {
        Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28690.PlaylistManager.action.SAVE", null,
                Radio28690.this, Radio28690_PlaylistManager.class);
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28690_playlist.json");
        Radio28690_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    final void startPlaybackTimer() {
        if (playbackTimer != null) {
            playbackTimer.start();
        }
    }

    /**
     * Static helpers for the callback classes in this package: the two show flags are constants,
     * and each clearing helper stores null, zero or false in the given activity and returns that
     * same value.
     */
    static boolean showsElapsedTime() {
        return true;
    }

    static AudioItem clearTrackInfoItem(Radio28690 radio) {
        radio.pendingInfoItem = null;
        return null;
    }

    static boolean showsCacheState() {
        return false;
    }

    static int resetTrackInfoScrollY(Radio28690 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static Cancelable clearTrackInfoTask(Radio28690 radio) {
        radio.infoTask = null;
        return null;
    }

    /**
     * Gives helper classes access to the private playTrack, always with index 0.
     */
    static void playFirstTrack(Radio28690 radio) {
        radio.playTrack(0);
    }

    static boolean clearInitialSyncPending(Radio28690 radio) {
        radio.pendingPlaylistSync = false;
        return false;
    }

    static BackgroundJob clearCacheJob(Radio28690 radio) {
        radio.setupTask = null;
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        AdsFacade.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Routes the play, pause, stop, previous and next buttons and the shuffle and repeat
     * indicators.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent so TRACK_INDEX refers
                    // to it; the index is the playlist's current one, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    int whichTrack = 0;
                    if (playlist != null) {
                        whichTrack = playlist.getCurrentIndex();
                    }

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", whichTrack);
                    intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);

                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next are sent to it;
                // otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any order other than SEQUENTIAL counts as shuffled, so a tap switches it back to
                // SEQUENTIAL.
                if (getPlaylistOrder() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistOrder(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistOrder(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles from the stored repeat mode: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
                switch (RepeatMode.valueOf(getSharedPreferences(
                        "quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE)
                        .getString("REPEAT_MODE", RepeatMode.OFF.name()))) {
                    // The current mode comes from the REPEAT_MODE preference written by
                    // setRepeatMode, defaulting to OFF; an unknown stored name makes valueOf throw
                    // IllegalArgumentException.
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles context-menu choices by group id. Item ids are the row positions set by
     * onCreateContextMenu, and listOffset turns them into playlist indexes. Groups 1 to 3 set
     * sounds, 4 shares, 6 opens track info, 11 to 13 start or cancel cache downloads, 14 and 15
     * play, 16 and 17 pause or stop the current track, 18 resets a saved position and 19 deletes a
     * cached file. Handled groups return true even when their feature flag is off; unknown groups
     * and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int itemPos = listOffset + itemId;

        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneEnabled) {
                    setAsSound(itemPos, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    setAsSound(itemPos, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    setAsSound(itemPos, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    AudioItem track = null;
                    String shareTrackText = "";
                    Intent intent = null;

                    if (playlist != null) {
                        track = playlist.getItem(itemPos);
                        if (track != null) {
                            shareTrackText = describeTrack(track);

                            // Falls back to the station name if describeTrack produced no text.
                            if (shareTrackText.length() == 0) {
                                shareTrackText = getString(R.string.listening_to,
                                        UiHelper.getStationName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareTrackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemPos);
                    if (item2 != null) {
                        boolean isHttp = item2.getSource().isLive();

                        // Dialog 3 is the progress dialog, and onPrepareDialog(3) starts the fetch
                        // for pendingInfoItem, so the item must be set before showDialog.
                        pendingInfoItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemPos);
                    // Only downloadable, non-live items are cached. A bound cache service is
                    // called directly; otherwise the same request goes to AudioCacheService as a
                    // DOWNLOAD intent whose AUTOPLAY extra equals the third argument of the direct
                    // call.
                    if (item2 != null && item2.isDownloadable() && !item2.getSource().isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.getUri(),
                                    false, true);
                        } else {
                            Intent intent = new Intent(
                                    "quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", item2.getUri());
                            intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemPos);
                    // Same as group 11, with autoplay off.
                    if (item2 != null && item2.isDownloadable() && !item2.getSource().isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.getUri(),
                                    false, false);
                        } else {
                            Intent intent = new Intent(
                                    "quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", item2.getUri());
                            intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; unlike downloads, there is no intent
                // fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(itemPos);
                    if (item2 != null) {
                        audioCacheService
                                .cancelDownload(item2.getUri());
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen row.
            case 14: {
                playTrack(itemPos);
                break;
            }
            case 15: {
                playTrack(itemPos);
                break;
            }
            case 16: {
                // Pause (16) and stop (17) act only on the row that is current in a playlist the
                // service is playing; other rows change nothing but still count as handled.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemPos)) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemPos)) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                // Stores a position of 0 for the item's URI in the cache service; when the row is
                // the current one in the service's playlist the service itself is also rewound.
                // Either path redraws the list, and without a cache service only the current row
                // can be reset.
                boolean somethingChanged = false;

                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPos)) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService
                                    .putInt(playlist.getUri(itemPos), 0);
                        }

                        somethingChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.putInt(playlist.getUri(itemPos),
                                0);
                        somethingChanged = true;
                    }
                    if (somethingChanged) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemPos);
                    if (item2 != null) {
                        // Uses the bound cache service when available, otherwise a DELETE intent
                        // carrying the item's URI.
                        if (audioCacheService != null) {
                            audioCacheService
                                    .deleteItem(item2.getUri());
                        } else {
                            Intent intent = new Intent(
                                    "quavonix.croatia.radio.ws.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", item2.getUri());
                            startService(intent);
                        }

                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The player controls are inflated into the music_controls stub; if inflation yields
        // nothing the stub is hidden, otherwise the status text is tinted.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView statusTextView = (TextView) inflated
                        .findViewById(R.id.track_title);
                if (statusTextView != null) {
                    try {
                        // A parse failure leaves the text at its default colour.
                        int color = ColorParser.parse("#bebebe");
                        statusTextView.setTextColor(color);
                    } catch (IllegalArgumentException ex) {
                    }
                }
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Resolved once per instance; -1 means not yet resolved.
        if (themeId == -1) {
            themeId = UiHelper.getThemeId((Context) this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setupActionBar(actionBar, false,
                    actionBarStyler.resolve(this, "button_grid"));

            UiHelper.setActionBarTheme(actionBar, themeId);
        }

        ListView listView = getListView();
        // Long-pressing a row opens the menu built by onCreateContextMenu.
        registerForContextMenu(listView);

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7F333333);
        }

        boolean gettingInfo = false;

        // Restores the dialog, status and refresh-menu state written by onSaveInstanceState under
        // the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            pendingInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            gettingInfo = pendingInfoItem != null;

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

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start may auto-play through updateList.
        pendingPlaylistSync = savedInstanceState == null;

        // With the manager idle, an expandable playlist is requested from it (maxAge 0 while track
        // info is showing or loading, otherwise 24 hours) and the refresh item is enabled; a fixed
        // playlist is built here from the four resource arrays and shown at once.
        if (!Radio28690_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio28690_track_types,
                    R.array.Radio28690_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || gettingInfo ? 0L : 86400000L);
            } else {
                playlist = new PlaylistExpander(this).setFolder("Radio28690/radio_playlist_257528_271569_28690")
                        .setTracks(this,
                        R.array.Radio28690_track_files, R.array.Radio28690_track_titles,
                        R.array.Radio28690_track_descriptions, R.array.Radio28690_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistOrder()).setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName()).build();

                updateList(listView);
            }
        } else {
            // While the manager is busy no request is sent and the playlist arrives through
            // PlaylistManagerReceiver; a fresh start still works out whether refresh applies, and
            // the spinner shows if an expansion is running.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio28690_track_types,
                        R.array.Radio28690_track_files);
            }

            if (Radio28690_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsFacade.showInterstitial(this);
        AppInitializer.initialize(this);
    }

    /**
     * Adds entries only for rows that map to a valid playlist index; each entry uses the row
     * position as its item id and a group id that onContextItemSelected switches on. The
     * track-info entry needs a non-null item; the sound and share entries depend on their flags.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast relies on the menu being registered only on the list view in onCreate.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int itemPos = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(itemPos)) {
            AudioItem item = playlist.getItem(itemPos);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0,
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

    /**
     * Dialog 0 is the about box, 2 the track-info sheet built around trackInfoView, and 3 an
     * indeterminate progress dialog whose cancel listener is given this activity; other ids go to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval = null;

        switch (id) {
            case 0:
                retval = AboutDialogs.create2(this);
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                retval = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DismissClickListener28690(this))
                        .setOnCancelListener(
                                new DismissCancelListener28690(this)).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                retval = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskListener28690(Radio28690.this));
                break;
            }
            default:
                retval = super.onCreateDialog(id);
                break;
        }
        return retval;
    }

    /**
     * The share provider gets its intent when the menu is built, so it describes the track at that
     * moment. The refresh item is kept only when refreshNeeded, and a spinner requested earlier is
     * shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider share = (ShareActionProvider) shareMenuItem
                        .getActionProvider();

                share.a("share_history.xml");

                // Our share intent will be different, depending on whether
                // we're playing a static file or a stream.
                Intent intent = buildShareIntent();
                share.a(intent);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the timer, cancels any info fetch and drops the service and background image
     * references; unbinding and receiver removal already happen in onStop.
     */
    @Override
    protected void onDestroy() {
        AdsFacade.onActivityPaused(this);

        super.onDestroy();
        playbackTimer.stop();

        @SuppressWarnings("unused")
        AudioService service = audioService;

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;

        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }
    }

    /**
     * Tapping a row plays it; positions that are negative after adding the offset are ignored.
     */
    @Override
    protected void onListItemClick(ListView listview, View selectedView,
            int clickedPos, long id) {
        int truePos = listOffset + clickedPos;

        if (truePos >= 0) {
            playTrack(truePos);
        }

        super.onListItemClick(listview, selectedView, clickedPos, id);
    }

    /**
     * retval marks items fully handled here. The shuffle items, and the repeat items when there is
     * no playlist, leave it false, so UiHelper.handleOptionsItem and then the superclass still see
     * them. Refresh saves the scroll position before expanding so updateList can restore it
     * afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem featureId) {
        boolean retval = false;

        switch (featureId.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                retval = true;
                break;
            }
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                retval = true;
                break;
            }
            case R.id.share: {
                startActivity(buildShareIntent());
                retval = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistOrder(PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistOrder(PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            }
            // Always reports no current track, with or without a playlist.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    @SuppressWarnings("unused")
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                retval = true;

                break;
            }
            default: {
                break;
            }
        }
        return retval || UiHelper.handleOptionsItem(this, featureId) || super.onOptionsItemSelected(featureId);
    }

    @Override
    protected void onPause() {
        AdsFacade.pause();
        AdsFacade.resume(this);
        super.onPause();

        // Stores scroll and player state for updateList and the next start.
        savePosition();
        configChanging = false;
    }

    /**
     * Fills the track-info sheet (id 2) from the trackInfo fields, or starts the metadata fetch
     * behind the progress dialog (id 3).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title text. Artist, album, year,
                    // shoutcast and description below share one pattern: heading, divider and text
                    // are shown only for a non-empty value and all three are hidden otherwise.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLineView = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLineView = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        ScrollView scroller = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new ScrollToBottomRunnable28690(
                                    this, scroller));
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Three fetch paths by source: live items load their URI with UrlLoadTask, packaged
            // assets are opened as file descriptors for MetadataTask, and other items use
            // StreamLoadTask. Each task is stored in infoTask so onDestroy can cancel it.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.getSource().isLive()) {
                    pendingInfoItem = item;
                    MetadataFetchCallback3 callback = new MetadataFetchCallback3(
                            this, item);
                    UrlLoadTask task = new UrlLoadTask(callback);
                    infoTask = task;
                    task.execute(new String[]{item.getUri()});
                } else {
                    pendingInfoItem = item;
                    Radio28690TrackInfoCallback callback =
                            new Radio28690TrackInfoCallback(
                            this, item);
                    if (item.isAsset())
                    {
                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        try {
                            String uri = item.getUri();
                            // Asset paths are relative to the playlist folder, or to the default
                            // station folder without a playlist: folder F and URI a.mp3 open
                            // F/a.mp3, while an empty folder leaves the URI as it is.
                            String assetFolder = playlist != null ? playlist.getFolder()
                                    : "Radio28690/radio_playlist_257528_271569_28690";
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                uri = assetFolder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and
                            // TrackUpdateRunnable is posted with the item instead.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler
                                        .post(new TrackUpdateRunnable28690(
                                                this, item));
                            }
                        }
                    } else {
                        StreamLoadTask task = new StreamLoadTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // With no pending item, an error runnable is posted instead of starting a fetch.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorRunnable28690(
                            this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For a manager-backed playlist, asks again according to the stored status: EXPANDED triggers
     * another expansion and SAVED a load with the 24-hour maxAge; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdsFacade.isEnabled();
            PlaylistStatus status = Radio28690_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The list state is kept here and applied, then cleared, in onResume.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);

            listState = null;
        }

        AdsFacade.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate and onRestoreInstanceState read back. The info dialog's
     * scroll offset is written only while it is showing; otherwise the key is absent and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService if no bind is active or pending, registers whichever of the three
     * receivers are not registered yet, and refreshes the controls from the service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AdsFacade.dismissAd(this);

        UiHelper.updateActionBar(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "quavonix.croatia.radio.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
            audioFilter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
            audioFilter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
            audioFilter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver(this);
            if (audioReceiver != null) {
                // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from these
                // receivers.
                registerReceiver(audioReceiver, audioFilter, RECEIVER_NOT_EXPORTED);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter, RECEIVER_NOT_EXPORTED);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "quavonix.croatia.radio.ws.Radio28690.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("quavonix.croatia.radio.ws.Radio28690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("quavonix.croatia.radio.ws.Radio28690.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("quavonix.croatia.radio.ws.Radio28690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("quavonix.croatia.radio.ws.Radio28690.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter, RECEIVER_NOT_EXPORTED);
            }
        }

        // While audioService is still null this call changes nothing.
        updatePlaybackState();
    }

    /**
     * Reverses onStart: saves a manager-backed playlist unless a save is already running, cancels
     * loadTask, unbinds, unregisters the receivers and drops cached views so they are looked up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio28690_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Dropping trackTitleView makes the next updatePlaybackState set the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        AdsFacade.stop();
    }

    @Override
    protected void onUserLeaveHint() {
        @SuppressWarnings("unused")
        AudioService service = audioService;
    }
}
