/*
 * Keeps one static object per ad network and a static rotation index. onViewAction asks
 * getNextFallbackNetwork for the next panel, marks it attached to this manager, swaps the given
 * view for the panel's layout and hands the new view to the panel. onAction restarts the rotation
 * at index 0. The static dispatch methods forward activity pause, resume and destroy to each
 * network object created so far. Because all state is static, every instance shares one rotation
 * position and one set of network objects.
 */
package quavonix.croatia.radio.playback;

import android.app.Activity;
import android.view.View;

/**
 * Manages multiple ad networks and rotates between them as
 * backup fallback.
 */
public final class FallbackAdManager implements ViewActionListener {

	// Set true to force the LeadBolt network
	private static final boolean forceLeadBolt = false;
	
	private static final boolean verboseLogging = false;

	private static int slot1Index = -1;
	private static int slot2Index = -1;
	private static int slot3Index = -1;	
	private static int slot4Index = -1;
	private static int slot5Index = -1;
	private static int slot6Index = 0;
	private static int nextSlot = -1;
	private static int slot8Index = -1;
	private static int slot9Index = -1;
	private static int slot10Index = -1;
	private static int slot11Index = -1;
	private static int slot12Index = -1;
	private static int slot13Index = -1;
	private static int slot14Index = -1;
	private static int slot15Index = -1;	
	private static int slot16Index = -1;
	private static int slot17Index = -1;
	private static int slot18Index = -1;
	private static int slot19Index = -1;
	private static int slot20Index = -1;
	private static int slot21Index = -1;
	private static int slot22Index = -1;
	private static int slot23Index = -1;	
	private static int slot24Index = -1;
	private static int slot25Index = -1;
	private static int slot26Index = -1;
	/**
	 * Position of the last rotation step; getNextFallbackNetwork adds one before each search, and
	 * onAction sets it back to 0.
	 */
	private static int fallbackIndex = 0;

	/**
	 * Each network object stays null until it is first assigned, which is why every dispatch
	 * method checks each reference before calling it.
	 */
	private static FirstAdNetwork fallbackNetwork1 = null;
	private static SecondAdNetwork fallbackNetwork2 = null;
	private static ThirdAdNetwork fallbackNetwork3 = null;
	private static FourthAdNetwork fallbackNetwork4 = null;
	private static FifthAdNetwork fallbackNetwork5 = null;
	/**
	 * Created on first selection in getNextFallbackNetwork and then reused, so later dispatch
	 * calls reach the same instance.
	 */
	private static LeadBoltAdNetwork leadBoltNetwork = null;
	private static SeventhAdNetwork fallbackNetwork7 = null;
	private static EighthAdNetwork fallbackNetwork8 = null;
	private static NinthAdNetwork fallbackNetwork9 = null;
	private static ThirteenthAdNetwork fallbackNetwork13 = null;
	private static TwelfthAdNetwork fallbackNetwork12 = null;
	private static EleventhAdNetwork fallbackNetwork11 = null;
	private static NullAdNetwork fallbackNetwork10 = null;

	private static boolean fallbackDisabled = false;

	// highest fallback index to try
	private static final int maxFallbackIndex =
			Math.max((forceLeadBolt) ? 1 : 0, 7);

