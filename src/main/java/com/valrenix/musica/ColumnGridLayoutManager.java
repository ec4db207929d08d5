/*
 * A GridLayoutManager that, on large screens, picks the column count whose column width in the
 * RecyclerView comes closest to the screen width divided by the requested count. It recomputes
 * when attached to a window. If the view has no width yet, a one-shot global layout listener
 * recomputes after layout. The view is held weakly and cleared on detach.
 */
package com.valrenix.musica;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} subclass which sets the span count dynamically.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the last count passed to setSpanCount and is fed back in as the default on each
     * recompute, so a computed 5 becomes the starting point next time.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries at most nine counts upward from the default and stops once the delta rises again.
     * Example: screen 1200, default 3, target 400, recycler 2000: count 3 gives 666 (delta 266), 4
     * gives 500 (100), 5 gives 400 (0), 6 gives 333 (67 > 0), so it returns 5.
     */
    protected final int computeSpanCount(final int defaultSpanCount) {
        final RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return defaultSpanCount;
        }
        // Wait for the measured width, if not yet
        if (rv.getWidth() == 0) {
            ViewTreeObserver vto = rv.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountLayoutListener(rv));
            return defaultSpanCount;
        }
        final Context context = rv.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            final int recyclerWidth = rv.getWidth();
            final int optimalDensityWidth = DisplayUtils.getScreenWidth(context) / defaultSpanCount;
            int maxOffset = 9;
            int optimalSpanCount = defaultSpanCount;
            int optimalDeltaWidth = Integer.MAX_VALUE;
            int lastOptimalDeltaWidth = optimalDeltaWidth;
            for (int i = 0; i < maxOffset; i++) {
                int newSpanCount = defaultSpanCount + i;
                int singleColumnWidth = recyclerWidth / newSpanCount;
                int deltaWidth = Math.abs(singleColumnWidth - optimalDensityWidth);
                if (deltaWidth < optimalDeltaWidth) {
                    // new span count is better
                    optimalSpanCount = newSpanCount;
                    optimalDeltaWidth = deltaWidth;
                } else if (deltaWidth > lastOptimalDeltaWidth) {
                    // the delta width started to increase again, so done
                    return optimalSpanCount;
                }
                lastOptimalDeltaWidth = deltaWidth;
            }
            return optimalSpanCount;
        } else {
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        // A weak reference, so the manager does not keep a detached view alive.
        recyclerView = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(final RecyclerView parent) {
            this.recyclerView = parent;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final RecyclerView recyclerView = this.recyclerView;
            // The listener removes itself first so it runs once; older API levels only have the
            // deprecated method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // If the width is still 0, computeSpanCount registers another listener and waits for
            // the next layout.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }

    }
}
