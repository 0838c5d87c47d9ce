/*
 * Tests two loaders. UrlLoadTask reads a SHOUTcast status into StreamMetadata, and StreamLoadTask
 * reads file tags through MediaMetadataRetriever into TrackInfo. Each call waits on get(), then
 * idles the main looper so the callback can store its value in the shared field result. The
 * servers bind port 0 to take a free port, and stopServer closes whichever one a test started.
 */
package quavonix.croatia.radio.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	private ShoutcastServer server;
	/**
	 * Callbacks write this field and the test reads it after the looper is idled. It is
	 * overwritten by each task, so each read belongs to the task just before it.
	 */
	private Object result;

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	private StreamMetadata status(int port) throws Exception {
		// get() only waits for the background work. The callback runs when the looper is idled on
		// the next line.
		new UrlLoadTask(metadata -> result = metadata).execute("http://localhost:" + port + "/stream").get();
		shadowOf(Looper.getMainLooper()).idle();
		return (StreamMetadata) result;
	}

	@Test
	public void liveTaskReadsTheServersStatusWithACommaTitleWhole() throws Exception {
		// The status line is comma-separated with the title last, so a title full of commas checks
		// that the title is read whole.
		server = new ShoutcastServer(0, 32, 128, "Oliver, Teo - Vino, more").start();
		try (Socket listener = new Socket("localhost", server.getPort())) {
			listener.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			// The server counts a listener before it writes "ICY 200 OK", so reading this line
			// ensures the status below sees one listener.
			assertEquals("ICY 200 OK", new BufferedReader(new InputStreamReader(listener.getInputStream())).readLine());
			StreamMetadata metadata = status(server.getPort());
			// One open stream from one loopback address gives current 1, peak 1 and unique 1.
			assertEquals(1, metadata.getCurrentListeners());
			assertEquals(1, metadata.getStatus());
			assertEquals(1, metadata.getPeakListeners());
			assertEquals(32, metadata.getMaxListeners());
			assertEquals(1, metadata.getUniqueListeners());
			assertEquals(128, metadata.getBitrate());
			assertEquals("Oliver, Teo - Vino, more", metadata.getDescription());
			server.setOnline(false);
			// Once offline, the server reports status 0 while the stream connection stays open.
			assertEquals(0, status(server.getPort()).getStatus());
		}
	}

	@Test
	public void liveTaskGivesEmptyMetadataWhenNoServerAnswers() throws Exception {
		// Without start() there is no accepting thread, so stop() just closes the freshly bound
		// port and leaves nothing answering on it. The expected result is the shared empty()
		// instance.
		ShoutcastServer gone = new ShoutcastServer(0, 1, 1, "");
		gone.stop();
		assertSame(StreamMetadata.empty(), status(gone.getPort()));
	}

	@Test
	public void fileTaskTakesTheAlbumArtistWhenTheArtistIsMissing() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Gibonni");
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mirakul");
		// Registering this exception makes loading bad.mp3 throw IllegalArgumentException; the
		// task must then give TrackInfo.empty().
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/bad.mp3"), new IllegalArgumentException());
		new StreamLoadTask(info -> result = info).execute("/music/a.mp3").get();
		shadowOf(Looper.getMainLooper()).idle();
		TrackInfo info = (TrackInfo) result;
		assertEquals("Gibonni", info.getArtist());
		assertEquals("Mirakul", info.getAlbum());
		// A year with no tag comes back as "" rather than null.
		assertEquals("", info.getYear());
		new StreamLoadTask(info2 -> result = info2).execute("/music/bad.mp3").get();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(TrackInfo.empty(), result);
	}
}