	/**
	 * Forwards the activity's pause to every network object created so far in a fixed order:
	 * networks 1 to 5, LeadBolt, then 7 to 13.
	 */
	static void dispatchPause(Activity activity) {
		if (fallbackNetwork1 != null)
			fallbackNetwork1.onPause(activity);
		if (fallbackNetwork2 != null)
			fallbackNetwork2.onPause(activity);
		if (fallbackNetwork3 != null)
			fallbackNetwork3.onPause(activity);
		if (fallbackNetwork4 != null)
			fallbackNetwork4.onPause(activity);
		if (fallbackNetwork5 != null)
			fallbackNetwork5.onPause(activity);
		if (leadBoltNetwork != null)
			leadBoltNetwork.onPause(activity);
		if (fallbackNetwork7 != null)
			fallbackNetwork7.onPause(activity);
		if (fallbackNetwork8 != null)
			fallbackNetwork8.onPause(activity);
		if (fallbackNetwork9 != null)
			fallbackNetwork9.onPause(activity);
		if (fallbackNetwork10 != null)
			fallbackNetwork10.onPause(activity);
		if (fallbackNetwork11 != null)
			fallbackNetwork11.onPause(activity);
		if (fallbackNetwork12 != null)
			fallbackNetwork12.onPause(activity);
		if (fallbackNetwork13 != null)
			fallbackNetwork13.onPause(activity);
	}

	static void inspectNetworks() {
		if (fallbackNetwork1 != null) {FirstAdNetwork fallbackNetwork1a = fallbackNetwork1;
		}
		if (fallbackNetwork2 != null) {SecondAdNetwork fallbackNetwork2a = fallbackNetwork2;
		}
		if (fallbackNetwork3 != null) {ThirdAdNetwork fallbackNetwork3a = fallbackNetwork3;
		}
		if (fallbackNetwork4 != null) {FourthAdNetwork fallbackNetwork4a = fallbackNetwork4;
		}
		if (fallbackNetwork5 != null) {FifthAdNetwork fallbackNetwork5a = fallbackNetwork5;
		}
		if (leadBoltNetwork != null) {LeadBoltAdNetwork leadBoltNetworka = leadBoltNetwork;
		}
		if (fallbackNetwork7 != null) {SeventhAdNetwork fallbackNetwork7a = fallbackNetwork7;
		}
		if (fallbackNetwork8 != null) {EighthAdNetwork fallbackNetwork8a = fallbackNetwork8;
		}
		if (fallbackNetwork9 != null) {NinthAdNetwork fallbackNetwork9a = fallbackNetwork9;
		}
		if (fallbackNetwork10 != null) {NullAdNetwork fallbackNetwork10a = fallbackNetwork10;
		}
		if (fallbackNetwork11 != null) {EleventhAdNetwork fallbackNetwork11a = fallbackNetwork11;
		}
		if (fallbackNetwork12 != null) {TwelfthAdNetwork fallbackNetwork12a = fallbackNetwork12;
		}
		if (fallbackNetwork13 != null) { ThirteenthAdNetwork fallbackNetwork13a = fallbackNetwork13;
		}
	}

	/**
	 * Forwards resume in the same order as dispatchPause.
	 */
	static void dispatchResume(Activity activity) {
		if (fallbackNetwork1 != null)
			fallbackNetwork1.onResume(activity);
		if (fallbackNetwork2 != null)
			fallbackNetwork2.onResume(activity);
		if (fallbackNetwork3 != null)
			fallbackNetwork3.onResume(activity);
		if (fallbackNetwork4 != null)
			fallbackNetwork4.onResume(activity);
		if (fallbackNetwork5 != null)
			fallbackNetwork5.onResume(activity);
		if (leadBoltNetwork != null)
			leadBoltNetwork.onResume(activity);
		if (fallbackNetwork7 != null)
			fallbackNetwork7.onResume(activity);
		if (fallbackNetwork8 != null)
			fallbackNetwork8.onResume(activity);
		if (fallbackNetwork9 != null)
			fallbackNetwork9.onResume(activity);
		if (fallbackNetwork10 != null)
			fallbackNetwork10.onResume(activity);
		if (fallbackNetwork11 != null)
			fallbackNetwork11.onResume(activity);
		if (fallbackNetwork12 != null)
			fallbackNetwork12.onResume(activity);
		if (fallbackNetwork13 != null)
			fallbackNetwork13.onResume(activity);
	}

	static void noOp() {
	}

