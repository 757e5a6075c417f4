/*
 * Lists the months that have reports for one child, grouped under sticky year headers. The kid id
 * from the arguments goes to a ReportsAgent, which loads the report days. HeadersAdapter then
 * takes its counts and bindings from this fragment, which forwards each request to the agent:
 * years are the sections and months are the rows. Tapping a day in a MonthRow calls back through
 * onReportDayOpen and opens ReportDetailsActivity for that day and kid.
 */
package profes.directory;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pekiz.gsk.pekizprofes.R;

import org.zakariya.stickyheaders.SectioningAdapter;

import pencil.reports.ReportsAgent;

import profes.model.ReportDay;
import profes.reports.MonthRow;
import profes.reports.OnReportDayOpenListener;
import profes.util.HeadersAdapter;
import profes.util.adapters.AdapterListener;
import profes.util.adapters.DataSourceListener;

public class ReportsFragment extends Fragment implements ReportsAgent.ReportsListener, DataSourceListener,
      AdapterListener, SwipeRefreshLayout.OnRefreshListener, OnReportDayOpenListener {
	
	private static final String TAG = "ReportsFragment";

	/**
	 * Because the field is static, all instances share one agent, and each onCreateView replaces
	 * it with one bound to the current fragment.
	 */
	private static ReportsAgent agent;
	
   private ProgressBar loading;
   private SwipeRefreshLayout swipe;
   private RecyclerView recycler;
	private View emptyState;
   private ImageView emptyStateImage;
	private TextView emptyStateMessage;

   private Toolbar toolbar;
   private int windowWidth;

   private HeadersAdapter adapter;

	String kidId, kidCC;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.activity_reports_historic, container, false);

		Bundle b = getArguments();
		// The arguments must carry "id". It is the kid id used for loading and later handed to the
		// detail screen.
		kidId = b.getString("id");
		kidCC = b.getString("cc");
      Log.i(TAG, "Title: " + b.getString("title"));

		agent = new ReportsAgent(getContext(), this, kidId);

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The width in pixels is passed to every MonthRow this fragment creates.
		windowWidth = metrics.widthPixels;

      loading = (ProgressBar) rootView.findViewById(R.id.loading);
      recycler = (RecyclerView) rootView.findViewById(R.id.recycler_view);
      emptyState = rootView.findViewById(R.id.emptyState);
      emptyStateImage = (ImageView) rootView.findViewById(R.id.emptyStateImage);
      emptyStateMessage = (TextView) rootView.findViewById(R.id.emptyStateMessage);
		swipe = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
		swipe.setOnRefreshListener(this);
      swipe.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.red_4kidz));
      swipe.setColorSchemeResources(com.soldaro.pencillib.R.color.white);

      recycler = (RecyclerView) rootView.findViewById(R.id.recycler_view);
      recycler.setLayoutManager(new LinearLayoutManager(getContext()));

      // The fragment serves as both the data source and the adapter listener, so every count and
      // binding comes from the methods below.
      adapter = new HeadersAdapter(this, this);
      recycler.setAdapter(adapter);

      loading.setIndeterminate(true);
      loading.setVisibility(View.VISIBLE);
      emptyState.setVisibility(View.GONE);

      agent.loadDaysOfReports();

      return rootView;
   }

   /**
    * There is one section per year the agent holds, and each section holds that year's months.
    */
   @Override
   public int countSections() {
      return agent.countYears();
   }

   @Override
   public int countItemsInSection(int section) {
      return agent.countMonths(section);
   }

   @Override
   public void onBindHeader(RecyclerView.ViewHolder viewHolder, int section) {
      YearHeaderRow header = (YearHeaderRow) viewHolder;
      // Concatenating with an empty string turns the numeric year into text.
      header.title.setText("" + agent.getYear(section));
   }

   @Override
   public void onBindRow(RecyclerView.ViewHolder viewHolder, int section, int row) {
      MonthRow monthRow = (MonthRow) viewHolder;
      monthRow.bind(agent.getMonth(section, row));
   }

   @Override
   public RecyclerView.ViewHolder onCreateHeader() {
      View rowView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_title_header_simple, null);
      return new YearHeaderRow(rowView);
   }

   @Override
   public RecyclerView.ViewHolder onCreateRow() {
      View rowView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_month, null);
      // Each month row gets the screen width and this fragment as the listener for opening a day.
      return new MonthRow(getContext(), rowView, windowWidth, this);
   }

   @Override
	public void onReportsLoaded(int type, final boolean succeed, final boolean loaded) {

      final FragmentActivity activity = getActivity();
      // Once the fragment is detached there is no activity to post to, so the result is dropped.
      if (activity == null) {
         return;
      }
      activity.runOnUiThread(new Runnable() {
         @Override
         public void run() {

            swipe.setRefreshing(false);
            loading.setIndeterminate(false);
            loading.setVisibility(View.GONE);
            // Data present means the panel is hidden and the adapter refreshed. Success without
            // data shows the no-historic-reports panel. Failure without data adds a toast and the
            // no-connection panel. Failure with data hides the panel and keeps the list.
            if (succeed) {
               if (!loaded) setEmptyBox(true, R.drawable.emptystate_reports, R.string.no_historic_reports);
               else {
                  setEmptyBox(false, 0, 0);
                  adapter.notifyChanges();
               }
            } else if (!loaded) {
               Toast.makeText(getContext(), R.string.no_connection_short, Toast.LENGTH_SHORT).show();
               setEmptyBox(true, R.drawable.emptystate_connection, R.string.no_connection);
            } else {
               setEmptyBox(false, 0, 0);
            }
         }
      });

	}

	/**
	 * This variant of the empty panel takes a single message, and exceptions from its views are
	 * ignored.
	 */
	private void setEmptyBox(boolean visible, int drawable, int text) {
		try {
			emptyState.setVisibility(visible ? View.VISIBLE : View.GONE);
      	if (visible && emptyState != null) {
				emptyStateImage.setImageResource(drawable);
				emptyStateMessage.setText(text);
        	}
		}catch (Exception ignore) {}
	}

	@Override
	public void onRefresh() {
		// The day list is reloaded only after a load that failed and has finished. Otherwise the
		// refresh spinner just stops.
		if (!agent.isLoading() && agent.hasFailed()) {
			agent.loadDaysOfReports();
		} else {
			swipe.setRefreshing(false);
		}
	}

	@Override
	public void onReportDayOpen(ReportDay reportDay) {
		// A non-empty kid id makes the detail screen use loadReportNotification.
		startActivity(ReportDetailsActivity.init(getContext(), reportDay, kidId));
	}

   /**
    * Holds the year header. Its background field is the whole header view.
    */
   public class YearHeaderRow extends SectioningAdapter.HeaderViewHolder {

      public View background;
      public TextView title;

      public YearHeaderRow(View itemView) {
         super(itemView);
         background = itemView;
         title = (TextView) itemView.findViewById(butterknife.R.id.title);
      }
   }

}
