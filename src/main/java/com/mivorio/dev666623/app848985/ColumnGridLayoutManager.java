/*
 * A GridLayoutManager that derives its span count from a base column count and the RecyclerView's
 * width. Attaching to a window stores a weak reference to the view and applies computeSpanCount.
 * If the view has no width yet, a GridLayoutListener waits for the next global layout, removes
 * itself and recomputes. setSpanCount records the caller's value in columnCount as the base, while
 * applySpanCount sets computed spans on the superclass without touching that base.
 */
package com.mivorio.dev666623.app848985;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    // We set the column count, which we need to know in onAttachedToWindow().
    protected int columnCount;
    // Held weakly; cleared when the layout manager is detached from the window.
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    // Compute span count based on column width
    protected final int computeSpanCount(int columnCount) {
        // Returns the columnCount argument unchanged when no view is attached, when the view has
        // no width yet, or when flexible columns are off.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            // A zero width means the view has not been laid out yet, so the listener recomputes
            // once it has been.
            if (recyclerView.getWidth() == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GridLayoutListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (ThemeUtils.useFlexibleColumns(context)) {
                    // Tries at most nine span counts, from columnCount up to columnCount + 8,
                    // keeping the one whose span width is nearest baseWidth / columnCount and
                    // stopping once the difference grows. Example: a width of 1080, a base width
                    // of 600 and a columnCount of 2 give a target of 300; 2, 3 and 4 spans differ
                    // by 240, 60 and 30, and 5 spans differ by 84, which is larger, so 4 is
                    // chosen.
                    int maxSpanCount = columnCount + 9;

                    int desiredSpanWidth = recyclerView.getWidth();
                    int desiredColumnWidth = ThemeUtils.getBaseWidth(context) / columnCount;
                    int bestDiff = Integer.MAX_VALUE;
                    int bestSpanCount = columnCount;
                    int previousDiff = Integer.MAX_VALUE;
                    for (int spans = columnCount; spans < maxSpanCount; spans++) {
                        // Integer division, so span widths are rounded down.
                        int currentDiff = Math.abs((desiredSpanWidth / (spans)) - desiredColumnWidth);
                        if (currentDiff < bestDiff) {
                            bestDiff = currentDiff;
                            bestSpanCount = spans;
                        } else if (currentDiff > previousDiff) {
                            // The values are decreasing and now increasing again, we have the minimum.
                            break;
                        }
                        previousDiff = currentDiff;
                    }

                    // This assigns the parameter, which shadows the field, so the base count in
                    // the field stays as it was set.
                    columnCount = bestSpanCount;
                } else {
                    recyclerView.getWidth();
                }
            }
        }
        return columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // applySpanCount is used instead of setSpanCount so the computed count does not replace
        // the base in columnCount.
        applySpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, later computeSpanCount calls return the base count
        // unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps columnCount in step with span counts set by callers, so each recompute starts from
        // the base count.
        columnCount = spanCount;
    }

    /**
     * Bypasses the setSpanCount override above, which would store the computed value as the new
     * base.
     */
    private void applySpanCount(int spanCount) {
        super.setSpanCount(spanCount);
    }

    protected final class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GridLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            View view = recyclerView;
            // The listener removes itself on its first callback, so each registration triggers one
            // recompute; the removal method has a different name before API 16.
            if (Build.VERSION.SDK_INT < 16) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Layout has happened now. We recompute the span count and set it.
            applySpanCount(computeSpanCount(columnCount));
        }
    }
}
