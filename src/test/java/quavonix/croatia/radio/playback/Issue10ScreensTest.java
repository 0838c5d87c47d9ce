package quavonix.croatia.radio.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shoutcast.ShoutcastServer;

/**
 * Where a screen of issue 10 does a job differently from Radio28672.
 */
@RunWith(RobolectricTestRunner.class)
public class Issue10ScreensTest {
	private ShoutcastServer server;

	@Before
	public void startServer() throws Exception {
		server = new ShoutcastServer(8000, 32, 128, "Stand-in song").start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void radio28691SharesTheStationWithItsDescription() throws Exception {
		ScreenHost host = new ScreenHost();
		Radio28691 screen = Robolectric.buildActivity(Radio28691.class).setup().get();
		host.run();
		host.selectContextItem(screen, 4, 0);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Pag Techno (Techno from the beaches of Pag.) http://localhost:8000/radio28691/1",
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
