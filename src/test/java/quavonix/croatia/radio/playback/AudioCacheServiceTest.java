/*
 * Serves a fixed byte array from a local HTTP server and asks AudioCacheService to download it.
 * The test then runs, by hand, the FileDownloader intent the cache started. It checks that the
 * cache marks the URI downloaded and locked and that the cached file holds exactly those bytes.
 */
package quavonix.croatia.radio.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	@Test
	public void aDownloadOfAServedFileEndsCached() throws Exception {
		final byte[] audio = "ID3 not really audio".getBytes("UTF-8");
		// Port 0 lets the system pick a free port, which is read back from getAddress when the URI
		// is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/song.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// The declared length matches the body exactly, and closing the body stream ends the
			// exchange.
			exchange.sendResponseHeaders(200, audio.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(audio);
			}
		});
		server.start();
		try {
			String uri = "http://localhost:" + server.getAddress().getPort() + "/song.mp3";
			AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
			assertTrue(cache.download(uri, false, false));
			// Robolectric only records the started service, so the test takes that intent and
			// calls onHandleIntent itself. It then idles the main looper so any work posted there
			// runs before the state is read.
			Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			Robolectric.buildIntentService(FileDownloader.class, download).create().get().onHandleIntent(download);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(CacheState.DOWNLOADED, cache.getItemState(uri));
			assertTrue(cache.isLocked(uri));
			File file = new File(cache.getCachedPath(uri));
			assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
			file.delete();
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
