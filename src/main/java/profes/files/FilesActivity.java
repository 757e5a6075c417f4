/*
 * Screen that lists the documents of one folder and lets the user open them. init packs the folder
 * as JSON into the intent, and onCreate decodes it, sets up the toolbar and the list, and starts
 * the first load. reloadFiles asks FilesManager for the folder's files. The callback may report a
 * copy from disk or from the network, and each case updates the list or the empty state. A row tap
 * arrives in onItemSelected, which downloads the file through the manager. This activity is the
 * ProgressListener for that download and draws progress into the tapped row's ProgressBar. One
 * download runs at a time, guarded by isDownloading.
 */
package profes.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.pekiz.gsk.pekizprofes.R;
import com.victor.loading.rotate.RotateLoading;

import java.io.File;

import pencil.logger.Logger;

import profes.model.Folder;
import profes.tools.Permissions;
import profes.tools.ProgressListener;
import profes.tools.Utility;
import profes.util.FileCallback;
import profes.util.OnItemSelectedWithExtraListener;

public class FilesActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        OnItemSelectedWithExtraListener, ProgressListener {

    @BindView(R.id.recycler)
    RecyclerView recycler;

    private Logger logger;
    private FilesManager manager;
    private DocumentsAdapter adapter;
    /**
     * Decoded in onCreate from the JSON extra written by init; its name is shown in the header and
     * it is passed to each reload.
     */
    private Folder actualFolder;

    private MaterialSearchView searchView;
    /**
     * True from a row tap until the download callback finishes on the UI thread; taps that come
     * while it is set are dropped.
     */
    private boolean isDownloading;
    /**
     * Progress bar of the row being downloaded, passed in as the extra of onItemSelected; the
     * progress callbacks update only this bar.
     */
    private ProgressBar selectedProgress;

    //Refresh layout variables
    @BindView(R.id.swipe)
    SwipeRefreshLayout swipe;

    //Loader
    @BindView(R.id.rotateloading)
    RotateLoading rotateloading;
    @BindView(R.id.folderName)
    TextView folderName;
    private Toolbar toolbar;
    private static final String FOLDER_BUNDLE = "folder";
    private View emptyState;
    private ImageView emptyStateImage;
    private TextView emptyStateMessage;
    private static final String TAG = "FilesActivity";
    /**
     * Becomes true once a disk load succeeds, so a later network failure keeps the cached list
     * instead of showing the no-connection state.
     */
    private boolean hasLocalCache;

    /**
     * Builds the intent that starts this screen; the folder goes in as JSON under FOLDER_BUNDLE,
     * which onCreate reads back.
     */
    public static final Intent init(Context context, Folder folder){
        Gson gson = new Gson();
        Intent intent = new Intent(context, FilesActivity.class);
        intent.putExtra(FOLDER_BUNDLE, gson.toJson(folder));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);
        ButterKnife.bind(this);

        rotateloading = (RotateLoading)findViewById(R.id.rotateloading);
        folderName = (TextView)findViewById(R.id.folderName);
        recycler = (RecyclerView)findViewById(R.id.recycler);
        swipe = (SwipeRefreshLayout)findViewById(R.id.swipe);

        // Reads the same key that init writes; opening this activity without that extra leaves
        // nothing to decode.
        actualFolder = new Gson().fromJson(getIntent().getExtras().getString(FOLDER_BUNDLE, null), Folder.class);

        //Construir Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.header_folders);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundResource(R.drawable.navigation_purple);

        //Configuración por defecto del estado vacío
        emptyState = findViewById(R.id.emptyState);
        emptyStateImage = (ImageView)findViewById(R.id.emptyStateImage);
        emptyStateMessage = (TextView)findViewById(R.id.emptyStateMessage);

