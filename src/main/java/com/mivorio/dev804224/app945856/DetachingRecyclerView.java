/*
 * A RecyclerView that clears its adapter each time it is detached from a window, so the detached
 * view no longer refers to the adapter.
 */
package com.mivorio.dev804224.app945856;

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
    public void onDetachedFromWindow() {
        // The superclass detach runs first, and passing true to swapAdapter also removes and
        // recycles the views currently shown.
        super.onDetachedFromWindow();
        // drop the adapter once the view is detached
        swapAdapter(null, true);
    }
}
