/*
 * Runs the radio track list screen: it shows a playlist in a list, drives a bound AudioService for
 * playback, and asks the Radio28684_PlaylistManager service to load, expand and save that
 * playlist. Requests go out as intents. Answers come back through three broadcast receivers,
 * registered in onStart and unregistered in onStop, which call into the package-private fields and
 * methods here. The playlist and audioService fields are the shared state, and most actions check
 * that both exist and that the service's playlist matches this one before acting. List position,
 * modes and dialog state survive restarts through preferences and the saved-instance bundle.
 */
package quavonix.croatia.radio.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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
 * The activity is the click listener for its own transport buttons and the shuffle and repeat
 * indicators; onClick tells them apart by view id.
 */
public class Radio28684 extends SherlockListActivity implements View.OnClickListener
{
    private static boolean debugFlag = true;
    private static ActionBarStyler styleHelper = new ActionBarStyler();
    private Radio28684$AudioServiceReceiver audioServiceReceiver;
    private Radio28684$SetRingtoneReceiver ringtoneReceiver;
    private Radio28684$PlaylistManagerReceiver playlistReceiver;
    private BackgroundTask2 loadTask;
    /**
     * The list's playlist. The playlist manager receiver replaces it when a load or expansion
     * finishes; for an expandable playlist it stays null until then.
     */
    Playlist playlist;
    /**
     * Item whose track info is being fetched. It is saved as GettingTrackInfo so a recreated
     * activity knows a fetch was under way, and it is cleared when a fetch ends or fails.
     */
    AudioItem pendingItem;
    /**
     * 0xffffffff marks an unset color. onCreate replaces it with UiHelper.getThemeId, and the
     * value then goes to action bar styling and station-name lookups.
     */
    int actionBarColor = 0xffffffff;
    /**
     * Records a spinner request made before the options menu exists; onCreateOptionsMenu applies
     * it once the refresh item is found.
     */
    private boolean showProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist can be expanded
     * and kept across recreation.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    AudioService audioService;
    /**
     * The running track-info fetch, kept so onDestroy can cancel it.
     */
    Cancelable infoTask;
    /**
     * List scroll state held from onRestoreInstanceState until onResume applies it once.
     */
    private Parcelable listState;
    TextView currentTimeView;
    SeekBar seekBar;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String statusText;
    /**
     * Added to adapter positions to get playlist indexes, both in the context menu and on row
     * clicks.
     */
    private int listOffset;
    private ImageView artworkView;
    BackgroundJob pendingTask;
    boolean cacheServiceBound;
    AudioCacheService audioCacheService;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set true in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * True only on a fresh start with no saved bundle; it lets updateListAdapter start track 0
     * once.
     */
    boolean restoreListPending;
    /**
     * serviceBound is cleared in onStop when unbinding. serviceBinding marks a bind request that
     * has not been answered yet, and onStart skips binding while either flag is set.
     */
    boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Capability flags: each one gates both adding its context menu entry and acting on that
     * entry.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuEnabled;
    /**
     * Whether the track resources can be expanded into a playlist. It decides between loading
     * through the manager and building the playlist directly, and it is saved in the bundle.
     */
    private boolean playlistExpandable;
    private Toast toast;
    /**
     * Posts the info-fetch failure handlers so they run after onPrepareDialog returns.
     */
    private final Handler handler = new Handler();
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Started while paused and stopped in every other state; stopTimeAnimation also makes the time
     * view visible again.
     */
    PeriodicTask progressAnimator;
    Runnable progressRunnable;

    /**
     * Both ServiceConnection objects are made once per activity, so unbindService receives the
     * same instance that bindService used. Of the four capability flags, only sharing starts
     * allowed.
     */
    public Radio28684()
    {
        playerMode = PlayerType.STREAM;
        toast = null;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuEnabled = false;
        unusedFlag = false;
        audioConnection = new AudioServiceConnection28684(this);
        cacheConnection = new CacheServiceConnection28684(this);
        progressAnimator = new PeriodicTask(new ProgressTicker28684(this));
        progressRunnable = new ProgressUpdater28684(this);
    }

