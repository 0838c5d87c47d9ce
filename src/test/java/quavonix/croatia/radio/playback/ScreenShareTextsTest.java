/*
 * Each test opens one screen under a fresh ScreenHost with a local SHOUTcast server running on
 * port 8000. It selects context group 4 on a row and reads the text of the ACTION_SEND intent the
 * screen starts.
 */
package quavonix.croatia.radio.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import shoutcast.ShoutcastServer;

/**
 * The share texts that screens build in their own code: Radio28691 adds the station's description,
 * Radio28703 lists the album before the artist.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareTextsTest {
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
		// The station's description appears in parentheses between its title and its stream URI.
		assertEquals("Listening to Pag Techno (Techno from the beaches of Pag.) http://localhost:8000/radio28691/1",
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void radio28703SharesAStationWithItsAlbumBeforeItsArtist() throws Exception {
		ScreenHost host = new ScreenHost();
		Radio28703 screen = Robolectric.buildActivity(Radio28703.class).setup().get();
		host.run();
		File saved = screen.getFileStreamPath("Radio28703_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// Album and artist are added to row 1 in the saved JSON. Reopening the screen loads them,
		// so the share text shows "(album, artist)" in that order.
		json.getJSONArray("items").getJSONObject(1).put("album", "Square Nights").put("artist", "Town Band");
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		// A new activity is built so that the edited file is read at setup.
		Radio28703 again = Robolectric.buildActivity(Radio28703.class).setup().get();
		host.run();
		host.selectContextItem(again, 4, 1);
		Intent sent = shadowOf(again).getNextStartedActivity();
		assertEquals("Listening to Old Town Swing (Square Nights, Town Band) http://localhost:8000/radio28703/2",
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
