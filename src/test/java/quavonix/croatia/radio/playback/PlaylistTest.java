/*
 * Unit checks of a Playlist built through PlaylistExpander cover several areas. They test
 * navigation under repeat and shuffle, matching and lookup, and how track types set item flags.
 * They also cover saving and loading through PlaylistStore, parceling an AudioItem, and
 * TimeFormatter output. Most tests use the playlist helper, so their lists share the folder
 * "Radio/folder" and have predictable URIs and titles.
 */
package quavonix.croatia.radio.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist playlist(String... types) {
		String[] files = new String[types.length];
		String[] titles = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			files[i] = "http://localhost/" + i;
			titles[i] = "Station " + i;
		}
		return new PlaylistExpander("Radio/folder", null).addTracks(files, titles, new String[] { "first" }, types).build();
	}

	@Test
	public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
		Playlist playlist = playlist("URI", "URI", "URI");
		// The first manual advance lands on index 0. With repeat OFF, advancing from the last
		// index 2 stays at 2 and previous from 0 stays at 0, while ALL_TRACKS wraps both ways.
		playlist.advance(AdvanceMode.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		playlist.advance(AdvanceMode.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		playlist.advance(AdvanceMode.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setRepeatMode(RepeatMode.OFF);
		playlist.setCurrentIndex(0);
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleMovesToAnotherTrackAndPreviousGoesBack() {
		Playlist playlist = playlist("URI", "URI", "URI", "URI");
		playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
		playlist.setCurrentIndex(1);
		// Over 20 rounds, each shuffled advance must reach a different valid index, and previous
		// must return to the index it left, so shuffle keeps its own history. The final advance of
		// each round moves on for the next round.
		for (int i = 0; i < 20; i++) {
			int before = playlist.getCurrentIndex();
			playlist.advance(AdvanceMode.MANUAL);
			assertNotEquals(before, playlist.getCurrentIndex());
			assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
			playlist.previous();
			assertEquals(before, playlist.getCurrentIndex());
			playlist.advance(AdvanceMode.MANUAL);
		}
	}

	@Test
	public void matchesByIdAndFindsItemsByItemAndUri() {
		Playlist playlist = playlist("URI", "STREAM");
		Playlist copy = playlist("URI");
		// matches holds for two lists from the same folder even though their sizes differ, while
		// sameAs needs the very same list. A null list and a list from another folder do not
		// match.
		assertTrue(playlist.matches(copy));
		assertFalse(playlist.sameAs(copy));
		assertTrue(playlist.sameAs(playlist));
		assertFalse(playlist.matches(null));
		assertFalse(playlist.matches(new PlaylistExpander("Radio/other", null).build()));
		// indexOf finds an item from the other list by its track, and also finds a URI string
		// directly. An empty item gives -1, getItem past the end gives null, and isSameTrack
		// treats that null as a different track.
		assertEquals(0, playlist.indexOf(copy.getItem(0)));
		assertEquals(1, playlist.indexOf("http://localhost/1"));
		assertEquals(-1, playlist.indexOf(AudioItem.empty()));
		assertNull(playlist.getItem(2));
		assertTrue(AudioItem.isSameTrack(playlist.getItem(0), copy.getItem(0)));
		assertFalse(AudioItem.isSameTrack(playlist.getItem(2), copy.getItem(0)));
	}

	@Test
	public void trackTypesDecideLiveAssetAndCache() {
		Playlist playlist = playlist("STREAM", "ASSET", "URI");
		assertTrue(playlist.getItem(0).getSource().isLive());
		assertTrue(playlist.getItem(0).hasName());
		assertFalse(playlist.getItem(0).isDownloadable());
		assertTrue(playlist.getItem(1).isAsset());
		assertFalse(playlist.getItem(1).isDownloadable());
		assertTrue(playlist.getItem(2).isDownloadable());
		// An unknown type string, or a title array shorter than the file array, makes build return
		// null.
		assertNull(playlist("URI", "RADIO"));
		assertNull(new PlaylistExpander("Radio/folder", null).addTracks(new String[] { "a" }, new String[0], new String[0], new String[0]).build());
	}

	@Test
	public void cancelledExpanderBuildsNothing() {
		PlaylistExpander expander = new PlaylistExpander("Radio/folder", null);
		expander.cancel();
		assertNull(expander.build());
		assertTrue(expander.isCancelled());
	}

	@Test
	public void savedPlaylistLoadsBackEqual() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist = playlist("STREAM", "URI");
		playlist.setCurrentIndex(1);
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		playlist.setPlayerState(PlayerState.Paused);
		// Index, repeat mode and player state are saved along with the tracks. The reloaded list
		// must restore each of them, together with the folder, titles, descriptions and live flag,
		// and loading also sets a positive timestamp.
		new PlaylistStore(playlist).save(context, "test_playlist.json");
		PlaylistStore store = new PlaylistStore();
		store.load(context, "test_playlist.json");
		Playlist loaded = store.getPlaylist(context);
		assertFalse(store.isFailed());
		assertTrue(store.timestamp > 0);
		assertTrue(loaded.matches(playlist));
		assertEquals("Radio/folder", loaded.getFolder());
		assertEquals(2, loaded.size());
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
		assertEquals(PlayerState.Paused, loaded.getPlayerState());
		assertEquals("Station 0", loaded.getItem(0).getTitle());
		assertEquals("first", loaded.getItem(0).getDescription());
		assertTrue(loaded.getItem(0).getSource().isLive());
	}

	@Test
	public void missingAndBrokenFilesFailToLoad() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		PlaylistStore store = new PlaylistStore();
		// A missing file surfaces as FileNotFoundException. A truncated JSON body must fail with
		// some other IOException, so the FileNotFoundException catch comes first and turns that
		// case into a failure.
		try {
			store.load(context, "absent.json");
			throw new AssertionError("loaded a missing file");
		}
		catch (FileNotFoundException expected) {
			assertTrue(store.isFailed());
		}
		context.openFileOutput("broken.json", Context.MODE_PRIVATE).write("{\"items\":".getBytes("UTF-8"));
		store = new PlaylistStore();
		try {
			store.load(context, "broken.json");
			throw new AssertionError("loaded a broken file");
		}
		catch (FileNotFoundException unexpected) {
			throw new AssertionError(unexpected);
		}
		catch (IOException expected) {
			assertTrue(store.isFailed());
		}
	}

	@Test
	public void itemSurvivesAParcel() {
		AudioItem item = playlist("STREAM").getItem(0);
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		parcel.setDataPosition(0);
		AudioItem read = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertNotNull(read);
		assertTrue(read.isSameAs(item));
		assertEquals(item.getTitle(), read.getTitle());
		assertEquals("first", read.getDescription());
		assertTrue(read.getSource().isLive());
		parcel.recycle();
	}

	@Test
	public void timeIsMinutesAndSecondsThenHours() {
		// A negative time shows as "0:00", and 65999 ms truncates to 65 s, shown as "1:05".
		// 3661000 ms is 3661 s, that is one hour, one minute and one second, so hours appear as in
		// "1:01:01".
		assertEquals("0:00", TimeFormatter.format(-5));
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("1:01:01", TimeFormatter.format(3661000));
	}
}
