/*
 * Shows one day's report for a child. A JSON-encoded ReportDay and a kid id arrive as intent
 * extras, and the day's date becomes the toolbar title. A ReportsAgent loads the report and
 * answers through onReportsLoaded, which hides the spinner and shows either the list or an empty
 * or no-connection panel. Pull-to-refresh asks again only after a failed load.
 */
package profes.directory;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.pekiz.gsk.pekizprofes.R;

import java.text.SimpleDateFormat;

import pencil.reports.ReportsAgent;

import profes.model.ReportDay;

public class ReportDetailsActivity extends AppCompatActivity
		implements SwipeRefreshLayout.OnRefreshListener, ReportsAgent.ReportsListener {

	private static final String TAG = "ReportsFragment";

	private final static String BUNDLE_REP = "report";
	private static final String BUNDLE_KID = "kid";

	private ReportsAgent agent;

	private ProgressBar loading;
	private SwipeRefreshLayout swipe;
	private RecyclerView recycler;
	private View emptyState;
	private ImageView emptyStateImage;
	private TextView emptyStateMessage;
	private TextView message2;
	private ReportAdapter adapter;

	private Toolbar toolbar;

	/**
	 * Titles read as a two-digit day, the full month name in the default locale, a comma and a
	 * four-digit year.
	 */
	private final SimpleDateFormat DATE_FORMAT_OUTPUT = new SimpleDateFormat("dd MMMM, yyyy");

	private ReportDay reportDay;

   /**
    * Gson turns the ReportDay into a JSON string so it fits in a String extra, and onCreate
    * decodes it with the same class. The kid id later decides which agent load runs.
    */
   public static Intent init(Context context, ReportDay reportDay, String kidid) {
      Intent intent = new Intent(context, ReportDetailsActivity.class);
      intent.putExtra(BUNDLE_REP, new Gson().toJson(reportDay));
      intent.putExtra(BUNDLE_KID, kidid);
      return intent;
   }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_details);

		Bundle b = getIntent().getExtras();
      Gson gson = new Gson();
      String kidId;

      // If the extras are missing or the JSON cannot be decoded, an exception is thrown here and
      // the activity closes before it touches any view.
      try {
         reportDay = gson.fromJson(b.getString(BUNDLE_REP, null), ReportDay.class);
         kidId = b.getString(BUNDLE_KID);
      } catch (Exception e) { kidId = ""; finish(); return; }

      toolbar = (Toolbar) findViewById(R.id.toolbar);
      toolbar.setTitle(DATE_FORMAT_OUTPUT.format(reportDay.getDate()));
      toolbar.setBackgroundResource(R.drawable.gradient_red);
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      // setStatusBarColor exists only from API 21. The colour shows only when translucent status
      // is cleared and the window draws system-bar backgrounds.
      if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
         Window window = this.getWindow();
         window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
         window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
         window.setStatusBarColor(ContextCompat.getColor(this, R.color.red_4kidz));
      }

		agent = new ReportsAgent(this, this, kidId);

		loading = (ProgressBar) findViewById(R.id.loading);
		recycler = (RecyclerView) findViewById(R.id.recycler_view);
		swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
		swipe.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.red_4kidz));
		swipe.setColorSchemeResources(com.soldaro.pencillib.R.color.white);
		emptyState = findViewById(R.id.emptyState);
		emptyStateImage = (ImageView) findViewById(R.id.emptyStateImage);
		emptyStateMessage = (TextView) findViewById(R.id.emptyStateMessage);
		message2 = (TextView) findViewById(R.id.emptyStateMessage2);

		recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		swipe.setOnRefreshListener(this);
		swipe.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.red_4kidz));
      swipe.setColorSchemeResources(com.soldaro.pencillib.R.color.white);

		adapter = new ReportAdapter(this, agent, recycler);

		// The screen starts in the loading state, and every outcome of onReportsLoaded hides the
		// spinner again.
		loading.setIndeterminate(true);
		loading.setVisibility(View.VISIBLE);
		emptyState.setVisibility(View.GONE);

      // A non-empty kid id selects loadReportNotification. An empty one loads the day through
      // loadReport alone.
      if (!kidId.isEmpty()) agent.loadReportNotification(reportDay, kidId);
      else                  agent.loadReport(reportDay);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the up arrow closes the screen, but true is returned for every item.
		if (item.getItemId() == android.R.id.home) finish();
		return true;
	}

	@Override
	public void onRefresh() {
		// The report is fetched again only when the agent is idle and its last load failed.
		// Otherwise the spinner stops at once and nothing reloads.
		if (!agent.isLoading()  && agent.hasFailed()) {
			agent.loadLatestReport();
		} else {
			swipe.setRefreshing(false);
		}
	}

   @Override
	public void onReportsLoaded(int type, final boolean succeed, final boolean loaded) {
		Log.i(TAG, "onReportsLoaded(type="+type+",succeed="+succeed+",loaded="+loaded+")");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				swipe.setRefreshing(false);
				loading.setIndeterminate(false);
				loading.setVisibility(View.GONE);
				// With data, the panel is hidden and the adapter refreshed. A success with no data
				// shows the two-line empty-report panel. A failure with no data adds a toast and
				// the no-connection panel. A failure with data only hides the panel.
				if (succeed) {

					if (!loaded) setEmptyBox(true, R.drawable.emptystate_reports, R.string.no_report_today, R.string.no_report_today2);
					else {
						setEmptyBox(false, 0, 0, 0);
						adapter.notifyChanges();
					}
				} else if (!loaded) {
					Toast.makeText(getApplicationContext(), R.string.no_connection_short, Toast.LENGTH_SHORT).show();
					setEmptyBox(true, R.drawable.emptystate_connection, R.string.no_connection, 0);
				} else {
					setEmptyBox(false, 0, 0, 0);
				}

			}
		});

	}

	/**
	 * Image and texts change only when the panel is shown, and a secondary code of 0 clears the
	 * second line. Any exception while updating views is swallowed.
	 */
	private void setEmptyBox(boolean visible, int drawable, int emptyMessageCode, int secondaryMessageCode) {
		try {
			emptyState.setVisibility(visible ? View.VISIBLE : View.GONE);

			if (visible && emptyState != null) {
				emptyStateImage.setImageResource(drawable);
				emptyStateMessage.setText(emptyMessageCode);
            if (secondaryMessageCode != 0) message2.setText(secondaryMessageCode);
            else message2.setText("");
			}
		} catch (Exception ignore) {}
	}

}
