package profes.util;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import profes.util.adapters.AdapterListener;
import profes.util.adapters.DataSourceListener;

/**
 * Converts a AdapterListener into an adapter aware of headers or sections.
 *
 * It basically recalculates the position of the view holders.
 */
public class HeadersAdapter extends RecyclerView.Adapter {
    private static final String TAG = HeadersAdapter.class.getSimpleName();

    // see also DataSourceListener
    private DataSourceListener dataSource;

    // see also AdapterListener.java
    private AdapterListener adapter;

    /**
     * One entry per visible row. The header of section i is stored as -1 - i, and an item stores
     * its index within its section. Example: sections of 2 and 1 items give [-1, 0, 1, -2, 0].
     */
    private int map[];


    /**
     * Wraps the originalAdapter into an enhanced version (this one).
     * The new adapter has as many as original elements + 1 per each section.
     *
     * @param dataSource data source
     * @param originalAdapter original adapter to be wrapped
     */
    public HeadersAdapter(DataSourceListener dataSource, AdapterListener originalAdapter) {
        this.dataSource = dataSource;
        this.adapter = originalAdapter;
        // This runs at construction, so dataSource must already answer countSections and
        // countItemsInSection.
        invalidate();
    }

    /**
     * Rebuilds the position cache and notifies the data set change. Should be called whenever the
     * contents of the original adapter changes.
     */
    public void notifyChanges() {
        // The map must be rebuilt before notifying, since the RecyclerView then reads counts and
        // positions from it.
        invalidate();
        super.notifyDataSetChanged();
    }

    /**
     * Update the offsets (cache) needed to recognize the position of the views in the list.
     * See also getItemViewType().
     */
    private void invalidate() {
        int countSections = dataSource.countSections();

        int rows = 0;
        for (int i = 0; i < countSections; i++)
            rows += dataSource.countItemsInSection(i);

        // Mapping array of the rows
        map = new int[rows + countSections];

        for (int i = 0, k = 0; i < countSections; i++) {
            // Headers are represented as negative numbers
            map[k++] = -1 -i;
            int countItemsInSection = dataSource.countItemsInSection(i);
            for (int j = 0; j < countItemsInSection; j++) {
                // Normal items are represented as positive numbers
                map[k++] = j;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is a header and 1 is a row. onCreateViewHolder relies on these values.
        return (map[position] < 0) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0)
            return adapter.onCreateHeader();

        return adapter.onCreateRow();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int item = map[position];

        if (item < 0) {
            int section = (-1) - item;
            adapter.onBindHeader(holder, section);
        } else {
            // Stepping back item + 1 positions lands on the section header. For example, position
            // 2 with item 1 reads map[0] = -1, giving section 0.
            int section = map[position - item - 1 ];
            int row = (-1) - section;
            adapter.onBindRow(holder, row, item);
        }

    }

    @Override
    public int getItemCount() {
        return map.length;
    }
}