	/**
	 * Forwards destroy the same way but leaves the static references set, so later dispatch calls
	 * reach the same destroyed objects.
	 */
	static void dispatchDestroy(Activity activity) {
		if (fallbackNetwork1 != null)
			fallbackNetwork1.onDestroy(activity);
		if (fallbackNetwork2 != null)
			fallbackNetwork2.onDestroy(activity);
		if (fallbackNetwork3 != null)
			fallbackNetwork3.onDestroy(activity);
		if (fallbackNetwork4 != null)
			fallbackNetwork4.onDestroy(activity);
		if (fallbackNetwork5 != null)
			fallbackNetwork5.onDestroy(activity);
		if (leadBoltNetwork != null)
			leadBoltNetwork.onDestroy(activity);
		if (fallbackNetwork7 != null)
			fallbackNetwork7.onDestroy(activity);
		if (fallbackNetwork8 != null)
			fallbackNetwork8.onDestroy(activity);
		if (fallbackNetwork9 != null)
			fallbackNetwork9.onDestroy(activity);
		if (fallbackNetwork10 != null)
			fallbackNetwork10.onDestroy(activity);
		if (fallbackNetwork11 != null)
			fallbackNetwork11.onDestroy(activity);
		if (fallbackNetwork12 != null)
			fallbackNetwork12.onDestroy(activity);
		if (fallbackNetwork13 != null)
			fallbackNetwork13.onDestroy(activity);
	}

	/**
	 * After the reset, the next getNextFallbackNetwork call searches from index 1 again.
	 */
	@Override
	public void onAction() {
		String message = "resetting mCurrentFallbackIndex from " +
		fallbackIndex + " to 0";
		fallbackIndex = 0;
	}

	/**
	 * Every call with a non-null root advances the rotation by one, even when no network is
	 * chosen.
	 */
	@Override
	public void onViewAction(View rootView) {
		if (rootView != null) {
			SlideInPanel fallbackNetwork = getNextFallbackNetwork(rootView);

			if (fallbackNetwork != null) {
				// Host and attached are set before the swap, so the panel counts as attached even
				// if no replacement view comes back.
				fallbackNetwork.host = this;
				fallbackNetwork.attached = true;
			}

			if (fallbackNetwork != null) {
				// replace new root view as view host

				View replacementRootView = ViewReplacer.replaceView(rootView,
						fallbackNetwork.getLayoutResId());

				// onViewInflated only ever gets a non-null view.
				if (replacementRootView != null) {
					fallbackNetwork.onViewInflated(replacementRootView);
				}
			}
		}
	}

	/**
	 * Advances fallbackIndex by one and searches from the new value up to maxFallbackIndex,
	 * returning the first network chosen or null.
	 */
	private SlideInPanel getNextFallbackNetwork(View parentView) {
		SlideInPanel fallbackNetwork = null;
		int i = fallbackIndex + 1;

		String message = "getNextFallbackNetwork starting from: " + i;

		// The index is stored before the loop, so the next call starts one further on whether or
		// not anything matched. Starting from 0, the search begins at 1 and stores 1. After seven
		// calls the stored value is 7, and the eighth call starts at 8. That is past
		// maxFallbackIndex, which is 7 either way because Math.max(1, 7) and Math.max(0, 7) are
		// both 7. The loop body then does not run until onAction resets the index.
		fallbackIndex = i;

		// The only branch needs forceLeadBolt to be true; with it false the condition
		// short-circuits for every i, so no network is chosen and null is returned.
		for (; i <= maxFallbackIndex; i++) {

			// forcing LeadBolt slot by configuration
			if ((forceLeadBolt) && (i == -1)) {
				if (leadBoltNetwork == null)
					leadBoltNetwork = new LeadBoltAdNetwork();

				fallbackNetwork = leadBoltNetwork;

				String choice = "chose LeadBolt, index: " + i;
				// Stops at the first match; fallbackIndex keeps the starting index, not the index
				// where the match was found.
				break;
			}
		}

		return fallbackNetwork;
	}
}
