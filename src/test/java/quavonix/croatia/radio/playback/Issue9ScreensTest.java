package quavonix.croatia.radio.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import shoutcast.ShoutcastServer;

/**
 * The jobs of issue 9's screens whose code differs from Radio28672's.
 */
@RunWith(RobolectricTestRunner.class)
public class Issue9ScreensTest {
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
		host.selectContextItem(screen, 6, 0);
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Stand-in song"));
		assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().contains("Stream online"));
	}
}
