// Stand-in for com.hudomju:swipe-to-dismiss-undo RecyclerViewAdapter (not served by the
// registry): gives SwipeToDismissTouchListener the rows of a RecyclerView and their adapter
// positions.
package com.hudomju.swipe.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewAdapter {

    private final RecyclerView recyclerView;

    public RecyclerViewAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public Context getContext() {
        return recyclerView.getContext();
    }

    public int getWidth() {
        return recyclerView.getWidth();
    }

    /** The row shown under the point (x, y) of the list, or null. */
    public View getRowAt(float x, float y) {
        Rect rect = new Rect();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains((int) x, (int) y)) {
                return child;
            }
        }
        return null;
    }

    /** The adapter position of a row, or RecyclerView.NO_POSITION. */
    public int getPosition(View row) {
        return recyclerView.getChildAdapterPosition(row);
    }

    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        recyclerView.requestDisallowInterceptTouchEvent(disallow);
    }

    public boolean isScrolling() {
        return recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE;
    }
}
