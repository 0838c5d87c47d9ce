package quavonix.croatia.radio.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import shoutcast.ShoutcastServer;

/**
 * The jobs of issue 12's screens whose code differs from Radio28672's.
 */
@RunWith(RobolectricTestRunner.class)
public class Issue12ScreensTest {
	@Test
	public void radio28703SharesAStationWithItsAlbumBeforeItsArtist() throws Exception {
		ShoutcastServer server = new ShoutcastServer(8000, 32, 128, "Stand-in song").start();
		try {
			ScreenHost host = new ScreenHost();
			Radio28703 screen = Robolectric.buildActivity(Radio28703.class).setup().get();
			host.run();
			File saved = screen.getFileStreamPath("Radio28703_playlist.json");
			JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
			json.getJSONArray("items").getJSONObject(1).put("album", "Square Nights").put("artist", "Town Band");
			Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
			Radio28703 again = Robolectric.buildActivity(Radio28703.class).setup().get();
			host.run();
			host.selectContextItem(again, 4, 1);
			Intent sent = shadowOf(again).getNextStartedActivity();
			assertEquals("Listening to Old Town Swing (Square Nights, Town Band) http://localhost:8000/radio28703/2",
					sent.getStringExtra(Intent.EXTRA_TEXT));
		}
		finally {
			server.stop();
		}
	}
}
