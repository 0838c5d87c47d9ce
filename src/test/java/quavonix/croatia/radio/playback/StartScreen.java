/*
 * Builds one screen, named by the "screen" system property or else the first launcher in the
 * manifest, while a SHOUTcast server runs on port 8000. It prints the title, the rows, the track
 * title, the button states and the time, then draws the decor view into a PNG. Native graphics
 * mode makes the drawing produce real pixels.
 */
package quavonix.croatia.radio.playback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shoutcast.ShoutcastServer;

/**
 * The start: runs one screen as the device would, with the SHOUTcast stand-in on localhost:8000 that
 * the stations point at. mvn -B -q test -Dtest=StartScreen -Dscreen=Radio28672 (the first launcher
 * of the manifest when no screen is named) prints what the screen shows and writes
 * target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	@Test
	public void start() throws Exception {
		String name = System.getProperty("screen");
		if ((name == null) || name.isEmpty()) {
			Matcher launcher = Pattern.compile("android:name=\"\\.(\\w+)\"[^<]*>\\s*<intent-filter>\\s*<action android:name=\"android.intent.action.MAIN\"")
					.matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8"));
			// The result of find() is not checked, so a manifest with no launcher match makes
			// group(1) throw IllegalStateException.
			launcher.find();
			name = launcher.group(1);
		}
		ShoutcastServer server = new ShoutcastServer(8000, 32, 128, "Stand-in song").start();
		// The finally block releases port 8000 even when building, printing or drawing throws.
		try {
			ScreenHost host = new ScreenHost();
			Activity screen = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class)).setup().get();
			host.run();
			System.out.println("Screen " + name + ": " + screen.getTitle());
			// The loop condition guards against a null adapter. Each row must be an AudioItem for
			// the cast to hold.
			ListAdapter rows = ((android.app.ListActivity) screen).getListAdapter();
			for (int i = 0; (rows != null) && (i < rows.getCount()); i++) {
				System.out.println("  row " + i + ": " + ((AudioItem) rows.getItem(i)).getTitle());
			}
			System.out.println("  track title: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
			System.out.println("  play button " + visibility(screen, R.id.play) + ", pause button " + visibility(screen, R.id.pause)
					+ ", time " + ((TextView) screen.findViewById(R.id.time_current)).getText());
			View decor = screen.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size. createBitmap throws if either side
			// is zero.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target/screens/" + name + ".png");
			// This creates target/screens when it is missing. A picture that is already there is
			// overwritten.
			png.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality argument has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  picture: " + png);
		}
		finally {
			server.stop();
		}
	}

	/**
	 * Only VISIBLE prints as "shown"; both INVISIBLE and GONE print as "hidden".
	 */
	private static String visibility(Activity screen, int id) {
		return (screen.findViewById(id).getVisibility() == View.VISIBLE) ? "shown" : "hidden";
	}
}
