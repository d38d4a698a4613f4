/*
 * A grid layout manager that picks the span count from the RecyclerView's width and a configured
 * column width, falling back to the count given at construction. When the view has no width yet,
 * the calculation waits for a global layout pass, applies once, and removes its listener. The view
 * is held weakly and only while attached.
 */
package net.raldetix.quranmp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak, so the manager does not keep a detached view alive; reset to an empty reference on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
        new WeakReference<RecyclerView>(null);
    /**
     * The default count that every calculation starts from, which may differ from the count
     * currently applied by the superclass.
     */
    protected int spanCount;

    protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean); older versions
            // use the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Applies the count to whatever layout manager the view holds when layout completes.
            final GridLayoutManager glm =
                (GridLayoutManager) recyclerView.getLayoutManager();
            glm.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }


    /**
     * Returns the default when there is no attached view, when no column width is configured, or
     * when the width is still 0; in that last case a listener applies the real count after layout.
     */
    protected final int computeSpanCount(final int defaultSpanCount)
    {
        RecyclerView rv = recyclerViewRef.get();

        if (rv == null) {

        } else if (rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanLayoutListener(rv));
        } else {

            final Context context = rv.getContext();

            if (DisplayUtils.isColumnWidthSpecified(context)) {
                final int RV_WIDTH = rv.getWidth();

                // desired width of a single column
                final int targetColumnWidth = DisplayUtils.getColumnWidth(context) / defaultSpanCount;

                int bestSpanCount = defaultSpanCount;
                int spanCount;
                int minDistance = Integer.MAX_VALUE;
                int distance;
                int prevDistance = Integer.MAX_VALUE;
                // Tries the counts from the default up to the default plus 8; since it only adds
                // columns, it never returns fewer than the default.
                boolean diverged = false;
                // try up to 9 span counts, stop once the distance starts growing
                for (int i = 0; i < 9 && ! diverged; i++) {
                    spanCount = defaultSpanCount + i;
                    distance = Math.abs((RV_WIDTH / spanCount) - targetColumnWidth);
                    if (distance < minDistance) {
                        bestSpanCount = spanCount;
                        minDistance = distance;
                    } else if (distance > prevDistance) {
                        diverged = true;
                    }
                    prevDistance = distance;
                }

                return bestSpanCount;
            } else {
                return defaultSpanCount;
            }
        }
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        // Computing from the stored default on every attach stops counts from compounding across
        // reattachments.
        recyclerViewRef = new WeakReference<RecyclerView>(view);

        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only the first count, the constructor's, is kept: every computation starts from it, so
        // a computed count never becomes the next default.
        if (this.spanCount == 0) {
            this.spanCount = spanCount;
        }
    }
}
