/*
 * Adapts a single-section list to RecyclerView by passing row creation and binding to an
 * AdapterListener and taking the row count from a DataSourceListener. Everything is read as
 * section 0: every position uses one view type and the same row callbacks. The callbacks must be
 * ready before the RecyclerView asks for items.
 */
package profes.util.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class BasicAdapter extends RecyclerView.Adapter {

    private static final String TAG = "HeadersAdapter";

    private DataSourceListener dataSource;
    private AdapterListener adapter;

    public BasicAdapter(DataSourceListener dataSource, AdapterListener adapter) {
        this.dataSource = dataSource;
        this.adapter = adapter;
    }

    public void notifyChanges() {
        super.notifyDataSetChanged();
    }

    /**
     * A constant type means RecyclerView treats all rows as interchangeable, so onCreateViewHolder
     * never needs to inspect viewType.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return adapter.onCreateRow();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        adapter.onBindRow(holder, 0, position);
    }

    /**
     * Only section 0 is counted, so items in any other section reported by the data source are
     * never shown.
     */
    @Override
    public int getItemCount() {
        return dataSource.countItemsInSection(0);
    }

}
