/*
 * A RecyclerView that clears its adapter whenever it leaves the window, so a detached list stops
 * holding its adapter and item views.
 */
package com.mivorio.dev546104.app965903;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) { super(context); }
    public DetachingRecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views along with dropping the
        // adapter; the adapter is not restored on reattach.
        swapAdapter(null, true);
    }
}
