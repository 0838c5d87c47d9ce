/*
 * Shows one station's playlist in a list activity and controls playback through a bound audio
 * service, keeping the list, the control buttons, the title and the elapsed-time text in step with
 * that service. The playlist is either built directly from resource arrays or comes from a
 * playlist manager service that loads or expands it and answers by broadcast to the playlist
 * receiver. The audio receiver relays player state and position changes. Binding and all three
 * receivers are set up in onStart and torn down in onStop, so broadcast-driven updates only happen
 * between those calls. Shared fields such as playlist, audioService, ticker and statusText are
 * read and written by the receivers as well as by this class.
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
import android.text.format.DateUtils;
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

public class Radio28683 extends SherlockListActivity implements View.OnClickListener {

    /**
     * -1 means not yet resolved. onCreate replaces it with UiHelper's theme id, which then styles
     * the action bar and selects the station name used in share text.
     */
    int themeId = -1;

    private static boolean ready = true;

    private static ActionBarStyler styler = new ActionBarStyler();
    private Cancelable pendingLoad;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshing runs before the options menu exists. onCreateOptionsMenu replays it,
     * and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. It is set only when the playlist can be expanded
     * from resources.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * List scroll state carried from onSaveInstanceState or onRestoreInstanceState to onResume,
     * then dropped.
     */
    private Parcelable listState;
    /**
     * Whether the track resources describe an expandable playlist. It gates reloading in onRestart
     * and saving in onStop, and it is saved with the instance state.
     */
    private boolean playlistExpandable;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Package-visible so the audio receiver can reach it. setTimeText finds the view lazily.
     */
    TextView timeText;

    /**
     * Added to list positions to turn them into playlist indexes for clicks and the context menu.
     */
    private int listOffset;
    /**
     * Cached title view. Setting it to null makes refreshPlaybackUi write the service's
     * now-playing text on its next run.
     */
    private TextView trackTitleView;
    SeekBar seekBar;
    private ImageView albumArt;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A single Toast reused by showToast and created on first use.
     */
    private Toast toast = null;

    /**
     * The playlist shown in the list. The playlist receiver replaces it after each load or expand.
     */
    Playlist playlist;
    AudioCache audioCache;

    /**
     * bound guards unbinding in onStop. bindPending stops onStart and playTrack from binding again
     * while a bind is under way.
     */
    boolean bound = false;
    private boolean bindPending = false;
    /**
     * Null until the service connection supplies it and again after onDestroy, so callers check it
     * first.
     */
    AudioService audioService;
    private ServiceConnection audioConnection = new AudioServiceConnection2(this);

    /**
     * Cache service. While it is null, download and delete requests go out as service intents
     * instead.
     */
    AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new CacheServiceConnection28683(this);

    /**
     * The item whose track info is being fetched. The context menu sets it before showing dialog
     * 3, and it is saved across recreation.
     */
    AudioItem gettingTrackInfo;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 displays. They are saved and restored with the
     * instance state so the dialog can be filled again after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track-info text. It is saved only while the dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * The running metadata fetch, cancelled in onDestroy.
     */
    Cancelable trackInfoTask;

    /**
     * True only on a launch without saved state, until the first updateList that runs with a
     * service clears it.
     */
    boolean initialLoad;

    /**
     * Started while the player is paused and stopped on the other states and in onDestroy.
     */
    PeriodicTask ticker = new PeriodicTask(new TimeBlinker28683(this));
    /**
     * Posted to run one second later by refreshPlaybackUi while the service is playing.
     */
    Runnable progressUpdater = new ProgressUpdater28683(this);
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is saved with
     * the instance state and compared with the no-track string by the audio receiver.
     */
    String statusText;

    /**
     * Each receiver is created and registered in onStart, and unregistered and set to null in
     * onStop.
     */
    private Radio28683$AudioServiceReceiver audioReceiver;
    private Radio28683$PlaylistManagerReceiver playlistReceiver;
    private Radio28683$SetRingtoneReceiver ringtoneReceiver;

    /**
     * Main-thread handler used to post track-info error runnables so they run after dialog
     * preparation.
     */
    private final Handler handler = new Handler();

    boolean expandOnResume = false;
    /**
     * These flags decide both whether a context menu entry appears and whether selecting it acts.
     * Only sharing defaults to on.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * The share action stays in the options menu only while this is true.
     */
    private boolean shareVisible = false;
    boolean cacheReady;
    

  
	// UI  *****************************
	
	private String describeTrack(AudioItem item) {
		// Builds "title (artist, album, year)" with only the non-empty parts; with no title it
		// falls back to the URI, and with neither the result is the template filled with an empty
		// string.
		String details = "";
		if (item != null) {
			String trackTitle = item.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String genre = item.getYear();
				boolean appendArtist = (artist != null && artist.length() > 0);
				boolean appendAlbum = (album != null && album.length() > 0);
				boolean appendGenre = (genre != null && genre.length() > 0);
				// Example: title "Song", artist "A" and album "B" give "Song (A, B)"; with only
				// album "B" the result is "Song (B)". genre holds the year.
				if (appendArtist || appendAlbum || appendGenre) {
					trackTitle += " (";
					if (appendArtist) {
						trackTitle += artist;
						if (appendAlbum) {
							trackTitle += ", ";
							trackTitle += album;
						}
						if (appendGenre) {
							trackTitle += ", ";
							trackTitle += genre;
						}
					} else if (appendAlbum) {
						trackTitle += album;
						if (appendGenre) {
							trackTitle += ", ";
							trackTitle += genre;
						}
					} else if (appendGenre) {
						trackTitle += genre;
					}
					trackTitle += ")";
				}
				details = trackTitle;
	
				// When hasName is true, the URI follows the details after one space.
				boolean appendOwner = item.hasName();
				if (appendOwner) {
					if (details.length() > 0) details += " ";
					details += item.getUri();
				}
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					details = item.getUri();
				}
			}
		}
	
		return getString(R.string.listening_to, details);
	}
	
	/**
	 * The checks run in this order: external storage is mounted, a playlist exists, the index is
	 * valid, the source is not live, and for ringtones the device has telephony. The first check
	 * that fails shows a toast. Only a request that passes every check reaches SetRingtoneService,
	 * whose reply goes to the ringtone receiver.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
	
				if (item != null) {
					Intent intent;
					if (item.getSource().isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Devices without telephony can't use a ringtone
						TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having a phone. Only a reported
						// PHONE_TYPE_NONE blocks the request, and only for TYPE_RINGTONE, so
						// notification and alarm sounds still go through.
						boolean noPhone = (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
	
						if (noPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							intent = new Intent(this, SetRingtoneService.class);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the allowed age in
     * milliseconds. The result arrives at the playlist receiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28683.PlaylistManager.action.LOAD", null, this,
                Radio28683_PlaylistManager.class);
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28683_playlist.json");
        intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);        
    }
    
    /**
     * The adapter is created once and afterwards only given the new playlist. The position written
     * by saveListPosition is then restored; with nothing saved, that is index 0 at top 0.
     */
    void updateList(ListView list) {
		if (list != null) {
            if (getListAdapter() == null) {
            	setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio28683));
            } else {
            	PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            	if (adapter != null) {
            		adapter.setPlaylist(playlist);
            	}
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
	            int listIndex = prefs.getInt("listIndex", 0);
	            int listTop = prefs.getInt("listTop", 0);
	            getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Autoplay happens only on the first load of a fresh launch, and only if the service
            // is stopped or paused on another playlist. The flag is cleared either way, so later
            // reloads never restart playback.
            if (initialLoad && playlist != null && audioService != null) {
            	Playlist otherPlaylist = audioService.getPlaylist();
            	boolean playlistIsCurrent = playlist.matches(otherPlaylist);
            	if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
            		// Start playback on first load.
            		playTrack(0);
            	}
                initialLoad = false;            	
            }
		}
    }
    
    /**
     * Null or empty text shows nothing. Otherwise the single Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
	        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        if (toast != null) {
	        	toast.setText(text);
	        	toast.show();
	        }
        }
    }

    /**
     * The mode goes to this activity's playlist and to the service's playlist object, which may be
     * a different instance. It is then persisted under PLAYLIST_MODE with a synchronous commit.
     */
    private void setPlaylistMode(PlaylistMode newMode, String feedbackPhrase) {
    	if (playlist != null) {
    		playlist.setPlaylistMode(newMode);
    	}
    	Playlist otherPlaylist = null;
		if (audioService != null) {
			otherPlaylist = audioService.getPlaylist();
		}
    	if (otherPlaylist != null) {
    		otherPlaylist.setPlaylistMode(newMode);
    	}

    	SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null) {
    			edit.putString("PLAYLIST_MODE", newMode.name());
    			edit.commit();
    		}
    	}

		if (feedbackPhrase != null && feedbackPhrase.length() > 0) {
	        showToast(feedbackPhrase);
		}
    }

    /**
     * The REPEAT_MODE saved here is what the repeat indicator in onClick reads to choose the next
     * mode, so the cycle depends on this save.
     */
    private void setRepeatMode(RepeatMode newMode, String feedbackPhrase) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
    	if (playlist != null) {
    		playlist.setRepeatMode(newMode);
    	}

    	SharedPreferences prefs = getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null) {
    			edit.putString("REPEAT_MODE", newMode.name());
    			edit.commit();
    		}
    	}

		if (feedbackPhrase != null && feedbackPhrase.length() > 0) {
	        showToast(feedbackPhrase);
		}
    }

    /**
     * Pause is shown only when the caller reports playing and the service's playlist is this one;
     * otherwise play is shown. Both buttons are looked up lazily.
     */
    void updatePlayButtons(boolean isPlaying) {
		boolean playing = (isPlaying && isCurrentPlaylistPlaying());

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
        	if (playing) {
                playButton.setVisibility(View.GONE);        		
        	} else {
                playButton.setVisibility(View.VISIBLE);
        	}
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
        	if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
        	} else {
                pauseButton.setVisibility(View.GONE);
        	}
        }
    }

    /**
     * The playlist cursor is set even when no service is bound. The remaining steps run only with
     * a service and an adapter item at that position.
     */
    private void playTrack(int position) {
        if (playlist != null) {
        	playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem)getListAdapter().getItem(position);
        if (item != null) {
	        if (audioService != null) {
	        	audioService.setPlaylist(playlist);
	        	audioService.refresh();
	        	// Autoplay is turned off before the explicit play request that carries
	        	// TRACK_INDEX.
	        	audioService.setAutoPlay(false);

	        	Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        	startIntent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", position);
	        	startService(startIntent);
	        	// Dropping the cached title view makes the next refreshPlaybackUi fetch the
	        	// now-playing text again.
	        	trackTitleView = null;
	        	// Without a binding, the UI refresh waits for the connection; with one, it happens
	        	// now.
	        	if (!bound) {
	        	    bindPending = true;
	        	    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
	        	} else {
	        	    refreshPlaybackUi();	        		
	        	}
	        }
        }
    }

    void setTimeText(String text) {
        // The time view is looked up on first use. If the view is missing, the text is dropped.
        if (timeText == null) timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
        	timeText.setText(text);
        }
    }

    /**
     * What the connection and the track-info helpers call back: the connection's first sync
     * plays track 0 once, a paused service makes the clock blink, and new track info opens at
     * the top.
     */
    final boolean syncState() {
        // Always returns true.
        return true;
    }

    final void resumePlayback() {
        if (ticker != null) {
        	ticker.start();
        }
    }

    final void restorePlaylistPosition() {
        playTrack(0);
    }

    final void expandSavedPlaylist() {
        initialLoad = false;
    }

    final void updateTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Hands otherPlaylist to the service after carrying over the service's current track and
     * player state. The track carry-over runs only when the service's playlist is not this
     * activity's playlist object and matches otherPlaylist. A service playlist that matches
     * neither causes an early return, and the service keeps it.
     */
    void syncPlaylist(Playlist otherPlaylist) {
		if (audioService == null || otherPlaylist == null) {
			return;
		}
		Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null) {
			Playlist.prepare(); 

			if (!currentPlaylist.sameAs(playlist)) {
		    	if (!currentPlaylist.matches(otherPlaylist)) {
		    		return;
		    	}
		
		    	// The service playlist's own index is used only when its item is the service's
		    	// current item. Otherwise the current item is searched for in otherPlaylist, first
		    	// as an item and then by URI. Example: if the service's cursor is -1 while it
		    	// plays an item found at position 5 of otherPlaylist, the cursor becomes 5.
		    	int index = currentPlaylist.getCurrentIndex();
		    	if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
		    		AudioItem item = audioService.getCurrentItem();
		    		
		    		if (item != null) {
			        	index = otherPlaylist.indexOf(item);
			        	if (index == -1) {
			        		index = otherPlaylist.indexOf(item.getUri());
			        	}
		    		} else {
		    			index = -1;
		    		}
		    	}
		    	// An index that is still -1 or out of range leaves otherPlaylist's cursor
		    	// unchanged.
		    	if (otherPlaylist.isValidIndex(index)) {
		            otherPlaylist.setCurrentIndex(index);
		    	}
			}
			// Player state is copied whenever the service has a playlist, including when the track
			// carry-over was skipped because both are the same object.
			otherPlaylist.setPlayerState(audioService.getState());
		}

		// Also reached when the service has no playlist; it then simply receives this one.
		audioService.setPlaylist(otherPlaylist);
		audioService.refresh();
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException,
     * including on setRingtone's toast paths.
     */
    private String typeName(int type) {
    	String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

    void setTrackTitle(String text) {
    	// statusText is updated before the view lookup, so the text is remembered even without a
    	// title view.
    	statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Builds the playlist from the folder and the current mode, publishes it as the manager's
     * current playlist, and starts EXPAND with the track resource arrays. The manager saves after
     * expanding and answers with PLAYLIST_EXPANDED or, on failure, ERROR. The playlist receiver
     * hides the spinner shown here on PLAYLIST_EXPANDED and on an ERROR with ERROR_EXPANDING.
     */
    final void expandPlaylist() {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28683.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio28683_PlaylistManager.class);

		String name = "Radio28683/radio_playlist_257528_271569_28683";
		String tag = getClass().getName();
		PlaylistExpander builder = new PlaylistExpander(this)
			.setFolder(name)
	    	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
		    .setPlaylistMode(getPlaylistMode())
		    .setRepeatMode(RepeatMode.OFF)
		    .setOwner(tag);

		Playlist playlist = builder.build();
		// If nothing can be built, the list is refreshed with the playlist the activity already
		// has.
		if (playlist != null) {
			Radio28683_PlaylistManager.setCurrentPlaylist(playlist);
			
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28683_track_files);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28683_track_titles);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28683_track_descriptions);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28683_track_types);
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28683_playlist.json");
			intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	        startService(intent);
	        showRefreshing();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
    }

	/**
	 * The mode comes from the playlist, else from the service, and otherwise defaults to
	 * SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
    	PlaylistMode result = null;
    	if (result == null) {
    		if (playlist != null) {
    			result = playlist.getPlaylistMode();
    		} else if (audioService != null) {
    			result = audioService.getPlaylistMode();
    		} else {
    			result = PlaylistMode.SEQUENTIAL;
    		}
    	}
    	return result;
    }

    /**
     * Records the first visible row and its top pixel offset, which updateList passes to
     * setSelectionFromTop. A row partly scrolled off the top has a negative top; for example, -20
     * restores the same 20-pixel overlap. With a playlist, the player state name and the current
     * index are saved too.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View listTopView = getListView().getChildAt(0);	// This is the list item at the top
        int listTop = listTopView == null ? 0 : listTopView.getTop();
    
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
        	SharedPreferences.Editor edit = prefs.edit();
        	if (edit != null) {
        		edit.putInt("listIndex", listIndex);
        		edit.putInt("listTop", listTop);
        		if (playlist != null) {
        			edit.putString("playerState", playlist.getPlayerState().name());
    				edit.putInt("currentTrack", playlist.getCurrentIndex());
        		}
        		edit.commit();
        	}
        }
    }

    final boolean isCurrentPlaylistPlaying() {
    	// Checks only that the service exists and its playlist matches this one, whatever the
    	// player state. The audio receiver ignores broadcasts unless this holds.
    	return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

    /**
     * The share text is chosen in order: the service's now-playing text (skipped when it is the
     * no-track string), with the URI added for named items; then the description of the playlist's
     * current item; then the station name. It goes out as a plain-text ACTION_SEND.
     */
    private Intent createShareIntent() {
    	String text = "";

		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {	
				text = getString(R.string.listening_to, trackTitle);
			}

			boolean appendOwner = false;
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				appendOwner = item.hasName();
			}
			if (appendOwner) {
				if (text.length() > 0) text += " ";
				text += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem track = playlist.getCurrentItem();
			text = describeTrack(track);
		}
		
		if (text.length() == 0) {
			text = getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
		}
	
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		
		return intent;
    }

    private void showRefreshing() {
    	// Before the options menu exists there is no refresh item, so the request is kept in
    	// progressPending and replayed by onCreateOptionsMenu.
    	if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
    	} else {
    		progressPending = true;
    	}
    }

    /**
     * Also clears a pending request, so a later menu creation does not show the spinner.
     */
    final void hideRefreshing() {
    	if (refreshItem != null) {
    		refreshItem.setActionView(null);
    	}
    	progressPending = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is written only when the
     * cached title view was dropped, as playTrack and onStop do. A position of -1 shows 0:00, and
     * while playing progressUpdater is scheduled one second ahead.
     */
    final void refreshPlaybackUi() {
    	boolean sameSource = audioService != null && isCurrentPlaylistPlaying();
    	if (audioService != null && sameSource) {
	    	if (audioService.hasCurrentTrack()) {
		        if (trackTitleView == null) {
		            String trackTitle = audioService.getNowPlayingText();
		            setTrackTitle(trackTitle);
		        }
	            int pos = audioService.getPosition();
	            if (pos != -1) {
	               	setTimeText(TimeFormatter.format(pos));
	            } else {
	               	setTimeText("0:00");
	            }
	            // setTimeText has just tried to find the view, so a missing view only skips the
	            // scheduling.
	            if (audioService.isPlaying() && timeText != null) {
					timeText.postDelayed(progressUpdater, 1000L);
	            }
	    	} else {
               	setTimeText("0:00");
	    	}
			updatePlayButtons(audioService.isPlaying());
    	}
    }

	/**
	 * The manager saves whatever is its current playlist, so it is set to this one before SAVE
	 * starts. The reply arrives as PLAYLIST_SAVED.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("quavonix.croatia.radio.ws.Radio28683.PlaylistManager.action.SAVE", null, this,
				Radio28683_PlaylistManager.class);
		intent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28683_playlist.json");
		Radio28683_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Needs the bound cache service to get the path. A null or empty URI returns false.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachedPath(uri)).exists();
	}
	   
	// UI END *****************************
	
	
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		AdsFacade.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			// Play sends the current index, or 0 without a playlist. Pause and stop go straight to
			// the service. Prev and next go to the service only when it plays this playlist;
			// otherwise they move this playlist's cursor and redraw the list.
			int id = view.getId();
			if (id == R.id.play) {
		        if (audioService != null) {
		        	audioService.setPlaylist(playlist);
			        audioService.refresh();
	
		        	Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		        	playIntent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		        	playIntent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
		        	startService(playIntent);
		        }
			} else if (id == R.id.pause) {
		        if (audioService != null) {
		        	Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        	startService(pauseIntent);
		        }
			} else if (id == R.id.stop) {
		        if (audioService != null) {
		        	Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        	startService(stopIntent);
		        }
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) { 
		        	Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		        	startService(prevIntent);
				} else if (playlist != null) { 
					playlist.previous();
	            	BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
		                adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();					
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
		            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		            startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
	            	BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
		                adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();					
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// The current mode comes from getPlaylistMode, so without a playlist the service's
				// mode, or SEQUENTIAL, decides the toggle.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// The last saved repeat mode decides the next one in the cycle.
				RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. An unknown
				// saved name makes valueOf throw.
				switch (mode) {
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
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		// The item id carries the adapter position set by onCreateContextMenu, and the group id
		// selects the action. listOffset turns the position into a playlist index. An id of -1 and
		// unknown groups go to the superclass.
		boolean handled = false;
		int index = menuItem.getItemId();
		if (index != -1) {
			handled = true;

			index += listOffset;
			AudioItem item;
			
			switch (menuItem.getGroupId()) {
			case 1: // ringtone
				// Each of the first four actions checks its flag again, the same flag that decided
				// whether onCreateContextMenu added the entry.
				if (canSetRingtone) {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // notification sound
				if (canSetNotification) {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // alarm sound
				if (canSetAlarm) {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: // share
				if (canShare) {
					Intent intent = null;
					if (playlist != null) {
						item = playlist.getItem(index);
						if (item != null) {
							String pathAndTrack = "";
							String text = describeTrack(item);
							pathAndTrack = text.length() == 0 ? getString(R.string.listening_to, UiHelper.getStationName(this, themeId)) : text;

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							
							intent.putExtra(android.content.Intent.EXTRA_TEXT, pathAndTrack);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();						
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) startActivity(intent);
				}
				break;
			case 6: // track info
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						boolean isLive = item.getSource().isLive();
						// The fetch itself starts when dialog 3 is prepared; gettingTrackInfo
						// tells onPrepareDialog which item to fetch.
						gettingTrackInfo = item;
						showDialog(3);					
					}
				}
				break;
			case 11: // download and play
				if (playlist != null) {
					item = playlist.getItem(index);
					// Downloads skip non-downloadable items and live sources. With the cache
					// service bound the call is made directly; otherwise an intent starts the
					// service, with AUTOPLAY true for download-and-play.
					if (item != null && item.isDownloadable()) {
						boolean isLive = item.getSource().isLive();
						if (!isLive) {
		    	        	if (audioCacheService != null) {
		    	            	audioCacheService.download(item.getUri(), false, true);
		    	        	} else {
		    	        		 Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    	        		 intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", item.getUri());
		    	        		 intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
		    	        		 startService(intent);
		    	        	}
						}
					}
				}
				break;
			case 12: // download
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null && item.isDownloadable()) {
						boolean isLive = item.getSource().isLive();
						if (!isLive) {
		    	        	if (audioCacheService != null) {
		    	        		audioCacheService.download(item.getUri(), false, false);
		    	        	} else {
		    	        		 Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    	        		 intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", item.getUri());
		    	        		 intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
		    	        		 startService(intent);		    	        		
		    	        	}
						}
					}
				}
				break;
			case 13: // cancel download
				// Cancelling needs the bound cache service. Without it, the choice is ignored.
				if (playlist != null && audioCacheService != null) {
					item = playlist.getItem(index);
					if (item != null) {
		    	        audioCacheService.cancelDownload(item.getUri());
					}
				}
				break;
			case 14: // play now
				playTrack(index);
				break;
			case 15: // play next
				// Play next does the same as play now.
				playTrack(index);
				break;
			case 16: // pause
				// Pause and stop act only on the track that this playlist and the service both
				// treat as current; otherwise the choice is ignored.
				if (audioService != null && playlist != null) {
					boolean sameSource = playlist.matches(audioService.getPlaylist());
					boolean isCurrentTrack = sameSource && playlist.isCurrentIndex(index);
        			if (sameSource && isCurrentTrack) {
                    	audioService.refresh();
	    	        	audioService.setAutoPlay(false);
	    	        	Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    	        	startService(stopIntent);				        	
        			}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean sameSource = playlist.matches(audioService.getPlaylist());
					boolean isCurrentTrack = sameSource && playlist.isCurrentIndex(index);
        			if (sameSource && isCurrentTrack) {
                    	audioService.refresh();
	    	        	audioService.setAutoPlay(false);
	    	        	Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    	        	startService(stopIntent);				        	
        			}
				}
				break;
			case 18: // delete
				// For the current track, the service's position is also reset. In both branches
				// the cache service's integer for the item's URI is set to 0 when that service is
				// bound. Without a service, nothing happens.
				if (audioService != null && playlist != null) {
					boolean sameSource = playlist.matches(audioService.getPlaylist());
					boolean isCurrentTrack = sameSource && playlist.isCurrentIndex(index);
					boolean itemWasDeleted = false;
        			if (sameSource && isCurrentTrack) {
                    	audioService.refresh();
	    	        	audioService.setAutoPlay(false);
	    	        	audioService.resetPosition();
	    	        	if (audioCacheService != null) {
		    	            audioCacheService.putInt(playlist.getUri(index), 0);
	    	        	}
	    	        	itemWasDeleted = true;
        			} else if (audioCacheService != null) {
	    	            audioCacheService.putInt(playlist.getUri(index), 0);
	    	            itemWasDeleted = true;
        			}
	    	        
	    	        if (itemWasDeleted) {
		                BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
			                adapter.notifyDataSetChanged();
						}
	    	        }					
				}
				break;
			case 19: // delete file
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						// Deleting uses the bound cache service directly, or otherwise sends it a
						// DELETE intent with the item's URI.
						if (audioCacheService != null) {
		    	            audioCacheService.deleteItem(item.getUri());
	    	        	} else {
	    	        		 Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    	        		 intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", item.getUri());
	    	        		 startService(intent);
	    	        	}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
			
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The controls layout is inflated into the stub. If inflation yields no view, the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view != null) {
		        TextView trackTitleView = (TextView)view.findViewById(R.id.track_title);
		        if (trackTitleView != null) {
		        	try {
		        		trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
		        	} catch (IllegalArgumentException e) {
		        		// Color not supported, use default value
		        	}
		        }
			} else {
				stub.setVisibility(View.GONE);
			}
		}

        // Only play, pause and stop get this activity as their click listener here.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        if (themeId == -1) {
        	themeId = UiHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	UiHelper.setupActionBar(actionBar, false, styler.resolve(this, "button_grid"));
        	UiHelper.setActionBarTheme(actionBar, themeId);
        }

        ListView list = getListView();
        registerForContextMenu(list);
        
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
        	frosting.setBackgroundColor(2134061875);
        }
        
        // Track-info state, the title, the spinner request and the refresh flags come back after
        // recreation. The list scroll state is restored separately in onRestoreInstanceState.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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

        // Only a fresh launch may autoplay, through updateList.
        initialLoad = (savedInstanceState == null);

        // When the manager is not already busy, an expandable playlist is loaded from the saved
        // JSON; otherwise it is built from the resource arrays and shown at once. When the manager
        // is busy, its broadcast delivers the playlist, so only the flags and the spinner are set
        // here.
        if (!Radio28683_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Radio28683_track_types, R.array.Radio28683_track_files);
	        if (playlistExpandable) {
	        	needRefreshAction = true;
	        	// Example: with the track-info dialog showing, the age is 0; on a plain launch it
	        	// is DateUtils.DAY_IN_MILLIS, 86400000 ms.
	        	long maxAge = ((showingTrackInfo || gettingTrackInfo != null) ? 0 : DateUtils.DAY_IN_MILLIS);
	            loadPlaylist(maxAge);
	        } else {
	        	// In case the playlist file is embedded 
	        	playlist = new PlaylistExpander(this)
			    .setFolder("Radio28683/radio_playlist_257528_271569_28683")
            	.setTracks(this, R.array.Radio28683_track_files, R.array.Radio28683_track_titles, R.array.Radio28683_track_descriptions, R.array.Radio28683_track_types)
            	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
	        	updateList(list);
	        }
        } else {
        	// needRefreshAction is recomputed only on a fresh launch. After recreation, the values
        	// restored above stand.
        	if (savedInstanceState == null) {
		        playlistExpandable = Playlist.isExpandable(this, R.array.Radio28683_track_types, R.array.Radio28683_track_files);
		        needRefreshAction = playlistExpandable;
        	}
        	if (Radio28683_PlaylistManager.isExpanding(this)) {
                showRefreshing();
        	}
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdsFacade.showInterstitial(this);
        AppInitializer.initialize(this);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
			
		// Entries are added with the adapter position as their id, not the index, because
		// onContextItemSelected adds listOffset itself. Invalid indexes get no entries.
		int index = adapterInfo.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			String header;
			if (item != null) {
				header = item.getTitle();
				menu.setHeaderTitle(header);
				// Track info is offered only when the item exists.
				menu.add(6, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone) {
			    menu.add(1, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);	
			}
			if (canSetNotification) {
		        menu.add(2, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
		        menu.add(3, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, adapterInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0: // about
			dialog = AboutDialogs.create2(this);
			break;
		case 2: // track info
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        LayoutInflater factory = LayoutInflater.from(this);
	        // The view is kept so onPrepareDialog can fill it each time dialog 2 is shown.
	        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	        builder.setTitle(R.string.track_info_dialog_title);
	        builder.setView(trackInfoView);
	        builder.setPositiveButton(android.R.string.ok, new TrackInfoOkListener28683(this));
	        builder.setOnCancelListener(new TrackInfoCancelListener28683(this));
	        dialog = builder.create();	        
			break;
		case 3: // getting track info
	        // Dialog 3 is only a spinner; onPrepareDialog starts the fetch behind it.
	        ProgressDialog progressDialog = new ProgressDialog(this);
	        dialog = progressDialog;
	        String message = getString(R.string.getting_track_info);
	        progressDialog.setMessage(message);
	        progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(new TrackInfoLoadCancelListener28683(this));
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
    	// Sharing stays in the menu only when shareVisible is set, and its action provider then
    	// gets a fresh share intent.
    	if (shareVisible) {
    		MenuItem item = menu.findItem(R.id.share);
    		if (item != null) {
	    		ShareActionProvider actionProvider = (ShareActionProvider)item.getActionProvider();
    		    actionProvider.a("share_history.xml");
    		    Intent shareIntent = createShareIntent();
    		    actionProvider.a(shareIntent);
    		}
    	} else {
    		menu.removeItem(R.id.share);
    	}
        menuInflater.inflate(R.menu.default_options_menu, menu);
    	// The refresh item is kept only when the playlist can be expanded. A spinner requested
    	// before the menu existed is shown now.
    	if (needRefreshAction) {
    		refreshItem = menu.findItem(R.id.refresh);        		
    		if (progressPending) {
                showRefreshing();
    		}
    	} else {
    		refreshItem = null;
    		menu.removeItem(R.id.refresh);
    	}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Stops the ticker, cancels any metadata fetch, and drops this instance's references to
		// the service and the album art drawables.
		AdsFacade.onActivityPaused(this);
		super.onDestroy();
		ticker.stop();

		AudioService audioService = this.audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		this.audioService = null;
        if (albumArt != null) {
        	albumArt.setImageDrawable(null);
        	albumArt.setBackgroundDrawable(null);
        	albumArt = null;
        }
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative indexes are ignored; any other index goes to playTrack.
		int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		boolean handled = false;
		switch (itemId) {
		case R.id.stop:
            if (audioService != null) {
            	Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            	startService(stopIntent);				        	
            }
            handled = true;
			break;
		case R.id.refresh:
			// The list position is saved first so updateList can restore it when the expanded
			// playlist arrives.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
    		Intent shareIntent = createShareIntent();
    		startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			// The shuffle items leave handled false, so UiHelper and the superclass are still
			// asked.
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat items act only when a playlist exists; otherwise they fall through to the
			// helpers.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			handled = true;
			if (playlist != null) {
				AudioService audioService = this.audioService; 
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();					
			break;
	    default:
	        break;
		}
		// Items not handled here go to UiHelper and then to the superclass.
		if (!handled) {
			handled = UiHelper.handleOptionsItem(this, menuItem);
			if (!handled) {
				handled = super.onOptionsItemSelected(menuItem);
			}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();
		// Saving here keeps the position whether the activity is next resumed, stopped or
		// destroyed.
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: // track info
			// Each field's heading, separator line and text are shown together when the value is
			// non-empty and hidden together otherwise. A missing title shows track_has_no_title
			// instead.
			if (showingTrackInfo && trackInfoView != null) {
		        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
		        if (textView != null) {
			        String title = trackInfoTitle;
					if (title != null && title.length() > 0) {
				        textView.setText(title);
					} else {
				        textView.setText(getString(R.string.track_has_no_title));
					}
		        }

		        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		        View artistLine = trackInfoView.findViewById(R.id.artist_line);
		        TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		        String artist = trackInfoArtist;
				if (artist != null && artist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}				
				}

		        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		        View albumLine = trackInfoView.findViewById(R.id.album_line);
		        TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
		        String album = trackInfoAlbum;
				if (album != null && album.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(album);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}				
				}

		        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		        View yearLine = trackInfoView.findViewById(R.id.year_line);
		        TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
		        String year = trackInfoYear;
				if (year != null && year.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(year);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}				
				}

		        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		        String url = trackInfoShoutcast;
				if (url != null && url.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(url);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}				
				}

		        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		        TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
		        String description = trackInfoDescription;
				if (description != null && description.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(description);
						descriptionView.setVisibility(View.VISIBLE);
						
				        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				        if (scrollView != null) {
				        	// Posting defers the scroll restore until after this method returns
				        	// and the text has been set.
				        	scrollView.post(new ScrollRestoreRunnable28683(this, scrollView));				        	
				        }
					}				
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}				
				}
			}
			break;
		case 3: // getting track info
			// Live items use UrlLoadTask, assets use MetadataTask on an asset file descriptor, and
			// other items use StreamLoadTask. Each task is kept in trackInfoTask so onDestroy can
			// cancel it.
			AudioItem item = gettingTrackInfo;
			if (item != null) {
		        if (item.getSource().isLive()) {
		        	gettingTrackInfo = item;
		        	MetadataFetchCallback2 urlCallback = new MetadataFetchCallback2(this, item);
		    		UrlLoadTask task = new UrlLoadTask(urlCallback);
		    		trackInfoTask = task;
		            task.execute(item.getUri());
		        } else {
		        	gettingTrackInfo = item;
		        	TrackInfoCallback28683 trackInfoCallback = new TrackInfoCallback28683(this, item);
	
		        	Playlist playlist = this.playlist;
	
		        	if (item.isAsset()) {
		        		MetadataTask task = new MetadataTask(trackInfoCallback);
		        		trackInfoTask = task;
			        	try {
				        	String itemUri = item.getUri();
				        	String fileUri;
				        	String folder = playlist != null ? playlist.getFolder() : null;
				        	// Example: folder Radio28683/radio_playlist_257528_271569_28683 and
				        	// URI a.mp3 open that folder's a.mp3 asset. An empty or missing folder
				        	// uses the URI alone.
				        	if (folder != null && !"".equals(folder)) {
				        		fileUri = folder + "/" + itemUri;
				        	} else {
				        		fileUri = itemUri; 
				        	}
				        	AssetFileDescriptor afd = getAssets().openFd(fileUri);
				        	task.execute(afd);
			        	} catch (IOException e) {
			        		e.printStackTrace();
			        		trackInfoTask = null;
			        		gettingTrackInfo = null;
			        		if (handler != null) {
			        			handler.post(new TrackInfoErrorRunnable28683(this, item));
			        		}
			        	}
		        	} else {
		        		StreamLoadTask task = new StreamLoadTask(trackInfoCallback);
		    			trackInfoTask = task;
			            task.execute(item.getUri());
		        	}
		        }
			} else {
				// With no item, NoTrackRunnable28683 is posted to run later rather than during
				// preparation.
				if (handler != null) {
					handler.post(new NoTrackRunnable28683(this));
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
    	// Only an expandable playlist is refreshed. After EXPANDED status the playlist is expanded
    	// again, and after SAVED it is reloaded with a one-day age; other statuses change nothing.
    	if (playlistExpandable) {
    		AdsFacade.isEnabled();
        	PlaylistStatus status = Radio28683_PlaylistManager.readStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
        	} else if (status == PlaylistStatus.SAVED) {
            	loadPlaylist(DateUtils.DAY_IN_MILLIS);
        	}
    	}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Held until onResume applies it to the list.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied once and then cleared, so a later resume does not reset the scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		AdsFacade.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change; onPause clears the flag again.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll position is read from the dialog only while it is showing. Otherwise no
    	// TrackInfoScrollY is written, and onCreate falls back to 0.
    	if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    	
    	outState.putBoolean("StartProgressWhenActionReady", progressPending);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		AdsFacade.dismissAd(this);
		
        UiHelper.updateActionBar(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);
		
        // Binds once per start, skipping the bind when already bound or while a bind is under way.
        if (!bound && !bindPending) {
        	bindPending = true;
            Intent startIntent = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, this, AudioService.class);
        	startIntent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // all three and sets them to null, so each start registers one of each.
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Radio28683$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
        }

        if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio28683$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
			}        	
        }

        if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.Radio28683.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28683.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28683.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio28683$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
        }

        // Brings the UI in line with a service that may have kept playing while the activity was
        // stopped.
        refreshPlaybackUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio28683_PlaylistManager.isSavingOrExpanding(this)) {
		    	savePlaylist();
			}
    	}
    	
        if (pendingLoad != null) {
        	pendingLoad.cancel(true);
        	pendingLoad = null;
        }
        
        // bound and bindPending are cleared together so the next onStart binds again.
        if (bound) {
            unbindService(audioConnection);
            bound = false;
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
        
        // Clearing the cached views makes them be looked up again. A null title view also lets
        // refreshPlaybackUi rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;
        
        // Any visible spinner is hidden and a pending one is dropped.
        hideRefreshing();
        
        AdsFacade.stop();
	}

	@Override
	protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }
	  
}
