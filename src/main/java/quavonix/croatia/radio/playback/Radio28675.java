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
 * This activity plays audio files from a list.
 */
public class Radio28675 extends SherlockListActivity implements View.OnClickListener {

  /**
   * These keys are used with the Bundle in onSaveInstanceState and onCreate. The exceptions are
   * the list index, list top, player state and current track keys, which saveListPosition and
   * updateListAdapter use in the activity's preferences.
   */
  private static final String INSTANCE_STATE_PLAYLIST_STATUS = "playerState";
  private static final String INSTANCE_STATE_CURRENT_TRACK = "currentTrack";
  private static final String INSTANCE_STATE_LIST_INDEX = "listIndex";
  private static final String INSTANCE_STATE_LIST_TOP = "listTop";
  private static final String TRACK_INFO_DIALOG_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_DIALOG_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_DIALOG_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_DIALOG_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_DIALOG_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DIALOG_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_DIALOG_SCROLLY = "TrackInfoScrollY";
  private static final String SHOWING_TRACK_INFO_DIALOG = "ShowingTrackInfo";
  private static final String GETTING_TRACK_INFO_FOR_ITEM = "GettingTrackInfo";
  private static final String START_PROGRESS = "StartProgressWhenActionReady";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  // Broadcast actions and extras of the audio and set ringtone services.
  private static final String AUDIO_SERVICE_BROADCAST_STATE_CHANGED = "quavonix.croatia.radio.ws.broadcast.STATE_CHANGED";
  private static final String AUDIO_SERVICE_BROADCAST_POSITION_CHANGED = "quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED";
  private static final String AUDIO_SERVICE_BROADCAST_TRACK_CHANGED = "quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED";
  private static final String AUDIO_SERVICE_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String AUDIO_SERVICE_BROADCAST_ERROR = "quavonix.croatia.radio.ws.broadcast.ERROR";
  private static final String AUDIO_SERVICE_EXTRA_SEEK_POSITION = "quavonix.croatia.radio.ws.extra.SEEK_POSITION";
  private static final String AUDIO_SERVICE_EXTRA_PLAYER_STATE = "quavonix.croatia.radio.ws.extra.STATE";
  private static final String AUDIO_SERVICE_EXTRA_PLAYER_TYPE = "quavonix.croatia.radio.ws.extra.PLAYER_TYPE";
  private static final String AUDIO_SERVICE_EXTRA_NOWPLAYING = "quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT";
  private static final String AUDIO_SERVICE_EXTRA_ERROR = "quavonix.croatia.radio.ws.extra.ERROR_MESSAGE";
  /**
   * The receiver filters built in onStart use these strings, so they must match what the services
   * send.
   */
  private static final String SET_RINGTONE_BROADCAST_SUCCESS = "quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET";
  private static final String SET_RINGTONE_BROADCAST_ERROR = "quavonix.croatia.radio.ws.SetRingtoneService.ERROR";

  private static boolean firstRun = true;

  private static ActionBarStyler resourceLookup = new ActionBarStyler();
  
  /** Theme used for the action bar and the station name. */
  private int themeId = -1;

  /** The initial player type specified in user preferences. */
  private PlayerType sourceType = PlayerType.STREAM;

  /** The playlist being played or edited. */
  Playlist playlist;

  /** Service that caches audio files on the SD card for offline playback. */
  AudioCacheService audioCacheService;

  /** Service that plays audio in the background or foreground. */
  AudioService audioService;

  /** Alternative view for track info containing the title at top. */
  private View trackInfoView;

  /** Scroll position of the track info dialog. */
  int trackInfoScrollY;

  /** Text to put in the artist field of the track info dialog. */
  String trackInfoArtist;

  /** Text to put in the album field of the track info dialog. */
  String trackInfoAlbum;

  /** Text to put in the year field of the track info dialog. */
  String trackInfoYear;

  /** Text to put in the shoutcast field of the track info dialog. */
  String trackInfoShoutcast;

  /** Text to put in the description field of the track info dialog. */
  String trackInfoDescription;

  /** Text to put in the title field of the track info dialog. */
  String trackInfoTitle;

  /** True if we should display the track info dialog. */
  boolean showingTrackInfo;

  /** Track item to load track info for after a screen rotation. */
  AudioItem pendingTrackItem;

  /** The load task used to retrieve track info. */
  Cancelable loadTask;

  BackgroundJob trackInfoPreload;

  /** True if the playlist can be expanded from the track resources. */
  private boolean playlistExpandable;

  /** True if the activity was created without saved state. */
  boolean needsListRefresh;

  /** True if we are retaining configuration across an orientation change. */
  private boolean retainingConfig;

  /** Used to avoid screen position jumps. */
  private Parcelable listState;

  /** True if we need to paint the refresh progress icon when it's ready. */
  private boolean progressPending;

  /** The Refresh button displaying the progress indicator. */
  private MenuItem refreshMenuItem;

  /** True if we want to display the Refresh button. */
  private boolean needRefreshAction;

  /** Offset of the first list row within the playlist. */
  private int listOffset;

  // ************************************************************************
  //                           Link state and UI state
  // ************************************************************************

  /** Seek bar showing the track position. */
  SeekBar seekBar;

  /** Time position within the track. */
  TextView timeCurrentView;
  
  /** Now playing track status view. */
  private TextView trackTitleView;

  /** Album artwork view. */
  private ImageView albumArtView;

  /** Play button shared between service paused and playing states. */
  private ImageButton playButton;

  /** Pause button for audio service playing state. */
  private ImageButton pauseButton;

  /** Stop button for audio service paused and playing states. */
  private ImageButton stopButton;

  /** Copy of the now playing text (to preserve across rotation). */
  String statusText;
  
  /** UI updater and controller for the audio service. */
  private AudioServiceReceiver audioServiceReceiver;
  
  /** UI updater and controller for the set ringtone service. */
  private SetRingtoneReceiver ringtoneReceiver;

  /** UI updater and controller for the playlist manager service. */
  private PlaylistManagerReceiver playlistManagerReceiver;

  /** Toast for displaying status messages. */
  private Toast statusToast = null;
  
  /** Background task cancelled when the activity stops. */
  private CacheSyncTask3 pendingTask;
  
  /** A connection to the audio service. */
  private ServiceConnection audioConnection =
    new AudioServiceConnection28675(this);
  
  /** A connection to the audio cache service. */
  private ServiceConnection audioCacheConnection =
	new AudioCacheServiceConnection(this);
  
  /**
   *  True if the audio service is connected and we
   *  can communicate with it.
   */
  boolean serviceConnected = false;

  /** True if a bind to the audio service has been requested. */
  private boolean bindRequested = false;

  boolean pendingStart;

  /** True if we support setting tracks as ringtones. */
  private boolean ringtoneEnabled = false;

  /** True if we support setting tracks as notifications. */
  private boolean notificationEnabled = false;

  /** True if we support setting tracks as alarms. */
  private boolean alarmEnabled = false;

  /** True if we support sharing the current track. */
  private boolean shareEnabled = true;

  /** True if the share action is shown in the options menu. */
  private boolean shareAvailable = false;
  
  boolean pendingRefresh = false;

  /** Posts work to the main thread. */
  private final Handler mainHandler = new Handler();

  /**
   * positionPoller is started on Paused and stopped on Preparing, Playing and Stopped.
   * positionUpdater is posted 1000 ms after each updateProgress call made while playing.
   */
  PeriodicTask positionPoller = new PeriodicTask(new ProgressCallback28675(this));
  Runnable positionUpdater = new PositionUpdateRunnable(this);
  
