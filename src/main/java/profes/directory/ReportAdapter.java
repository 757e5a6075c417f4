/*
 * Connects a RecyclerView to a ReportsAgent through a HeadersAdapter, which the constructor
 * creates and attaches at once. It serves as that adapter's data source and listener. Each report
 * is a section headed by its name, and its subreports are the rows under it. After the agent's
 * data changes, the owner calls notifyChanges so the adapter reads the counts again.
 */
package profes.directory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pekiz.gsk.pekizprofes.R;

import org.zakariya.stickyheaders.SectioningAdapter;

import pencil.reports.ReportsAgent;

import profes.util.HeadersAdapter;
import profes.util.adapters.AdapterListener;
import profes.util.adapters.DataSourceListener;

public class ReportAdapter implements DataSourceListener, AdapterListener {

    /**
     * Created in the constructor with this object as both its data source and listener.
     */
    private HeadersAdapter adapter;
    private Context context;

    private ReportsAgent agent;

    public ReportAdapter(Context context, ReportsAgent agent, RecyclerView recycler) {
        this.context = context;
        this.agent = agent;

        adapter = new HeadersAdapter(this, this);
        recycler.setAdapter(adapter);

    }

    /**
     * Call after the agent's data changes, so HeadersAdapter reads the counts again and rebinds
     * the rows.
     */
    public void notifyChanges() {
        adapter.notifyChanges();
    }

    @Override
    public void onBindRow(RecyclerView.ViewHolder row, int section, int index) {
        ((SubReportRow) row).bind(agent.getSubreport(section, index));
    }

    @Override
    public void onBindHeader(RecyclerView.ViewHolder header, int section) {
        ((TitleReportRow) header).title.setText(agent.getReportName(section));
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeader() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cell_report_title, null);
        return new TitleReportRow(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateRow() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cell_subreport, null);
        // Rows receive the context as well as the inflated view.
        return new SubReportRow(context, view);
    }

    @Override
    public int countSections() {
        return agent.countReports();
    }

    @Override
    public int countItemsInSection(int section) {
        return agent.countSubreports(section);
    }

    public class TitleReportRow extends SectioningAdapter.ItemViewHolder {

        public TextView title;

        public TitleReportRow(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(butterknife.R.id.title);
        }
    }


}
