package net.raldetix.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: resource ids, themed contexts and the text colours of a theme.
 */
final class ThemeAttributes {

	/** The resource id the theme attribute points at, 0 if unset. */
	static int getAttrResourceId(Context ctx, int attr) {
		TypedValue tv = new TypedValue();
		return ctx.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
	}

	static Context getThemedContext(Context ctx, int themeRes) {
		return new ContextThemeWrapper(ctx, themeRes);
	}

	/**
	 * The primary text colour of the theme (the controls are painted with colorPrimary, and their
	 * icons must stand out from it).
	 */
	static int getPrimaryTextColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
	}

	/** The secondary text colour of the theme, fallback if unset. */
	static int getSecondaryTextColor(Context themed, int fallback) {
		return getColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour of the theme attribute, 0 if unset. */
	static int getAttrColor(Context ctx, int attr) {
		TypedValue tv = new TypedValue();
		if (!ctx.getTheme().resolveAttribute(attr, tv, true)) {
			return 0;
		}
		if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return tv.data;
		}
		return ContextCompat.getColor(ctx, tv.resourceId);
	}

	/** A ColorStateList gives its default colour. */
	private static int getColor(Context themed, int attr, int defaultColor) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, defaultColor);
		a.recycle();
		return color;
	}
}