  /**
   * Builds the "Listening to" line for an item: the title, then any album, artist and genre in
   * parentheses, then the address if it may be shared. For the title "Song" with no album, artist
   * "A" and genre "Rock", the inner text is "Song (A, Rock)". Without a title, the address alone
   * is used, and a null item gives an empty inner text.
   */
  private String formatItemTitle(AudioItem item) {
    String formattedTitle = "";

    if (item != null) {
      formattedTitle = item.getTitle();
      // Extra fields are added only after a non-empty title.
      if ((formattedTitle != null) && (formattedTitle.length() > 0))
      {
        // Append other fields if available.
        String album = item.getAlbum();
        String artist = item.getArtist();
        String genre = item.getYear();
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasGenre = ((genre != null) && (genre.length() > 0));
        // Parentheses are added only when at least one field is present, so "()" never appears.
        if (hasAlbum || hasArtist || hasGenre)
        {
          formattedTitle += " (";
          if (hasAlbum) {
            formattedTitle += album;
            if (hasArtist) {
              formattedTitle += ", " + artist;
            }
            if (hasGenre) {
              formattedTitle += ", " + genre;
            }
          }
          else {
            if (hasArtist) {
              formattedTitle += artist;
              if (hasGenre) {
                formattedTitle += ", " + genre;
              }
            }
            else if (hasGenre) {
              formattedTitle += genre;
            }
          }
          formattedTitle += ")";
        }

        // Append the track's address if it is to be shared.
        if (item.hasName()) {
          if (formattedTitle.length() > 0) {
            formattedTitle += " ";
          }
          formattedTitle += item.getUri();
        }
      }
      else {
        // Fall back to the track's address.
        formattedTitle = item.getUri();
        // A null address becomes an empty string, so "null" never reaches the status line.
        if ((formattedTitle == null) || (formattedTitle.length() <= 0)) {
          formattedTitle = "";
        } else {
        	formattedTitle = item.getUri();
        }
      }
    }

    // Form the initial status line as "Listening to XYZ".
    formattedTitle = getString(R.string.listening_to, formattedTitle);

    return formattedTitle;
  }

