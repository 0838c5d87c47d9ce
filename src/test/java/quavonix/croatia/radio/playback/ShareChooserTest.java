/*
 * Checks how DataModel ranks share targets, using two plain-text ACTION_SEND resolvers registered
 * with Robolectric's package manager. It also checks that a chosen target is written to the named
 * history file and read back by a new model.
 */
package quavonix.croatia.radio.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareChooserTest {
	/**
	 * The component becomes packageName/packageName.Send, so "b.chat" flattens to
	 * "b.chat/b.chat.Send".
	 */
	private static ResolveInfo target(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Send";
		return info;
	}

	@Test
	public void chosenTargetRanksFirstAndTheHistoryFileKeepsIt() {
		Context context = RuntimeEnvironment.getApplication();
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(share, target("a.mail"));
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(share, target("b.chat"));

		DataModel model = new DataModel(context, "share_history.xml");
		model.setIntent(share);
		// With no history, the target registered first, a.mail, is the default.
		assertEquals("a.mail", model.getDefaultActivity().activityInfo.packageName);

		// Index 1 is b.chat. Choosing it returns its intent and moves it to the top.
		Intent chosen = model.chooseActivity(1);
		assertEquals("b.chat/b.chat.Send", chosen.getComponent().flattenToString());
		assertEquals("b.chat", model.getDefaultActivity().activityInfo.packageName);

		// A new model, as after a restart, reads the choice back from the history file.
		DataModel reloaded = new DataModel(context, "share_history.xml");
		reloaded.setIntent(share);
		assertEquals("b.chat", reloaded.getDefaultActivity().activityInfo.packageName);
		// a.mail now sits at index 1, so making index 1 the default brings it back to the top.
		reloaded.setDefaultActivity(1);
		assertEquals("a.mail", reloaded.getDefaultActivity().activityInfo.packageName);
	}
}
