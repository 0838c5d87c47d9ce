/*
 * Tests UiHelper.handleOptionsItem with an ActionBarSherlock menu inflated from
 * default_options_menu. The menu sits on a bare activity whose dialog 0 is the about dialog.
 */
package quavonix.croatia.radio.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UiHelperTest {
	/** Builds dialog 0 as every screen does. */
	public static class AboutScreen extends Activity {
		@Override
		protected Dialog onCreateDialog(int id) {
			// Any other id gives null, so the about dialog can only be built through id 0.
			return id == 0 ? AboutDialogs.create2(this) : null;
		}
	}

	@Test
	public void aboutItemOpensTheAboutDialogAndOtherItemsAreLeftUnhandled() {
		Activity activity = Robolectric.buildActivity(AboutScreen.class).setup().get();
		Menu menu = new MenuBuilder(activity);
		new MenuInflater(activity).inflate(R.menu.default_options_menu, menu);

		// An added home item must be reported as unhandled, and no dialog may appear.
		assertFalse(UiHelper.handleOptionsItem(activity, menu.add(0, android.R.id.home, 0, "Home")));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The about item must be handled and leave a showing AlertDialog whose title and version
		// text come from the about layout.
		assertTrue(UiHelper.handleOptionsItem(activity, menu.findItem(R.id.about)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("About Croatia Radio", shadowOf(dialog).getTitle().toString());
		assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.app_version)).getText().toString());
	}
}
