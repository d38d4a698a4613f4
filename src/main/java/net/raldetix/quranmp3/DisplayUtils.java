package net.raldetix.quranmp3;

import android.content.Context;

/**
 * The column width for ColumnGridLayoutManager, from the column_width dimen; 0 means not
 * specified.
 */
final class DisplayUtils {

	static int getColumnWidth(Context c) {
		return c.getResources().getDimensionPixelSize(R.dimen.column_width);
	}

	static boolean isColumnWidthSpecified(Context c) {
		return getColumnWidth(c) > 0;
	}
}
