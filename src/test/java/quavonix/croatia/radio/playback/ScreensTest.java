/*
 * Runs both tests once for each launcher activity found in the manifest, and starts a SHOUTcast
 * server on port 8000 before each test and stops it after. screens() finds the screen names by
 * matching the manifest text. Each test turns its name into a class in this package, builds it
 * with Robolectric and reads that screen's string arrays, whose resource names begin with the same
 * name.
 */
package quavonix.croatia.radio.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shoutcast.ShoutcastServer;

/**
 * Every launcher screen of the manifest, from its start: its stations load from its arrays, a
 * tapped row plays with its title shown and pause in place of play, and the shuffle and repeat boxes
 * go round their modes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
	private final String name;
	private ShoutcastServer server;

	public ScreensTest(String name) {
		this.name = name;
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() throws Exception {
		List<Object[]> screens = new ArrayList<Object[]>();
		// Group 1 is a dotted android:name whose element reaches its '>' with no '<' in between,
		// and whose first child is an intent-filter that opens with the MAIN action. So
		// android:name=".Radio28672" gives Radio28672, while a name written with its full package
		// is skipped.
		Matcher launcher = Pattern.compile("android:name=\"\\.(\\w+)\"[^<]*>\\s*<intent-filter>\\s*<action android:name=\"android.intent.action.MAIN\"")
				.matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8"));
		// Each match becomes one parameter array, and the runner's "{0}" label shows it as the
		// test's name.
		while (launcher.find()) {
			screens.add(new Object[] { launcher.group(1) });
		}
		return screens;
	}

	@Before
	public void startServer() throws Exception {
		// The port is fixed and bound in the constructor, so if another process holds 8000 the
		// constructor throws before any test runs.
		server = new ShoutcastServer(8000, 32, 128, "Stand-in song").start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void stationsLoadAndATappedRowPlays() throws Exception {
		ScreenHost host = new ScreenHost();
		// The cast requires every launcher screen to be a ListActivity.
		ListActivity screen = (ListActivity) Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class)).setup().get();
		host.run();
		// The resource id is read by reflection from the static R.array field NAME_track_files; a
		// screen without such an array fails with NoSuchFieldException.
		String[] files = screen.getResources().getStringArray(R.array.class.getField(name + "_track_files").getInt(null));
		String[] titles = screen.getResources().getStringArray(R.array.class.getField(name + "_track_titles").getInt(null));
		assertEquals(files.length, screen.getListAdapter().getCount());
		// This clicks position 1, the second row, so the screen needs at least two stations for
		// files[1] and titles[1] to exist.
		screen.getListView().performItemClick(null, 1, 1);
		host.run();
		assertTrue(host.audioService.isPlaying());
		assertEquals(files[1], host.audioService.getCurrentItem().getUri());
		// Only the start of the text is compared, so text after the station's title does not fail
		// the check.
		assertTrue(((TextView) screen.findViewById(R.id.track_title)).getText().toString().startsWith(titles[1]));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatBoxesGoRoundTheirModes() throws Exception {
		ScreenHost host = new ScreenHost();
		Activity screen = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class)).setup().get();
		host.run();
		// This reads the screen's mode preferences from the named file in private mode (0).
		SharedPreferences modes = screen.getSharedPreferences("quavonix.croatia.radio.ws.AudioActivity", 0);
		// The expected order needs a fresh start: two clicks on the shuffle box must end on
		// SEQUENTIAL, and three clicks on the repeat box must end on OFF.
		for (String mode : new String[] { "SHUFFLE", "SEQUENTIAL" }) {
			host.click(screen, R.id.indicator_shuffle_box);
			assertEquals(mode, modes.getString("PLAYLIST_MODE", null));
		}
		for (String mode : new String[] { "ONE_TRACK", "ALL_TRACKS", "OFF" }) {
			host.click(screen, R.id.indicator_repeat_box);
			assertEquals(mode, modes.getString("REPEAT_MODE", null));
		}
	}
}
