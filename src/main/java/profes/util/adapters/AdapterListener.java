/*
 * Callbacks that an adapter uses to create and fill row and header view holders, identified by
 * section and position.
 */
package profes.util.adapters;

import androidx.recyclerview.widget.RecyclerView;

public interface AdapterListener {

    RecyclerView.ViewHolder onCreateRow();

    void onBindRow(RecyclerView.ViewHolder holder, int section, int position);

    RecyclerView.ViewHolder onCreateHeader();

    void onBindHeader(RecyclerView.ViewHolder holder, int section);

}
