/*
 * Shows one month's album of memories as a sectioned list with headers, pull-to-refresh and paging
 * on scroll. The album arrives as Gson JSON in the intent built by init, together with the id and
 * cc strings that are passed to MemoriesManager. The manager loads the pages and reports back
 * through onMemoriesLoaded. The activity answers the HeadersAdapter's section counts from the
 * manager and delegates header and row views to MemoriesListHelper. Opening a memory uses
 * startActivityForResult, and on return the list scrolls to the position that was last viewed.
 */
package profes.directory;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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

import pencil.memories.MemoriesListHelper;
import pencil.memories.MemoriesManager;

import profes.home.HomeAppbarHandler;
import profes.model.MemoriesAlbum;
import profes.tools.Constants;
import profes.util.EndlessScrollListener;
import profes.util.HeadersAdapter;
import profes.util.OnItemSelectedListener;
import profes.util.adapters.AdapterListener;
import profes.util.adapters.DataSourceListener;

public class MemoriesActivity extends AppCompatActivity implements MemoriesManager.MemoriesListener, SwipeRefreshLayout.OnRefreshListener, DataSourceListener, AdapterListener, OnItemSelectedListener {

    private static final String TAG = "MemoriesFragment";
    private static final String BUNDLE_ALBUM = "album";
    private static final int OPEN_CODE = 9457;
    private MemoriesListHelper helper;
    private MemoriesManager manager;

    private View emptyState;
    private TextView emptyStateMessage;
    private ImageView emptyStateImage;
    private SwipeRefreshLayout swipe;
    private RecyclerView recycler;
    private Toolbar toolbar;
    private ProgressBar loading;
    private HomeAppbarHandler appbar;
    private MemoriesAlbum album;
    private HeadersAdapter adapter;
    private EndlessScrollListener endlessScrollListener;

    /**
     * Callers should build the intent here so that the keys match what onCreate reads; the album
     * is serialised to JSON so it can travel as a single string extra.
     */
    public static Intent init(Context context, MemoriesAlbum album, String id, String cc) {
        Intent intent = new Intent(context, MemoriesActivity.class);
        intent.putExtra(BUNDLE_ALBUM, new Gson().toJson(album));
        intent.putExtra("id", id);
        intent.putExtra("cc", cc);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_memories);
        Bundle bundle = getIntent().getExtras();

        String jsActions = bundle.getString(BUNDLE_ALBUM);
        // Deserialised with the same Gson mapping that init used; a missing extra leaves album
        // null and the title line fails.
        album = new Gson().fromJson(jsActions, MemoriesAlbum.class);

        // album.month is used directly as an index into Constants.MONTHS, so it must lie within
        // that array's bounds.
        String title = Constants.MONTHS[album.month] + " " + album.year;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setBackgroundResource(R.drawable.gradient_blue);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setStatusBarColor only exists from API 21 (Lollipop), so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.blue_4kidz));
        }

        String id = bundle.getString("id");
        String cc = bundle.getString("cc");
        // The manager must exist before the helper, which takes it as an argument; this activity
        // is also registered as the manager's memories listener.
        manager = new MemoriesManager(this, this, album, id, cc);
        helper = new MemoriesListHelper(this, manager, this, false);

        loading = (ProgressBar) findViewById(R.id.loading);
        recycler = (RecyclerView) findViewById(R.id.recycler_view);

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipe.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.blue_4kidz));
        swipe.setColorSchemeResources(com.soldaro.pencillib.R.color.white);


        emptyState = findViewById(R.id.emptyState);
        emptyStateImage = (ImageView) findViewById(R.id.emptyStateImage);
        emptyStateMessage = (TextView) findViewById(R.id.emptyStateMessage);

        recycler = (RecyclerView) findViewById(R.id.recycler_view);
        recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        swipe.setOnRefreshListener(this);

        swipe.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.blue_4kidz));
        swipe.setColorSchemeResources(com.soldaro.pencillib.R.color.white);
        // The activity is passed as both arguments, and the overrides below supply the adapter's
        // section counts from the manager and its views from the helper.
        adapter = new HeadersAdapter(this, this);
        recycler.setAdapter(adapter);


        // An indeterminate spinner is shown and the empty state is hidden until the first
        // onMemoriesLoaded callback decides which to display.
        loading.setIndeterminate(true);
        loading.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);

