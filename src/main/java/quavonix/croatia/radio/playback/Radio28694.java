/*
 * Shows a station's track list and acts as the remote control for a separately running audio
 * service. The activity binds to that service in onStart, hands it the current Playlist and sends
 * play, pause, stop, previous and next requests as service intents; the service reports back
 * through broadcasts that AudioServiceReceiver turns into title, time, seek bar and button
 * updates. The playlist comes either straight from resource arrays or from
 * Radio28694_PlaylistManager, which loads a saved JSON copy or expands the resources and answers
 * with broadcasts handled by PlaylistManagerReceiver. List scroll position, shuffle and repeat
 * mode go to shared preferences, and track info dialog state goes to the instance state bundle so
 * it survives recreation.
 */
package quavonix.croatia.radio.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

/**
 * The static nested receivers, listeners and runnables below each hold a reference to this
 * activity and read or write its package-private fields directly, so those fields form the state
 * they share with it.
 */
public class Radio28694 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Shared by all instances; onCreate asks it to resolve "button_grid" for the action bar setup.
	 */
	private static ActionBarStyler actionBarStyler = new ActionBarStyler();

	private static boolean debugLogging = true;

	/**
	 * Also read by onStart to restyle the action bar and by the share code to fetch the station
	 * name.
	 */
	int themeIndex = -1; // -1 until resolved in onCreate()

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The transport buttons are looked up lazily and cached; updatePlayPauseButtons keeps exactly
	 * one of play and pause visible.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	private ImageView albumArtView;

	/**
	 * onStop nulls this reference; the Stopped handler looks it up again, while the other
	 * broadcast handlers skip the seek bar when it is null.
	 */
	SeekBar seekBar;

	/**
	 * Besides showing the elapsed time, this view is where positionUpdater is posted, and it is
	 * forced visible whenever loadingIndicator is stopped.
	 */
	TextView timeCurrentView;

	/**
	 * playTrack and onStop reset this to null, and refreshPlaybackState treats null as the cue to
	 * fetch the now-playing text from the service again.
	 */
	private TextView trackTitleView;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in the instance state and compared against the no_track string.
	 */
	String statusText;

	/**
	 * Builds "title (artist, album, year)" with only the non-empty parts in the brackets; for
	 * example title "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)".
	 * Without a title it falls back to the URI, and the result is always passed through the
	 * listening_to format string.
	 */
	private String formatTrackTitle(AudioItem item) {
		String text;
		if (item != null) {
			String titleText = item.getTitle();
			if (titleText != null && titleText.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				// The value read from getYear is held in genre and fills the last bracket slot.
				String genre = item.getYear();
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasGenre = (genre != null && genre.length() > 0);
				// The brackets are added only when at least one of the three extra parts is
				// present, so a title alone stays bare.
				if (hasArtist || hasAlbum || hasGenre) {
					StringBuilder buf = new StringBuilder();
					buf.append(titleText).append(" (");

					if (hasArtist) {
						buf.append(artist);
						if (hasAlbum) {
							buf.append(", ").append(album);
						}
						if (hasGenre) {
							buf.append(", ").append(genre);
						}
					} else if (hasAlbum) {
						buf.append(album);
						if (hasGenre) {
							buf.append(", ").append(genre);
						}
					} else if (hasGenre) {
						buf.append(genre);
					}

					buf.append(")");
					titleText = buf.toString();

				}
				text = titleText;
				// For named items the URI follows the title after a single space.
				if (item.hasName()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += item.getUri();
				}
			} else {
				// An item with an empty title is shown by its URI, or as an empty string when that
				// is empty too.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound after checks
	 * that are made in order: external storage mounted, a playlist exists, the position is valid,
	 * and the track is not a live stream. Each failed check shows a long toast instead; the
	 * service runs asynchronously and reports back through the SetRingtoneService broadcasts
	 * registered in onStart.
	 */
	private void setTrackAsSound(int position, int sound) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist
						.getItem(position) : null;
				if (item != null) {
					if (!item.getSource().isLive()) {
						// A missing TelephonyManager counts as phone-capable; only the ringtone
						// type is refused on a device whose phone type is NONE, while notification
						// and alarm sounds pass.
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						boolean phoneAbility = (tm == null || tm
								.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						if (phoneAbility || sound != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra(
									"quavonix.croatia.radio.ws.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_TYPE",
									sound);
							startService(intent);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						// getSoundTypeName throws for any type other than the three
						// RingtoneManager constants, so callers must pass one of those.
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(sound)), 
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(sound)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist; the answer comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter falls back to
	 * expandPlaylist. onCreate and onRestart pass 86400000 milliseconds, one day, as the maximum
	 * age, and onCreate passes zero while a track info dialog is being restored.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent startIntent = new Intent(
				"quavonix.croatia.radio.ws.Radio28694.PlaylistManager.action.LOAD", null, this,
				Radio28694_PlaylistManager.class);
		startIntent
				.putExtra(
						"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
						"Radio28694_playlist.json");
		startIntent
				.putExtra(
						"quavonix.croatia.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMilliseconds);
		startService(startIntent);
	}

	/**
	 * Installs a PlaylistAdapter the first time and afterwards only swaps its playlist, so the
	 * ListView keeps the same adapter object. It then restores the scroll position written by
	 * savePlaybackPosition, and on a fresh launch may start the first track once.
	 */
	private void updateListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio28694));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// These keys live in the activity's private preferences from getPreferences, not in
			// the PREFERENCES_NAME file used for the playlist and repeat modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(PREFERENCE_KEY_LIST_INDEX, 0);
				int listTop = prefs.getInt(PREFERENCE_KEY_LIST_TOP, 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// Auto-start happens only on a fresh launch with a bound service: it plays track 0
			// when the service is stopped, or when it is paused on a different playlist, and the
			// flag is cleared so later reloads never restart playback.
			if (needsListRefresh && playlist != null && audioService != null) {
				boolean isActive = playlist
						.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isActive)) {
					playTrack(0);
				}
				needsListRefresh = false;
			}
		}
	}

	boolean settingUp;

	/**
	 * Cleared in onStop after unbinding; together with bindPending it keeps onStart and playTrack
	 * from issuing a second bindService.
	 */
	boolean serviceConnected = false;

	private boolean bindPending = false;

	/**
	 * These flags are fixed at declaration: ringtone, notification and alarm entries off, share
	 * entry on, share-history action provider off. onCreateContextMenu, onContextItemSelected and
	 * onCreateOptionsMenu all consult them.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;

	private boolean shareHistoryEnabled = false;

	boolean unusedFlag = false;

	/**
	 * Reuses a single Toast so quick repeated taps replace the message rather than queueing
	 * several toasts; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, which may or
	 * may not be the same object, then stores its name under PREFERENCE_KEY_PLAYLIST_MODE with a
	 * blocking commit. Either playlist may be null and is then skipped.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist pl = (audioService != null) ? audioService.getPlaylist()
				: null;
		if (pl != null) {
			pl.setPlaylistMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, but the service also gets the mode directly. The stored
	 * name is what the repeat toggle in onClick cycles from.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updatePlayPauseButtons(boolean visible) {
		// Pause is shown only when playback is active and the service is playing this activity's
		// playlist; otherwise play is shown, including while the service plays some other
		// playlist.
		visible = visible && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file at the cache
	 * service's path for that URI exists.
	 */
	boolean isFileCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachedPath(uri)).exists();
	}

	/**
	 * Starts playback of one row: moves the playlist's current index, hands the playlist to the
	 * service and sends its play action with the track index. The item is read through the list
	 * adapter, so the adapter must already be installed by updateListAdapter; nothing happens
	 * while the service reference is null.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);
				startService(intent);
				// Nulling the title view makes refreshPlaybackState fetch the new now-playing text
				// instead of keeping the old title.
				trackTitleView = null;
				// When not yet bound, the same play intent is used to bind, and the UI is
				// refreshed later from the service broadcasts.
				if (!serviceConnected) {
					bindPending = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackState();
				}
			}
		}
	}

	/**
	 * Looks the time view up on first use; does nothing if the layout has no such view.
	 */
	void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	// Hands the reloaded playlist to the service, keeping it on the track it is currently on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				// prepare is called before sameAs and matches. The comparisons below
				// may depend on that setup.
				Playlist.prepare();
				// At every call site the activity's playlist field has already been set to
				// newPlaylist, so this compares the service's playlist with the incoming one. A
				// different object must still match the new one, or the service keeps its playlist
				// and the method returns here.
				if (!current.sameAs((Object) playlist)) {
					if (!current.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept only while it still points at the item being
					// played; otherwise the playing item is searched in the new list, first as an
					// item and then by URI. For example, if the playing track sits at index 5 in
					// the old list and at 7 in the new one, the new list's current index becomes
					// 7.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An item not found leaves index at -1, which fails isValidIndex, so the new
					// list keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Player state is copied even when the two playlists are the same object.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// A service with no playlist at all receives the new one without any index matching.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Maps the three RingtoneManager sound types to their display names for error toasts; any
	 * other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String text = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE :
				text = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				text = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM :
				text = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return text;
	}

	/**
	 * Updates statusText before touching the view, so the text survives into the saved state even
	 * when the layout lacks a title view.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

		Radio28694 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			// No cache events are handled here.
		}

	}

	/**
	 * Registered in onStart and unregistered in onStop. Every broadcast is ignored unless the
	 * service is playing the activity's own playlist, so a service busy with another playlist
	 * cannot change this screen.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

		final Radio28694 activity;

		public AudioServiceReceiver(Radio28694 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (activity.isPlayingPlaylist()) {
				if ("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
					// PlayerState.valueOf throws when the state extra is null or not a constant
					// name, so the service must always send a valid name.
					String stateName = intent
							.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
					intent.getIntExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE", 0);
					switch (PlayerState.valueOf(stateName)) {
						// A new track is starting: the title comes from the service, the pause
						// button is shown, the blinking time is stopped with the time view left
						// visible, and time and seek bar reset to zero.
						case Preparing :
							if (activity.audioService != null) {
								activity
										.setTrackTitle(activity.audioService
												.getNowPlayingText());
							}
							activity.updatePlayPauseButtons(true);
							if (activity.loadingIndicator != null
									&& activity.timeCurrentView != null) {
								activity.loadingIndicator.stop();
								activity.timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (activity.seekBar != null) {
								activity.seekBar.setProgress(0);
							}
							activity.setTimeText("0:00");
							break;
						case Playing :
							// refreshPlaybackState also schedules positionUpdater one second ahead
							// while the service is playing.
							activity.refreshPlaybackState();
							activity.updatePlayPauseButtons(true);
							if (activity.loadingIndicator != null
									&& activity.timeCurrentView != null) {
								activity.loadingIndicator.stop();
								activity.timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused :
							// Paused shows the play button and starts loadingIndicator, which
							// keeps running until a later Preparing, Playing or Stopped broadcast
							// or onDestroy stops it.
							activity.updatePlayPauseButtons(false);
							if (activity.loadingIndicator != null) {
								activity.loadingIndicator.start();
							}
							break;
						case Stopped :
							// onStop nulls the seek bar reference, so it is looked up again here
							// before being reset.
							if (activity.seekBar == null) {
								activity.seekBar = (SeekBar) activity
										.findViewById(R.id.seekbar);
							}
							if (activity.seekBar != null) {
								activity.seekBar.setProgress(0);
							}
							activity.setTimeText("0:00");
							activity.updatePlayPauseButtons(false);
							if (activity.loadingIndicator != null
									&& activity.timeCurrentView != null) {
								activity.loadingIndicator.stop();
								activity.timeCurrentView.setVisibility(View.VISIBLE);
							}
							// The title is blanked on stop unless it already shows the no_track
							// text, which is left as it is.
							if (activity.statusText != null
									&& !activity.statusText
											.equals(activity
													.getString(R.string.no_track))) {
								activity.setTrackTitle("");
							}
							break;
					}
					// Redraws the rows so per-track state in the list follows the new player
					// state.
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (activity.seekBar != null) {
						// The same number drives the seek bar progress and the formatted time, so
						// both must use the unit TimeFormatter expects.
						int progress = intent.getIntExtra(
								"quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(progress);
						activity.setTimeText(TimeFormatter
								.format(progress));
					} else {
						int progress = intent.getIntExtra(
								"quavonix.croatia.radio.ws.extra.SEEK_POSITION", 0);
						activity.setTimeText(TimeFormatter
								.format(progress));
					}
				} else if ("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent
							.getStringExtra("quavonix.croatia.radio.ws.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes the no_track string. A non-empty text
					// arriving while the service is stopped is blanked, unless the title already
					// shows no_track; for example a late title after Stopped leaves the title
					// empty.
					if (text != null && text.length() != 0) {
						if (activity.audioService != null
								&& activity.audioService.getState() == PlayerState.Stopped
								&& activity.statusText != null
								&& !activity.statusText
										.equals(activity
												.getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = activity.getString(R.string.no_track);
					}
					activity.setTrackTitle(text);
				} else if ("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("quavonix.croatia.radio.ws.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE");
					// Errors are shown in the title slot; a broadcast without a message changes
					// nothing.
					if (message != null) {
						activity.setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop; it receives the results of the LOAD,
	 * EXPAND and SAVE requests sent to Radio28694_PlaylistManager.
	 */
	public static class PlaylistManagerReceiver extends
			BroadcastReceiver {

		final Radio28694 activity;

		public PlaylistManagerReceiver(Radio28694 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("quavonix.croatia.radio.ws.Radio28694.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the activity's playlist is replaced: true when the service has
				// no playlist or is on the one this activity showed, which is when the service
				// should take over the freshly loaded list.
				boolean needRestart = (activity.audioService != null && 
						(activity.audioService.getPlaylist() == null || 
						activity.audioService.getPlaylist().matches(activity.playlist)));
				// Repeat is reset to OFF on every load, while shuffle is carried over;
				// getPlaylistMode still reads the old playlist here because it has not been
				// replaced yet.
				RepeatMode repeat = RepeatMode.OFF;
				PlaylistMode shuffle = activity.getPlaylistMode();
				// The manager hands the loaded playlist over through a static getter rather than
				// through the intent.
				Playlist newPlaylist = Radio28694_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeat);
					activity.playlist.setPlaylistMode(shuffle);
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					// The loaded playlist is written back at once with savePlaylist.
					activity.savePlaylist();
					// This hands the new list to the service even when syncServicePlaylist
					// returned early because the service's list no longer matched.
					if (needRestart) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					activity.refreshPlaybackState();
					// A load that finds the service paused on this playlist starts the blinking
					// time, just as a Paused broadcast would.
					if (activity.audioService != null
							&& activity.isPlayingPlaylist()
							&& activity.audioService.getState() == PlayerState.Paused) {
						if (activity.loadingIndicator != null) {
							activity.loadingIndicator.start();
						}
					}
				}
			} else if ("quavonix.croatia.radio.ws.Radio28694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved copy exists, so the playlist is rebuilt from the resource
				// arrays.
				activity.expandPlaylist();
			} else if ("quavonix.croatia.radio.ws.Radio28694.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like a load, except that the expanded list is not saved here, since
				// expandPlaylist asks the manager to save after expanding, and the refresh spinner
				// is hidden even when no playlist came back.
				boolean needRestart = (activity.audioService != null && 
						(activity.audioService.getPlaylist() == null || 
						activity.audioService.getPlaylist().matches(activity.playlist)));
				RepeatMode repeat = RepeatMode.OFF;
				PlaylistMode shuffle = activity.getPlaylistMode();
				Playlist newPlaylist = Radio28694_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeat);
					activity.playlist.setPlaylistMode(shuffle);
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					if (needRestart) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				activity.hideRefreshProgress();
			} else if ("quavonix.croatia.radio.ws.Radio28694.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("quavonix.croatia.radio.ws.Radio28694.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name goes through PlaylistStatus.valueOf, which throws for a name
				// that is not a constant; only ERROR_EXPANDING has an effect, hiding the refresh
				// spinner.
				String statusText = intent.getStringExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING :
							activity.hideRefreshProgress();
							break;
						default :
							break;
					}
				}
			}
		}

	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {

		final Radio28694 activity;

		public SetRingtoneReceiver(Radio28694 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("quavonix.croatia.radio.ws.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Named preferences file for the shuffle and repeat modes, shared by every activity that opens
	 * it under this name.
	 */
	static final String PREFERENCES_NAME = "quavonix.croatia.radio.ws.AudioActivity";

	/**
	 * First visible row and its pixel offset, written by savePlaybackPosition and read back in
	 * updateListAdapter.
	 */
	private static final String PREFERENCE_KEY_LIST_INDEX = "listIndex";

	private static final String PREFERENCE_KEY_LIST_TOP = "listTop";

	/**
	 * Player state name and current track index, written by savePlaybackPosition.
	 */
	private static final String PREFERENCE_KEY_PLAYER_STATE = "playerState";

	private static final String PREFERENCE_KEY_CURRENT_TRACK = "currentTrack";

	private static final String PREFERENCE_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

	private static final String PREFERENCE_KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Keys for the instance state bundle written in onSaveInstanceState and read in onCreate and
	 * onRestoreInstanceState.
	 */
	private static final String STATE_LIST_STATE = "listState";

	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";

	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";

	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String STATE_STATUS_TEXT = "StatusText";

	private static final String STATE_PROGRESS_PENDING = "StartProgressWhenActionReady";

	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Added to every list position to get a playlist index; it defaults to 0, so list positions
	 * and playlist indices coincide unless it is set.
	 */
	private int trackOffset;

	private static final int DIALOG_ABOUT = 0;

	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private SetRingtoneReceiver setRingtoneReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created with the activity, so its runnables run on the thread that created it; used to post
	 * the error and fallback toasts so they run after onPrepareDialog has returned.
	 */
	private final Handler uiHandler = new Handler();

	Playlist playlist;

	private ServiceConnection audioConnection = new PlaybackServiceConnection2(this);

	/**
	 * Fallback used when an asset track cannot be opened for metadata: closes the progress dialog
	 * and shows only the track title.
	 */
	private static final class ShowTrackRunnable implements Runnable {

		final Radio28694 activity;

		final AudioItem item;

		public ShowTrackRunnable(Radio28694 activity, AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, item.getTitle(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Null until the service connection fills it and again after onDestroy; most uses check it
	 * first.
	 */
	AudioService audioService;

	AudioCacheService audioCacheService;

	private ServiceConnection cacheConnection = new CacheServiceConnection8(this);

	/**
	 * True only on a launch without saved state; updateListAdapter and scrollToTrack clear it so
	 * the auto-start of track 0 happens at most once.
	 */
	boolean needsListRefresh;

	/**
	 * Started when playback is found paused and stopped on Preparing, Playing, Stopped and in
	 * onDestroy.
	 */
	PeriodicTask loadingIndicator = new PeriodicTask(
			new ToggleVisibilityRunnable2(this));

	/**
	 * Posted on the time view with a one-second delay by refreshPlaybackState while the service is
	 * playing.
	 */
	Runnable positionUpdater = new ProgressUpdateRunnable5(this);

	private Toast toast = null;

	/**
	 * The track info fields are what onPrepareDialog shows in the info dialog, and they travel
	 * through the instance state so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	AudioCache pendingAction;

	private View trackInfoView;

	/**
	 * Item whose info is being fetched; set before showDialog so onPrepareDialog knows what to
	 * load, and saved in the instance state while non-null.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	Cancelable trackInfoTask;

	boolean showingTrackInfo;

	/**
	 * Remembers a spinner request made before the refresh menu item exists; onCreateOptionsMenu
	 * applies it once the item is created.
	 */
	private boolean progressPending;

	/**
	 * Decides whether the refresh item stays in the options menu; set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	private boolean playlistExpandable;

	private boolean retainingInstance;

	/**
	 * List scroll state saved in onSaveInstanceState and applied once in onResume, then cleared.
	 */
	private Parcelable listState;

	private MenuItem refreshMenuItem;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask7 loadTask;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// AdsFacade gets the back press first, before the superclass handles it and may finish the
		// activity.
		AdsFacade.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play re-hands the current playlist to the service and plays its current
					// index, or 0 without a playlist, passing the same player type extra value 3
					// as the start intent in onStart.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE",
							3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist it moves itself; otherwise only the
				// local playlist's current index moves and the list is redrawn, so the next play
				// starts from there.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								Radio28694.this, 
								R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								Radio28694.this, 
								R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Only SEQUENTIAL counts as off, so any other mode switches back to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Reads the stored mode with OFF as the default and cycles OFF to ONE_TRACK to
				// ALL_TRACKS and back to OFF; valueOf throws if the stored text is not a
				// RepeatMode name.
				RepeatMode repeat = RepeatMode.valueOf(getSharedPreferences(PREFERENCES_NAME,
						MODE_PRIVATE).getString(PREFERENCE_KEY_REPEAT_MODE, RepeatMode.OFF.name()));
				switch (repeat) {
					case OFF :
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK :
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS :
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		// onCreateContextMenu uses the row position as the item id and the action number as the
		// group id; for example a long press on row 3 yields id 3 and playlist index 3 plus
		// trackOffset.
		final int position = item.getItemId();
		if (position != -1) {
			result = true;
			final int adjustedPosition = position + trackOffset;
			switch (item.getGroupId()) {
				case 1 : // ringtone
					// The feature flags are checked again here as well as when the menu is built.
					if (ringtoneEnabled) {
						setTrackAsSound(adjustedPosition, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2 : // notification sound
					if (notificationEnabled) {
						setTrackAsSound(adjustedPosition, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3 : // alarm sound
					if (alarmEnabled) {
						setTrackAsSound(adjustedPosition, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4 : // share
					// Shares the formatted track title as plain text; the station name is used
					// when the formatted text is empty.
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(adjustedPosition);
							if (trackItem != null) {
								String text = formatTrackTitle(trackItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(
										Radio28694.this, 
										R.string.error_could_not_get_selected_item, 
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(
									Radio28694.this, 
									R.string.error_no_playlist, 
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6 : // get track info
					// Only records the item and shows the progress dialog; onPrepareDialog starts
					// the actual fetch when the dialog is about to appear.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(adjustedPosition);
						if (trackItem != null) {
							boolean isStream = trackItem.getSource().isLive();
							pendingTrackInfoItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 11 : // download and play
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(adjustedPosition);
						// Downloads apply only to downloadable, non-live tracks. With the cache
						// service bound the call is direct; otherwise an intent starts the
						// service, and the AUTOPLAY extra is the same flag as the third argument
						// of download.
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.getSource().isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.getUri(), false, true);
							} else {
								// might not be connected to download service
								Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", trackItem.getUri());
								intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 12 : // download
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(adjustedPosition);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.getSource().isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.getUri(), false, false);
							} else {
								// might not be connected to download service
								Intent intent = new Intent("quavonix.croatia.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("quavonix.croatia.radio.ws.extra.FROM_URI", trackItem.getUri());
								intent.putExtra("quavonix.croatia.radio.ws.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13 : // cancel download
					// Cancelling needs the bound cache service; without it the request is dropped.
					if (playlist != null && audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(adjustedPosition);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.getUri());
						}
					}
					break;
				case 14 : // start playing
					playTrack(adjustedPosition);
					break;
				case 15 :
					playTrack(adjustedPosition);
					break;
				case 16 : // pause
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing; other rows are ignored.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(adjustedPosition)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
					break;
				case 17 : // stop
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(adjustedPosition)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
					break;
				case 18 : // clear resume point
					// Clearing a resume point stores position 0 for the track's URI in the cache
					// service; for the current track the service's own position is reset as well.
					// The list is redrawn only when something was cleared.
					if (audioService != null && playlist != null) {
						boolean clearedCurrent = false;
						boolean clearedOther = false;
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(adjustedPosition)) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.putInt(playlist.getUri(adjustedPosition), 0);
							}
							clearedCurrent = true;
						} else if (audioCacheService != null) {
							audioCacheService.putInt(
									playlist.getUri(adjustedPosition), 0);
							clearedOther = true;
						}
						if (clearedCurrent || clearedOther) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19 : // delete
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(adjustedPosition);
						// With no bound cache service, deletion is sent as a DELETE intent so it
						// still happens.
						if (trackItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(trackItem
										.getUri());
							} else {
								// might not be connected to AudioCacheService
								Intent intent = new Intent(
										"quavonix.croatia.radio.ws.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"quavonix.croatia.radio.ws.extra.FROM_URI",
										trackItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				default :
					result = super.onContextItemSelected(item);
			}
		} else {
			// An id of -1 carries no row position, so the superclass handles it.
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		// Inflates the radio controls into the stub; with NO_ID the inflated root keeps the id
		// from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) controls.findViewById(R.id.track_title);
				if (titleView != null) {
					// ColorParser.parse may throw IllegalArgumentException, in which case the
					// layout's own text color stays.
					try {
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(Radio28694.this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Radio28694.this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(Radio28694.this);
		}

		// Resolved once per instance; the -1 sentinel keeps a value already set from being
		// overwritten.
		if (themeIndex == -1) {
			themeIndex = UiHelper.getThemeId((Context) this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, actionBarStyler.resolve(this, "button_grid"));
			UiHelper.setActionBarTheme(actionBar, themeIndex);
		}

		ListView list = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(list);

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(STATE_SHOWING_TRACK_INFO);
			pendingTrackInfoItem = savedInstanceState
					.getParcelable(STATE_GETTING_TRACK_INFO);
			// A dialog that was loading or already showing track info counts as pending, which
			// makes the later playlist load use a zero maximum age.
			trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState
					.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(STATE_PROGRESS_PENDING);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);

		} else {
			trackInfoPending = false;
		}
		// A restored activity must not auto-start track 0 again.
		needsListRefresh = savedInstanceState == null;
		// When the manager is idle, an expandable playlist is requested from the manager and
		// arrives through PlaylistManagerReceiver, while a plain one is built from the resource
		// arrays at once and shown immediately.
		if (!Radio28694_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio28694_track_types,
					R.array.Radio28694_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				playlist = new PlaylistExpander(this)
						.setFolder("Radio28694/radio_playlist_257528_271569_28694")
						.setTracks(this, R.array.Radio28694_track_files,
								R.array.Radio28694_track_titles,
								R.array.Radio28694_track_descriptions,
								R.array.Radio28694_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				updateListAdapter(list);
			}
		} else {
			// While the manager is busy its broadcast will deliver the playlist; a fresh launch
			// only works out whether the refresh item is needed, and a running expansion shows the
			// spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this, R.array.Radio28694_track_types, R.array.Radio28694_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio28694_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsFacade.showInterstitial(this);
		AppInitializer.initialize(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu only appears for rows that map to a valid playlist index. Items carry
		// info.position rather than the adjusted index, because onContextItemSelected adds
		// trackOffset itself.
		final int index = info.position + trackOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem trackItem = playlist.getItem(index);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Posted when the progress dialog is prepared with no pending item: closes the dialog and
	 * reports that track info is unavailable.
	 */
	private static final class ErrorRunnable implements Runnable {

		final Radio28694 activity;

		public ErrorRunnable(Radio28694 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(
					activity, 
					activity.getString(R.string.unable_to_get_track_info), 
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Runs when the user backs out of the progress dialog: cancels the running fetch and forgets
	 * its item; with no task running the pending item is left as it is.
	 */
	private static final class CancelTaskListener implements
			DialogInterface.OnCancelListener {

		final Radio28694 activity;

		public CancelTaskListener(Radio28694 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			if (activity.trackInfoTask != null) {
				activity.trackInfoTask.cancel(true);
				activity.trackInfoTask = null;
				activity.pendingTrackInfoItem = null;
			}
		}
	}

	/**
	 * Back and OK dismiss the info dialog the same way: the flag is cleared so a later recreation
	 * does not reopen it, and the dialog is removed so the next showing builds a fresh one.
	 */
	private static final class CancelListener implements
			DialogInterface.OnCancelListener {

		final Radio28694 activity;

		public CancelListener(Radio28694 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.showingTrackInfo = false;
			activity.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	private static final class ClickListener implements
			DialogInterface.OnClickListener {

		final Radio28694 activity;

		public ClickListener(Radio28694 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.showingTrackInfo = false;
			activity.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Posted to the scroll view so the scroll is applied after layout; the offset is read when the
	 * runnable runs, not when it is posted.
	 */
	private static final class ScrollRunnable implements Runnable {

		final Radio28694 activity;

		final ScrollView sv;

		public ScrollRunnable(Radio28694 activity,ScrollView sv) {
			super();
			this.activity = activity;
			this.sv = sv;
		}

		@Override
		public void run() {
			sv.scrollTo(0, activity.trackInfoScrollY);
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_ABOUT :
				dialog = AboutDialogs.create2(this);
				break;
			case DIALOG_TRACK_INFO :
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated content is kept so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info,null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(
								android.R.string.ok, 
								new ClickListener(this)).setOnCancelListener(
										new CancelListener(this));
				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO :
				// Indeterminate and cancelable by back, which triggers CancelTaskListener.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new CancelTaskListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// With share history on, provider.a receives the history file name and then the share
		// intent; otherwise the share item is removed.
		if (shareHistoryEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				final String SHARE_HISTORY_FILE = "share_history.xml";
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				provider.a(SHARE_HISTORY_FILE);
				Intent shareIntent = createShareIntent();
				provider.a(shareIntent);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu,menu);
		// The refresh item is kept only when needed, and a spinner requested before the menu
		// existed is applied now.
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

	@Override
	protected void onDestroy() {
		AdsFacade.onActivityPaused(this);
		super.onDestroy();
		// Stops the blinking, cancels any metadata fetch and drops references so callbacks
		// arriving later see a null service, and clears the album art drawables.
		loadingIndicator.stop();
		AudioService service = audioService;
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final int adjustedPosition = position + trackOffset;
		// A tap on a row plays that track at once.
		if (adjustedPosition >= 0) {
			playTrack(adjustedPosition);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.stop :
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			// Saves the list position before re-expanding so the reloaded list can scroll back to
			// it.
			case R.id.refresh :
				savePlaybackPosition();
				expandPlaylist();
				result = true;
				break;
			case R.id.share :
				Intent shareIntent = createShareIntent();
				startActivity(shareIntent);
				result = true;
				break;
			// The shuffle items leave result false, so the item is still passed on to UiHelper and
			// the superclass afterwards.
			case R.id.shuffle_mode_on :
				setPlaylistMode(PlaylistMode.SHUFFLE,null);
				break;
			case R.id.shuffle_mode_off :
				setPlaylistMode(PlaylistMode.SEQUENTIAL,null);
				break;
			case R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF,null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK,null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS,null);
					result = true;
				}
				break;
			case R.id.goto_current_track :
				if (playlist != null) {
					AudioService service = audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}
		if (!result) {
			result = UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		// The list position and playlist state are saved on every pause, so they survive even if
		// the process is later killed.
		AdsFacade.release();
		AdsFacade.resume(this);
		super.onPause();

		savePlaybackPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs every time a managed dialog is shown; the info dialog is filled only while
		// showingTrackInfo is set and its view exists.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView txtView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (txtView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						txtView.setText(getString(R.string.track_has_no_title));
					} else {
						txtView.setText(trackInfoTitle);
					}
				}

				// Each optional field follows one rule: an empty or null value hides its heading,
				// divider line and text, and a value shows all three with the text set.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (txtView != null) {
						txtView.setText(trackInfoArtist);
						txtView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (txtView != null) {
						txtView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				txtView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (txtView != null) {
						txtView.setText(trackInfoAlbum);
						txtView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (txtView != null) {
						txtView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				txtView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (txtView != null) {
						txtView.setText(trackInfoYear);
						txtView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (txtView != null) {
						txtView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				txtView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (txtView != null) {
						txtView.setText(trackInfoShoutcast);
						txtView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (txtView != null) {
						txtView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				txtView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (txtView != null) {
						txtView.setText(trackInfoDescription);
						txtView.setVisibility(View.VISIBLE);
						// Only when a description is shown is the saved scroll offset reapplied,
						// so a restored dialog returns to where the user left it.
						ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new ScrollRunnable(this,sv));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (txtView != null) {
						txtView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Picks the fetch by track type: live streams use UrlLoadTask with a metadata
			// listener, asset tracks use MetadataTask on an asset file descriptor, and other
			// tracks use StreamLoadTask; each is stored in trackInfoTask so it can be cancelled.
			AudioItem trackItem = pendingTrackInfoItem;
			if (trackItem != null) {
				if (trackItem.getSource().isLive()) {
					pendingTrackInfoItem = trackItem;
					Radio28694MetadataListener listener = new Radio28694MetadataListener(this,trackItem);
					UrlLoadTask task = new UrlLoadTask(listener);
					trackInfoTask = task;
					task.execute(trackItem.getUri());
				} else {
					pendingTrackInfoItem = trackItem;
					Radio28694TrackInfoListener listener = new Radio28694TrackInfoListener(this,
							trackItem);
					if (trackItem.isAsset()) {
						MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
						AssetFileDescriptor afd = null;
						try {
							String path = trackItem.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Asset paths are relative to the playlist folder; for example folder
							// "Radio28694/x" and URI "a.mp3" open "Radio28694/x/a.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							afd = getAssets().openFd(path);
							task.execute(afd);
						} catch (IOException e) {
							// When the asset cannot be opened, the task and item are dropped and
							// the posted runnable closes the dialog and shows the title.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new ShowTrackRunnable(this,trackItem));
							}
						}
					} else {
						StreamLoadTask task = new StreamLoadTask(listener);
						trackInfoTask = task;
						task.execute(trackItem.getUri());
					}
				}
			} else {
				// The dialog was shown with no item, for example after a recreation that saved
				// none, so it is closed with an error toast.
				if (uiHandler != null) {
					uiHandler.post(new ErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen an expandable playlist is refreshed according to the manager's
		// last status: re-expanded after an expansion, or reloaded from the saved file with a
		// one-day maximum age after a save.
		if (playlistExpandable) {
			AdsFacade.isEnabled();
			PlaylistStatus status = Radio28694_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000); // 1 day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only stored here and applied in onResume.
		listState = savedInstanceState.getParcelable(STATE_LIST_STATE);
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
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Also kept in the field, which onResume applies and then clears.
		listState = getListView().onSaveInstanceState();
		state.putParcelable(STATE_LIST_STATE, listState);
		if (pendingTrackInfoItem != null) {
			state.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise the bundle
		// has no offset and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		state.putBoolean(STATE_PROGRESS_PENDING, progressPending);
		state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		state.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AdsFacade.dismissAd(this);
		UiHelper.updateActionBar(getSupportActionBar(), themeIndex);

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither connected nor already binding; the bind intent carries the START
		// action and the same player type extra as the play button.
		if (!serviceConnected && !bindPending) { // If not already running.
			bindPending = true;
			Intent intent = new Intent(
					"quavonix.croatia.radio.ws.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("quavonix.croatia.radio.ws.extra.PLAYER_TYPE",
					3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null and is unregistered and nulled
		// in onStop, so a start and stop cycle never registers one twice. All are registered as
		// not exported.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"quavonix.croatia.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.croatia.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"quavonix.croatia.radio.ws.Radio28694.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28694.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.croatia.radio.ws.Radio28694.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
			}
		}

		// Brings the title, time and buttons up to date with a service that is already bound.
		refreshPlaybackState();
	}

	/**
	 * The playlist goes to the manager through the static setter before the service starts, and
	 * the service then reads it from there.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("quavonix.croatia.radio.ws.Radio28694.PlaylistManager.action.SAVE", null, this,
				Radio28694_PlaylistManager.class);
		saveIntent.putExtra("quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME", "Radio28694_playlist.json");
		Radio28694_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	final void refreshPlaybackState() {
		// Does nothing unless the service is playing this playlist. The title is fetched only when
		// the title view reference was reset, and a position of -1 shows 0:00.
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setTimeText(TimeFormatter.format(currentPosition));
				} else {
					setTimeText("0:00");
				}

				// While playing, positionUpdater is scheduled one second ahead on the time view.
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(positionUpdater, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	final void expandPlaylist() {
		// Builds a playlist shell with folder and modes but no tracks, publishes it through the
		// static setter, and passes the resource array ids so the manager fills in the tracks and
		// saves the result. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// broadcast hides it.
		Intent expandIntent = new Intent(
				"quavonix.croatia.radio.ws.Radio28694.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio28694_PlaylistManager.class);
		Playlist pl = new PlaylistExpander(this)
				.setFolder("Radio28694/radio_playlist_257528_271569_28694")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (pl != null) {
			Radio28694_PlaylistManager.setCurrentPlaylist(pl);
			expandIntent
					.putExtra(
							"quavonix.croatia.radio.ws.PlaylistManager.extra.FILES_RES_ID",
							R.array.Radio28694_track_files);
			expandIntent.putExtra(
							"quavonix.croatia.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Radio28694_track_titles);
			expandIntent
					.putExtra(
							"quavonix.croatia.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Radio28694_track_descriptions);
			expandIntent.putExtra(
							"quavonix.croatia.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Radio28694_track_types);
			expandIntent.putExtra(
							"quavonix.croatia.radio.ws.PlaylistManager.extra.FILENAME",
							"Radio28694_playlist.json");
			expandIntent.putExtra(
							"quavonix.croatia.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							true);
			startService(expandIntent);
			showRefreshProgress();
		} else {
			// When no shell could be built, the list is refreshed with whatever playlist the
			// activity already has.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	final PlaylistMode getPlaylistMode() {
		// Falls back from the activity's playlist to the service's mode and finally to SEQUENTIAL.
		PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else {
				AudioService service = audioService;
				if (service != null) {
					mode = service.getPlaylistMode();
				} else {
					mode = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	final boolean isPlayingPlaylist() {
		// True only when both exist and the activity's playlist matches the service's current one;
		// the broadcast handlers and the transport buttons depend on this test.
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Always true; the connection and the position updater read it without using the value.
	 */
	static boolean refreshServiceState() {
		return true;
	}

	/**
	 * Always false; the connections read it without using the value.
	 */
	static boolean getPlaylistId() {
		return false;
	}

	/**
	 * Starts the blinking time, as for a service found paused.
	 */
	static void resumePlayback(Radio28694 activity) {
		if (activity.loadingIndicator != null) {
			activity.loadingIndicator.start();
		}
	}

	/**
	 * Plays the first track once the service is bound on a fresh launch.
	 */
	static void reloadPlaylistView(Radio28694 activity) {
		activity.playTrack(0);
	}

	/**
	 * Ends the fresh launch, so the first track is started only once.
	 */
	static void scrollToTrack(Radio28694 activity) {
		activity.needsListRefresh = false;
	}

	/**
	 * Drops the cache action when the cache service goes away.
	 */
	static void clearPlaybackState(Radio28694 activity) {
		activity.pendingAction = null;
	}

	/**
	 * Scrolls the track info dialog back to the top.
	 */
	static void populateTrackInfo(Radio28694 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Forgets the finished track info task.
	 */
	static void refreshTrackInfoViews(Radio28694 activity) {
		activity.trackInfoTask = null;
	}

	private void savePlaybackPosition() {
		// Records the list scroll position, not the audio position: the first visible row and its
		// top pixel offset, which is negative when that row is partly scrolled off. For example
		// row 4 scrolled up by 20 pixels stores 4 and -20, which setSelectionFromTop restores.
		int index = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int top = (topView == null) ? 0 : topView.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(PREFERENCE_KEY_LIST_INDEX, index);
				editor.putInt(PREFERENCE_KEY_LIST_TOP, top);
				// Player state and current index are written only when a playlist exists.
				if (playlist != null) {
					editor.putString(PREFERENCE_KEY_PLAYER_STATE, playlist.getPlayerState().name());
					editor.putInt(PREFERENCE_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private Intent createShareIntent() {
		Intent shareIntent = null;
		String text = "";
		// With a track loaded in the service its now-playing text is used, unless it is the
		// no_track text; named items also get their URI appended. Otherwise the local playlist's
		// current item is formatted.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackName = audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, trackName);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasName()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = formatTrackTitle(playlist.getCurrentItem());
			}
		}
		// Without track information, share the theme name instead.
		if (text.length() == 0) {
			text = getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex));
		}
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);

		return shareIntent;
	}

	private void showRefreshProgress() {
		// Without the menu item yet, the request is remembered in progressPending for
		// onCreateOptionsMenu to apply.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is still saving or expanding.
		if (playlistExpandable && !Radio28694_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbinding resets both binding flags so the next onStart binds again.
		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			bindPending = false;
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
		// View references are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();

		AdsFacade.stop();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

}
