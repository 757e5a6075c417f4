/*
 * The same statistics screen as the other activity, built from state already in memory rather than
 * from an async load. The message comes from the Manager singleton's myMessageMain and the agent
 * from the static STATISTICS field. The adapter is created directly in onCreate, so search
 * filtering can refresh it at once. The launch extras must still carry the color and module keys
 * used by the toolbar and status bar. The elapsed onCreate time is logged for timing.
 */
package profes.statistics;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.pekiz.gsk.pekizprofes.R;

import manager.Manager;

import org.zakariya.stickyheaders.StickyHeaderLayoutManager;

import pencil.logger.Logger;

import profes.model.KidWithParents;
import profes.model.Message;
import profes.util.OnItemSelectedListener;

public class SentStatisticsActivityFB extends AppCompatActivity implements
        TextWatcher,
        OnItemSelectedListener {

    @BindView(R.id.searchBox) EditText searchBox;
    @BindView(R.id.recyclerView) RecyclerView recyclerView;

    private static final String TAG = "SentStatisticsActivity";
    private static final String HEADER_COLOR = "hdrclr";
    private static final String STATUS_BAR_COLOR = "sbclr";
    private static final String FROM_MODULE = "module";
    private static final String OPEN_MESSAGE = "message";
    private static final String OPEN_DOCUMENT = "file";
    private static final String OPEN_EVENT = "event";

    private Logger logger;
    private static StatisticsAgent STATISTICS;

    private StatisticsAdapter adapter;
    private StatisticsHelper helper;
    private TextView
            familiesWhoRead,
            familiesWhoNotRead,
            totalFamilies;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start time for the duration logged at the end of onCreate.
        long init = System.currentTimeMillis();
        setContentView(R.layout.activity_statistics);
        ButterKnife.bind(this);

        Bundle extras = getIntent().getExtras();

        Gson gson = new Gson();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.header_open_details));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Event launches get a gray title and back arrow to contrast with a white header; all
        // other modules use arrow_back.
        if(extras.get(FROM_MODULE).equals("events"))
        { toolbar.setTitleTextColor(getResources().getColor(R.color.font_gray));
            try {
                toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.arrow_back_gray));
            } catch (Exception e) { }
        }else{
            try {
                toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.arrow_back));
            } catch (Exception e) { }
        }

        // HEADER_COLOR may be a drawable or a color id; setBackgroundResource accepts either.
        toolbar.setBackgroundResource(extras.getInt(HEADER_COLOR));

        // The status-bar color API needs Lollipop, and the window flags must change for the color
        // to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(SentStatisticsActivityFB.this, extras.getInt(STATUS_BAR_COLOR)));
        }

        // Read straight from the static agent, which must already be set when this activity
        // starts.
        this.logger = STATISTICS.logger;

        // The in-memory message is turned into text with toString and parsed back into a Message,
        // so that text must be JSON Gson can read.
        Message message = gson.fromJson(Manager.getInstance().myMessageMain.toString(), Message.class);

        this.searchBox.addTextChangedListener(this);

        // The helper works on the agent's data already in memory, so the totals are available
        // immediately, with no callback.
        this.helper = new StatisticsHelper(STATISTICS);
        String header =
                "Total " + (message != null ? "destinatarios" : "personas") + ": " +
                          String.valueOf(helper.getTotalRecipients());
        this.adapter = new StatisticsAdapter(helper, SentStatisticsActivityFB.this,
                                                header,
                                                false,
                                                SentStatisticsActivityFB.this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new StickyHeaderLayoutManager());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Runs on every scroll-state change, so the keyboard closes once the list starts
                // moving.
                dismissKeyboard(SentStatisticsActivityFB.this);
            }
        });

        // Logs how long onCreate took, in milliseconds since init.
        Log.i(TAG, "Time to open statistics onCreate()... " + (System.currentTimeMillis()-init));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        this.helper.filter(s.toString());
        // No null check is needed because the adapter is built in onCreate, before the search box
        // can be used.
        this.adapter.notifyAllSectionsDataSetChanged();
    }

    @Override
    public void afterTextChanged(Editable s) { }

    public void dismissKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        } catch(Exception e) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id==android.R.id.home)
            finish();
        return true;
    }

    @Override
    public void onItemSelected(int section, int row) {
        // The adapter reports a section and row, which kidAt maps to the matching kid-with-parents
        // entry.
        Log.i(TAG, "onItemSelected(" + section + "," + row + ")");
        KidWithParents kidWithParents = this.helper.kidAt(section, row);
        if (kidWithParents != null && kidWithParents.kid != null) {
            kidWithParents.kid.id.equals("0");
        }
    }
}
