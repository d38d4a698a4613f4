package net.raldetix.quranmp3;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: ads are not part of the app. Nothing is loaded and the
 * contentAdLayout stays empty; runAfterInterstitial shows no interstitial and runs its action at
 * once.
 */
final class AdManager {

	private AdManager() {
	}

	/** Would fill adLayout with a content ad; does nothing. */
	static void load(Context ctx, LinearLayout adLayout) {
	}

	/** Would resume ads when the screen restarts; does nothing. */
	static void resume() {
	}

	/** Runs action at once, as if the interstitial had been closed. */
	static void runAfterInterstitial(Activity a, Runnable action) {
		action.run();
	}

	/** Would release the screen's ads; does nothing. */
	static void onActivityStopped(Activity a) {
	}
}