        try{
            // A failure to load the back arrow is ignored, and the toolbar keeps its default
            // navigation icon.
            toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.arrow_back));
        }catch(Exception e){

        }

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.purple_dark));
        }

        folderName.setText(actualFolder.name);

        //Create objects instances
        manager = new FilesManager(this);
        // Uses the manager's logger, so download errors are logged the same way as the manager's
        // own.
        logger = manager.logger;

        //Load recycler
        recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The activity is also the row listener, so row taps arrive in onItemSelected.
        adapter = new DocumentsAdapter(manager, this, this);
        recycler.setAdapter(adapter);

        //Configure refresh layout
        swipe.setOnRefreshListener(this);
        swipe.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.purple_dark));
        swipe.setColorSchemeResources(R.color.white);

        // Started here and stopped in the reloadFiles callback, whatever the outcome.
        rotateloading.start();
        reloadFiles();
    }

    private void reloadFiles(){
        // The manager may call back more than once, once for a disk copy and once for the network
        // result; each call is handled separately below.
        manager.loadFilesFromFolder(actualFolder, (succeeded, result) ->{
            // The result is a Boolean telling where the data came from, not the data itself; the
            // documents stay in the manager.
            boolean fromDisk = (Boolean) result;
            Log.i(TAG, "loadFilesFromFolder(succeeded="+succeeded+", result="+result+")");
            runOnUiThread(()->{
                rotateloading.stop();
                swipe.setRefreshing(false);

                //Handle response depending if result is from disk or
                //network, the oner from disk might be faster but older
                if(fromDisk){
                    // A failed disk read is ignored, since the network result can still fill the
                    // list.
                    if(succeeded) {
                        hasLocalCache = true;
                        adapter.notifyDataSetChanged();
                    }
                }else {
                    if (succeeded) {
                        // Only a network success decides the empty state, so an empty disk cache
                        // does not show "no files" before the network answers.
                        if (manager.countDocuments() == 0) {
                            setEmptyState(true, R.drawable.emptystate_files, R.string.no_files);
                        } else {
                            setEmptyState(false, 0, 0);
                        }

                        adapter.notifyDataSetChanged();
                    }else{
                        Toast.makeText(getApplicationContext(), getString(R.string.no_connection_short), Toast.LENGTH_SHORT).show();

                        // When a disk copy was shown earlier, the list stays visible and only the
                        // toast reports the failure.
                        if(!hasLocalCache) {
                            setEmptyState(true, R.drawable.emptystate_connection, R.string.no_connection);
                        }
                    }
                }
            });
        });
    }

    /**
     *  Makes visible or invisible the recycler along
     *  with the illustration and message
     *
     *  @param visible boolean that indicates the visibility
     *  @param image drawable resource of the illustration
     *  @param message string resource of the message
     */
    private void setEmptyState(boolean visible, int image, int message){
        emptyState.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        recycler.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);

        // When hiding, the image and message are not used, which is why callers pass 0 for both.
        if(visible){
            emptyStateMessage.setText(message);
            emptyStateImage.setImageResource(image);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        // Returns true for every item, so all menu events are treated as handled here.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Always reports RESULT_OK to the caller, however the screen was left.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the toolbar shows no menu entries.
        return true;
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh reload; the swipe spinner is stopped in the reloadFiles callback.
        reloadFiles();
    }

    @Override
    public void onItemSelected(int section, final int row, Object extra) {
        if(isDownloading) return;
        isDownloading = true;

        try{
            // The adapter passes the row's ProgressBar here; if the cast fails, the bar from the
            // previous tap stays selected.
            selectedProgress = (ProgressBar)extra;
        }catch(Exception e){
            e.printStackTrace();
        }

        try {
            manager.downloadFile(row, this,new FileCallback() {
                @Override
                public void onFinishProcess(final int hasSucceeded, final Object result) {
                    try{
                        // Waits half a second on the callback's thread before posting the result
                        // to the UI thread.
                        Thread.sleep(500);
                    }catch (InterruptedException e){

                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //1: file downloaded, 2: download failed
                                if (hasSucceeded == 1) {
                                    File file = (File) result;

                                    // A zero-length file counts as a failed download; it is
                                    // deleted so the next tap fetches it again.
                                    if (file.length() == 0) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.try_again), Toast.LENGTH_SHORT).show();
                                        file.delete();
                                    } else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.opening_file), Toast.LENGTH_SHORT).show();
                                        manager.openFile(row, file);
                                        // Reloads the list after opening the file so the rows
                                        // reflect the manager's current state.
                                        reloadFiles();
                                    }

                                    if (selectedProgress != null) {
                                        selectedProgress.setVisibility(View.INVISIBLE);
                                    }
                                } else if (hasSucceeded == 2) {
                                    if (selectedProgress != null) {
                                        selectedProgress.setVisibility(View.INVISIBLE);
                                    }

                                    Toast.makeText(getApplicationContext(), getString(R.string.fail_to_download_file), Toast.LENGTH_SHORT).show();
                                } else {
                                    if (selectedProgress != null) {
                                        selectedProgress.setVisibility(View.INVISIBLE);
                                    }

                                    // Any code other than 1 or 2 falls here and shows the
                                    // folder-loading failure message.
                                    Toast.makeText(getApplicationContext(), getString(R.string.fail_to_load_folders), Toast.LENGTH_SHORT).show();
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }

                            isDownloading = false;
                        }
                    });
                }
            });
        } catch (Exception e) {
            // If starting the download throws, the flag is reset at once, since no callback will
            // come to reset it; the user is then told and permissions are checked again.
            isDownloading = false;
            logger.log(e, "FilesActivity.onItemSelected()");
            e.printStackTrace();
            Utility.showMessage(this, getString(R.string.not_allowed_to_download), "Aceptar", null);
            Permissions.validatePermisions(this);
        }
    }

    @Override
    public void setIndeterminate(final boolean value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(selectedProgress != null) {
                    selectedProgress.setVisibility(View.VISIBLE);
                    // Makes the bar visible, since rows can start with it hidden, and switches it
                    // between indeterminate and determinate mode.
                    selectedProgress.setIndeterminate(value);
                }
            }
        });
    }

    @Override
    public void setProgress(final double value, String title) {
        Log.i(TAG, "Progress: "+(int)(value * 100)+"%");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(selectedProgress != null) {
                    selectedProgress.setVisibility(View.VISIBLE);

                    // Values are fractions of 1, so 0.42 shows as 42 percent; any value above 1
                    // means the total is unknown and the bar becomes indeterminate.
                    if(value > 1) selectedProgress.setIndeterminate(true);
                    else {
                        selectedProgress.setIndeterminate(false);
                        selectedProgress.setProgress((int) (value * 100));
                    }
                }
            }
        });
    }
}
