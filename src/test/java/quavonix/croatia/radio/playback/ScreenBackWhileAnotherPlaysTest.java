/*
 * Runs once for each named screen class. The named screen is opened first, then Radio28672 is
 * opened and its row 0 clicked. After that the first screen is paused, stopped and brought back to
 * the front.
 */
package quavonix.croatia.radio.playback;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import shoutcast.ShoutcastServer;

/**
 * The screens whose player connection took the service's playlist when it was another screen's
 * (differsFrom / isDifferentFrom): back on screen while Radio28672's station plays, each shows its
 * own stations and leaves the service on Radio28672's.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenBackWhileAnotherPlaysTest {
	private final String name;
	private ShoutcastServer server;

	public ScreenBackWhileAnotherPlaysTest(String name) {
		this.name = name;
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Radio28706" }, { "Radio28708" }, { "Radio28710" }, { "Radio28711" } });
	}

	@Before
	public void startServer() throws Exception {
		server = new ShoutcastServer(8000, 32, 128, "Stand-in song").start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void backWhileAnotherScreenPlaysKeepsBothPlaylists() throws Exception {
		ScreenHost host = new ScreenHost();
		// Class.forName on the package name plus the parameter turns "Radio28706" into that
		// screen's class. The controller is kept so the screen's life cycle can be driven later.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class)).setup();
		host.run();
		ListActivity other = Robolectric.buildActivity(Radio28672.class).setup().get();
		host.run();
		other.getListView().performItemClick(null, 0, 0);
		host.run();
		// Walks the screen through the calls the system makes when it leaves and returns, and
		// host.run then settles whatever that starts.
		controller.pause().stop().restart().start().resume();
		host.run();
		ListActivity screen = (ListActivity) controller.get();
		// The expected title comes from the screen's own "<name>_track_titles" array, found by
		// reflection on R.array, so one check serves every screen.
		String[] titles = screen.getResources().getStringArray(R.array.class.getField(name + "_track_titles").getInt(null));
		assertEquals(titles[0], ((AudioItem) screen.getListAdapter().getItem(0)).getTitle());
		assertEquals("Adriatic Pop", host.audioService.getPlaylist().getItem(0).getTitle());
	}
}
