/*
 * Grid layout manager that, while attached to a RecyclerView, may raise its column count so that
 * item width comes near a base width taken from ThemeUtils. setSpanCount records the caller's
 * request, and every recomputation starts from that request and applies its result through
 * super.setSpanCount, so a computed count never becomes the new base. If the view has no width
 * yet, computeSpanCount keeps the given count and leaves a one-shot SpanCountUpdater to redo the
 * work after layout.
 */
package com.mivorio.dev516441.app746246;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly so the manager does not keep the view alive; it is empty before attach and after
     * detach, and then computeSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
    /**
     * The count last passed to setSpanCount, which is the starting point of every recomputation.
     */
    protected int requestedSpanCount;

    protected final int computeSpanCount(int spanCount) {
        final RecyclerView rv = recyclerView.get();
        if (rv == null) return spanCount;

        if (rv.getWidth() == 0) {
            //wait for view attach ready
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return spanCount;
        }

        int newSpanCount = spanCount;

        Context context = rv.getContext();
        if (ThemeUtils.useAutoColumnCount(context)) {

            // Pick the column count whose item width comes closest to the expected item width
            int expectedItemWidth = ThemeUtils.getBaseGridWidth(context) / spanCount;
            int checkWidth = rv.getWidth();
            int minDiff = Integer.MAX_VALUE;
            int diff;
            int prevDiff = Integer.MAX_VALUE;
            // Example: a base width of 1000 and spanCount 2 give an expected width of 500; for a
            // view 1600 wide, 2 columns miss by 300, 3 by 33 and 4 by 100, which is worse than the
            // previous try, so the loop stops and 3 is returned. spanCount must be positive, and
            // at most nine counts, spanCount to spanCount+8, are tried.
            for (int i = 0; i < 9; i++) {
                int candidateSpanCount = spanCount + i;
                diff = Math.abs(checkWidth / candidateSpanCount - expectedItemWidth);
                if (diff < minDiff) {
                    newSpanCount = candidateSpanCount;
                    minDiff = diff;
                } else if (diff > prevDiff) {
                    break;
                }
                prevDiff = diff;
            }
        } else {

            rv.getWidth();
        }

        return newSpanCount;
    }



    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<RecyclerView>(view);

        // the computed count is not a new request: keep counting from the requested one
        super.setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.requestedSpanCount = spanCount;
    }



    /**
     * Removes itself on the first layout pass, so it runs once, then recomputes from the requested
     * count now that the width is known.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            final RecyclerView rv = this.recyclerView;
            // Below API 16 only the older, deprecated removal method exists.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                rv.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            }else {
                rv.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(requestedSpanCount));
        }

    }
}