// Paginación
        endlessScrollListener = new EndlessScrollListener(findViewById(R.id.bottomLoading), () ->
        {
            manager.loadMemories(false);
        });
        recycler.setOnScrollListener(endlessScrollListener);

        manager.loadMemories(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    public int countSections() {
        return manager.countSections();
    }

    @Override
    public int countItemsInSection(int section) {
        return manager.countItemsInSection(section);
    }

    @Override
    public void onBindHeader(RecyclerView.ViewHolder holder, int i) {
        helper.onBindHeader(holder, i);
    }

    @Override
    public void onBindRow(RecyclerView.ViewHolder holder, int section, int row) {
        helper.onBindRow(holder, section, row);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeader() {
        return helper.onCreateHeader();
    }

    @Override
    public RecyclerView.ViewHolder onCreateRow() {
        return helper.onCreateRow();
    }

    @Override
    public void onRefresh() {
        // Refresh passes true, unlike the initial and paging loads. When the manager reports that
        // no request was started, the spinner is cleared here and the helper is rebuilt on the
        // same manager.
        boolean thereAreRequest = manager.loadMemories(true);
        if (!thereAreRequest) {
            swipe.setRefreshing(false);
            helper = new MemoriesListHelper(this, manager, this, false);
        }
    }

    @Override
    public void onMemoriesLoaded(int memoiresCount, boolean requestSuccessful, int currentAlbumMemoriesCount, int gotMemoriesCount) {
        // All view changes are posted with runOnUiThread, so they run on the main thread whichever
        // thread delivers the callback.
        runOnUiThread(() -> {

            swipe.setRefreshing(false);
            loading.setIndeterminate(false);
            loading.setVisibility(View.GONE);
            endlessScrollListener.stopLoading();

            // Cases, in order: success with an empty album shows the photos empty state; success
            // with zero new items only shows a toast; success with new items refreshes the
            // adapter. A failure with an empty album shows the connection empty state and a toast,
            // while a failure with memories already shown leaves the list as it is.
            if (requestSuccessful) {

                if (currentAlbumMemoriesCount == 0) {
                    setEmptyBox(true, R.drawable.emptystate_memories, R.string.no_more_photos);
                } else if (gotMemoriesCount == 0) {
                    setEmptyBox(false, 0, 0);
                    Toast.makeText(getApplicationContext(), R.string.no_more_photos, Toast.LENGTH_SHORT).show();
                } else {
                    setEmptyBox(false, 0, 0);
                    adapter.notifyChanges();
                }

            } else if (currentAlbumMemoriesCount == 0) {

                Toast.makeText(getApplicationContext(), R.string.no_connection_short, Toast.LENGTH_SHORT).show();
                setEmptyBox(true, R.drawable.emptystate_connection, R.string.no_connection);

            } else {
                setEmptyBox(false, 0, 0);
            }
        });
    }

    /**
     * The image and message are set only when showing; hiding just changes visibility, and any
     * exception raised while updating is ignored.
     */
    private void setEmptyBox(boolean show, int resource, int text) {
        try {
            emptyState.setVisibility(show ? View.VISIBLE : View.GONE);

            if (show && emptyState != null) {
                emptyStateImage.setImageResource(resource);
                emptyStateMessage.setText(text);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemSelected(int section, int row) {
        // The helper builds the intent for the chosen memory; OPEN_CODE lets onActivityResult
        // recognise the return.
        startActivityForResult(helper.openMemory(section, row), OPEN_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs on every return, whatever the request code: it re-registers this activity as the
        // manager's listener and refreshes the adapter before any scroll is restored.
        manager.setListener(this);

        adapter.notifyChanges();

        if (requestCode == OPEN_CODE && resultCode == RESULT_OK) {
            Bundle bnd = data.getExtras();
            int lastPos = bnd.getInt("pos", 0);
            int[] albumIndex = manager.getPositionOfMemory(lastPos);
            // Offset in pixels equals the photos before lastPos times the photo height plus the
            // headers before it times the header height. For example, lastPos 5, photo height 200,
            // album index 1 and header height 60 give 1000 + 60 = 1060. Item 0 is then placed 1060
            // px above the top edge.
            int position = lastPos * helper.getPhotoHeight() + albumIndex[0] * helper.getHeaderHeight();
            LinearLayoutManager llm = (LinearLayoutManager) recycler.getLayoutManager();
            llm.scrollToPositionWithOffset(0, -position);
        }
    }
}
