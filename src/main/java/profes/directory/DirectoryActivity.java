/*
 * Shows the kids of the selected group in a grid with a live name filter. KidViewModel loads the
 * kids once in onCreate. Each result replaces allKids and runs applyFilter, which rebuilds
 * shownKids, the list object the adapter holds. Typing reruns the filter on every change, and a
 * click on a cell moves the selected flag to that kid. A failed load hides the spinner and shows
 * the empty text.
 */
package profes.directory;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.pekiz.gsk.pekizprofes.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import net.pelravio.pencilprofes.AppCore;
import net.pelravio.pencilprofes.domain.clazz.Kid;
import net.pelravio.pencilprofes.viewmodel.KidViewModel;

import profes.fotos.KidsManager;

/**
 * The kids of the selected group (pref group_select) as a grid; a tap opens the kid's
 * ContactDetailsActivity (KidDirectoryAdapter starts it) and marks the kid as the last opened one.
 * The search box narrows the grid by name.
 */
public class DirectoryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        TextWatcher {

    private static final String TAG = "DirectoryActivity";
    private static final String USER_PREFERENCES = "userprefs";

    @Inject
    ViewModelProvider.Factory viewModelFactory;
    private KidViewModel kidViewModel;

    private KidsManager kidsManager;
    private KidDirectoryAdapter adapter;
    /**
     * All kids of the group; the adapter shows the filtered list.
     */
    private final List<Kid> allKids = new ArrayList<>();
    /**
     * This is the very list handed to KidDirectoryAdapter. It is only cleared and refilled, never
     * replaced, so notifyDataSetChanged is enough to redraw the grid.
     */
    private final ArrayList<Kid> shownKids = new ArrayList<>();

    private ProgressBar loading;
    private TextView emptyText;
    private EditText searchBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directory);
        ((AppCore) getApplication()).getAppComponent().inject(this);
        // viewModelFactory has to be filled by the injection just above before this call.
        kidViewModel = ViewModelProviders.of(this, viewModelFactory).get(KidViewModel.class);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.directory_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.blue_4kidz));
        }

        // Only the database and the user are needed here; the kids come from the view model.
        kidsManager = new KidsManager(this, true);

        GridView grid = findViewById(R.id.grid_directory);
        loading = findViewById(R.id.loading);
        emptyText = findViewById(R.id.directory_empty);
        searchBox = findViewById(R.id.searchBox);
        searchBox.addTextChangedListener(this);

        adapter = new KidDirectoryAdapter(kidsManager, this, this, kidsManager.me.id, shownKids);
        grid.setAdapter(adapter);

        // Each emission replaces the whole list and reapplies the current search text, so a reload
        // keeps the filter. A null list gives an empty grid.
        kidViewModel.getModels().observe(this, kids -> {
            loading.setVisibility(View.GONE);
            allKids.clear();
            if (kids != null) {
                allKids.addAll(kids);
            }
            applyFilter(searchBox.getText().toString());
        });
        // A failure leaves the grid as it was and shows the empty message.
        kidViewModel.getFailure().observe(this, e -> {
            loading.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        });

        SharedPreferences sharedPreferences = getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
        String currentGroup = sharedPreferences.getString("group_select", "");
        // The spinner stays on until the first result or failure arrives.
        loading.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        // With no group chosen, the view model is asked for the empty string.
        kidViewModel.findKids(currentGroup);
    }

    private void applyFilter(String text) {
        // Matching is a case-insensitive substring test on "name lastname", using the default
        // locale. For example, typing " a p" trims to "a p", which matches "Ana Pérez" through
        // "ana pérez". An empty clue shows every kid, and a missing name or lastname counts as
        // empty.
        String clue = text == null ? "" : text.trim().toLowerCase(Locale.getDefault());
        shownKids.clear();
        for (Kid kid : allKids) {
            String fullName = ((kid.getName() == null ? "" : kid.getName()) + " "
                    + (kid.getLastName() == null ? "" : kid.getLastName())).toLowerCase(Locale.getDefault());
            if (clue.isEmpty() || fullName.contains(clue)) {
                shownKids.add(kid);
            }
        }
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(shownKids.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * KidDirectoryAdapter has already opened ContactDetailsActivity for this kid; the kid keeps the
     * selected (red) border so the teacher sees whom they opened last.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selection is cleared on allKids, not only on the shown kids, so a kid hidden by the
        // filter loses its mark too. position indexes shownKids, which is the list the grid shows.
        for (Kid kid : allKids) {
            kid.setSelected(false);
        }
        if (position >= 0 && position < shownKids.size()) {
            shownKids.get(position).setSelected(true);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The grid follows each change of the search text as it is typed.
        applyFilter(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