  /** Sets the selected track as a ringtone, notification or alarm sound. */
  private void setItemAsSound(int index, int type)
  {
    // We can't do anything until external media is mounted.
    if (Environment.MEDIA_MOUNTED.equals(
      Environment.getExternalStorageState()))
    {
      // Each failed check shows a long toast and stops. SetRingtoneService sets the sound itself,
      // and its result comes back as a broadcast to SetRingtoneReceiver.
      if (playlist != null) {
        // An out-of-range index yields null and the error toast instead of an exception.
        AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
        if (item != null) {
          // If the selected item is a live stream, then we can't do it.
          if (item.getSource().isLive()) {
            String content = getString(
              R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, content, Toast.LENGTH_LONG).show();
          } else {
            // Without telephony, a ringtone can't be set.
            TelephonyManager telephony =
              (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            // A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE
            // blocks ringtones; notification and alarm sounds are allowed either way.
            boolean telephonySupported =
              (telephony == null) ? true : telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            if (!telephonySupported && (type == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
              intent.putExtra("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // External storage isn't ready.
      String content = getString(
        R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
      Toast.makeText(this, content, Toast.LENGTH_LONG).show();
    }
  }

  /**
    * Calls the audio playlist controller and requests
    * that it load the playlist stored on disk.
    */
  private void loadPlaylist(long maxAge) {
    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
    // expands the playlist on the latter. maxAge is in milliseconds.
    Intent intent = new Intent(
      "quavonix.croatia.radio.ws.Radio28675.PlaylistManager.action.LOAD",
      null, this, Radio28675_PlaylistManager.class);
    // savePlaylist and expandPlaylist use the same file name, so loading reads what they wrote.
    intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28675_playlist.json");
    intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Attaches the track list to our list display view.
   * @param listView
   *  The view that lists the tracks.
   */
  private void updateListAdapter(ListView listView)
  {
    if (listView != null)
    {
      // The adapter is created once; later calls only swap its playlist, so the list keeps its
      // adapter and view state.
      if (getListAdapter() == null) {
        PlaylistAdapter adapter =
          new PlaylistAdapter(this, playlist,
            R.layout.audio_list_row_radio28675);
        setListAdapter(adapter);
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Restore the saved list position.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        // Both values default to 0, the top of the list, until saveListPosition has stored a
        // position.
        int listIndex = prefs.getInt(INSTANCE_STATE_LIST_INDEX, 0);
        int listY = prefs.getInt(INSTANCE_STATE_LIST_TOP, 0);
        getListView().setSelectionFromTop(listIndex, listY);
      }

      // This is checked only after a fresh start. The flag is cleared only once both the playlist
      // and the service are present, so the check repeats on later calls until the service is
      // bound.
      if (needsListRefresh && (playlist != null) && (audioService != null))
      {
        // Start the first track when the service is free for it.
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        // Playback starts when the service is stopped, or when the service is paused and holds
        // another playlist. A service already holding this playlist is left alone.
        boolean startPlaying =
          audioService.isStopped() ||
          (audioService.isPaused() && (samePlaylist == false));

        if (startPlaying) {
          playTrack(0);
        }

        needsListRefresh = false;
      }
    }
  }

  /** Used to provide immediate on-screen status.
    * @param message
    *  The status message text, which replaces
    *  any old status message still being displayed.
    */
  private void showStatus(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      // One Toast is reused, so a new message replaces the one shown instead of queueing behind
      // it.
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (statusToast != null) {
        statusToast.setText(message);
        statusToast.show();
      }
    }
  }
    
  /** Updates the playlist mode.
    * @param mode
    *  The playback mode: sequential or shuffled.
    * @param statusText
    *  The on-screen text to display the new mode (or null if none).
    */
  private void setPlaylistMode(PlaylistMode mode, String statusText)
  {
    if (playlist != null) {
      playlist.setPlaylistMode(mode);
    }

    // The service may hold a different Playlist object, so the mode is set on both.
    Playlist audioPlaylist =
      (audioService != null) ? audioService.getPlaylist() : null;
    if (audioPlaylist != null) {
      audioPlaylist.setPlaylistMode(mode);
    }

    SharedPreferences prefs = getSharedPreferences(
      "quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();                         
      if (editor != null)
      {
        // The mode is stored by enum name, so renaming a PlaylistMode constant changes what is
        // written. commit() writes synchronously.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (statusText != null
      && (statusText.length() > 0))
    {
      showStatus(statusText);
    }
  }

  /** Updates the repeat mode.
    * @param mode
    *  The repeat mode: one track, all tracks, or off.
    * @param statusText
    *  The on-screen text to display the new mode (or null if none).
    */
  private void setRepeatMode(RepeatMode mode, String statusText)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.setRepeatMode(mode);
    }

    SharedPreferences prefs = getSharedPreferences(
      "quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // The mode is stored by enum name, as in setPlaylistMode.
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (statusText != null
      && (statusText.length() > 0))
    {
      showStatus(statusText);
    }
  }

  /** Update the visible state of the play and pause buttons.
    * @param isPlaying
    *  True if the pause button should be visible and the play button hidden
    *  (when this playlist is the active one).
    */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // Check the current track to see if it is the active playlist.
    // The list could have been switched so we might not be looking
    // at the currently selected items.
    boolean isActivePlaylist = isPlaying && isPlaylistActive();

    // Exactly one of the two buttons is visible: pause only while this activity's playlist is
    // playing, play otherwise. The buttons are looked up lazily.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isActivePlaylist) {         
        playButton.setVisibility(View.GONE);
      }
      else {        
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      if (isActivePlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /** Plays the current track.
    * @param index
    *  The playlist index of the track to play.
    */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    // This needs the adapter set by updateListAdapter; getListAdapter() returns null before that.
    AudioItem item = (AudioItem)getListAdapter().getItem(index);
    if (item != null)
    {
      if (audioService != null)
      {
        // The playlist is handed over and synced before the play intent is sent, because its
        // TRACK_INDEX refers to a position in that playlist.
        audioService.setPlaylist(playlist);
        audioService.refresh();
        audioService.setAutoPlay(false);

        Intent backgroundIntent = new Intent(
          audioService.getPlayAction(), null, this, audioService.getClass());
        backgroundIntent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);
        startService(backgroundIntent);

        // Look up the title view again on the next update.
        trackTitleView = null;

        // Starting the service keeps it running on its own. A bind is also requested if no
        // connection exists yet; otherwise the display is refreshed at once.
        if (serviceConnected == false) {
          bindRequested = true;
          bindService(backgroundIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updateProgress();
        }
      }
    }
  }

  /** Displays the time position of the current track.
    * @param time
    *  The time like "2:23" of the track's current play position.
    */
  void setTimeText(String time) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  /** Hands a newly loaded playlist to the audio service,
    * keeping the service's current track where possible. */
  private void updateServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      // Check whether we should preserve the position in the old list
      // before we set the new one.
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null)
      {
        // Synchronize indices only if the new playlist is different
        // than the one that was playing before it was closed.
        Playlist.prepare();
        // This compares with the activity's playlist field, which both PlaylistManagerReceiver
        // branches have already set to newPlaylist before calling here. When it matches, the index
        // search is skipped and only the player state is copied.
        if (oldPlaylist.sameAs(playlist) == false)
        {
          // If the service holds some other playlist, return without handing newPlaylist over, so
          // the service keeps its own list.
          if (oldPlaylist.matches(newPlaylist) == false) {
            return;
          }

          // Update the loaded list to match the now playing
          // position of the existing list.
          int playlistIndex = oldPlaylist.getCurrentIndex();
          // The old index is kept only while it still points at the item the service is playing.
          // An index of -1 or a different item forces a search in the new list, first by item and
          // then by URI.
          if ((playlistIndex == -1)
            || (AudioItem.isSameTrack(oldPlaylist.getItem(playlistIndex),
              audioService.getCurrentItem()) == false))
          {
            AudioItem nowPlaying = audioService.getCurrentItem();
            if (nowPlaying != null) {
              playlistIndex = newPlaylist.indexOf(nowPlaying);
              if (playlistIndex == -1) {
                playlistIndex = newPlaylist.indexOf(nowPlaying.getUri());
              }
            }
            else {
              // Nothing is playing, so no index is carried over.
              playlistIndex = -1;
            }
          }

          // An index out of range for the new list is dropped. For example, old index 3 against a
          // new list of two tracks leaves the new list's own current index unchanged.
          if (newPlaylist.isValidIndex(playlistIndex)) {
            newPlaylist.setCurrentIndex(playlistIndex);
          }
        }

        // This runs whenever the service had a playlist, so the rows show the service's real state
        // even when the index search was skipped.
        newPlaylist.setPlayerState(audioService.getState());
      }

      audioService.setPlaylist(newPlaylist);
      audioService.refresh();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names. Any other type throws
   * IllegalArgumentException, so callers must pass only these constants.
   */
  private String getSoundTypeName(int type) {
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM:
      return getString(R.string.alarm_sound);
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
     trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /** Resets the seek bar and the time display. */
  private void resetPosition() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /** Reads the first-run flag; the connection and the position updater only read it. */
  boolean updateExpansionIndicator() {
    return firstRun;
  }

  /** Starts the position poller while playback is paused on this playlist. */
  void handlePausedState() {
    if (positionPoller != null) {
      positionPoller.start();
    }
  }

  /** The first connection after a fresh start plays the first track. */
  void showListeningOnLines() {
    playTrack(0);
  }

  /** Marks the fresh-start refresh as done, so it runs only once. */
  void inspectConnectivity() {
    needsListRefresh = false;
  }

  /** The refresh task reads the cache service, so it is cancelled when the service goes away. */
  void stopRefreshLoop() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
  }

  /** Forgets the item whose track info was being loaded. */
  static void resetTrackInfo(Radio28675 radio) {
    radio.pendingTrackItem = null;
  }

  /** Forgets the track info load task once it has finished or been cancelled. */
  static void updateTrackInfoState(Radio28675 radio) {
    radio.loadTask = null;
  }

  /** A newly filled track info dialog starts scrolled to the top. */
  static void refreshTrackInfo(Radio28675 radio) {
    radio.trackInfoScrollY = 0;
  }

  /**
    * Asks the playlist manager to expand the playlist
    * from the track resources.
    */
  final void expandPlaylist()
  {
	    // Builds the playlist here, hands it to the manager, and asks it to expand the playlist
	    // from the four resource arrays and save it to the shared file. PLAYLIST_EXPANDED, or an
	    // ERROR with ERROR_EXPANDING, hides the spinner again.
	    Intent intent = new Intent(
	      "quavonix.croatia.radio.ws.Radio28675.PlaylistManager.action.EXPAND",
	      null, getApplicationContext(), Radio28675_PlaylistManager.class);

	  Playlist generatedPlaylist = 
	      new PlaylistExpander(this)
	        .setFolder("Radio28675/radio_playlist_257528_271569_28675")
	        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
	        .setPlaylistMode(getPlaylistMode())
	        .setRepeatMode(RepeatMode.OFF)
	        .setOwner(getClass().getName())
	        .build();

	    if (generatedPlaylist != null) {
	      // The manager takes the playlist through a static setter, so this must happen before
	      // startService.
	      Radio28675_PlaylistManager.setCurrentPlaylist(generatedPlaylist);

	  intent.putExtra(
	    "quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID",
	    R.array.Radio28675_track_files);

	  intent.putExtra(
	    "quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
	    R.array.Radio28675_track_titles);

	  intent.putExtra(
	    "quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	    R.array.Radio28675_track_descriptions);

	  intent.putExtra(
	    "quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	    R.array.Radio28675_track_types);

	  intent.putExtra(
	    "quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
	    "Radio28675_playlist.json");

	  // Save the playlist to the file above once it has been expanded.
	  intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	  startService(intent);

		  // The spinner is shown only when a request was actually sent.
		  showRefreshProgress();
	    } else {
	      // Show error.
	      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	      // On failure the list is bound again to the playlist still held.
	      updateListAdapter(getListView());
	    }
  }

  /** Returns the playlist's play order.
    * @return
    *  The playback mode: sequential or shuffled.
    */
  final PlaylistMode getPlaylistMode() 
  {
    PlaylistMode mode = null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.getPlaylistMode();
      }
      else if (audioService != null) {
        mode = audioService.getPlaylistMode();
      }
      else {
        mode = PlaylistMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /** Saves the current list position when
    *  the list is rotated or the activity stops
    *  to prevent jumping back to the top of the list. */
  private void saveListPosition()
  {
    // Save the current list position and
    // current track for resuming later.
    int listIndex = getListView().getFirstVisiblePosition();
    // The top offset of the first visible row is 0 or negative; for example, -20 means 20 pixels
    // are scrolled off. setSelectionFromTop in updateListAdapter restores that exact offset, and
    // an empty list stores 0.
    View topView = getListView().getChildAt(0);
    int listTop = (topView == null) ? 0 : topView.getTop();

    // Save the current position.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    // getPreferences is this activity's own file, separate from the AudioActivity preferences that
    // hold the modes.
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putInt(INSTANCE_STATE_LIST_INDEX, listIndex);
        editor.putInt(INSTANCE_STATE_LIST_TOP, listTop);

        // The player state is stored by enum name and the current index as given, -1 when there is
        // none.
        if (playlist != null)
        {
          editor.putString(
            INSTANCE_STATE_PLAYLIST_STATUS, playlist.getPlayerState().name());

          editor.putInt(
            INSTANCE_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
        }

        editor.commit();
      }
    }
  } 

  /**
   * True only when a service is set and holds the same playlist as this activity. Most display
   * updates and AudioServiceReceiver are gated on it.
   */
  final boolean isPlaylistActive()
  {
    boolean isPlaylistActive = ((audioService != null)
      && (playlist != null)
      && playlist.matches(audioService.getPlaylist()));
    return isPlaylistActive;
  }

  /** True if the track at the given address is stored in the audio cache. */
  boolean isTrackCached(String uri)
  {
    // Short-circuits so the cache service is asked for a path only for a non-empty address.
    return (audioCacheService != null)
      && (uri != null)
      && (uri.length() > 0)
      && new File(audioCacheService.getCachedPath(uri)).exists();
  }

  /**
   * Chooses the share text in this order: the service's now playing text plus the shareable
   * address while the service is active, then the playlist's current item, then the station name
   * when neither gave any text.
   */
  private Intent buildShareIntent()
  {
    String content = "";
    String nowPlaying = "";

    // Check if now playing is active and contains a message to broadcast.
    if ((audioService != null) && audioService.hasCurrentTrack())
    {
      String nowPlayingText = audioService.getNowPlayingText();
      // The "no track" placeholder is not shared as a title.
      if ((nowPlayingText != null)
        && (nowPlayingText.length() > 0)
        && (nowPlayingText.equals(getString(R.string.no_track)) == false))
      {
        nowPlaying = getString(R.string.listening_to, nowPlayingText);
      }

      // Append the track's address if it is to be shared.
      AudioItem item = audioService.getCurrentItem();
      if ((item != null) && item.hasName()) {
        if (nowPlaying.length() > 0) {
          nowPlaying += " ";
        }
        nowPlaying += item.getUri();
      }

      // While the service is active this text is used even when it is empty, and the station name
      // then takes over below.
      content = nowPlaying;
    }
    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
    {
      AudioItem item = (playlist != null) ? playlist.getCurrentItem() : null;
      String title = formatItemTitle(item);
      content = title;
    }

    // Show the station.
    if (content.length() == 0) {
      content = getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
    }

    // Create the intent.
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(android.content.Intent.EXTRA_TEXT, content);

    return intent;
  }

  /**
   * The Refresh item exists only after onCreateOptionsMenu. Until then the request is kept in
   * progressPending, which that method applies and onSaveInstanceState carries across a rotation.
   */
  private void showRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    }
    else {
      progressPending = true;
    }
  }

  /**
   * This also clears progressPending, so a spinner requested before the menu existed is not shown
   * later.
   */
  final void hideRefreshProgress()
  {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    progressPending = false;
  }

  /**
   * Does nothing unless this activity's playlist is the service's. Otherwise it refreshes the
   * title, time and buttons from the service.
   */
  final void updateProgress()
  {
    // Check the current track to see if it is the active playlist.
    // The list could have been switched so we might not be looking
    // at the currently selected items.
    boolean isActivePlaylist = ((audioService != null)
      && isPlaylistActive());

    if (isActivePlaylist)
    {
      // Update the title and position only while the service is active,
      // otherwise keep the saved status text.
      if (audioService.hasCurrentTrack())
      {
        // The title is set only while the view reference is null, that is, on the first update
        // after onCreate, onStop or playTrack.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int seekPos = audioService.getPosition();
        // A position of -1 is shown as "0:00".
        if (seekPos != -1) {
          setTimeText(TimeFormatter.format(seekPos));
        }
        else {
          setTimeText("0:00");
        }

        if (audioService.isPlaying())
        {	
          if (timeCurrentView != null) {
            // Schedules one update 1000 ms later, and only while playing.
            timeCurrentView.postDelayed(positionUpdater, 1000);
          }
        }
      }
      else {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /** Saves the playlist in storage. All tracks are saved. */
  final void savePlaylist() {
    Intent intent = new Intent(
      "quavonix.croatia.radio.ws.Radio28675.PlaylistManager.action.SAVE",
      null, this, Radio28675_PlaylistManager.class);
    intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28675_playlist.json");
    // The playlist goes to the manager through its static setter, so it must be set before
    // startService.
    Radio28675_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /** Lets the ads helper know about the back press. */
  @Override
  public void onBackPressed()
  {
    // The ads helper is told before super, which finishes the activity.
    AdsFacade.onBackPressed(this);
    super.onBackPressed();
  }

  /** Called when the user presses a button. */
  @Override
  public void onClick(View v) {
    if (v != null)
    {
      int id = v.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.refresh();
          Intent backgroundIntent = new Intent(
            audioService.getPlayAction(), null, this, audioService.getClass());
          backgroundIntent.putExtra(
            "quavonix.croatia.radio.ws.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
          backgroundIntent.putExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, 3);
          startService(backgroundIntent);
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null) {
          Intent backgroundIntent = new Intent(
            audioService.getPauseAction(), null, this, audioService.getClass());
          startService(backgroundIntent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent backgroundIntent = new Intent(
            audioService.getStopAction(), null, this, audioService.getClass());
          startService(backgroundIntent);
        }
      }
      else if (id == R.id.prev)
      {
        // When this playlist is the service's, the service moves to the previous track. Otherwise
        // only the local current index moves and the rows are redrawn.
        if (isPlaylistActive()) {
          Intent backgroundIntent = new Intent(
            audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(backgroundIntent);
        }
        else if (playlist != null)
        {
          // Show the previous track, but don't play it.
          playlist.previous();
          BaseAdapter adapter = (BaseAdapter)getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          // Error: No active playlist.
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        // The same rule as for the previous track applies: the service moves only its own
        // playlist.
        if (isPlaylistActive()) {
          Intent backgroundIntent = new Intent(
            audioService.getNextAction(), null, this, audioService.getClass());
          startService(backgroundIntent);
        }
        else if (playlist != null)
        {
          // Show the next track, but don't play it.
          playlist.advance(AdvanceMode.MANUAL);
          BaseAdapter adapter = (BaseAdapter)getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          // Error: No active playlist.
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle_box)
      {
        // Toggle the playlist mode.
        if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
          setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
        }
        else {
          setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
        }
      }
      else if (id == R.id.indicator_repeat_box)
      {
        // Cycle through the repeat modes: off -> one track -> all tracks -> off
        RepeatMode mode = RepeatMode.valueOf(getSharedPreferences(
          "quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE)
          .getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
   * The group id picks the action and the item id carries the list row position.
   * onCreateContextMenu adds only groups 1 to 4 and 6.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean result = true;

    // Get the selected track.
    int playListIndex = item.getItemId();
    if (playListIndex != -1) {

    	// This turns the row position stored as the item id into a playlist index, the same way
    	// onCreateContextMenu does.
    	playListIndex += listOffset;
      int id = item.getGroupId();
      switch (id)
      { 
      case 1: // Set as Ringtone
        // Each sound action checks its flag again, so a disabled action does nothing.
        if (ringtoneEnabled) {
          setItemAsSound(playListIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2: // Set as Notification Sound
        if (notificationEnabled) {
          setItemAsSound(playListIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;          
      case 3: // Set as Alarm
        if (alarmEnabled) {
          setItemAsSound(playListIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      case 4: // Share
        if (shareEnabled)
        {
          Intent intent = null;

          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(playListIndex);
            if (audioItem != null)
            {
              String content = "";

              // Form the status line as "Listening to XYZ".
              String title = formatItemTitle(audioItem);

              // Show the station.
              if (title.length() == 0) {
                content = getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
              }
              else {
                // Show the current track.
                content = title;
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      case 6: // Get Track Info
        if (playlist != null)
        {
          AudioItem clickItem = playlist.getItem(playListIndex);
          // The item is kept in pendingTrackItem. showDialog(3) then starts the load from
          // onPrepareDialog, and the item survives a rotation through the saved state.
          if (clickItem != null)
          {
            // Live streams and files both show the progress dialog.
            if (clickItem.getSource().isLive())
            {
              // Display "Getting Track Info"
              pendingTrackItem = clickItem;
            }
            else
            {
              // Display "Getting Track Info"
              pendingTrackItem = clickItem;
            }

            // Getting track info dialog.
            showDialog(3);
          }
        }
        break;

      case 11: // Download and play
        if (playlist != null)
        {
          AudioItem clickItem = playlist.getItem(playListIndex);
          if (clickItem != null)
          {
            // Only cacheable items that are not live streams are downloaded. The bound cache
            // service is used when it is connected; otherwise the same request goes to
            // AudioCacheService as an intent.
            if ((clickItem.isDownloadable() && (clickItem.getSource().isLive() == false)))
            {	
              if (audioCacheService != null) {
                audioCacheService.download(clickItem.getUri(), false, true);
              }
              else
              {
            	  Intent intent = new Intent(
            		      "quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
            		      null, getApplicationContext(), AudioCacheService.class);
            		    intent.putExtra(
            		      "quavonix.croatia.radio.ws.extra.FROM_URI", clickItem.getUri());
            		    intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
            		    startService(intent);
              }
            }
          }
        }
        break;

      case 12: // Download without playing
        if (playlist != null)
        {
          AudioItem clickItem = playlist.getItem(playListIndex);
          if (clickItem != null)
          {
            if ((clickItem.isDownloadable() && (clickItem.getSource().isLive() == false)))
            {
              // Add the track to the cache.
              if (audioCacheService != null) {
                audioCacheService.download(clickItem.getUri(), false, false);
              }
              else
              {
            	  Intent intent = new Intent(
            		      "quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD",
            		      null, getApplicationContext(), AudioCacheService.class);
            		    intent.putExtra(
            		      "quavonix.croatia.radio.ws.extra.FROM_URI", clickItem.getUri());
            		    intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
            		    startService(intent);
              }
            }
          }
        }
        break;

      case 13: // Cancel Download
        // This needs the bound cache service; without it there is no intent fallback and nothing
        // is cancelled.
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem clickItem = playlist.getItem(playListIndex);
          if (clickItem != null) {
            audioCacheService.cancelDownload(clickItem.getUri());
          }
        }
        break;

      case 14: // Play the track
        playTrack(playListIndex);
        break;

      case 15: // Play the track
        playTrack(playListIndex);
        break;

      case 16: // Pause
        if (audioService != null) 
        {
          // Pause applies only when the chosen row is the current track of the playlist the
          // service holds.
          if ((playlist != null)
            && playlist.matches(audioService.getPlaylist())
            && (playlist.isCurrentIndex(playListIndex)))
          { 
            audioService.refresh();
            audioService.setAutoPlay(false);

            Intent pauseIntent = new Intent(
              audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        break;

      case 17: // Stop
        if (audioService != null)
        {
          // Stop has the same rule as Pause: only the service's current track can be stopped from
          // its row.
          if ((playlist != null)
            && playlist.matches(audioService.getPlaylist())
            && (playlist.isCurrentIndex(playListIndex)))
          {
            audioService.refresh();
            audioService.setAutoPlay(false);

            Intent stopIntent = new Intent(
              audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
        }
        break;

      case 18: // Reset Playback Position
        if (audioService != null)
        {
          // Rows are redrawn only when a position was actually reset. Without a cache service, a
          // track that is not current is left as it is.
          boolean updateNeeded = false;

          if (playlist != null)
          {
            // If the selected track is the current one,
            // reset it in the service too.
            if (playlist.matches(audioService.getPlaylist())
              && playlist.isCurrentIndex(playListIndex))
            {
              // For the service's current track, the service's position is reset as well as the
              // stored one.
              audioService.refresh();

              // Reset the track playback position.
              audioService.setAutoPlay(false);
              audioService.resetPosition();

              if (audioCacheService != null) {
                audioCacheService.putInt(playlist.getUri(playListIndex), 0);
              }
              updateNeeded = true;
            }
            else if (audioCacheService != null)
            {
              // Reset the cache with the playback position.
              audioCacheService.putInt(playlist.getUri(playListIndex), 0);
              updateNeeded = true;
            }

            if (updateNeeded)
            {
              BaseAdapter adapter = (BaseAdapter)getListAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;

      case 19: // Delete from Cache
        if (playlist != null)
        {
          AudioItem clickItem = playlist.getItem(playListIndex);
          if (clickItem != null)
          {
            if (audioCacheService != null) {
              // The item is deleted through the bound service when it is connected, otherwise by
              // an intent to AudioCacheService.
              audioCacheService.deleteItem(clickItem.getUri());
            }
            else
            {
            	Intent intent = new Intent(
              	      "quavonix.croatia.radio.ws.AudioCache.action.DELETE",
              	      null, getApplicationContext(), AudioCacheService.class);
              	    intent.putExtra(
              	      "quavonix.croatia.radio.ws.extra.FROM_URI", clickItem.getUri());
              	    startService(intent);
            }
          }
        }
        break;

      default:
        result = super.onContextItemSelected(item);
      }
    }
    else {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the stub inflation and the view lookups below.
		setContentView(R.layout.audio_list);

		// 1. Inflate the stub for playback controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// AdapterView.INVALID_POSITION is -1, the same value as View.NO_ID, so the inflated
			// controls keep the id given in the radio_controls layout.
			stub.setInflatedId(AdapterView.INVALID_POSITION);
			View inflated = stub.inflate();
			if (inflated == null) {
				// Failed to inflate.
				stub.setVisibility(View.GONE);
			} else {

				TextView text = (TextView) inflated
						.findViewById(R.id.track_title);

				if (text != null) {
					// Ignore a color that can't be parsed.
					try {
						// A parse failure leaves the color from the layout.
						text.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		// 2. Save references to each media controls button.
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

		// Set the initial theme.
		if (themeId == -1) {
			// -1 means the theme has not been read yet.
			themeId = UiHelper.getThemeId(this);
		}

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			UiHelper.setupActionBar(bar, false,
					resourceLookup.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(bar, themeId);
		}

		// Initialize the background state.
		ListView list = getListView();

		// Long presses on rows then reach onCreateContextMenu.
		registerForContextMenu(list);

		// Now set the frosting.
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView
					.setBackgroundColor(2134061875);
		}

		// Restore from the last initialization, if present.
		if (savedInstanceState != null) {
			// Restore whether we're showing modal info dialogs.
			this.showingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO_DIALOG);

			// Restore whether we're showing progress on a modal load.
			this.pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable(GETTING_TRACK_INFO_FOR_ITEM);

			// Restore the track info dialog fields.
			this.trackInfoTitle = savedInstanceState
					.getString(TRACK_INFO_DIALOG_TITLE);
			this.trackInfoAlbum = savedInstanceState
					.getString(TRACK_INFO_DIALOG_ALBUM);
			this.trackInfoArtist = savedInstanceState
					.getString(TRACK_INFO_DIALOG_ARTIST);
			this.trackInfoYear = savedInstanceState
					.getString(TRACK_INFO_DIALOG_YEAR);
			this.trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_DIALOG_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DIALOG_DESCRIPTION);
			// This defaults to 0 when the dialog was not open, because the scroll position is
			// saved only then.
			this.trackInfoScrollY = savedInstanceState.getInt(
					TRACK_INFO_DIALOG_SCROLLY, 0);

			// Restore the now playing text.
			statusText = savedInstanceState.getString("StatusText");
			// This needs the track_title view from the inflated controls, so the restore must stay
			// after the stub inflation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restore the progress indicator state.
			progressPending = savedInstanceState.getBoolean(START_PROGRESS);
			// onCreateOptionsMenu reads this flag, so it must be set before the menu is built.
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		// This is true only on a fresh start; updateListAdapter uses it to decide once whether to
		// start track 0.
		needsListRefresh = (savedInstanceState == null);

		if (Radio28675_PlaylistManager.isLoadingOrExpanding(this) == false) {
			// Check whether the playlist can be expanded from the track resources.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio28675_track_types,
					R.array.Radio28675_track_files);
			if (playlistExpandable) {
				// Load the saved playlist; reload it at once while
				// a track info dialog is pending.
				needRefreshAction = true;
				// The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, the same value
				// onRestart uses.
				long maxAgeMillis = (showingTrackInfo || pendingTrackItem != null) ? 0
						: 24 * 60 * 60 * 1000l;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Load the initial playlist.
				playlist = 
				new PlaylistExpander(this)
					.setFolder("Radio28675/radio_playlist_257528_271569_28675")
					.setTracks(
							this,
							R.array.Radio28675_track_files,
							R.array.Radio28675_track_titles,
							R.array.Radio28675_track_descriptions,
							R.array.Radio28675_track_types)
							.setLoadMode(PlaylistLoadMode.AUTOMATIC)
							.setPlaylistMode(getPlaylistMode())
							.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				// The playlist is built synchronously from the resource arrays, so the list can be
				// attached at once instead of waiting for a broadcast.
				updateListAdapter(list);
			}
		} else {
			// The activity was destroyed but the
			// playlist is active on the background and has been loaded.
			if (savedInstanceState == null)
			{
				// After a rotation this flag comes from the saved state, so it is recomputed only
				// on a fresh start.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio28675_track_types,
						R.array.Radio28675_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Check if we're currently expanding the playlist in the background.
			if (Radio28675_PlaylistManager.isExpanding(this)) {
				// Shows the spinner again after re-creation while the manager is still expanding;
				// it appears once the menu exists.
				showRefreshProgress();
			}
		}

		// Volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsFacade.showInterstitial(this);

		AppInitializer.initialize(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;	
		// Show the context menu for an audio item.
		int playlistIndex = info.position + listOffset;
		// The row position plus listOffset gives the playlist index. An invalid index adds no
		// entries.
		if ((playlist != null) && (playlist.isValidIndex(playlistIndex)))
		{
			AudioItem item = playlist.getItem(playlistIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// The group ids used here select the case in onContextItemSelected. The item id
				// carries the raw row position, which that method offsets again by listOffset.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				// Set as ringtone option if ok.
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				// Set as notification sound if ok.
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				// Set as alarm sound if ok.
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog ids are 0 About, 2 Track info and 3 Getting track info. The activity keeps each
	 * dialog it creates, and onPrepareDialog refreshes it every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Create the specified dialog.
		switch (id) {
		case 0: // About
			dialog = AboutDialogs.create2(this);
			break;

		case 3: // Getting track info
			ProgressDialog progressInfo = new ProgressDialog(this);
			dialog = progressInfo;
			progressInfo.setMessage(getString(R.string.getting_track_info));
			progressInfo.setIndeterminate(true);
			progressInfo.setOnCancelListener(new LoadingCancelListener(this));
			break;

		case 2: // Track info
			// Put the title into the track info dialog.
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			// Show both a title and the text fields using a custom layout.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new PlaybackClickListener(this))
					.setOnCancelListener(new PlaybackCancelListener(this))
					.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareAvailable) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// Set the share history filename for track selection.
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				shareProvider.a("share_history.xml");

				// Set the share intent.
				shareProvider.a(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Inflate the options menu from XML.
		menuInflater.inflate(R.menu.default_options_menu, menu);

		// Without a Refresh action, the reference is cleared and the item removed, so
		// showRefreshProgress only records a pending request.
		if (needRefreshAction) {
			// Get the refresh menu item so we can clear it when we're done.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Show progress now that we can see it.
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
  
	@Override
	protected void onDestroy() {
		AdsFacade.onActivityPaused(this);

		super.onDestroy();
		positionPoller.stop();

		AudioService retainInstance = audioService;

		// Release shoutcast loading and progress dialog resources.
		if (loadTask != null) {
			// Stops the track info load started in onPrepareDialog.
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		if (albumArtView != null) {
			// Drops the artwork so the view no longer holds its drawables.
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Rows are offset by listOffset; a negative result starts nothing.
		int itemIndex = position + listOffset;
		if (itemIndex >= 0) {
			playTrack(itemIndex);
		}
		
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

		boolean result = false;

		// Handle item selection
		int id = item.getItemId();

		if (id == R.id.stop) {
			if (audioService != null) {
				Intent backgroundIntent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(backgroundIntent);
			}
			result = true;
		}
		else if (id == R.id.refresh)
		{
			// Re-expand the playlist if possible.
			saveListPosition();
			// The list position is saved first, so updateListAdapter can restore it after the
			// expanded list is attached.
			expandPlaylist();
			result = true;
		}
		else if (id == R.id.share) {
			// Share the selected item.
			Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);
			result = true;
		} 
		else if (id == R.id.shuffle_mode_on) {
			// Enable shuffle.
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off) {
			// Disable shuffle.
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off)
		{
			// Without a playlist, the item falls through to UiHelper and super.
			if (playlist != null)
			{
				// Disable repeat.
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				// Repeat only the current track.
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				// Repeat the entire playlist.
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		}
		else if (id == R.id.goto_current_track)
		{
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		}

		// Items left unhandled, including the shuffle items, which do not set result, go to
		// UiHelper and then to super.
		if (!result) {
			if (UiHelper.handleOptionsItem(this, item)) {
				result = true;
			} else {
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}  
	  
	@Override
	protected void onPause()
	{
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();

		// Save the current list position.
		saveListPosition();
		// onRetainNonConfigurationInstance sets this flag, and every pause clears it.
		retainingConfig = false;		
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		    
		// This runs each time dialog 2 is shown. Each section, with its heading and divider line,
		// is hidden when its text is null or empty.
		if (id == 2) // Track info
		{
			// Fill in the track information.
			if (showingTrackInfo && (trackInfoView != null))
			{
				// Show the title, if we have one.
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Show artist info.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);             
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
				{
					// No artist information to show.
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				// Show album info.
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);             
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
				{
					// No album information to show.
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				// Show year info.
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);             
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
				{
					// No year information to show.
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				// Show shoutcast information.
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);             
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
				{
					// No shoutcast information to show.
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				// Show description information.
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);             
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
				{
					// No description to show.
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so it runs after the new description text is in place.
							scrollView.post(new ScrollToEndRunnable(this, scrollView));
						}
					}
				}
			}
		}
		else if (id == 3) // Getting track info
		{
			// Start loading the info of the selected track.
			AudioItem item = pendingTrackItem;
			// The loader depends on the source. Live streams use UrlLoadTask by URI, assets use
			// MetadataTask through an AssetFileDescriptor, and anything else uses StreamLoadTask
			// by URI. The task is kept in loadTask so onDestroy can cancel it.
			if (item != null)
			{
				if (item.getSource().isLive())
				{
					// Load the stream info of a live stream.
					pendingTrackItem = item;

					LoadCallback28675 callback =
					new LoadCallback28675(this, item);

					UrlLoadTask loader = new UrlLoadTask(callback);
					loadTask = loader;
					loader.execute(item.getUri());
				}
				else // Not streaming
				{
					// Load the info of an asset or file.
					pendingTrackItem = item;

					StreamInfoCallback callback =
					new StreamInfoCallback(this, item);

					if (item.isAsset())
					{
						MetadataTask loader = new MetadataTask(callback);
						loadTask = loader;
						try
						{
							String asset = item.getUri();
							String baseFolder = playlist != null ? playlist.getFolder() : null;
							// A non-empty playlist folder prefixes the asset path; for example,
							// folder "radio" and "a.mp3" give "radio/a.mp3".
							if ((baseFolder != null) && !("".equals(baseFolder))) {
								asset = baseFolder + "/" + asset;
							}
							loader.execute(getAssets().openFd(asset));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// If the asset cannot be opened, the task and item are cleared and
							// TrackInfoRunnable is posted instead.
							loadTask = null;

							pendingTrackItem = null;

							if (mainHandler != null) {
								mainHandler.post(new TrackInfoRunnable(this, item));
							}
						}
					}
					else {
						StreamLoadTask loader = new StreamLoadTask(callback);
						loadTask = loader;
						loader.execute(item.getUri());
					}
				}
			}
			else if (mainHandler != null) {
				// No track selected.
				mainHandler.post(new TrackInfoErrorToast(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Refresh the playlist depending on what the playlist manager has done.
		if (playlistExpandable) {
			AdsFacade.isEnabled();
		  	// Only expandable playlists are refreshed here: an expanded one is expanded again and
		  	// a saved one is reloaded. Any other status leaves the list as it is.
		  	PlaylistStatus status = Radio28675_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Load the saved playlist if it's less than one day old.
				long maxAgeMillis = 86400000l;
				// 86,400,000 ms is 24 * 60 * 60 * 1000, one day, the same limit onCreate uses.
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState.getParcelable("listState");
	}

  @Override
  protected void onResume() {
    super.onResume();
    // The list state from onRestoreInstanceState is applied once here and then dropped.
    if (listState != null) {
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }
    AdsFacade.onActivityResumed(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // Remember that the configuration is being retained.
    retainingConfig = true;

    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Persist the view across orientation changes.
    super.onSaveInstanceState(outState);

    // Save the UI state.
    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);

    // Save the progress on a modal dialog, if any.
    if (pendingTrackItem != null) {
      // The item is saved only when set, so a restore gives null otherwise.
      outState.putParcelable(GETTING_TRACK_INFO_FOR_ITEM, pendingTrackItem);
    }

    // Save the modal dialog state.
    outState.putBoolean(SHOWING_TRACK_INFO_DIALOG, showingTrackInfo);

    // Save the track info dialog attributes.
    if (showingTrackInfo && (trackInfoView != null))
    {
      // The scroll position is saved only while the dialog shows; otherwise onCreate restores 0.
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_DIALOG_SCROLLY, trackInfoScrollY);
      }
    }

    // Save the track info dialog fields.
    outState.putString(TRACK_INFO_DIALOG_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_DIALOG_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_DIALOG_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_DIALOG_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_DIALOG_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DIALOG_DESCRIPTION, trackInfoDescription);

    // Save the progress indicator state.
    outState.putBoolean(START_PROGRESS, progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);

    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    outState.putString("StatusText", statusText);
  }

	@Override
	protected void onStart() {
		super.onStart();

		AdsFacade.dismissAd(this);

		UiHelper.updateActionBar(getSupportActionBar(), themeId);

		// Set the initial player type specified in user preferences.
		sourceType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service and listen for audio events.
		if ((serviceConnected == false) && (bindRequested == false)) {
			// Both flags are checked so a bind still pending from an earlier request is not made
			// twice. onStop clears them only after unbinding a connected service.
			bindRequested = true;
			Intent backgroundIntent = new Intent(
					"quavonix.croatia.radio.ws.audio.action.START", null,
					this, AudioService.class);
			backgroundIntent.putExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, 3);
			bindService(backgroundIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Subscribe to state changes in the audio service.
		if (audioServiceReceiver == null) {
			// Each receiver is registered once per start. onStop unregisters it and clears the
			// field, so the null checks here and there must stay paired: unregisterReceiver throws
			// IllegalArgumentException for a receiver that is not registered.
			IntentFilter intentFilter = new IntentFilter(AUDIO_SERVICE_BROADCAST_STATE_CHANGED);
			intentFilter.addAction(AUDIO_SERVICE_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(AUDIO_SERVICE_BROADCAST_POSITION_CHANGED);
			intentFilter.addAction(AUDIO_SERVICE_BROADCAST_TRACK_CHANGED);
			intentFilter.addAction(AUDIO_SERVICE_BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
			}
		}

		// Subscribe to set ringtone actions.
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter(SET_RINGTONE_BROADCAST_SUCCESS);
			ringtoneIntentFilter.addAction(SET_RINGTONE_BROADCAST_ERROR);
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter, RECEIVER_NOT_EXPORTED);
			}
		}

		// Listen for playlist expansion events.
		if (playlistManagerReceiver == null) {
			// These actions must match what the playlist manager broadcasts;
			// PlaylistManagerReceiver handles them.
			IntentFilter playlistIntentFilter = new IntentFilter("quavonix.croatia.radio.ws.Radio28675.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("quavonix.croatia.radio.ws.Radio28675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("quavonix.croatia.radio.ws.Radio28675.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("quavonix.croatia.radio.ws.Radio28675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("quavonix.croatia.radio.ws.Radio28675.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistIntentFilter, RECEIVER_NOT_EXPORTED);
			}
		}

		// Show the current audio track and initialize position if we're not already playing.
		updateProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Check the playlist status.
		if (playlistExpandable) {
			// Save the expanded playlist in app storage.
			if (Radio28675_PlaylistManager.isSavingOrExpanding(this) == false) {
				// The expanded playlist is written only when the manager reports it unsaved, so a
				// later onRestart or onCreate can load it again.
				savePlaylist();
			}
		}

		// Cancel any task still running.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		// Unbind from the audio service and stop listening for audio events.
		if (serviceConnected) {
			// Only a connected service is unbound. Both flags are cleared together so the next
			// onStart binds again.
			unbindService(audioConnection);
			serviceConnected = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Stop listening for set ringtone actions.
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}      

		// Stop listening for playlist expansion events.
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Drop cached view references.
		trackTitleView = null;
		// Cached views are dropped here and found again through the lazy lookups when next used.
		seekBar = null;
		// This also clears progressPending, so the spinner is not restored when the menu is
		// rebuilt.
		hideRefreshProgress(); // In case we exited before it finished.

		AdsFacade.stop();
	}

  @Override
  protected void onUserLeaveHint()
  {
    AudioService service = audioService;
  }

  /**
    * Receives broadcasts from the audio cache service.
    */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio28675 radio;

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Cache changes need no UI update here.
    }
  }

  /**
    * Updates the UI to reflect changes in the audio service.
    */
  public class AudioServiceReceiver extends BroadcastReceiver {

    final Radio28675 radio;

    public AudioServiceReceiver(Radio28675 radio) {
      this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Every broadcast is ignored unless this activity's playlist is the one the service holds,
      // so a service playing another list leaves this screen untouched.
      String action = intent.getAction();
      // Ignore changes unless we are displaying the current songlist
      // and are connected to the audio service.
      if (radio.isPlaylistActive())
      {
        if (AUDIO_SERVICE_BROADCAST_STATE_CHANGED.equals(action))
        {
          // Update the icons.
          String playerStateName = intent.getStringExtra(AUDIO_SERVICE_EXTRA_PLAYER_STATE);
          intent.getIntExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, 0);

          // valueOf throws NullPointerException if the state extra is missing and
          // IllegalArgumentException for an unknown name, so the service must always send a
          // PlayerState name.
          PlayerState state = PlayerState.valueOf(playerStateName);
          switch (state)
          {
          case Preparing: // Started buffering.
            // Set the audio item and status text.
            if (radio.audioService != null) {
              radio.setTrackTitle(radio.audioService.getNowPlayingText());
            }

            radio.updatePlayPauseButtons(true);

            // While preparing, the poller is stopped and the position starts again from zero.
            if ((radio.positionPoller != null) && (radio.timeCurrentView != null)) {
              radio.positionPoller.stop();
              radio.timeCurrentView.setVisibility(View.VISIBLE);
            }

            // Update the view to show the new status.
            if (radio.seekBar != null) {
              radio.seekBar.setProgress(0);
            }
            radio.setTimeText("0:00");
            break;

          case Playing:
            // Update the view to show the new status.
            radio.updateProgress();
            radio.updatePlayPauseButtons(true);

            if ((radio.positionPoller != null) && (radio.timeCurrentView != null)) {
              radio.positionPoller.stop();
              radio.timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;

          case Paused:
            // Update the view to show the new status.
            radio.updatePlayPauseButtons(false);

            // While paused, the periodic poller drives the position display; in every other state
            // it is stopped.
            if (radio.positionPoller != null) {
              radio.positionPoller.start();
            }
            break;

          case Stopped:
            // Update the view to show the new status.
            radio.resetPosition();

            radio.updatePlayPauseButtons(false);

            if ((radio.positionPoller != null) && (radio.timeCurrentView != null)) {
              radio.positionPoller.stop();
              radio.timeCurrentView.setVisibility(View.VISIBLE);
            }

            // Clear the now playing text.
            if ((radio.statusText != null)
              && (radio.statusText.equals(radio.getString(R.string.no_track)) == false)) {
                radio.setTrackTitle("");
            }
            break;

          default:
            break;
          }

          // The rows are redrawn so their per-track state follows the new player state.
          BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if (AUDIO_SERVICE_BROADCAST_POSITION_CHANGED.equals(action))
        {
          // seekBar is dropped in onStop and looked up again only by resetPosition, so it can be
          // null here. The time text is updated either way, and a missing extra counts as position
          // 0.
          if (radio.seekBar != null)
          {
            int position =
              intent.getIntExtra(AUDIO_SERVICE_EXTRA_SEEK_POSITION, 0);
            radio.seekBar.setProgress(position);

            // Update the view to show the new position.
            radio.setTimeText(TimeFormatter.format(position));
          }
          else {
            int position = intent.getIntExtra(AUDIO_SERVICE_EXTRA_SEEK_POSITION, 0);
            // Update the view to show the new position.
            radio.setTimeText(TimeFormatter.format(position));
          }
        }
        else if (AUDIO_SERVICE_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
        {
          // Set the now playing text in the status bar.
          String nowPlaying = intent.getStringExtra(AUDIO_SERVICE_EXTRA_NOWPLAYING);
          // An empty or missing text shows the "no track" placeholder.
          if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
            nowPlaying = radio.getString(R.string.no_track);
          }
          else {
            // After a stop, a new text is blanked unless the title already shows the placeholder,
            // which matches the Stopped case above.
            if ((radio.audioService != null)
              && (radio.audioService.getState() == PlayerState.Stopped)) {
                if ((radio.statusText != null)
                  && (radio.statusText.equals(radio.getString(R.string.no_track)) == false)) {
                    nowPlaying = "";
                }
            }
          }

          radio.setTrackTitle(nowPlaying);
        }
        else if (AUDIO_SERVICE_BROADCAST_TRACK_CHANGED.equals(action))
        {
          // Nothing to update here.
        }
        else if (AUDIO_SERVICE_BROADCAST_ERROR.equals(action))
        {
          // Display the error message sent by the service.
          String errorMessage = intent.getStringExtra(
            AUDIO_SERVICE_EXTRA_ERROR);                
          // A missing message leaves the current title unchanged.
          if (errorMessage != null) {
            radio.setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
    * Updates the UI to reflect changes in the playlist.
    */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio28675 radio;

    public PlaylistManagerReceiver(Radio28675 radio) {
      this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("quavonix.croatia.radio.ws.Radio28675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // This is worked out before radio.playlist is replaced, because it compares the service's
        // list with the old one. It is true when the service has no playlist yet or already holds
        // ours, and false when there is no service.
        boolean wasPlaylistInService =
          (radio.audioService != null) ?
          ((radio.audioService.getPlaylist() == null)
            || radio.audioService.getPlaylist().matches(radio.playlist)) : false;

        // Apply the default repeat mode and the current playlist mode.
        RepeatMode repeatMode = RepeatMode.OFF;
        PlaylistMode playMode = radio.getPlaylistMode();

        // The manager hands its result over through a static field, not through the intent.
        final Playlist loadedPlaylist = Radio28675_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // A loaded list always starts with repeat off, whatever REPEAT_MODE was stored, and
          // takes the activity's current play order.
          radio.playlist = loadedPlaylist;
          radio.playlist.setRepeatMode(repeatMode);
          radio.playlist.setPlaylistMode(playMode);

          // Update the audio service to use the new playlist
          // so we can try to continue playing the item we were playing.
          radio.updateServicePlaylist(radio.playlist);

          radio.updateListAdapter(radio.getListView());

          // Save the playlist.
          radio.savePlaylist();

          // Hand the new playlist to the service if it was using ours.
          if (wasPlaylistInService) {
            // audioService is non-null here, because wasPlaylistInService is false without a
            // service.
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.refresh();
          }

          radio.updateProgress();

          // Start the polling task if needed.
          if (radio.audioService != null)
          {
            // This mirrors the Paused case of AudioServiceReceiver, which also starts the poller.
            if (radio.isPlaylistActive() && (radio.audioService.getState() == PlayerState.Paused))
            {
              if (radio.positionPoller != null) {
                radio.positionPoller.start();
              }
            }
          }
        }
      }
      else if ("quavonix.croatia.radio.ws.Radio28675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist could be used, so it is built again from the track resources.
        radio.expandPlaylist();
      }
      else if ("quavonix.croatia.radio.ws.Radio28675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean wasPlaylistInService =
          (radio.audioService != null) ?
          ((radio.audioService.getPlaylist() == null)
            || radio.audioService.getPlaylist().matches(radio.playlist)) : false;

        // Apply the default repeat mode and the current playlist mode.
        RepeatMode repeatMode = RepeatMode.OFF;
        PlaylistMode playMode = radio.getPlaylistMode();

        // Switch over to the new playlist.
        Playlist newPlaylist = Radio28675_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          radio.playlist = newPlaylist;
          radio.playlist.setRepeatMode(repeatMode);
          radio.playlist.setPlaylistMode(playMode);

          // Update the audio service to use the new playlist
          // so we can try to continue playing the item we were playing.
          radio.updateServicePlaylist(radio.playlist);

          // Update the display.
          radio.updateListAdapter(radio.getListView());

          // Hand the new playlist to the service if it was using ours.
          if (wasPlaylistInService) {
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.refresh();
          }
        }

        // This runs even when the manager returned no playlist, so the spinner is hidden once an
        // expansion finishes.
        radio.hideRefreshProgress();
      }
      else if ("quavonix.croatia.radio.ws.Radio28675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Nothing to do once the playlist is saved.
      }
      else if ("quavonix.croatia.radio.ws.Radio28675.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws IllegalArgumentException for a name not in PlaylistStatus. A missing
          // extra is skipped by the check above.
          PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);

          switch (statusEnum) {
          case ERROR_EXPANDING:
            // Only a failed expansion clears the spinner; other errors leave it as it is.
            radio.hideRefreshProgress();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
    * Receives broadcasts from the set ringtone service.
    */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    final Radio28675 radio;

    public SetRingtoneReceiver(Radio28675 radio) {
      this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (SET_RINGTONE_BROADCAST_SUCCESS.equals(action))
      {
        // The sound was set; nothing to update.
      }
      else if (SET_RINGTONE_BROADCAST_ERROR.equals(action))
      {
        // Setting the sound failed; nothing to update.
      }
    }
  }
}
