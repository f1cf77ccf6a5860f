/*
 * On tablets, chooses a grid column count whose cell width comes closest to the screen width
 * divided by the requested count. The count is recomputed when the manager is attached to a
 * RecyclerView. If the view has no width yet, a one-shot global layout listener recomputes it once
 * layout has happened. The view is held weakly and cleared on detach.
 */
package com.mivorio.dev804224.app945856;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager with selectable columns, if tablet
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Records every value set, including computed ones, and later recomputations start from
        // it.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerView = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerView = new WeakReference<>(null);
    }

    /**
     * Removes itself on its first callback, so it runs once. Before Jelly Bean only the deprecated
     * removal method exists.
     */
    protected final class SpanRefresher implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanRefresher(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final View view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Applied through the view's layout manager, which must be a GridLayoutManager. By now
            // the width is normally non-zero, so the computation proceeds past the width check.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Tries spans from the default up to default+8 and stops at the first rise in difference.
     * Example: screen 1280 and default 2 give a desired width of 640. For a width of 1000, span 2
     * gives 500 (difference 140) and span 3 gives 333 (difference 307). That is a rise, so the
     * result is 2.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // not laid out yet, recompute once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanRefresher(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();
        if (ThemeUtils.isTablet(context)) {
            int width = recyclerView.getWidth();
            int screenWidth = ThemeUtils.getScreenWidth(context);
            int desiredArtWidth = screenWidth / defaultSpanCount;
            int bestSpanCount = defaultSpanCount;
            int minDifference = Integer.MAX_VALUE;
            int previousDifference = minDifference;
            for (int i = 0; i < 9; ++i) {
                int currentSpanCount = defaultSpanCount + i;
                int currentArtWidth = width / currentSpanCount;
                int currentDifference = Math.abs(currentArtWidth - desiredArtWidth);
                if (currentDifference < minDifference) {
                    minDifference = currentDifference;
                    bestSpanCount = currentSpanCount;
                } else if (currentDifference > previousDifference) {
                    return bestSpanCount;
                }
                previousDifference = currentDifference;
            }
            return bestSpanCount;
        } else {
            return defaultSpanCount;
        }
    }
}
