/*
 * Opens Radio28672 through ScreenHost while a local SHOUTcast server runs on port 8000 with a
 * bitrate of 128 and a song title. The tests check the screen's list, its saved playlist file, its
 * playback buttons, refresh, share, track info and menu items. host.run follows each step, so
 * services the screen started, background tasks and posted work have finished before assertions.
 */
package quavonix.croatia.radio.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import shoutcast.ShoutcastServer;

/**
 * Each job of the first screen, from its start, against the SHOUTcast stand-in its stations name.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio28672Test {
	private ShoutcastServer server;
	private ScreenHost host;
	private Radio28672 screen;

	@Before
	public void open() throws Exception {
		server = new ShoutcastServer(8000, 32, 128, "Stand-in song").start();
		host = new ScreenHost();
		screen = Robolectric.buildActivity(Radio28672.class).setup().get();
		host.run();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Returns "" for a view that is not visible, so an empty expectation covers both a hidden view
	 * and an empty one.
	 */
	private String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
	}

	@Test
	public void openingExpandsTheArraysSavesThemAndLoadsThemNextTime() throws Exception {
		assertEquals(3, screen.getListAdapter().getCount());
		assertEquals("Zagreb Jazz", ((AudioItem) screen.getListAdapter().getItem(1)).getTitle());
		File saved = screen.getFileStreamPath("Radio28672_playlist.json");
		// The saved file is edited on disk. A second screen showing "Saved Jazz" proves that later
		// openings load this file instead of expanding the resource arrays again.
		Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), "UTF-8").replace("Zagreb Jazz", "Saved Jazz").getBytes("UTF-8"));
		Radio28672 again = Robolectric.buildActivity(Radio28672.class).setup().get();
		host.run();
		assertEquals("Saved Jazz", ((AudioItem) again.getListAdapter().getItem(1)).getTitle());
	}

	@Test
	public void buttonsPauseResumeMoveAndStop() throws Exception {
		// Pause takes effect at once because the screen is already playing after opening. Next and
		// previous then move from "Adriatic Pop" at row 0 to "Zagreb Jazz" at row 1 and back.
		host.click(screen, R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		host.click(screen, R.id.play);
		assertTrue(host.audioService.isPlaying());
		host.click(screen, R.id.next);
		assertEquals("Zagreb Jazz", host.audioService.getCurrentItem().getTitle());
		host.click(screen, R.id.prev);
		assertEquals("Adriatic Pop", host.audioService.getCurrentItem().getTitle());
		host.click(screen, R.id.stop);
		assertTrue(host.audioService.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void refreshExpandsTheStationsAgain() throws Exception {
		Playlist before = screen.playlist;
		host.selectOption(screen, R.id.refresh);
		assertNotSame(before, screen.playlist);
		assertEquals(3, screen.getListAdapter().getCount());
		assertEquals(PlaylistStatus.SAVED, Radio28672_PlaylistManager.getStoredStatus(screen));
	}

	@Test
	public void shareSendsTheStationsNowPlayingText() throws Exception {
		// Context group 4 on row 0 must start an ACTION_SEND carrying the row's title and stream
		// URI.
		host.selectContextItem(screen, 4, 0);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Adriatic Pop http://localhost:8000/radio28672/1", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheServersStatusAndNoStatusWhenItIsDown() throws Exception {
		// Group 6 on row 0 opens a dialog whose title ends with the server's song title and whose
		// status reports the stream online at the server's 128 kbps.
		host.selectContextItem(screen, 6, 0);
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(text(info, R.id.title_text).endsWith("Stand-in song"));
		assertTrue(text(info, R.id.shoutcast_text).contains("Stream online"));
		assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
		assertEquals("Pop music from the coast, day and night.", text(info, R.id.description_text));
		// Robolectric prepares a managed dialog only when it creates it.
		screen.removeDialog(2);
		// With the server down, row 1 shows only its plain title and no status text.
		server.stop();
		host.selectContextItem(screen, 6, 1);
		info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Zagreb Jazz", text(info, R.id.title_text));
		assertEquals("", text(info, R.id.shoutcast_text));
	}

	@Test
	public void aboutOpensAndGoToCurrentTrackSaysThereIsNone() throws Exception {
		host.selectOption(screen, R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("About Croatia Radio", shadowOf(about).getTitle().toString());
		host.selectOption(screen, R.id.goto_current_track);
		assertEquals("No current station", ShadowToast.getTextOfLatestToast());
	}
}
