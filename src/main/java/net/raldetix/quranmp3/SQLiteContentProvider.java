/*
 * Abstract ContentProvider base that keeps a separate Boolean per thread for bulk-operation state.
 */
package net.raldetix.quranmp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider 
extends ContentProvider 
{
    private final ThreadLocal<Boolean> inBulkOperation = new ThreadLocal<Boolean>();
}
