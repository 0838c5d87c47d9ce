/*
 * Drives AudioService directly through onStartCommand over a three-track playlist and checks its
 * state, its current item and the broadcasts a screen would receive. A receiver registered in
 * setup records each STATE_CHANGED or ERROR broadcast as one line of text, so a test can compare
 * the whole sequence. The service is reached through its binder after its cache-service binding
 * has been pointed at a running AudioCacheService.
 */
package quavonix.croatia.radio.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	// What a screen's AudioServiceReceiver is told: "action state" or "action error message"
	private final List<String> heard = new ArrayList<String>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bindAndSetPlaylist() {
		String[] files = new String[3];
		for (int i = 0; i < 3; i++) {
			files[i] = "http://localhost/" + i + ".mp3";
			// MediaInfo(1000, 0) makes each track last 1000 ms with no preparation delay, and the
			// completion tests count on that length.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		playlist = new PlaylistExpander("Radio/folder", null)
				.addTracks(files, new String[] { "A", "B", "C" }, new String[] { "" }, new String[] { "URI", "URI", "URI" }).build();
		IntentFilter filter = new IntentFilter("quavonix.croatia.radio.ws.broadcast.STATE_CHANGED");
		filter.addAction("quavonix.croatia.radio.ws.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String state = intent.getStringExtra("quavonix.croatia.radio.ws.extra.STATE");
				// The greedy pattern strips everything up to the last dot, so
				// "quavonix.croatia.radio.ws.broadcast.STATE_CHANGED" with state "Playing" is
				// stored as "STATE_CHANGED Playing". An error broadcast carries no state extra, so
				// its message is stored instead.
				heard.add(intent.getAction().replaceAll(".*\\.", "") + " "
						+ ((state != null) ? state : intent.getStringExtra("quavonix.croatia.radio.ws.extra.ERROR_MESSAGE")));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// The host binds AudioService's cache service to a running AudioCacheService.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(context, AudioCacheService.class),
				new ServiceBinder<AudioCacheService>(Robolectric.buildService(AudioCacheService.class).create().get()));
		AudioService created = Robolectric.buildService(AudioService.class).create().get();
		Intent start = new Intent("quavonix.croatia.radio.ws.audio.action.START", null, context, AudioService.class);
		service = (AudioService) ((ServiceBinder) created.onBind(start)).getService();
		service.setPlaylist(playlist);
		service.refresh();
		// With autoplay off, playback in each test begins only with the play action it sends.
		service.setAutoPlay(false);
	}

	/**
	 * Sends one command as the system would, with startId 1, then idles the main looper so posted
	 * work and broadcasts are handled before the caller asserts. An index of -1 is passed for
	 * actions that take no track.
	 */
	private void send(String action, int index) {
		Intent intent = new Intent(action, null, context, service.getClass());
		intent.putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playingATrackReachesPlayingAndBroadcastsIt() {
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertEquals(playlist.getUri(1), service.getCurrentItem().getUri());
		assertEquals("B", service.getNowPlayingText());
		assertEquals("[STATE_CHANGED Preparing, STATE_CHANGED Playing]", heard.toString());
	}

	@Test
	public void commandsFollowThePlaylistAndTheSavedRepeatMode() {
		// The repeat mode is written to the preferences the service reads, and refresh picks it
		// up. With ALL_TRACKS, next from the last of three tracks wraps to index 0, and previous
		// from 0 wraps back to 2.
		context.getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", Context.MODE_PRIVATE).edit()
				.putString("REPEAT_MODE", "ALL_TRACKS").commit();
		service.refresh();
		send(service.getPlayAction(), 2);
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		send(service.getPlayAction(), 2);
		assertTrue(service.isPlaying());
		send(service.getNextAction(), -1);
		assertEquals(playlist.getUri(0), service.getCurrentItem().getUri());
		send(service.getPreviousAction(), -1);
		assertEquals(playlist.getUri(2), service.getCurrentItem().getUri());
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertFalse(service.hasCurrentTrack());
	}

	@Test
	public void aCompletedTrackRepeatsWhenRepeatingOneAndTheLastStopsOtherwise() {
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 2);
		// After 1500 ms the 1000 ms track has completed once. With ONE_TRACK it is prepared and
		// played again, which shows up as a second Preparing, Playing pair.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(service.isPlaying());
		assertEquals(playlist.getUri(2), service.getCurrentItem().getUri());
		assertEquals("[STATE_CHANGED Preparing, STATE_CHANGED Playing, STATE_CHANGED Preparing, STATE_CHANGED Playing]", heard.toString());
		service.setRepeatMode(RepeatMode.OFF);
		// The repeated play ends at 2000 ms, inside this second window. With repeat off and index
		// 2 being the last track, playback stops instead of moving on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(service.isStopped());
	}

	@Test
	public void aFileThatCannotBePlayedBroadcastsAnError() {
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
		// The error is scheduled 100 ms into playback, so the 500 ms idle reaches it, and the last
		// broadcast must then be the error with the app's access-error text.
		broken.scheduleErrorAtOffset(100, 1, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/0.mp3"), broken);
		send(service.getPlayAction(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(service.isStopped());
		assertEquals("ERROR " + context.getString(R.string.error_accessing_audio_file), heard.get(heard.size() - 1));
	}

	@Test
	public void theVolumeComesBackWithTheFocusAfterADuckThenAFullLoss() {
		send(service.getPlayAction(), 0);
		// A ducking loss comes first and then a full loss, which pauses playback. Regaining focus
		// must resume at full volume, not at the ducked level.
		service.onFocusLost(true);
		service.onFocusLost(false);
		assertTrue(service.isPaused());
		service.onFocusGained();
		assertTrue(service.isPlaying());
		assertEquals(1.0f, shadowOf(service.player).getLeftVolume(), 0f);
	}
}
