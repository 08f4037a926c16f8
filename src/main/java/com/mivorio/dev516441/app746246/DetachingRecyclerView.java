/*
 * RecyclerView that gives up its adapter when it is removed from the window, instead of keeping it
 * set.
 */
package com.mivorio.dev516441.app746246;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Passing true to swapAdapter also removes and recycles the item views that are currently
        // shown.
        super.onDetachedFromWindow();
        // Release the adapter so it no longer references this view
        swapAdapter(null, true);
    }
}
