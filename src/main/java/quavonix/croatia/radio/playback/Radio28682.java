/*
 * Drives a list screen for one station's playlist together with a bound audio playback service.
 * onCreate either asks a playlist manager service to load a saved playlist or builds one in place,
 * and the manager's broadcasts later hand back a playlist that is synced into the service and the
 * list adapter. onStart binds the service and registers three receivers that write state, position
 * and title changes into this activity's fields and views, and onStop saves, unbinds and
 * unregisters them. Clicks, context items and options items become service intents, and shuffle
 * and repeat modes are stored in shared preferences.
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
 * Many fields are package-visible because the receivers and callback helpers in this package read
 * and write them directly, for example playlist, audioService, seekBar, statusText and
 * progressAnimator. Their null checks matter when changing the lifecycle order.
 */
public class Radio28682 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Builds share text for one item. It starts with the title, followed by a parenthesised list
     * of whichever of artist, album and year are nonempty, then the URI when the item has a name.
     * An item without a title gives just its URI. The result is always wrapped in the listening_to
     * string, even when it is empty, as it is for a null item.
     */
    private String describeItem(AudioItem audioitem1) {
        String s;
        if (audioitem1 != null) {
            s = audioitem1.getTitle();
            if (s != null && s.length() > 0) {
                String artist = audioitem1.getArtist();
                String album = audioitem1.getAlbum();
                String year = audioitem1.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the first present field goes without a leading comma. For title "Song",
                // artist "A", no album and year "1999", the text is "Song (A, 1999)"; album "B"
                // alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String s4 = s + " (";
                    if (hasArtist) {
                        s4 = s4 + artist;
                        if (hasAlbum) {
                            s4 = s4 + ", " + album;
                        }
                        if (hasYear) {
                            s4 = s4 + ", " + year;
                        }
                    } else if (hasAlbum) {
                        s4 = s4 + album;
                        if (hasYear) {
                            s4 = s4 + ", " + year;
                        }
                    } else if (hasYear) {
                        s4 = s4 + year;
                    }
                    s = s4 + ")";
                }
                if (audioitem1.hasName()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + audioitem1.getUri();
                }
            } else {
                String uri = audioitem1.getUri();
                if (uri != null && uri.length() > 0) {
                    s = audioitem1.getUri();
                } else {
                    s = "";
                }
            }
        } else {
            s = "";
        }
        return getString(R.string.listening_to, new Object[]{
            s
        });
    }

    /**
     * Asks the ringtone service to set item i as sound type j, which is 1, 2 or 4 as in
     * getSoundTypeLabel. The checks run in order: external storage mounted, playlist present,
     * valid item at i, item not a live stream, and for a ringtone a device with a phone radio.
     * Each failed check shows a long toast (duration 1) instead, and nothing is sent.
     */
    private void setAsSound(int i, int j) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioitem1 = null;
                if (playlist.isValidIndex(i)) {
                    audioitem1 = playlist.getItem(i);
                }
                if (audioitem1 != null) {
                    if (audioitem1.getSource().isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{
                            getSoundTypeLabel(j)
                        }), 1).show();
                    } else {
                        // getPhoneType 0 means no phone radio, and a missing TelephonyManager
                        // counts as having one. As a result, only a ringtone request (j == 1) on a
                        // device without a phone radio is refused, while notification and alarm
                        // sounds are allowed anywhere.
                        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
                        boolean flag = false;
                        if (telephonymanager == null) {
                            flag = true;
                        } else if (telephonymanager.getPhoneType() != 0) {
                            flag = true;
                        }
                        if (flag || j != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", audioitem1);
                            intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", j);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{
                getSoundTypeLabel(j)
            }), 1).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, with l passed as the maximum age
     * in milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * receiver expands the playlist from resources on the second.
     */
    private void loadSavedPlaylist(long l) {
        Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.action.LOAD", null, this, Radio28682_PlaylistManager.class);
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28682_playlist.json");
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Binds the activity's playlist to the list. The adapter is created on the first call, and
     * later calls swap its playlist. The scroll position stored by saveListPosition (row index and
     * pixel offset, both 0 by default) is then restored. A null list view skips everything,
     * including the initial playback below.
     */
    void refreshList(ListView listview) {
        if (listview == null) {
            return;
        }
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28682));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) getListAdapter();
            if (playlistadapter != null) {
                playlistadapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            int j = sharedpreferences.getInt("listTop", 0);
            getListView().setSelectionFromTop(i, j);
        }
        // Runs once, only on the first load without saved state. When the service is stopped, or
        // paused on a different playlist, this list's first track is started.
        if (initialLoad && playlist != null && audioService != null) {
            boolean flag;
            if (playlist.matches(audioService.getPlaylist())) {
                flag = true;
            } else {
                flag = false;
            }
            // The && binds tighter than ||, so a stopped service triggers playback whether or not
            // its playlist matches.
            if (audioService.isStopped() || audioService.isPaused() && !flag) {
                playTrack(0);
            }
            initialLoad = false;
        }
    }

    /**
     * Reuses one short Toast (duration 0), created on first use, by replacing its text. Null or
     * empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which can be
     * different objects, then stores the mode's name under PLAYLIST_MODE. A nonempty s is also
     * shown as a toast, while the options menu passes null to stay silent.
     */
    private void setPlaylistMode(PlaylistMode playlistmode, String s) {
        if (playlist != null) {
            playlist.setPlaylistMode(playlistmode);
        }
        Object obj = null;
        if (audioService != null) {
            obj = audioService.getPlaylist();
        }
        if (obj != null) {
            ((Playlist) (obj)).setPlaylistMode(playlistmode);
        }
        SharedPreferences sharedpreferences = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, then stores its name under
     * REPEAT_MODE. onClick reads that stored name back to choose the next mode in its cycle.
     */
    private void setRepeatMode(RepeatMode repeatmode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatmode);
        }
        SharedPreferences sharedpreferences = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Shows pause and hides play only when flag is true and the service holds this activity's
     * playlist; otherwise play is shown. Visibility 8 is GONE and 0 is VISIBLE, so only one of the
     * two buttons takes the space. The buttons are looked up lazily because they come from the
     * controls inflated into the view stub.
     */
    void updatePlayPauseButtons(boolean flag) {
        boolean flag1 = false;
        if (flag && isPlayingPlaylist()) {
            flag1 = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (flag1) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (flag1) {
                pauseButton.setVisibility(0);
            } else {
                pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True only when the cache service is bound, uri is nonempty and a file exists at the cached
     * path the service gives for that uri.
     */
    boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachedPath(uri)).exists();
    }

    /**
     * Starts item i through the audio service. The index is stored on the playlist first, the
     * service receives this playlist, and a play intent carries i as TRACK_INDEX. A list adapter
     * must already be set, because getItem is called on it without a check. Nothing is sent when
     * the item or the service is null.
     */
    void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        AudioItem audioitem1 = (AudioItem) getListAdapter().getItem(i);
        if (audioitem1 == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.refresh();
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", i);
        startService(intent);
        // Clearing the cached title view makes the next updateNowPlaying look it up again and
        // rewrite the title from the service.
        trackTitleView = null;
        // Before the first connection, the same play intent is also used to bind, and
        // bindRequested keeps onStart from binding a second time meanwhile.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, 1);
        } else {
            updateNowPlaying();
        }
    }

    /**
     * Writes the elapsed-time text, looking the view up only until it is found. When the view is
     * missing, the text is dropped.
     */
    void setTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * What the connections and track-info helpers call back: the connection's first sync plays
     * track 0 once, a paused service makes the time blink, and new track info opens at the top.
     */
    final boolean syncState() {
        return true;
    }

    final void resumePlayback() {
        if (progressAnimator != null) {
            progressAnimator.start();
        }
    }

    /**
     * Always plays the first track, not a saved index.
     */
    final void restorePlaylistPosition() {
        playTrack(0);
    }

    /**
     * Clearing initialLoad stops refreshList from starting playback on its own later.
     */
    final void expandSavedPlaylist() {
        initialLoad = false;
    }

    /**
     * Only forgets the stored reference; nothing is called on the task.
     */
    final void resetCacheState() {
        expandTask = null;
    }

    final void updateTrackInfoView() {
        trackInfoScrollY = 0;
    }

    // Hands the new playlist to the service, keeping the service's current track selected when it is still in the list.
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // From here on the service already holds a playlist.
                Playlist.prepare();
                // When the service's playlist is not the same as the activity's, the new one is
                // taken only if it matches. Otherwise the method returns without touching the
                // service at all.
                if (!current.sameAs(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int j = current.getCurrentIndex();
                    // The service's stored index is trusted only if the item at that index is the
                    // track the service is actually on. Otherwise the playing item is looked up in
                    // the new list, first as an item and then by URI. For example, a track moved
                    // from index 2 to 5 is found at 5.
                    if (j == -1 || !AudioItem.isSameTrack(current.getItem(j), audioService.getCurrentItem())) {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null) {
                            j = newPlaylist.indexOf(audioitem);
                            if (j == -1) {
                                j = newPlaylist.indexOf(audioitem.getUri());
                            }
                        } else {
                            j = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(j)) {
                        newPlaylist.setCurrentIndex(j);
                    }
                }
                // The service's player state is copied so the new playlist object reports the same
                // state that the list rows show.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Reached when the service had no playlist, or when the checks above passed.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Maps sound type 1 to the ringtone label, 2 to the notification label and 4 to the alarm
     * label. Any other value, for example 3, throws IllegalArgumentException "Invalid type: 3".
     * The callers in this class pass only 1, 2 or 4.
     */
    private String getSoundTypeLabel(int i) {
        String s = null;
        switch (i) {
        default:
            break;

        case 1:
            s = getString(R.string.ringtone);
            break;

        case 2:
            s = getString(R.string.notification_sound);
            break;

        case 4:
            s = getString(R.string.alarm_sound);
            break;
        }
        if (s != null) {
            return s;
        } else {
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());
        }
    }

    /**
     * statusText is updated even when the view is missing, because onSaveInstanceState saves it
     * and the receivers compare it with the no_track placeholder.
     */
    void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Builds a playlist with the station folder, the current playlist mode and repeat OFF, but
     * without setTracks, unlike the in-place build in onCreate. It publishes that playlist as the
     * manager's current one and asks the manager to fill it from the four resource arrays and save
     * it under the same file name. The result comes back as PLAYLIST_EXPANDED or ERROR. If the
     * builder returns null, a toast is shown and the list is refreshed with the existing playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28682_PlaylistManager.class);
        Playlist playlist1 = (new PlaylistExpander(this)).setFolder("Radio28682/radio_playlist_257528_271569_28682").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
        if (playlist1 != null) {
            Radio28682_PlaylistManager.setCurrentPlaylist(playlist1);
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28682_track_files);
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28682_track_titles);
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28682_track_descriptions);
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28682_track_types);
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28682_playlist.json");
            intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // Shows the spinner in the refresh action, or marks it pending when the options menu
            // does not exist yet.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, 1).show();
            refreshList(getListView());
        }
    }

    // The mode comes from the playlist, then the service, else SEQUENTIAL.
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistmode = null;
        if (playlistmode == null) {
            if (playlist != null) {
                playlistmode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistmode = audioService.getPlaylistMode();
            } else {
                playlistmode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistmode;
    }

    /**
     * Stores the first visible row and its pixel offset, which refreshList feeds to
     * setSelectionFromTop, plus the playlist's player state and current index. For row 5 scrolled
     * 12 px up, it saves listIndex 5 and listTop -12. An empty list saves offset 0.
     */
    private void saveListPosition() {
        int i = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int j;
        SharedPreferences sharedpreferences;
        if (view == null) {
            j = 0;
        } else {
            j = view.getTop();
        }
        sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", i);
                editor.putInt("listTop", j);
                if (playlist != null) {
                    // The playlist's player state must be non-null here, since name() is called on
                    // it.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound, the activity has a playlist, and that playlist matches
     * the service's. The receivers and the prev and next buttons use this to decide whether
     * service commands apply to this list.
     */
    final boolean isPlayingPlaylist() {
        boolean flag = true;
        if (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist())) {
            flag = false;
        }
        return flag;
    }

    /**
     * Chooses the share text in order. First comes the service's now-playing text plus the item's
     * URI when the service has a track, then the playlist's current item through describeItem, and
     * last the station name. The no_track placeholder is never shared as now-playing text; the
     * result is a plain-text SEND intent.
     */
    private Intent buildShareIntent() {
        String text = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String s = audioService.getNowPlayingText();
            if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, new Object[]{
                    s
                });
            }
            AudioItem audioitem = audioService.getCurrentItem();
            if (audioitem != null && audioitem.hasName()) {
                if (text.length() > 0) {
                    text = (new StringBuilder()).append(text).append(" ").toString();
                }
                text = (new StringBuilder()).append(text).append(audioitem.getUri()).toString();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeItem(playlist.getCurrentItem());
        }
        String s1 = text;
        if (text.length() == 0) {
            s1 = getString(R.string.listening_to, new Object[]{
                UiHelper.getStationName(this, themeStyle)
            });
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", s1);
        return intent;
    }

    /**
     * progressPending covers the time before onCreateOptionsMenu sets refreshMenuItem. That method
     * calls back here when the flag is set, and the flag is also saved across recreation.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Both the spinner and the pending flag are cleared, so an expansion that finishes before the
     * menu exists shows no spinner later.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is set only when the title
     * view is not cached yet, which playTrack and onStop arrange by clearing it. A position of -1
     * shows 0:00. While playing, positionUpdater is posted after 1000 ms on the time view, so
     * position ticks need that view to exist.
     */
    final void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int i = audioService.getPosition();
                if (i != -1) {
                    setTimeText(TimeFormatter.format(i));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The activity's playlist is published as the manager's current one before the SAVE intent
     * starts, because the intent itself carries only the file name.
     */
    final void savePlaylist() {
        Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.action.SAVE", null, this, Radio28682_PlaylistManager.class);
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28682_playlist.json");
        Radio28682_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        // The ad facade is told first, then the default back handling runs.
        AdsFacade.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Routes the control buttons and the shuffle and repeat indicators. Play, pause and stop
     * become service intents. Prev and next go to the service only when it holds this playlist;
     * otherwise they just move the local index and redraw the list, or show a toast when there is
     * no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int i = view.getId();
        if (i == R.id.play) {
            if (audioService != null) {
                // The service receives this playlist before the play intent, so Play always moves
                // the service onto this list.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    // The view id in i is no longer needed, so i now holds the track index; track
                    // 0 is used when there is no playlist.
                    i = playlist.getCurrentIndex();
                } else {
                    i = 0;
                }
                intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", i);
                // Uses the same player type 3 as the bind intent in onStart.
                intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
                startService(intent);
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                BaseAdapter listadapter = (BaseAdapter) getListAdapter();
                if (listadapter != null) {
                    listadapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else if (i == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(AdvanceMode.MANUAL);
                BaseAdapter listadapter = (BaseAdapter) getListAdapter();
                if (listadapter != null) {
                    listadapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else if (i == R.id.indicator_shuffle_box) {
            // Any mode other than SEQUENTIAL counts as shuffle on, so a tap switches it to
            // SEQUENTIAL.
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
            } else {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
            }
        } else if (i == R.id.indicator_repeat_box) {
            // Each tap moves the saved repeat mode on to the next one.
            RepeatMode repeatmode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode. The
            // cycle runs OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
            // each step.
            switch (repeatmode) {
            default:
                break;

            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * The item id holds the list position, headerCount is added to turn it into a playlist index,
     * and the group id picks the action. Groups 1 to 3 set the item as ringtone, notification or
     * alarm sound, each only when that feature is enabled. Group 4 shares the item and group 6
     * opens track info. The remaining groups drive playback and the cache. Known groups return
     * true, and unknown groups defer to super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuitem) {
        boolean flag;
        int i;
        int j;
        flag = true;
        i = menuitem.getItemId();
        // An id of -1 carries no position, so it goes straight to the default handling before any
        // index math.
        if (i == -1) {
            return super.onContextItemSelected(menuitem);
        }
        j = menuitem.getGroupId();
        i += headerCount;
        switch (j) {
        default:
            flag = super.onContextItemSelected(menuitem);
            break;

        case 1:
            if (ringtoneEnabled) {
                setAsSound(i, 1);
            }
            break;

        case 2:
            if (notificationSoundEnabled) {
                setAsSound(i, 2);
            }
            break;

        case 3:
            if (alarmSoundEnabled) {
                setAsSound(i, 4);
            }
            break;

        case 4:
            if (shareEnabled) {
                Intent shareintent = null;
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null) {
                        String s = describeItem(audioitem);
                        String s1 = s;
                        if (s.length() == 0) {
                            s1 = getString(R.string.listening_to, new Object[]{
                                UiHelper.getStationName(this, themeStyle)
                            });
                        }
                        shareintent = new Intent("android.intent.action.SEND");
                        shareintent.setType("text/plain");
                        shareintent.putExtra("android.intent.extra.TEXT", s1);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                if (shareintent != null) {
                    startActivity(shareintent);
                }
            }
            break;

        case 18:
            if (audioService != null && playlist != null) {
                boolean changed;
                // Group 18 resets the item's resume position. For the service's current track on
                // this playlist, the service position is reset and the cached position is set to
                // 0. For other items only the cached position is set to 0, and without the cache
                // service nothing changes and the list is not redrawn.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.refresh();
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService != null) {
                        audioCacheService.putInt(playlist.getUri(i), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.putInt(playlist.getUri(i), 0);
                    changed = true;
                } else {
                    changed = false;
                }
                if (changed) {
                    BaseAdapter listadapter = (BaseAdapter) getListAdapter();
                    if (listadapter != null) {
                        listadapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 6:
            if (playlist != null) {
                AudioItem infoitem = playlist.getItem(i);
                if (infoitem != null) {
                    infoitem.getSource().isLive();
                    trackInfoItem = infoitem;
                    // Dialog 3 is the progress dialog whose onPrepareDialog starts the info fetch
                    // for trackInfoItem, so the item has to be set before showDialog.
                    showDialog(3);
                }
            }
            break;

        case 17:
            // Stop and pause (groups 17 and 16) act only on the row that is the service's current
            // track on this playlist.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                audioService.refresh();
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case 16:
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                audioService.refresh();
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 15:
            // Groups 15 and 14 both play the row.
            playTrack(i);
            break;

        case 14:
            playTrack(i);
            break;

        case 19:
            AudioItem audioitem1 = null;
            if (playlist != null) {
                audioitem1 = playlist.getItem(i);
            }
            if (audioitem1 != null) {
                // Deletes through the bound cache service, or sends a DELETE intent that starts
                // the service when it is not bound.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(audioitem1.getUri());
                } else {
                    Intent deleteintent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteintent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioitem1.getUri());
                    startService(deleteintent);
                }
            }
            break;

        case 11:
            AudioItem audioitem2 = null;
            if (playlist != null) {
                audioitem2 = playlist.getItem(i);
            }
            // Only downloadable, non-live items are downloaded. Group 11 asks for autoplay after
            // the download and group 12 does not; the flag is passed either directly or as the
            // AUTOPLAY extra.
            if (audioitem2 != null && audioitem2.isDownloadable() && !audioitem2.getSource().isLive()) {
                if (audioCacheService != null) {
                    audioCacheService.download(audioitem2.getUri(), false, true);
                } else {
                    Intent downloadintent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadintent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioitem2.getUri());
                    downloadintent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
                    startService(downloadintent);
                }
            }
            break;

        case 12:
            AudioItem audioitem3 = null;
            if (playlist != null) {
                audioitem3 = playlist.getItem(i);
            }
            if (audioitem3 != null && audioitem3.isDownloadable() && !audioitem3.getSource().isLive()) {
                if (audioCacheService != null) {
                    audioCacheService.download(audioitem3.getUri(), false, false);
                } else {
                    Intent downloadintent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadintent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", audioitem3.getUri());
                    downloadintent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
                    startService(downloadintent);
                }
            }
            break;

        case 13:
            // Cancelling needs the bound cache service; unlike delete and download, it has no
            // intent path.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioitem4 = playlist.getItem(i);
                if (audioitem4 != null) {
                    audioCacheService.cancelDownload(audioitem4.getUri());
                }
            }
            break;
        }
        return flag;
    }

    /**
     * Inflates the controls into the view stub, wires play, pause and stop, themes the action bar,
     * and restores track info and title state from the bundle. It then gets a playlist in one of
     * three ways: load the saved one through the manager, build it in place, or wait for a load or
     * expansion the manager is already running.
     */
    @Override
    public void onCreate(Bundle bundle) {
        ViewStub viewstub;
        super.onCreate(bundle);
        setContentView(R.layout.audio_list);
        viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) keeps the layout's own id on the inflated root.
            viewstub.setInflatedId(-1);
            View controls = viewstub.inflate();
            if (controls == null) {
                viewstub.setVisibility(8);
            } else {
                TextView textview = (TextView) controls.findViewById(R.id.track_title);
                if (textview != null) {
                    // If the color cannot be parsed, the title keeps its default color.
                    try {
                        textview.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException illegalargumentexception) { }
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

        // themeStyle starts at -1, so the theme id is read once per activity instance.
        if (themeStyle == -1) {
            themeStyle = UiHelper.getThemeId(this);
        }
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            UiHelper.setupActionBar(actionbar, false, themeHelper.resolve(this, "button_grid"));
            UiHelper.setActionBarTheme(actionbar, themeStyle);
        }
        ListView listview = getListView();
        registerForContextMenu(listview);

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }
        boolean flag;
        // flag records whether track info was being fetched or shown before recreation. In that
        // case the saved playlist is loaded with max age 0 instead of the usual nonzero limit.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                flag = true;
            } else {
                flag = showingTrackInfo;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // The restored title is written into the view at once through setTrackTitle.
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            flag = false;
        }
        boolean flag1;
        if (bundle == null) {
            flag1 = true;
        } else {
            flag1 = false;
        }
        initialLoad = flag1;
        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is sent. Only the flags are set then, and they are
        // recomputed only on a fresh start.
        if (!Radio28682_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio28682_track_types, R.array.Radio28682_track_files);
            if (playlistExpandable) {
                // needRefreshAction keeps the refresh item in the options menu.
                needRefreshAction = true;
                long l;
                if (!showingTrackInfo && !flag) {
                    l = 0x5265c00L;
                } else {
                    l = 0L;
                }
                loadSavedPlaylist(l);
            } else {
                // Tracks that are not expandable are built straight from the four resource arrays
                // and shown at once, without a round trip through the manager.
                playlist = (new PlaylistExpander(this)).setFolder("Radio28682/radio_playlist_257528_271569_28682").setTracks(this, R.array.Radio28682_track_files, R.array.Radio28682_track_titles, R.array.Radio28682_track_descriptions, R.array.Radio28682_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
                refreshList(listview);
            }
        } else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio28682_track_types, R.array.Radio28682_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its spinner back, and the PLAYLIST_EXPANDED or ERROR
            // broadcast hides it later.
            if (Radio28682_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsFacade.showInterstitial(this);
        AppInitializer.initialize(this);
    }

    /**
     * Each item uses the row position as its id and its action as its group id, and
     * onContextItemSelected reads both back. Nothing is added for an index outside the playlist. A
     * null item still gets the enabled sound and share items, but no track info item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo) {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) contextmenuinfo;
        int i = menuinfo.position + headerCount;
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.getTitle());
                contextmenu.add(6, menuinfo.position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                contextmenu.add(1, menuinfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextmenu.add(2, menuinfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextmenu.add(3, menuinfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextmenu.add(4, menuinfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        // Dialog ids: 0 is the about dialog, 2 shows the track info view that onPrepareDialog
        // fills, and 3 is an indeterminate progress dialog whose preparation starts the fetch.
        switch (i) {
        case 0:
            dialog = AboutDialogs.create2(this);
            break;

        case 2:
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its text
            // fields and its scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogOkListener2(this)).setOnCancelListener(new RadioCancelListener2(this)).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new TaskCancelListener22(this));
            break;

        default:
            dialog = super.onCreateDialog(i);
            break;
        }
        return dialog;
    }

    /**
     * The share item is kept only when shareVisible is set, and its provider then gets the current
     * share intent. The refresh item is kept only when needRefreshAction is set. A spinner
     * requested before the item existed is shown here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getSupportMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareitem = menu.findItem(R.id.share);
            if (shareitem != null) {
                ShareActionProvider actionprovider = (ShareActionProvider) shareitem.getActionProvider();
                actionprovider.a("share_history.xml");
                actionprovider.a(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }
        menuinflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the animator, cancels a running track info fetch, and drops the service, item and
     * album art references. Unbinding and receiver removal already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        AdsFacade.onActivityPaused(this);
        super.onDestroy();
        progressAnimator.stop();
        AudioService audioservice = audioService;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listview, View view, int i, long l) {
        // The tapped row is played at its position offset by headerCount, and a negative index is
        // ignored.
        int index = i + headerCount;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(listview, view, i, l);
    }

    /**
     * Items not handled here go to UiHelper and then to super. The shuffle items return false
     * after applying the mode, so those later handlers still see them. The repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved first, so the expanded list reopens at the same row.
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
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.goto_current_track:
            if (playlist != null) {
                AudioService audioservice = audioService;
            }
            Toast.makeText(this, R.string.no_current_track, 1).show();
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || UiHelper.handleOptionsItem(this, menuitem) || super.onOptionsItemSelected(menuitem);
    }

    /**
     * The list position is saved on every pause, so refreshList can restore it. retainingInstance
     * is cleared until the next onRetainNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        AdsFacade.release();
        AdsFacade.resume(this);
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the title, or the no-title text. Each of the five optional fields is
     * shown with its heading and line only when nonempty, and all three views are hidden
     * otherwise. For dialog 3, starts the fetch for trackInfoItem: live items by URL, assets by
     * file descriptor, other items as a stream. Without an item, an error runnable is posted
     * instead.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleview != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleview.setText(trackInfoTitle);
                    } else {
                        titleview.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view1 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(0);
                    }
                    if (view1 != null) {
                        view1.setVisibility(0);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoArtist);
                        textview.setVisibility(0);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    if (view1 != null) {
                        view1.setVisibility(8);
                    }
                    if (textview != null) {
                        textview.setVisibility(8);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                view1 = trackInfoView.findViewById(R.id.album_line);
                textview = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(0);
                    }
                    if (view1 != null) {
                        view1.setVisibility(0);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoAlbum);
                        textview.setVisibility(0);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    if (view1 != null) {
                        view1.setVisibility(8);
                    }
                    if (textview != null) {
                        textview.setVisibility(8);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                view1 = trackInfoView.findViewById(R.id.year_line);
                textview = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(0);
                    }
                    if (view1 != null) {
                        view1.setVisibility(0);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoYear);
                        textview.setVisibility(0);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    if (view1 != null) {
                        view1.setVisibility(8);
                    }
                    if (textview != null) {
                        textview.setVisibility(8);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view1 = trackInfoView.findViewById(R.id.shoutcast_line);
                textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(0);
                    }
                    if (view1 != null) {
                        view1.setVisibility(0);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoShoutcast);
                        textview.setVisibility(0);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    if (view1 != null) {
                        view1.setVisibility(8);
                    }
                    if (textview != null) {
                        textview.setVisibility(8);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                view1 = trackInfoView.findViewById(R.id.description_line);
                textview = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(0);
                    }
                    if (view1 != null) {
                        view1.setVisibility(0);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoDescription);
                        textview.setVisibility(0);
                        ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll is posted, so it runs after the new text has been laid
                            // out.
                            scrollview.post(new ScrollToEndRunnable22(this, scrollview));
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    if (view1 != null) {
                        view1.setVisibility(8);
                    }
                    if (textview != null) {
                        textview.setVisibility(8);
                    }
                }
            }
        } else if (i == 3) {
            AudioItem audioitem1 = trackInfoItem;
            if (audioitem1 != null) {
                if (audioitem1.getSource().isLive()) {
                    trackInfoItem = audioitem1;
                    MetadataFetchCallback metadatacallback = new MetadataFetchCallback(this, audioitem1);
                    UrlLoadTask urlloadtask = new UrlLoadTask(metadatacallback);
                    trackInfoTask = urlloadtask;
                    urlloadtask.execute(new String[] {
                        audioitem1.getUri()
                    });
                } else {
                    trackInfoItem = audioitem1;
                    PlaylistFetchCallback playlistcallback = new PlaylistFetchCallback(this, audioitem1);
                    if (audioitem1.isAsset()) {
                        MetadataTask metadatatask = new MetadataTask(playlistcallback);
                        trackInfoTask = metadatatask;
                        try {
                            String obj = audioitem1.getUri();
                            // Asset paths are prefixed with the playlist folder when it is set.
                            // For example, folder "F" and URI "a.mp3" open "F/a.mp3", and a null
                            // or empty folder leaves the URI alone.
                            String s = playlist != null ? playlist.getFolder() : null;
                            if (s != null && !"".equals(s)) {
                                obj = (new StringBuilder()).append(s).append("/").append(obj).toString();
                            }
                            metadatatask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(obj)
                            });
                        }
                        catch (IOException ioexception) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // runnable is posted for this item instead of a result.
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new PlayTrackNoInfoRunnable(this, audioitem1));
                            }
                        }
                    } else {
                        StreamLoadTask streamloadtask = new StreamLoadTask(playlistcallback);
                        trackInfoTask = streamloadtask;
                        streamloadtask.execute(new String[] {
                            audioitem1.getUri()
                        });
                    }
                }
            } else
            if (handler != null) {
                // With no item to fetch, the error runnable is posted rather than run inline.
                handler.post(new TrackInfoErrorRunnable22(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When returning from stopped, an expandable playlist is refreshed from the manager's last
     * status. EXPANDED expands again and SAVED reloads the file with the same age limit as
     * onCreate; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdsFacade.isEnabled();
            PlaylistStatus playliststatus = Radio28682_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
            if (playliststatus == PlaylistStatus.SAVED) {
                loadSavedPlaylist(0x5265c00L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Kept until onResume, when the list view can apply it.
        listState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            // Cleared after one use, so later resumes keep the user's own scroll.
            listState = null;
        }
        AdsFacade.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list state, track info fields and dialog flags, the spinner and menu flags, and
     * the title, so onCreate can rebuild the screen. The scroll offset is read from the live view
     * only while track info is showing. Otherwise it is not saved, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        listState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", listState);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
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
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending. Registers each of the three
     * receivers once, not exported to other apps, then refreshes the now-playing views.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AdsFacade.dismissAd(this);
        UiHelper.updateActionBar(getSupportActionBar(), themeStyle);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            // Set before bindService, so another onStart before the connection arrives does not
            // bind again.
            bindRequested = true;
            Intent intent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
            intentfilter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
            intentfilter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
            intentfilter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            // Each receiver is created only when its field is null, which onStop restores, so a
            // receiver is never registered twice.
            audioServiceReceiver = new Radio28682$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentfilter, RECEIVER_NOT_EXPORTED);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new Radio28682$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentfilter1, RECEIVER_NOT_EXPORTED);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("quavonix.croatia.radio.ws.Radio28682.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new Radio28682$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentfilter2, RECEIVER_NOT_EXPORTED);
            }
        }
        updateNowPlaying();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding, since expansion saves to the same file name. Then the load task is cancelled, the
     * service is unbound, and each receiver is unregistered and nulled so onStart registers fresh
     * ones.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio28682_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With these cleared, the next updateNowPlaying or Stopped broadcast looks the views up
        // again, and the title is rewritten.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        AdsFacade.stop();
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioservice = audioService;
    }

    private static boolean DEBUG = true;
    private static ActionBarStyler themeHelper = new ActionBarStyler();
    private Radio28682$PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask22 loadTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info view, saved in onSaveInstanceState and read back in
     * onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The running track info fetch, cancelled in onDestroy and cleared when an asset cannot be
     * opened.
     */
    Cancelable trackInfoTask;
    private boolean playlistExpandable;
    /**
     * True only after a fresh onCreate; refreshList reads it and clears it.
     */
    boolean initialLoad;
    private boolean retainingInstance;
    private Parcelable listState;
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before refreshMenuItem existed, and saved in the bundle.
     */
    private boolean progressPending;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to list positions to turn them into playlist indexes.
     */
    private int headerCount;
    /**
     * The activity's own playlist object. The service can hold a different object, and the two are
     * compared with matches().
     */
    Playlist playlist;
    AudioCache expandTask;
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last title set through setTrackTitle; the receivers compare it with the no_track
     * placeholder.
     */
    String statusText;
    AudioService audioService;
    private Radio28682$AudioServiceReceiver audioServiceReceiver;
    boolean cacheServiceBound;
    AudioCacheService audioCacheService;
    private Radio28682$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Stays -1 until onCreate reads the theme id.
     */
    int themeStyle = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * true while connected; bindRequested covers the time between bindService and the connection.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Menu feature switches: as initialised, only share is enabled in the context menu, and the
     * share action is removed from the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = false;
    boolean hasPendingAction = false;
    /**
     * Created on the thread that constructs the activity, and used to post the fallback runnables
     * from onPrepareDialog.
     */
    private final Handler handler = new Handler();
    private ServiceConnection serviceConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection4(this);
    /**
     * Started while paused, and stopped on any other state, after which the time view is made
     * visible.
     */
    PeriodicTask progressAnimator = new PeriodicTask(new BlinkRunnable3(this));
    Runnable positionUpdater = new ProgressUpdateRunnable3(this);

}
