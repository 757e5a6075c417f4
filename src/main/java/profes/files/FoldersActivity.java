/*
 * Shows a one-section list of folders that FilesManager loads, and lets the user open a folder in
 * FilesActivity. The activity is the data source and listener for BasicAdapter, so the adapter
 * reads section counts and rows from it, and those calls read the manager's current folders.
 * loadFolders runs on creation, on pull-to-refresh, and when FilesActivity returns RESULT_OK. Its
 * callback stops both progress indicators and decides between refreshing rows, a "no folders"
 * state, or a connection error. The hasLocalCache flag keeps a list that loaded earlier from being
 * replaced by the connection empty state.
 */
package profes.files;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.pekiz.gsk.pekizprofes.R;
import com.victor.loading.rotate.RotateLoading;

import org.zakariya.stickyheaders.SectioningAdapter;

import profes.home.HomeAppbarHandler;
import profes.model.Folder;
import profes.util.DefaultCallback;
import profes.util.OnItemSelectedListener;
import profes.util.adapters.AdapterListener;
import profes.util.adapters.BasicAdapter;
import profes.util.adapters.DataSourceListener;

public class FoldersActivity extends AppCompatActivity implements OnItemSelectedListener, MaterialSearchView.OnQueryTextListener, DataSourceListener, AdapterListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "FoldersActivity";

    /**
     * Request code passed to startActivityForResult when opening a folder; onActivityResult
     * matches it to decide whether to reload.
     */
    public static final int REQUEST_FILES = 1;

    private RotateLoading rotateloading;
    private SwipeRefreshLayout swipe;
    private RecyclerView recycler;
    private MaterialSearchView searchBox;
    private HomeAppbarHandler appbar;
    private Toolbar toolbar;

    private View emptyState;
    private ImageView emptyStateImage;
    private TextView emptyStateMessage;

    private BasicAdapter adapter;
    private FilesManager manager;
    /**
     * Becomes true once a load with a true result succeeds, and nothing shown resets it. While
     * true, a failed load with a false result only shows a toast and keeps the rows already on
     * screen.
     */
    private boolean hasLocalCache;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate()");
        setContentView(R.layout.activity_recycler_toolbar);

        toolbar=(Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.header_folders));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundResource(R.drawable.navigation_purple);

        try {
            toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.arrow_back));
        }catch (Exception ex){}


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.purple_dark));
        }

        rotateloading=(RotateLoading)findViewById(R.id.rotateloading);
        swipe=(SwipeRefreshLayout)findViewById(R.id.swipe);

        recycler=(RecyclerView)findViewById(R.id.recycler_view);
        emptyState=findViewById(R.id.emptyState);
        emptyStateImage=(ImageView)findViewById(R.id.emptyStateImage);
        emptyStateMessage=(TextView)findViewById(R.id.emptyStateMessage);

        recycler=(RecyclerView)findViewById(R.id.recycler_view);
        // A vertical, non-reversed linear layout, so folders appear top to bottom in manager
        // order.
        recycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        swipe.setOnRefreshListener(this);
        swipe.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.purple_4kidz));
        swipe.setColorSchemeResources(R.color.white);

        // The activity is passed twice, as the data source for counts and binding and as the
        // listener for creating view holders.
        adapter=new BasicAdapter(this, this);
        recycler.setAdapter(adapter);

        searchBox=(MaterialSearchView)findViewById(R.id.searchView);

        Log.i(TAG, "searchBox is null? " + (searchBox==null));

        manager=new FilesManager(this);
        // The spinner starts only here; pull-to-refresh uses the swipe indicator instead, and the
        // callback stops both whatever the outcome.
        rotateloading.start();
        loadFolders();

    }


    private void loadFolders(){
        manager.loadFolders(new DefaultCallback() {

            @Override
            public void onFinishProcess(final boolean hasSucceeded, Object result) {

                // The result must be a non-null Boolean, because it is unboxed here before any
                // success check.
                final boolean isLocal=(Boolean)result;

                Log.i(TAG, "loadFolders(succeeded="+hasSucceeded+", result="+result+")");

                // The UI work is posted to the main thread so the callback can safely arrive on
                // any thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        rotateloading.stop();
                        swipe.setRefreshing(false);

                        // A successful load with a true result refreshes the rows without touching
                        // the empty state. A failed one of that kind changes nothing apart from
                        // stopping the indicators.
                        if(isLocal){
                            if(hasSucceeded){
                                hasLocalCache=true;
                                adapter.notifyChanges();
                            }
                        }
                        else{

                            if(hasSucceeded){

                                // For example, zero folders shows the "no folders" image and
                                // message and hides the list, while three folders hides the empty
                                // state and shows the list.
                                if(manager.countFolders()==0){

                                    setEmptyState(true, R.drawable.emptystate_files, R.string.no_folders);
                                }
                                else setEmptyState(false, 0, 0);
                                // Runs in both branches, so the adapter drops stale rows even when
                                // the empty state is shown.
                                adapter.notifyChanges();

                            }
                            else{

                                Toast.makeText(getApplicationContext(), getString(R.string.no_connection_short), Toast.LENGTH_SHORT).show();

                                // Without a list loaded earlier, the screen switches to the
                                // connection empty state; with one, the old rows stay visible
                                // under the toast.
                                if(!hasLocalCache) setEmptyState(true, R.drawable.emptystate_connection, R.string.no_connection);

                            }

                        }

                    }

                });

            }

        });

    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }


    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }


    /**
     * Uses INVISIBLE rather than GONE, so the hidden view keeps its layout space. The icon and
     * message are only applied when show is true, which is why callers pass 0 for both when
     * hiding.
     */
    private void setEmptyState(boolean show, int icon, int message){

        emptyState.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        recycler.setVisibility(show ? View.INVISIBLE : View.VISIBLE);


        if(show){

            emptyStateMessage.setText(message);
            emptyStateImage.setImageResource(icon);
        }

    }


    /**
     * Creates the app bar handler at most once. Any exception is swallowed and leaves appbar null,
     * so a later call would try again.
     */
    private void initAppbar(){

        if(appbar==null){

            try{
                appbar=new HomeAppbarHandler((AppBarLayout)findViewById(R.id.appbar));
            }catch (Exception ex){}

        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds toolbar_buttons to the toolbar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home (up) button finishes the activity, yet every item is reported as handled
        // by returning true.
        if(item.getItemId()==android.R.id.home)
            finish();

        return true;
    }


    @Override
    public int countSections() {
        // The list always has exactly one section, so the section argument of the other callbacks
        // is never needed.
        return 1;
    }


    @Override
    public int countItemsInSection(int section) {
        return manager.countFolders();
    }


    /**
     * The row index goes straight into the manager's folder list, so it relies on the count from
     * countItemsInSection still matching when the row is bound.
     */
    @Override
    public void onBindRow(RecyclerView.ViewHolder holder, final int section, final int row) {

        FolderRow folderRow=(FolderRow)holder;

            Folder folder=manager.getFolderAt(row);

            folderRow.name.setText(folder.name);

            // The badge only shows for a positive count, so 3 shows "3" while 0 hides the view and
            // frees its space.
            if(folder.resources>0){

                folderRow.resourcesCount.setText("" + folder.resources);
                folderRow.resourcesCount.setVisibility(View.VISIBLE);

            }
            else folderRow.resourcesCount.setVisibility(View.GONE);

            // A new listener is set on every bind, so a recycled view always opens the folder of
            // the row it currently shows.
            folderRow.itemView.setOnClickListener(new View.OnClickListener(){

                public void onClick(View view){
                    onItemSelected(section, row);
                }

            });

    }


    @Override
    public void onBindHeader(RecyclerView.ViewHolder holder, int section) {
        ((EmptyHeaderRow)holder).background.setVisibility(View.GONE);
    }


    @Override
    public RecyclerView.ViewHolder onCreateHeader() {
        LayoutInflater inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view=inflater.inflate(R.layout.cell_color_header, null);
        return new EmptyHeaderRow(view);
    }


    @Override
    public RecyclerView.ViewHolder onCreateRow() {
        LayoutInflater inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view=inflater.inflate(R.layout.cell_folder, null);
        return new FolderRow(view);
    }


    @Override
    public void onItemSelected(int section, int row) {
        // Only the row picks the folder, which matches the single-section layout.
        startActivityForResult(FilesActivity.init(this, manager.getFolderAt(row)), REQUEST_FILES);
    }


    @Override
    public void onRefresh() {
        // Reuses the same load path; the swipe indicator is cleared in the load callback and not
        // here.
        loadFolders();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed return from FilesActivity leaves the current list untouched.
        if(resultCode==RESULT_OK && requestCode==REQUEST_FILES){
            loadFolders();
        }

    }


    /**
     * Header holder that keeps the whole item view as background, so hiding it hides the entire
     * header.
     */
    public class EmptyHeaderRow extends SectioningAdapter.HeaderViewHolder {

        public View background;
        public TextView title;

        public EmptyHeaderRow(View itemView) {
            super(itemView);
            background=itemView;
            title=(TextView)itemView.findViewById(R.id.title);
        }

    }


    /**
     * Holder for one folder cell, caching its name and resource-count views for onBindRow.
     */
    public class FolderRow extends SectioningAdapter.ItemViewHolder{

        public TextView name;
        public TextView resourcesCount;

        public FolderRow(View itemView) {
            super(itemView);

            name=(TextView)itemView.findViewById(R.id.name);
            resourcesCount=(TextView)itemView.findViewById(R.id.resourcesCount);
        }

    }

}