    /**
     * Builds share text for one item: the title, then any artist, album and year in parentheses
     * joined by commas, then the URI when the item has a name. For example, title Song, artist A,
     * no album and year 1999 give Song (A, 1999). With no title the URI alone is used, and with no
     * item an empty string. Every result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioitem)
    {
        String s;
        if(audioitem != null)
        {
            s = audioitem.getTitle();
            if(s != null && s.length() > 0)
            {
                String s1 = audioitem.getArtist();
                String s2 = audioitem.getAlbum();
                String s3 = audioitem.getYear();
                boolean hasArtist = s1 != null && s1.length() > 0;
                boolean hasAlbum = s2 != null && s2.length() > 0;
                boolean hasYear = s3 != null && s3.length() > 0;
                if(hasArtist || hasAlbum || hasYear)
                {
                    String s4 = s + " (";
                    if(hasArtist)
                    {
                        s4 = s4 + s1;
                        if(hasAlbum)
                            s4 = s4 + ", " + s2;
                        if(hasYear)
                            s4 = s4 + ", " + s3;
                    } else
                    if(hasAlbum)
                    {
                        s4 = s4 + s2;
                        if(hasYear)
                            s4 = s4 + ", " + s3;
                    } else
                    if(hasYear)
                    {
                        s4 = s4 + s3;
                    }
                    s = s4 + ")";
                }
                // The URI is appended only in the titled branch; an untitled item already shows
                // its URI.
                if(audioitem.hasName())
                {
                    if(s.length() > 0)
                        s = s + " ";
                    s = s + audioitem.getUri();
                }
            } else
            {
                String uri = audioitem.getUri();
                if(uri != null && uri.length() > 0)
                    s = audioitem.getUri();
                else
                    s = "";
            }
        } else
        {
            s = "";
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the item is not live; for type 1 it also checks that the device has a phone radio. The
     * first failure shows a long toast. When all checks pass, SetRingtoneService gets the item,
     * the playlist folder and the type. The type must be 1, 2 or 4, because getTypeLabel throws
     * for other values on the toast paths.
     */
    private void setAsRingtone(int i, int j)
    {
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem audioitem;
                if(playlist.isValidIndex(i))
                    audioitem = playlist.getItem(i);
                else
                    audioitem = null;
                if(audioitem != null)
                {
                    if(audioitem.getSource().isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(j)), 1).show();
                    } else
                    {
                        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
                        // A device without a phone radio cannot have a ringtone.
                        boolean isPhone = !(telephonymanager != null && telephonymanager.getPhoneType() == 0);
                        // Only the ringtone type is refused on such devices; notification and
                        // alarm sounds still go ahead. A null TelephonyManager counts as a phone.
                        if(!isPhone && j == 1)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        } else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", audioitem);
                            intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", j);
                            startService(intent);
                        }
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(j)), 1).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds.
     * The receiver's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches handle the outcome.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.action.LOAD", null, this, Radio28684_PlaylistManager.class);
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28684_playlist.json");
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Points the list at the current playlist: the adapter is created the first time, and later
     * calls only swap its playlist. It then scrolls back to the row and offset that
     * saveListPosition stored. Nothing happens when the list view is null.
     */
    void updateListAdapter(ListView listview)
    {
        if(listview != null)
        {
            if(getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28684));
            } else
            {
                PlaylistAdapter playlistadapter = (PlaylistAdapter)getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            SharedPreferences sharedpreferences = getPreferences(0);
            if(sharedpreferences != null)
            {
                int i = sharedpreferences.getInt("listIndex", 0);
                int j = sharedpreferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(i, j);
            }
            // Runs once after a fresh start. Track 0 starts when the service is stopped, or when
            // it is paused on a playlist that does not match ours. Because && binds tighter than
            // ||, a stopped service starts track 0 even when its playlist matches.
            if(restoreListPending && playlist != null && audioService != null)
            {
                boolean flag = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrack(0);
                restoreListPending = false;
            }
        }
    }

    /**
     * Reuses one short Toast and changes its text, instead of creating a Toast per message. Null
     * or empty text shows nothing.
     */
    private void showToast(String s)
    {
        if(s != null && s.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", 0);
            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which may be
     * different objects. It then stores the mode name under PLAYLIST_MODE in the AudioActivity
     * preferences. A null or empty message skips the toast.
     */
    private void setPlaylistMode(PlaylistMode playlistmode, String s)
    {
        if(playlist != null)
            playlist.setPlaylistMode(playlistmode);
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
            servicePlaylist.setPlaylistMode(playlistmode);
        SharedPreferences sharedpreferences = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistmode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * The repeat mode goes to the service and to our playlist, and it is stored under REPEAT_MODE;
     * the repeat indicator in onClick reads that key to pick the next mode.
     */
    private void setRepeatMode(RepeatMode repeatmode, String s)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.setRepeatMode(repeatmode);
        SharedPreferences sharedpreferences = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Pause shows and play hides only when flag is true and the service holds our playlist;
     * otherwise play shows. The buttons are looked up once and cached; 8 is View.GONE and 0 is
     * View.VISIBLE.
     */
    void updatePlayButtons(boolean flag)
    {
        boolean showPause = flag && isPlayingPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(showPause)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(showPause)
                pauseButton.setVisibility(0);
            else
                pauseButton.setVisibility(8);
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service gives for it.
     */
    boolean isCached(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getCachedPath(uri)).exists();
    }

    /**
     * Makes track i current in our playlist. If the adapter has an item at i and the service
     * exists, the playlist goes to the service with auto-play off and the service's play action is
     * sent with TRACK_INDEX i. The list must already have an adapter, since getListAdapter() is
     * dereferenced.
     */
    void playTrack(int i)
    {
        if(playlist != null)
            playlist.setCurrentIndex(i);
        if((AudioItem)getListAdapter().getItem(i) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropping the cached title view makes the next updateTimeDisplay call fill the title
            // from the service.
            trackTitleView = null;
            // When not bound, the service is bound with the same play intent; once bound, only the
            // time display is refreshed.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, 1);
            } else
            {
                updateTimeDisplay();
            }
        }
    }

    void setTimeText(String s)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place in it. If the
     * service holds a different playlist that does not match the loaded one, the method returns
     * and the service keeps its playlist. Otherwise the service's index is reused if it still
     * points at the service's current item; if not, that item is looked up in the loaded playlist,
     * first as an item and then by URI. For example, if the service plays X at index 4 and X sits
     * at index 2 of the loaded list, index 2 becomes current.
     */
    void syncPlaylistWithService(Playlist loaded)
    {
        if(audioService != null && loaded != null)
        {
            Playlist current = audioService.getPlaylist();
            if(current != null)
            {
                Playlist.prepare();
                if(!current.sameAs(playlist))
                {
                    if(!current.matches(loaded))
                        return;
                    int i = current.getCurrentIndex();
                    if(i == -1 || !AudioItem.isSameTrack(current.getItem(i), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if(audioitem != null)
                        {
                            i = loaded.indexOf(audioitem);
                            if(i == -1)
                                i = loaded.indexOf(audioitem.getUri());
                        } else
                        {
                            i = -1;
                        }
                    }
                    if(loaded.isValidIndex(i))
                        loaded.setCurrentIndex(i);
                }
                // The loaded playlist takes over the service's player state before it replaces the
                // service's playlist.
                loaded.setPlayerState(audioService.getState());
            }
            // Also reached when the service holds no playlist; the service then simply receives
            // the loaded one.
            audioService.setPlaylist(loaded);
            audioService.refresh();
        }
    }

    /**
     * Label used in toasts for the ringtone types 1, 2 and 4; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int i)
    {
        String s;
        switch(i)
        {
        case 1:
            s = getString(R.string.ringtone);
            break;

        case 2:
            s = getString(R.string.notification_sound);
            break;

        case 4:
            s = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + i);
        }
        return s;
    }

    /**
     * statusText is kept even when no view is found. It is saved in the bundle and compared with
     * the no-track string by the audio receiver.
     */
    void setTrackTitle(String s)
    {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
     * playlist built here has our folder, our playlist mode and repeat off, but no tracks set
     * here. It goes into the manager's static slot, the same slot the receiver reads after
     * expansion. The intent carries the array resource ids, asks for a save afterwards and uses
     * the application context.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28684_PlaylistManager.class);
        Playlist playlist1 = new PlaylistExpander(this).setFolder("Radio28684/radio_playlist_257528_271569_28684").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
        if(playlist1 != null)
        {
            Radio28684_PlaylistManager.setCurrentPlaylist(playlist1);
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28684_track_files);
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28684_track_titles);
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28684_track_descriptions);
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28684_track_types);
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28684_playlist.json");
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until the receiver handles PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // status.
            showRefreshProgress();
        } else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, 1).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Returns our playlist's mode, else the service's, else SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode playlistmode = null;
        if(playlistmode == null)
            if(playlist != null)
                playlistmode = playlist.getPlaylistMode();
            else
            if(audioService != null)
                playlistmode = audioService.getPlaylistMode();
            else
                playlistmode = PlaylistMode.SEQUENTIAL;
        return playlistmode;
    }

    /**
     * Stores the first visible row and its top pixel offset for updateListAdapter to restore; the
     * offset is 0 when the list has no child views. It also stores the playlist's player state and
     * current index when a playlist exists.
     */
    private void saveListPosition()
    {
        int i = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int j = view == null ? 0 : view.getTop();
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", i);
                editor.putInt("listTop", j);
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service's playlist matches ours, whether or not anything is actually playing.
     * Receivers and buttons use it to tell whether the service's state belongs to this screen.
     */
    final boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The share text comes first from the service's now-playing text, skipped when it is the
     * no-track string, plus the item URI when the item has a name. Failing that it comes from our
     * playlist's current item, and failing both from the station name. For example, a service
     * playing Song with a named item gives the listening_to text for Song, a space, then the URI.
     */
    private Intent buildShareIntent()
    {
        String s = "";
        if(audioService != null && audioService.hasCurrentTrack())
        {
            String s2 = audioService.getNowPlayingText();
            if(s2 != null && s2.length() > 0 && !s2.equals(getString(R.string.no_track)))
                s = getString(R.string.listening_to, s2);
            AudioItem audioitem1 = audioService.getCurrentItem();
            if(audioitem1 != null && audioitem1.hasName())
            {
                if(s.length() > 0)
                    s = s + " ";
                s = s + audioitem1.getUri();
            }
        } else
        if(playlist != null && playlist.getCurrentIndex() != -1)
        {
            s = buildNowPlayingText(playlist.getCurrentItem());
        }
        String text = s.length() == 0 ? getString(R.string.listening_to, UiHelper.getStationName(this, actionBarColor)) : s;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", text);
        return intent;
    }

    /**
     * Does nothing until setTimeText has looked up the time view; otherwise it stops the animator
     * and sets the time view to VISIBLE.
     */
    void stopTimeAnimation()
    {
        if(progressAnimator != null && currentTimeView != null)
        {
            progressAnimator.stop();
            currentTimeView.setVisibility(0);
        }
    }

    /**
     * Before the menu exists the request is only recorded; onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showProgressWhenReady = false;
        } else
        {
            showProgressWhenReady = true;
        }
    }

    /**
     * Also clears a recorded request, so a menu created later shows no spinner.
     */
    final void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        showProgressWhenReady = false;
    }

    void resetProgress()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Refreshes the title, time and buttons only while the service holds our playlist. A position
     * of -1 shows 0:00. While playing, progressRunnable is posted to run on the time view one
     * second later.
     */
    final void updateTimeDisplay()
    {
        if(audioService != null && isPlayingPlaylist())
        {
            if(audioService.hasCurrentTrack())
            {
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int i = audioService.getPosition();
                if(i != -1)
                    setTimeText(TimeFormatter.format(i));
                else
                    setTimeText("0:00");
                if(audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressRunnable, 1000L);
            } else
            {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent is sent, so it is in
     * place when the request is handled.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.action.SAVE", null, this, Radio28684_PlaylistManager.class);
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28684_playlist.json");
        Radio28684_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called when the receiver reports Paused, or when the playlist receiver finds our track
     * paused.
     */
    void startTimeAnimation()
    {
        if(progressAnimator != null)
            progressAnimator.start();
    }

    /**
     * What the track-info helpers call back when a fetch ends or is cancelled: the running task
     * and the pending item are dropped.
     */
    static Cancelable refreshInfoDialog(Radio28684 radio)
    {
        radio.infoTask = null;
        return null;
    }

    static AudioItem resetInfoState(Radio28684 radio)
    {
        radio.pendingItem = null;
        return null;
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        super.onActivityResult(i, j, intent);
    }

    /**
     * The ads facade sees the back press before the default handling finishes the activity.
     */
    @Override
    public void onBackPressed()
    {
        AdsFacade.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play, pause and stop go to the service whenever one is present.
     * Previous and next go to the service only when it holds our playlist; otherwise they move our
     * playlist's position and redraw the list, or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int i = view.getId();
        if(i == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from our current index, or from 0 when there is no playlist.
                intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
                startService(intent);
            }
        } else
        if(i == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(i == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(i == R.id.prev)
        {
            if(isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else
            if(playlist != null)
            {
                playlist.previous();
                BaseAdapter baseadapter = (BaseAdapter)getListAdapter();
                if(baseadapter != null)
                    baseadapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else
        if(i == R.id.next)
        {
            if(isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else
            if(playlist != null)
            {
                playlist.advance(AdvanceMode.MANUAL);
                BaseAdapter baseadapter1 = (BaseAdapter)getListAdapter();
                if(baseadapter1 != null)
                    baseadapter1.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else
        if(i == R.id.indicator_shuffle_box)
        {
            // Toggle: sequential mode turns shuffle on, and any other mode turns it off.
            if(getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
            else
                setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
        } else
        if(i == R.id.indicator_repeat_box)
        {
            // The repeat cycle starts from the mode last stored by setRepeatMode.
            SharedPreferences repeatprefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
            RepeatMode repeatmode = RepeatMode.valueOf(repeatprefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step. A
            // stored name that is no RepeatMode constant makes valueOf throw.
            switch(repeatmode)
            {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Each group id picks an action, and the item id is the row position. Groups 1, 2 and 3 map to
     * ringtone types 1, 2 and 4. Every handled group returns true even when its checks skip the
     * action; unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        if(i == -1)
            return super.onContextItemSelected(menuitem);
        // Menu item ids carry the list position; listOffset maps it into the playlist.
        int j = listOffset + i;
        switch(menuitem.getGroupId())
        {
        case 1:
            if(ringtoneAllowed)
                setAsRingtone(j, 1);
            break;

        case 2:
            if(notificationAllowed)
                setAsRingtone(j, 2);
            break;

        case 3:
            if(alarmAllowed)
                setAsRingtone(j, 4);
            break;

        case 4:
            if(shareAllowed)
            {
                Intent intent1;
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(j);
                    if(audioitem != null)
                    {
                        String s = buildNowPlayingText(audioitem);
                        if(s.length() == 0)
                            s = getString(R.string.listening_to, UiHelper.getStationName(this, actionBarColor));
                        intent1 = new Intent("android.intent.action.SEND");
                        intent1.setType("text/plain");
                        intent1.putExtra("android.intent.extra.TEXT", s);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        intent1 = null;
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    intent1 = null;
                }
                if(intent1 != null)
                    startActivity(intent1);
            }
            break;

        // Track info remembers the item and shows the progress dialog; onPrepareDialog for id 3
        // starts the fetch.
        case 6:
            if(playlist != null)
            {
                AudioItem audioitem2 = playlist.getItem(j);
                if(audioitem2 != null)
                {
                    audioitem2.getSource().isLive();
                    pendingItem = audioitem2;
                    showDialog(3);
                }
            }
            break;

        // Downloads a non-live, downloadable item with auto-play on. It goes through the bound
        // cache service if there is one, otherwise a DOWNLOAD intent starts that service. Group 12
        // does the same with auto-play off.
        case 11:
            if(playlist != null)
            {
                AudioItem audioitem1 = playlist.getItem(j);
                if(audioitem1 != null && audioitem1.isDownloadable() && !audioitem1.getSource().isLive())
                    if(audioCacheService != null)
                    {
                        audioCacheService.download(audioitem1.getUri(), false, true);
                    } else
                    {
                        Intent intent2 = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioitem1.getUri());
                        intent2.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
                        startService(intent2);
                    }
            }
            break;

        case 12:
            if(playlist != null)
            {
                AudioItem audioitem4 = playlist.getItem(j);
                if(audioitem4 != null && audioitem4.isDownloadable() && !audioitem4.getSource().isLive())
                    if(audioCacheService != null)
                    {
                        audioCacheService.download(audioitem4.getUri(), false, false);
                    } else
                    {
                        Intent intent3 = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent3.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioitem4.getUri());
                        intent3.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
                        startService(intent3);
                    }
            }
            break;

        // Cancelling needs the bound cache service; without it nothing happens.
        case 13:
            if(playlist != null && audioCacheService != null)
            {
                AudioItem audioitem3 = playlist.getItem(j);
                if(audioitem3 != null)
                    audioCacheService.cancelDownload(audioitem3.getUri());
            }
            break;

        case 14:
            playTrack(j);
            break;

        case 15:
            playTrack(j);
            break;

        // Pause and stop (groups 16 and 17) act only on the row that is the service's current
        // track in our playlist.
        case 16:
            if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(j))
            {
                audioService.refresh();
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(j))
            {
                audioService.refresh();
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Resets the stored position of the row's URI to 0 in the cache service. When the row is
        // the service's current track, the service's own position is reset as well. The list is
        // redrawn only if something was reset.
        case 18:
            if(audioService != null && playlist != null)
            {
                boolean changed;
                if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(j))
                {
                    audioService.refresh();
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if(audioCacheService != null)
                        audioCacheService.putInt(playlist.getUri(j), 0);
                    changed = true;
                } else
                if(audioCacheService != null)
                {
                    audioCacheService.putInt(playlist.getUri(j), 0);
                    changed = true;
                } else
                {
                    changed = false;
                }
                if(changed)
                {
                    BaseAdapter baseadapter = (BaseAdapter)getListAdapter();
                    if(baseadapter != null)
                        baseadapter.notifyDataSetChanged();
                }
            }
            break;

        // Deletes the item from the cache, either directly or by a DELETE intent.
        case 19:
            if(playlist != null)
            {
                AudioItem audioitem5 = playlist.getItem(j);
                if(audioitem5 != null)
                    if(audioCacheService != null)
                    {
                        audioCacheService.deleteItem(audioitem5.getUri());
                    } else
                    {
                        Intent intent4 = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent4.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioitem5.getUri());
                        startService(intent4);
                    }
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Builds the screen, restores saved state and picks how the playlist arrives. While the
     * manager is idle, an expandable playlist is loaded through the manager and arrives later by
     * broadcast, and a fixed playlist is built here from the resource arrays. While the manager is
     * busy, only the expandable flag and the spinner are set up, and the receiver supplies the
     * playlist.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.audio_list);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.radio_controls);
            viewstub.setInflatedId(0xffffffff);
            // The stub is inflated with the radio controls layout; if nothing comes back, the stub
            // is hidden.
            View view = viewstub.inflate();
            if(view == null)
            {
                viewstub.setVisibility(8);
            } else
            {
                TextView textview = (TextView)view.findViewById(R.id.track_title);
                if(textview != null)
                    try
                    {
                        textview.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch(IllegalArgumentException illegalargumentexception) { }
            }
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        // Replaced only while it is still the unset sentinel.
        if(actionBarColor == 0xffffffff)
            actionBarColor = UiHelper.getThemeId(this);
        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null)
        {
            UiHelper.setupActionBar(actionbar, false, styleHelper.resolve(this, "button_grid"));
            UiHelper.setActionBarTheme(actionbar, actionBarColor);
        }
        ListView listview = getListView();
        // Long presses on rows now reach onCreateContextMenu.
        registerForContextMenu(listview);
        View view1 = findViewById(R.id.background_frosting);
        if(view1 != null)
            view1.setBackgroundColor(0x7f333333);
        // A dialog is pending when track info was showing, or a fetch was under way, at save time.
        boolean dialogPending = false;
        if(bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            dialogPending = showingTrackInfo;
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                dialogPending = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            showProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // Set only for fresh starts, so a recreated activity does not start track 0 again.
        restoreListPending = bundle == null;
        if(!Radio28684_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio28684_track_types, R.array.Radio28684_track_files);
            if(playlistExpandable)
            {
                refreshNeeded = true;
                // With a track-info dialog to restore, maxAge is 0; otherwise the non-zero limit
                // is passed.
                long maxAge;
                if(!showingTrackInfo && !dialogPending)
                    maxAge = 0x5265c00L;
                else
                    maxAge = 0L;
                startPlaylistLoad(maxAge);
            } else
            {
                playlist = new PlaylistExpander(this).setFolder("Radio28684/radio_playlist_257528_271569_28684").setTracks(this, R.array.Radio28684_track_files, R.array.Radio28684_track_titles, R.array.Radio28684_track_descriptions, R.array.Radio28684_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
                updateListAdapter(listview);
            }
        } else
        {
            // On a fresh start the flags are computed here; a recreated activity keeps its
            // restored values.
            if(bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio28684_track_types, R.array.Radio28684_track_files);
                refreshNeeded = playlistExpandable;
            }
            if(Radio28684_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsFacade.showInterstitial(this);
        AppInitializer.initialize(this);
    }

    /**
     * Menu items use the adapter position as id and a group id that onContextItemSelected maps to
     * an action. Rows whose offset position is not a valid playlist index get no items. The
     * track-info entry appears only when the row has an item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        AdapterView.AdapterContextMenuInfo adaptercontextmenuinfo = (AdapterView.AdapterContextMenuInfo)contextmenuinfo;
        int i = adaptercontextmenuinfo.position + listOffset;
        if(playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.getTitle());
                contextmenu.add(6, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneAllowed)
                contextmenu.add(1, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                contextmenu.add(2, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                contextmenu.add(3, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                contextmenu.add(4, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Dialog 3 is the indeterminate progress dialog shown while info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        Dialog dialog;
        switch(i)
        {
        case 0:
            dialog = AboutDialogs.create2(this);
            break;

        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogOkListener28684(this)).setOnCancelListener(new TrackInfoCancelListener28684(this)).create();
            break;

        case 3:
        {
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new ProgressCancelListener28684(this));
            break;
        }

        default:
            dialog = super.onCreateDialog(i);
            break;
        }
        return dialog;
    }

    /**
     * The share item stays only when shareMenuEnabled is set, and its intent is built from the
     * state at menu creation. The refresh item stays only when refreshNeeded is set. Its reference
     * is kept for the spinner and cleared when the item is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getSupportMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareMenuEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                ShareActionProvider shareprovider = (ShareActionProvider)menuitem.getActionProvider();
                shareprovider.a("share_history.xml");
                shareprovider.a(buildShareIntent());
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        menuinflater.inflate(R.menu.default_options_menu, menu);
        if(refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a spinner request made before the menu existed.
            if(showProgressWhenReady)
                showRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any track-info fetch and drops the references to the service, the pending item and
     * the artwork drawables.
     */
    @Override
    protected void onDestroy()
    {
        AdsFacade.onActivityPaused(this);
        super.onDestroy();
        progressAnimator.stop();
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if(artworkView != null)
        {
            artworkView.setImageDrawable(null);
            artworkView.setBackgroundDrawable(null);
            artworkView = null;
        }
    }

    /**
     * Tapping a row plays it; a negative offset index is ignored.
     */
    @Override
    protected void onListItemClick(ListView listview, View view, int i, long id)
    {
        int j = listOffset + i;
        if(j >= 0)
            playTrack(j);
        super.onListItemClick(listview, view, i, id);
    }

    /**
     * The shuffle items return false after applying the mode, so the event still goes on to
     * UiHelper and the superclass. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        case R.id.refresh:
            // Saving the list position first lets updateListAdapter scroll back to it when the
            // expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.share:
            startActivity(buildShareIntent());
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.goto_current_track:
            // This item always reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, 1).show();
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || UiHelper.handleOptionsItem(this, menuitem) || super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause()
    {
        AdsFacade.release();
        AdsFacade.onActivityPaused(this);
        super.onPause();
        // The list position is saved on every pause, so updateListAdapter can restore it later.
        saveListPosition();
        configChanging = false;
    }

    /**
     * For dialog 2, each track-info section is filled from the stored fields; its heading, divider
     * line and text are hidden when the field is null or empty. A missing title shows
     * track_has_no_title instead. For dialog 3, the fetch for pendingItem starts with a task
     * chosen by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textview != null)
                {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textview.setText(trackInfoTitle);
                    else
                        textview.setText(getString(R.string.track_has_no_title));
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view1 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview1 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(view != null)
                        view.setVisibility(0);
                    if(view1 != null)
                        view1.setVisibility(0);
                    if(textview1 != null)
                    {
                        textview1.setText(trackInfoArtist);
                        textview1.setVisibility(0);
                    }
                } else
                {
                    if(view != null)
                        view.setVisibility(8);
                    if(view1 != null)
                        view1.setVisibility(8);
                    if(textview1 != null)
                        textview1.setVisibility(8);
                }
                View view2 = trackInfoView.findViewById(R.id.album_heading);
                View view3 = trackInfoView.findViewById(R.id.album_line);
                TextView textview2 = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(view2 != null)
                        view2.setVisibility(0);
                    if(view3 != null)
                        view3.setVisibility(0);
                    if(textview2 != null)
                    {
                        textview2.setText(trackInfoAlbum);
                        textview2.setVisibility(0);
                    }
                } else
                {
                    if(view2 != null)
                        view2.setVisibility(8);
                    if(view3 != null)
                        view3.setVisibility(8);
                    if(textview2 != null)
                        textview2.setVisibility(8);
                }
                View view4 = trackInfoView.findViewById(R.id.year_heading);
                View view5 = trackInfoView.findViewById(R.id.year_line);
                TextView textview3 = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(view4 != null)
                        view4.setVisibility(0);
                    if(view5 != null)
                        view5.setVisibility(0);
                    if(textview3 != null)
                    {
                        textview3.setText(trackInfoYear);
                        textview3.setVisibility(0);
                    }
                } else
                {
                    if(view4 != null)
                        view4.setVisibility(8);
                    if(view5 != null)
                        view5.setVisibility(8);
                    if(textview3 != null)
                        textview3.setVisibility(8);
                }
                View view6 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view7 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview4 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(view6 != null)
                        view6.setVisibility(0);
                    if(view7 != null)
                        view7.setVisibility(0);
                    if(textview4 != null)
                    {
                        textview4.setText(trackInfoShoutcast);
                        textview4.setVisibility(0);
                    }
                } else
                {
                    if(view6 != null)
                        view6.setVisibility(8);
                    if(view7 != null)
                        view7.setVisibility(8);
                    if(textview4 != null)
                        textview4.setVisibility(8);
                }
                View view8 = trackInfoView.findViewById(R.id.description_heading);
                View view9 = trackInfoView.findViewById(R.id.description_line);
                TextView textview5 = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(view8 != null)
                        view8.setVisibility(0);
                    if(view9 != null)
                        view9.setVisibility(0);
                    if(textview5 != null)
                    {
                        textview5.setText(trackInfoDescription);
                        textview5.setVisibility(0);
                        ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollview != null)
                            scrollview.post(new ScrollToBottom2(this, scrollview));
                    }
                } else
                {
                    if(view8 != null)
                        view8.setVisibility(8);
                    if(view9 != null)
                        view9.setVisibility(8);
                    if(textview5 != null)
                        textview5.setVisibility(8);
                }
            }
        } else
        if(i == 3)
        {
            AudioItem audioitem = pendingItem;
            if(audioitem != null)
            {
                // Live items are fetched by URL from their URI, asset items read metadata from the
                // asset file, and other items load from their URI as a stream. Each task is stored
                // in infoTask so onDestroy can cancel it.
                if(audioitem.getSource().isLive())
                {
                    pendingItem = audioitem;
                    UrlLoadCallback urlloadcallback = new UrlLoadCallback(this, audioitem);
                    UrlLoadTask urlloadtask = new UrlLoadTask(urlloadcallback);
                    infoTask = urlloadtask;
                    urlloadtask.execute(new String[] {
                        audioitem.getUri()
                    });
                } else
                {
                    pendingItem = audioitem;
                    TrackInfoCallback28684 trackinfocallback = new TrackInfoCallback28684(this, audioitem);
                    if(audioitem.isAsset())
                    {
                        MetadataTask metadatatask = new MetadataTask(trackinfocallback);
                        infoTask = metadatatask;
                        try
                        {
                            String s = audioitem.getUri();
                            String s1 = playlist != null ? playlist.getFolder() : "Radio28684/radio_playlist_257528_271569_28684";
                            // The asset path is folder/uri, or the bare URI when the folder is
                            // null or empty. For example, folder F and URI a.mp3 give F/a.mp3.
                            // With no playlist, the fixed folder from expandPlaylist is used.
                            String s2 = s1 != null && !"".equals(s1) ? s1 + "/" + s : s;
                            metadatatask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(s2)
                            });
                        }
                        catch(IOException ioexception)
                        {
                            // When the asset cannot be opened, the fetch is abandoned and the
                            // error handler is posted rather than run inline, so it runs after
                            // dialog preparation returns.
                            ioexception.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if(handler != null)
                                handler.post(new IoErrorRunnable(this, audioitem));
                        }
                    } else
                    {
                        StreamLoadTask streamloadtask = new StreamLoadTask(trackinfocallback);
                        infoTask = streamloadtask;
                        streamloadtask.execute(new String[] {
                            audioitem.getUri()
                        });
                    }
                }
            } else
            if(handler != null)
            {
                // With no pending item, the no-item handler is posted the same way.
                handler.post(new NoItemRunnable28684(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, returning to the screen expands it again when the manager
     * reports EXPANDED. It reloads the saved file with the non-zero max age when the manager
     * reports SAVED; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdsFacade.isEnabled();
            PlaylistStatus status = Radio28684_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if(status == PlaylistStatus.SAVED)
                startPlaylistLoad(0x5265c00L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
        listState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The saved list state is applied once here and then dropped.
        if(listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        AdsFacade.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // The keys written here are the ones onCreate reads back. The scroll offset is captured
        // only while track info is showing; otherwise onCreate falls back to 0.
        super.onSaveInstanceState(bundle);
        listState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", listState);
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with auto-create unless already bound or binding. It then registers
     * the three receivers, each only when not already registered, and refreshes the time display.
     * RECEIVER_NOT_EXPORTED keeps other apps from delivering to them. onStop undoes each step and
     * nulls the fields, so the next onStart registers again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        AdsFacade.dismissAd(this);
        UiHelper.updateActionBar(getSupportActionBar(), actionBarColor);
        playerMode = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding)
        {
            // Set before bindService, so another onStart before the connection answers does not
            // bind again.
            serviceBinding = true;
            Intent intent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, 1);
        }
        if(audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
            intentfilter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
            intentfilter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
            intentfilter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Radio28684$AudioServiceReceiver(this);
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentfilter, RECEIVER_NOT_EXPORTED);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new Radio28684$SetRingtoneReceiver(this);
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentfilter1, RECEIVER_NOT_EXPORTED);
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("quavonix.croatia.radio.ws.Radio28684.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new Radio28684$PlaylistManagerReceiver(this);
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, intentfilter2, RECEIVER_NOT_EXPORTED);
        }
        updateTimeDisplay();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the load task, unbinds the service and unregisters each receiver in turn.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Radio28684_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        if(serviceBound)
        {
            // Unbinding uses the same connection object passed to bindService; serviceBinding is
            // cleared only here.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so setTrackTitle and resetProgress look them up again. A null
        // trackTitleView also makes updateTimeDisplay rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        AdsFacade.stop();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    boolean unusedFlag;
    /**
     * Set to STREAM in the constructor and read from PodcastPreferences in onStart.
     */
    private PlayerType playerMode;

}
