/*
 * Shows events grouped by day in a sectioned list, with pull-to-refresh, a loading spinner and an
 * empty-state panel. onCreate builds the toolbar and views, creates the EventsAgent whose days
 * list the CalendarAdapter reads directly, and starts the first load. onRefresh reloads, and both
 * loads report back through onFinishProcess, which switches between the list, a no-events state
 * and a no-connection state. Tapping an event marks it seen and opens the details screen. A
 * RESULT_OK reply carries the edited event as JSON, which is merged back through the agent.
 */
package profes.events.calendar;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.pekiz.gsk.pekizprofes.R;
import com.victor.loading.rotate.RotateLoading;

import pencil.logger.Logger;

import profes.events.EventsAgent;
import profes.events.details.EventDetailsActivity;
import profes.home.HomeAppbarHandler;
import profes.model.Event;
import profes.util.DefaultCallback;
import profes.util.OnItemSelectedListener;

public class CalendarActivity extends AppCompatActivity implements OnItemSelectedListener,
        SwipeRefreshLayout.OnRefreshListener, DefaultCallback {
    /**
     * Request code that lets onActivityResult tell the details screen's reply apart from other
     * results.
     */
    private static final int OPEN_CODE = 5678;
    private static final String TAG = "CalendarActivity";
    private EventsAgent manager;
    private CalendarAdapter adapter;
    private Logger logger;
    private RecyclerView recycler;
    private RotateLoading rotateloading;
    private View emptyState;
    private TextView emptyStateMessage;
    private ImageView emptyStateImage;
    private SwipeRefreshLayout swipe;
    private Toolbar toolbar;
    private HomeAppbarHandler appbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");
        setContentView(R.layout.activity_recycler_toolbar);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.header_agenda));
        toolbar.setTitleTextColor(getResources().getColor(R.color.black_text));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackground(new ColorDrawable(getResources().getColor(com.soldaro.pencillib.R.color.white)));

        // Any exception while loading the drawable is swallowed, which leaves the toolbar's
        // default up icon.
        try {
            toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.arrow_back_gray));
        } catch (Exception e) {

        }

        // setStatusBarColor exists only from Lollipop on. Clearing translucency and enabling
        // system-bar drawing is needed for the colour to actually show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.placeholder_blue));
        }

        manager = new EventsAgent(this);
        // Reuses the agent's logger so errors from this screen go to the same log.
        logger = manager.logger;

        rotateloading = (RotateLoading) findViewById(R.id.rotateloading);

        recycler = (RecyclerView) findViewById(R.id.recycler_view);
        // The activity is passed both as context and as the tap listener. The adapter reads
        // manager.days live, so every data change below is followed by a notify call.
        adapter = new CalendarAdapter(manager, this, this);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        emptyState = findViewById(R.id.emptyState);
        emptyStateImage = findViewById(R.id.emptyStateImage);
        emptyStateMessage = findViewById(R.id.emptyStateMessage);

        swipe = (SwipeRefreshLayout)findViewById(R.id.swipe);
        swipe .setOnRefreshListener(this);
        swipe .setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.yellow_4kidz));
        swipe.setColorSchemeResources(com.soldaro.pencillib.R.color.white);

        // The spinner is started after the request. onFinishProcess stops it whether the load
        // succeeded or failed.
        manager.loadEvents(this);
        rotateloading.start();
    }

    /**
     * Builds the appbar handler at most once. A failed lookup or cast is ignored and leaves appbar
     * null, so a later call tries again.
     */
    private void initAppbar () {
        if (appbar == null) {
            try {
                appbar = new HomeAppbarHandler((AppBarLayout) findViewById(R.id.appbar));
            } catch (Exception e) {

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Compose only shows a toast and home closes the screen. True is returned for every item,
        // including unmatched ones.
        int id = item.getItemId();
        switch (id) {
            case R.id.compose:
                Toast.makeText(this, R.string.nuevo, Toast.LENGTH_SHORT).show();
            break;
            case android.R.id.home:
                finish();
            break;
        }
        return true;
    }

    /***********************************************************************************************
     * OnItemSelectedListener methods
     **********************************************************************************************/

    @Override
    public void onItemSelected(int section, int row) {
        Log.i(TAG, "onItemSelected("+section+","+row+")");
        // Section and row are the indices stored in the row at bind time. For example, (1, 0) is
        // the first event of the second day.
        Event event = manager.days.get(section).events.get(row);
        // Only the in-memory event changes here. The refresh hides its unseen dot before the
        // details screen opens.
        event.seen = 1;
        adapter.notifyAllSectionsDataSetChanged();

        startActivityForResult(EventDetailsActivity.init(this, event), OPEN_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK reply to this screen's own request is handled. A null intent or malformed
        // JSON throws inside the try and is just logged.
        if (requestCode == OPEN_CODE && resultCode == RESULT_OK) {
            try {
                Gson gson = new Gson();
                String json = data.getStringExtra("eventbundle");
                Log.i(TAG, "Updated event: " + json);
                Event event = gson.fromJson(json, Event.class);
                // The list is redrawn only when the agent reports that it applied the update.
                if (manager.updateEvent(event)) {
                    adapter.notifyAllSectionsDataSetChanged();
                }
            } catch (Exception e) {
                logger.log(e, "CalendarActivity.onItemSelected()");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRefresh() {
        manager.loadEvents(this);
    }

    @Override
    public void onFinishProcess(final boolean hasSucceeded, Object result) {
        // The callback may arrive off the main thread, so all view work is posted to the UI
        // thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rotateloading.stop();
                swipe.setRefreshing(false);
                if (hasSucceeded) {
                    // A successful load with zero days shows the no-events panel. Any failure
                    // shows the connection panel and a toast, whatever data was shown before.
                    if (manager.days.size() == 0) {
                        setEmptyState(true, R.drawable.emptystate_calendar, R.string.no_events);
                    } else {
                        setEmptyState(false, 0, 0);
                    }
                    adapter.notifyAllSectionsDataSetChanged();
                } else {
                    setEmptyState(true, R.drawable.emptystate_connection, R.string.no_connection);
                    Toast.makeText(getApplicationContext(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * INVISIBLE keeps each view's layout space. The image and message are set only when showing,
     * so the zeros passed when hiding are never used as resource ids.
     */
    private void setEmptyState (boolean visible, int image, int message) {
        emptyState.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
        recycler.setVisibility(visible?View.INVISIBLE:View.VISIBLE);
        if (visible) {
            emptyStateMessage.setText(message);
            emptyStateImage.setImageResource(image);
        }
    }
}
