package profes.reports;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pekiz.gsk.pekizprofes.R;

import java.util.ArrayList;

import profes.model.Kid;
import profes.model.Subreport;

/**
 * The subreports of the report in the selected tab, one SubreportCell each, for the kids being
 * reported on. The selected report is the manager's current report position; after changing it
 * call notifyDataSetChanged.
 */
public class ReportsAdapter extends RecyclerView.Adapter<SubreportCell> {

    private final Activity context;
    private final ArrayList<Kid> kids;
    private final ReportsManager manager;

    public ReportsAdapter(Activity context, int selectedTabPosition, ArrayList<Kid> kids, ReportsManager manager) {
        this.context = context;
        this.kids = kids;
        this.manager = manager;
        if (selectedTabPosition >= 0) {
            manager.setCurrentReportPosition(selectedTabPosition);
        }
    }

    @NonNull
    @Override
    public SubreportCell onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_subreport_cell, parent, false);
        return new SubreportCell(view, manager, context);
    }

    @Override
    public void onBindViewHolder(@NonNull SubreportCell holder, int position) {
        holder.bind(position);
    }

    /** No kid to report on, or no report loaded, shows nothing. */
    @Override
    public int getItemCount() {
        if (kids == null || kids.isEmpty()) return 0;
        ArrayList<Subreport> subreports = manager.getSubreports();
        return subreports == null ? 0 : subreports.size();
    }
}
