package net.raldetix.quranmp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the app and of its screens, for share texts and titles.
 */
final class AppLabels {

	/** The application theme from the manifest, 0 if none. */
	static int getDefaultThemeId(Context ctx) {
		return ctx.getApplicationInfo().theme;
	}

	/** The application label; themeId plays no part in it. */
	static String getLabel(Context ctx, int themeId) {
		return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
	}

	/**
	 * Label of the screen at index in R.array.activity_000_classes: the activity's declared
	 * label, or its class name when it is not declared. Any other index gives the app label.
	 */
	static String getActivityLabel(Context ctx, int index) {
		final String[] names = ctx.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < names.length) {
			final PackageManager pm = ctx.getPackageManager();
			final String pkg = ctx.getPackageName();
			try {
				return pm.getActivityInfo(new ComponentName(pkg, pkg + "." + names[index]), 0)
						.loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				return names[index];
			}
		}
		return getLabel(ctx, 0);
	}
}
