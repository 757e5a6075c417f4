/*
 * Shows the stored logs in a single-section list, newest first. onCreate sets up the toolbar,
 * status bar and a RecyclerView whose BasicAdapter calls back into this activity for section
 * counts, view holders and row binding, then reads all rows through a Logger on a worker thread.
 * The list is reversed before it is assigned on the UI thread and the adapter is told to refresh,
 * so binding never sees a partly built list. Each row shows a short module/type label and a
 * pipe-joined detail line.
 */
package pencil.logger;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pekiz.gsk.pekizprofes.R;

import java.util.ArrayList;
import java.util.Collections;

import org.zakariya.stickyheaders.SectioningAdapter;

import profes.database.LocalDatabase;
import profes.util.adapters.AdapterListener;
import profes.util.adapters.BasicAdapter;
import profes.util.adapters.DataSourceListener;

public class LogsViewerActivity extends AppCompatActivity implements DataSourceListener, AdapterListener, SwipeRefreshLayout.OnRefreshListener
{
    private static final String TAG = "LogsViewerActivity";
    private RecyclerView recycler;
    private BasicAdapter adapter;
    private Toolbar toolbar;
    /**
     * countItemsInSection reports 0 for as long as this is null.
     */
    private ArrayList<PekizLog> logs;
    /**
     * Only used here to read stored rows.
     */
    private Logger logger;
    private SwipeRefreshLayout swipe;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_recycler_toolbar);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.header_logs));
        toolbar.setTitleTextColor(getResources().getColor(R.color.font_gray_dark));

        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Replaces whatever background the layout gave the toolbar with white.
        toolbar.setBackground(new ColorDrawable(getResources().getColor(com.soldaro.pencillib.R.color.white)));

        try
        {
            // If the back arrow cannot be loaded, the default navigation icon stays.
            toolbar.setNavigationIcon(this.getResources().getDrawable(R.drawable.arrow_back_gray));
        } catch (Exception e)
        {
        }

        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // let the window draw the status bar background, then change its color
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(ContextCompat.getColor(this, R.color.placeholder_blue));
        }

        this.recycler = (RecyclerView) this.findViewById(R.id.recycler_view);
        // The activity is both data source and adapter listener, so the overrides below drive what
        // the list shows.
        this.adapter = new BasicAdapter(this, this);
        this.recycler.setAdapter(this.adapter);
        this.recycler.setLayoutManager(new LinearLayoutManager(this));

        this.swipe = (SwipeRefreshLayout) this.findViewById(R.id.swipe);
        this.swipe.setOnRefreshListener(this);

        LocalDatabase localDB = new LocalDatabase(this);

        // Module 0 is passed because this instance only reads rows and never tags new ones.
        this.logger = new Logger(this, localDB.getMe(), 0);

        // The database read runs off the UI thread. logs stays null until the UI thread assigns it.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final ArrayList<PekizLog> loaded = logger.getLogs();
                // getLogs returns oldest first by uid; reversing puts the newest entry at row 0.
                Collections.reverse(loaded);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        logs = loaded;
                        // Runs after logs is set, so the counts and bindings that follow read the
                        // loaded list.
                        adapter.notifyChanges();
                    }
                });

                // Echoes each row to logcat from the worker thread; it reads the local list and
                // never touches the adapter.
                for(PekizLog l : loaded)
                {
                    Log.i(TAG, l.toString());
                }
            }
        }).start();
    }

    @Override
    public int countSections()
    {
        // With a single section, onBindRow can use the row index directly as the position in logs.
        return 1;
    }

    @Override
    public int countItemsInSection(int section)
    {
        if(this.logs == null) return 0;
        else return this.logs.size();
    }

    public class SyncHeaderRow extends SectioningAdapter.HeaderViewHolder
    {
        public SyncHeaderRow(View itemView)
        {
            super(itemView);

            // Hides the header's content so the single section shows no visible heading.
            itemView.findViewById(R.id.contentLayout).setVisibility(View.GONE);
        }
    }

    public class SyncRow extends SectioningAdapter.ItemViewHolder
    {
        public TextView moduleType;
        public TextView body;

        public SyncRow(View itemView) {
            super(itemView);

            moduleType = (TextView) itemView.findViewById(R.id.moduleType);
            body = (TextView) itemView.findViewById(R.id.body);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeader()
    {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cell_color_header, null);
        return new SyncHeaderRow(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateRow()
    {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cell_log, null);
        return new SyncRow(view);
    }

    @Override
    public void onBindHeader(RecyclerView.ViewHolder holder, int section)
    {

    }

    @Override
    public void onBindRow(RecyclerView.ViewHolder holder, int section, int row)
    {
        SyncRow shr = (SyncRow) holder;

        try
        {
            // The row index points into logs in its reversed, newest-first order.
            PekizLog l = this.logs.get(row);
            String moduleType = "";
            String typeStr = "";
            // Any other code leaves typeStr empty.
            switch (l.type)
            {
                case PekizLog.TYPE_ERROR:
                {
                    typeStr = "Err";
                    break;
                }
                case PekizLog.TYPE_REQUEST:
                {
                    typeStr = "Req";
                    break;
                }
                case PekizLog.TYPE_RESPONSE:
                {
                    typeStr = "Res";
                    break;
                }
                case PekizLog.TYPE_NOTIFICATION:
                {
                    typeStr = "Ntf";
                    break;
                }
                case PekizLog.TYPE_VERBOSE:
                {
                    typeStr = "Ver";
                    break;
                }
            }

            // Module 0 or unknown codes show an empty name, e.g. "/Err".
            switch (l.module)
            {
                case PekizLog.MODULE_HOME:
                {
                    moduleType = "Home";
                    break;
                }
                case PekizLog.MODULE_AUTH:
                {
                    moduleType = "Auth";
                    break;
                }
                case PekizLog.MODULE_CAMERA:
                {
                    moduleType = "Camera";
                    break;
                }
                case PekizLog.MODULE_PHOTOS:
                {
                    moduleType = "Photos";
                    break;
                }
                case PekizLog.MODULE_MESSAGES:
                {
                    moduleType = "Messages";
                    break;
                }
                case PekizLog.MODULE_ATTENDANCE:
                {
                    moduleType = "Attendance";
                    break;
                }
                case PekizLog.MODULE_REPORTS:
                {
                    moduleType = "Reports";
                    break;
                }
                case PekizLog.MODULE_NOTES:
                {
                    moduleType = "Notes";
                    break;
                }
                case PekizLog.MODULE_FILES:
                {
                    moduleType = "Files";
                    break;
                }
                case PekizLog.MODULE_AGENDA:
                {
                    moduleType = "Agenda";
                    break;
                }
                case PekizLog.MODULE_PP:
                {
                    moduleType = "PP";
                    break;
                }
                case PekizLog.MODULE_SYNC:
                {
                    moduleType = "Sync";
                    break;
                }
            }

            shr.moduleType.setText(moduleType + "/" + typeStr);
            // A verbose log with text "Sync started" shows "|Sync started|http0|t0": the url is
            // empty after fillNulls and httpcode and ttl keep their default 0.
            shr.body.setText(l.url + "|" + l.body + "|http" + l.httpcode + "|t" + l.ttl);
        }catch (Exception e)
        {
            // Any failure, such as an index outside logs, falls back to "-/-" and an empty body.
            shr.moduleType.setText("-/-");
            shr.body.setText("");
        }
    }

    @Override
    public void onRefresh()
    {
        // Stops the spinner at once; the list is not reloaded.
        swipe.setRefreshing(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // No items are added; returning true still lets the menu be shown.
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's up arrow arrives as android.R.id.home and closes the activity; every item
        // is reported as handled.
        if (item.getItemId() == android.R.id.home)
        {
            this.finish();
        }
        return true;
    }
}
