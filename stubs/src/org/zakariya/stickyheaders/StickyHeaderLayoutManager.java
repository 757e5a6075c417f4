// Stand-in for org.zakariya.stickyheaders:stickyheaders StickyHeaderLayoutManager (not served by
// the registry): lays the rows of a SectioningAdapter out in one vertical, scrolling column (the
// layout work is RecyclerView's LinearLayoutManager's).
package org.zakariya.stickyheaders;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderLayoutManager extends LinearLayoutManager {

    public StickyHeaderLayoutManager() {
        // LinearLayoutManager keeps no reference to the context it is given.
        super(null, RecyclerView.VERTICAL, false);
    }
}
