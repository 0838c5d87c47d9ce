package quavonix.croatia.radio.playback;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * What the device does for a screen under Robolectric: it binds the screen to running AudioService
 * and AudioCacheService instances, runs the services the screen starts, gives the MediaPlayer the
 * stations' streams, and runs background tasks at once.
 */
final class ScreenHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
	final AudioService audioService;

	ScreenHost() throws Exception {
		// Binding the cache service's component hands back this one running instance, so screens
		// and AudioService share the cache the tests hold.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				new ServiceBinder<AudioCacheService>(cacheService));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		// Screens that bind AudioService get this instance's binder, which is the one the tests
		// inspect.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(null));
		// Background work runs inline on the calling thread at execute(); results then reach the
		// main looper, which run() idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every URI in any *_track_files array gets 600000 ms of media with no prepare delay; an
		// unregistered source makes ShadowMediaPlayer throw.
		for (Field field : R.array.class.getFields()) {
			if (field.getName().endsWith("_track_files")) {
				for (String uri : app.getResources().getStringArray(field.getInt(null))) {
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(600000, 0));
				}
			}
		}
	}

	/**
	 * Runs the main looper and every service started meanwhile, until nothing is left to do.
	 */
	void run() throws Exception {
		// startId also counts skipped intents, so ids rise but need not be consecutive; the loop
		// ends only when idling leaves no started service.
		for (int startId = 1; ; startId++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) return;
			// Robolectric lists bound services as started too; a bind with no action starts nothing.
			if (intent.getAction() == null) continue;
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			if (service == AudioService.class) {
				audioService.onStartCommand(intent, 0, startId);
			}
			else if (service == AudioCacheService.class) {
				cacheService.onStartCommand(intent, 0, startId);
			}
			else if (IntentService.class.isAssignableFrom(service)) {
				// Any other IntentService is built fresh and handled on this thread. The class
				// must declare onHandleIntent itself, because getDeclaredMethod does not find
				// inherited methods. Other started services are dropped.
				IntentService created = (IntentService) Robolectric.buildService(service.asSubclass(IntentService.class)).create().get();
				Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(created, intent);
			}
		}
	}

	/**
	 * Selects an item of the screen's options menu, as built by the screen.
	 */
	void selectOption(SherlockListActivity screen, int id) throws Exception {
		// A fresh menu each call, filled by the screen, so findItem sees only the screen's own
		// items; an id it never adds passes null on.
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(id));
		run();
	}

	/**
	 * Selects an item of a list row's context menu: group is what the item does, position the row.
	 */
	void selectContextItem(Activity screen, int group, int position) throws Exception {
		// The row goes in as the item id, and the group selects the action.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		run();
	}

	void click(Activity screen, int id) throws Exception {
		// A screen with no view of this id throws NullPointerException here.
		screen.findViewById(id).performClick();
		run();
	}
}
