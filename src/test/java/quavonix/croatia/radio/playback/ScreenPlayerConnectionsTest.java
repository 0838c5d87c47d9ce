/*
 * Each test loads the service with a list built from Radio28672's resource arrays under a separate
 * folder. It then opens or rebinds other screens and checks that the service and each screen keep
 * their own lists. Every test gets a fresh ScreenHost and a local SHOUTcast server on port 8000.
 */
package quavonix.croatia.radio.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import shoutcast.ShoutcastServer;

/**
 * The screens' own player connections while the service holds another screen's list: first-start
 * autoplay leaves that list playing, and a screen bound again keeps its own stations.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPlayerConnectionsTest {
	private ShoutcastServer server;
	private ScreenHost host;

	@Before
	public void start() throws Exception {
		server = new ShoutcastServer(8000, 32, 128, "Stand-in song").start();
		host = new ScreenHost();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	private Playlist otherList() {
		// The folder "other" gives this list a folder of its own while its tracks are
		// Radio28672's, so its first track's URI is the one asserted below.
		return new PlaylistExpander(host.app).setFolder("other")
				.setTracks(host.app, R.array.Radio28672_track_files, R.array.Radio28672_track_titles,
						R.array.Radio28672_track_descriptions, R.array.Radio28672_track_types).build();
	}

	@Test
	public void openingAScreenWhileAnotherListPlaysLeavesThatListPlaying() throws Exception {
		for (Class<? extends Activity> type : new Class[] { Radio28693.class, Radio28695.class, Radio28696.class, Radio28698.class, Radio28699.class }) {
			host.audioService.setPlaylist(otherList());
			// Each round resets the service to the other list and plays its index 0, so every
			// screen is opened in the same state.
			host.audioService.onStartCommand(new Intent(host.audioService.getPlayAction()).putExtra("quavonix.croatia.radio.ws.extra.TRACK_INDEX", 0), 0, 1);
			host.run();
			Robolectric.buildActivity(type).setup();
			host.run();
			assertTrue(host.audioService.isPlaying());
			assertEquals("http://localhost:8000/radio28672/1", host.audioService.getCurrentItem().getUri());
		}
	}

	@Test
	public void aScreenBoundAgainWhileAnotherListPlaysKeepsItsOwnStations() throws Exception {
		for (Class<? extends Activity> type : new Class[] { Radio28694.class, Radio28698.class }) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
			host.run();
			host.audioService.setPlaylist(otherList());
			// Stopping and starting the screen drops and renews its binding. Only the main looper
			// is idled, so services the screen starts are not run here.
			controller.stop().start();
			shadowOf(Looper.getMainLooper()).idle();
			// The expected title comes from the screen's own track-title array, found through its
			// simple class name.
			String[] titles = host.app.getResources().getStringArray(R.array.class.getField(type.getSimpleName() + "_track_titles").getInt(null));
			assertEquals(titles[0], ((AudioItem) ((ListActivity) controller.get()).getListAdapter().getItem(0)).getTitle());
		}
	}
}
