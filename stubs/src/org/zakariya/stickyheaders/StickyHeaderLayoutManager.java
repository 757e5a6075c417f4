// Stand-in for org.zakariya.stickyheaders:stickyheaders StickyHeaderLayoutManager (not served by
// the registry): lays the rows of a SectioningAdapter out in one vertical, scrolling column (the
// layout work is RecyclerView's LinearLayoutManager's) and keeps the header of the section at the
// top drawn over the list while its rows scroll under it; the next section's header pushes it up.
package org.zakariya.stickyheaders;

import android.graphics.Canvas;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderLayoutManager extends LinearLayoutManager {

    private final StickyHeaderDrawer drawer = new StickyHeaderDrawer();

    public StickyHeaderLayoutManager() {
        // LinearLayoutManager keeps no reference to the context it is given.
        super(null, RecyclerView.VERTICAL, false);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        view.removeItemDecoration(drawer);
        view.addItemDecoration(drawer);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        view.removeItemDecoration(drawer);
        super.onDetachedFromWindow(view, recycler);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        // The data may have changed: bind the drawn header again on the next frame.
        drawer.boundPositions.clear();
    }

    /** Draws the current section's header over the top of the list. */
    private static final class StickyHeaderDrawer extends RecyclerView.ItemDecoration {
        private final SparseArray<SectioningAdapter.ViewHolder> holders = new SparseArray<>();
        // Per view type: the adapter position its cached holder was last bound to.
        final SparseIntArray boundPositions = new SparseIntArray();
        private RecyclerView.Adapter<?> holdersAdapter;

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            if (!(parent.getAdapter() instanceof SectioningAdapter) || parent.getChildCount() == 0) {
                return;
            }
            SectioningAdapter adapter = (SectioningAdapter) parent.getAdapter();
            if (adapter != holdersAdapter) {
                holders.clear();
                boundPositions.clear();
                holdersAdapter = adapter;
            }
            View top = parent.getChildAt(0);
            int topPosition = parent.getChildAdapterPosition(top);
            if (topPosition == RecyclerView.NO_POSITION || topPosition >= adapter.getItemCount()) {
                return;
            }
            int section = adapter.locate(topPosition)[0];
            if (!adapter.doesSectionHaveHeader(section)) {
                return;
            }
            int headerPosition = adapter.firstPositionOfSection(section);
            if (headerPosition == topPosition && top.getTop() >= parent.getPaddingTop()) {
                // The header is fully in place in the list.
                return;
            }

            View header = headerView(adapter, parent, headerPosition);
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            header.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

            // The next section's header, once it reaches the drawn one, pushes it up.
            float offset = parent.getPaddingTop();
            int nextFirst = headerPosition + adapter.getNumberOfItemsInSection(section) + 1;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildAdapterPosition(child) == nextFirst) {
                    float limit = child.getTop() - header.getMeasuredHeight();
                    offset = Math.min(offset, limit);
                    break;
                }
            }
            c.save();
            c.translate(parent.getPaddingLeft(), offset);
            header.draw(c);
            c.restore();
        }

        private View headerView(SectioningAdapter adapter, RecyclerView parent, int headerPosition) {
            int viewType = adapter.getItemViewType(headerPosition);
            SectioningAdapter.ViewHolder holder = holders.get(viewType);
            if (holder == null) {
                holder = adapter.onCreateViewHolder(parent, viewType);
                holders.put(viewType, holder);
                boundPositions.delete(viewType);
            }
            if (boundPositions.get(viewType, RecyclerView.NO_POSITION) != headerPosition) {
                adapter.onBindViewHolder(holder, headerPosition);
                boundPositions.put(viewType, headerPosition);
            }
            return holder.itemView;
        }
    }
}
