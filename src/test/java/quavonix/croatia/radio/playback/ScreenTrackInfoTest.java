/*
 * Opens a screen under ScreenHost with a local SHOUTcast server running on port 8000 and checks
 * the track-info results. For Radio28685 these are the dialog contents filled in from the server.
 * For Radio28694 they are the closing of dialog 3 and a toast.
 */
package quavonix.croatia.radio.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shoutcast.ShoutcastServer;

/**
 * The track info that screens look up in their own code: Radio28685 asks a station's live server,
 * and Radio28694's runnable for no item closes the progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTrackInfoTest {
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

	@Test
	public void radio28685TrackInfoOfAStationShowsItsServersStatus() throws Exception {
		Radio28685 screen = Robolectric.buildActivity(Radio28685.class).setup().get();
		host.run();
		// Context group 6 on row 0 queries the station's server. The title must end with the song
		// title the server was started with, and the status must report the stream online.
		host.selectContextItem(screen, 6, 0);
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Stand-in song"));
		assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().contains("Stream online"));
	}

	@Test
	public void trackInfoWithNoItemClosesTheProgressDialog() throws Exception {
		Radio28694 screen = Robolectric.buildActivity(Radio28694.class).setup().get();
		host.run();
		// Dialog 3 is shown directly and the main looper is idled so anything the screen posted
		// runs. The dialog must then be gone from the managed set, and a toast must say the track
		// info could not be fetched.
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric's removeDialog forgets the managed dialog without dismissing it.
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
