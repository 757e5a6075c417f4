/*
 * Shows the kids of the selected group in a grid for daily reports, with a single mode and a
 * multiple-selection mode. After injection, onCreate builds the toolbar and views and hands the
 * shared kids list to KidReportAdapter. It then observes the KidViewModel and, last, asks it for
 * the group's kids; each result refills that list in place. The mode and the selection live in the
 * adapter's isMultiple and selectedKids, and updateMultipleViews must run after any change to them
 * to keep the mode button, report button and counter in step. The multiple report goes out as a
 * JSON extra, and its result decides whether the mode ends.
 */
package profes.reports;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.pekiz.gsk.pekizprofes.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import javax.inject.Inject;

import net.pelravio.pencilprofes.AppCore;
import net.pelravio.pencilprofes.domain.clazz.Kid;
import net.pelravio.pencilprofes.viewmodel.KidViewModel;

import profes.attendance.AttendanceManager;
import profes.fotos.KidsManager;

/**
 * The kids of the selected group (pref group_select) to write daily reports on. A tap on a kid
 * opens ReportComposeActivity for that kid (KidReportAdapter does it); in multiple mode the taps
 * select kids and "report" opens one ReportComposeActivity for all of them.
 */
public class ReportsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    private static final String TAG = "ReportsActivity";
    private static final String USER_PREFERENCES = "userprefs";
    /**
     * Matches the result of the multiple report in onActivityResult.
     */
    static final int REQUEST_MULTIPLE_REPORT = 1;

    /**
     * Filled by ReportsActivity_MembersInjector during the app component's inject call in
     * onCreate, which writes the field directly; that is why it is package-private.
     */
    @Inject
    ViewModelProvider.Factory viewModelFactory;
    private KidViewModel kidViewModel;

    private KidsManager kidsManager;
    private AttendanceManager attendanceManager;
    private KidReportAdapter adapter;
    /**
     * Shared by reference with the adapter, so it is cleared and refilled, never replaced.
     */
    private final ArrayList<Kid> kids = new ArrayList<>();

    private GridView grid;
    private ProgressBar loading;
    private TextView emptyText;
    private TextView selectionText;
    private Button multipleButton;
    private Button reportSelectedButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);
        ((AppCore) getApplication()).getAppComponent().inject(this);
        // viewModelFactory is set only by the inject call just above; moving this line before it
        // would pass null.
        kidViewModel = ViewModelProviders.of(this, viewModelFactory).get(KidViewModel.class);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.reports_title);
        toolbar.setBackgroundResource(R.drawable.navigation_reports);
        try {
            toolbar.setNavigationIcon(R.drawable.arrow_back);
        } catch (Exception e) {
            // keeps the default icon
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setStatusBarColor exists from API 21. The translucent flag is cleared and system bar
        // backgrounds are enabled so the color actually shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.red_4kidz));
        }

        // Only the database and the user are needed here; the kids come from the view model.
        kidsManager = new KidsManager(this, true);
        attendanceManager = new AttendanceManager(this);

        grid = findViewById(R.id.grid_reports);
        loading = findViewById(R.id.loading);
        emptyText = findViewById(R.id.reports_empty);
        selectionText = findViewById(R.id.reports_selection);
        multipleButton = findViewById(R.id.reports_multiple);
        reportSelectedButton = findViewById(R.id.reports_send_selected);
        multipleButton.setOnClickListener(this);
        reportSelectedButton.setOnClickListener(this);

        // The adapter receives the same kids list, so the clear and addAll in the observer below
        // change what the grid shows once it is notified.
        adapter = new KidReportAdapter(kidsManager, attendanceManager, this, this, kidsManager.me.id, kids);
        grid.setAdapter(adapter);

        // Each emission replaces the whole grid: the spinner is hidden, and the kids are refilled
        // from attendanceManager.ofShift of the loaded list. A null result leaves the grid empty.
        kidViewModel.getModels().observe(this, loaded -> {
            loading.setVisibility(View.GONE);
            kids.clear();
            if (loaded != null) {
                kids.addAll(attendanceManager.ofShift(loaded));
            }
            // A reload changes positions and kids, so the selection count starts again from zero.
            adapter.selectedKids.clear();
            // KidReportAdapter reads each kid's attendance by the same position.
            attendanceManager.setKids(kids);
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(kids.isEmpty() ? View.VISIBLE : View.GONE);
            updateMultipleViews();
        });
        // On failure the spinner is hidden and the empty text shows, while the kids list keeps
        // what it had.
        kidViewModel.getFailure().observe(this, e -> {
            loading.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        });

        SharedPreferences sharedPreferences = getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
        // With no group saved, an empty group id is passed to findKids.
        String currentGroup = sharedPreferences.getString("group_select", "");
        // The spinner and empty text are set before the query because the observers above change
        // them when it answers.
        loading.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        updateMultipleViews();
        kidViewModel.findKids(currentGroup);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A report written for one kid changes its pending/done icon, and the attendance may
        // have been taken meanwhile.
        attendanceManager.setKids(kids);
        // Also runs right after onCreate, when the kids list may still be empty.
        adapter.notifyDataSetChanged();
    }

    /**
     * Called by KidReportAdapter after a kid was opened (single mode) or toggled (multiple mode).
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter has already opened or toggled the kid, so only the counter and buttons need
        // refreshing.
        updateMultipleViews();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.reports_multiple) {
            setMultiple(!adapter.isMultiple);
        } else if (id == R.id.reports_send_selected) {
            openMultipleReport();
        }
    }

    private void setMultiple(boolean multiple) {
        adapter.isMultiple = multiple;
        // Leaving the mode drops the selection. Entering it starts from selectedKids, which every
        // exit and every reload empties.
        if (!multiple) {
            clearSelection();
        }
        adapter.notifyDataSetChanged();
        updateMultipleViews();
    }

    private void clearSelection() {
        // Resets the selected flag on each Kid object as well as emptying the list, so the two
        // agree.
        for (Kid kid : adapter.selectedKids) {
            kid.setSelected(false);
        }
        adapter.selectedKids.clear();
    }

    private void updateMultipleViews() {
        boolean multiple = adapter.isMultiple;
        multipleButton.setText(multiple ? R.string.reports_multiple_cancel : R.string.reports_multiple);
        reportSelectedButton.setVisibility(multiple ? View.VISIBLE : View.GONE);
        // Enabled only with at least one kid chosen; openMultipleReport still checks for an empty
        // selection itself.
        reportSelectedButton.setEnabled(adapter.selectedKids.size() > 0);
        selectionText.setVisibility(multiple ? View.VISIBLE : View.GONE);
        // The count text is kept current even while it is hidden.
        selectionText.setText(getString(R.string.reports_selected_count, adapter.selectedKids.size()));
    }

    /**
     * ReportComposeActivity reads "id" as a JSON array of {id, name, lastname, photo} when
     * "is_multiple" is true.
     */
    private void openMultipleReport() {
        if (adapter.selectedKids.isEmpty()) {
            Toast.makeText(this, R.string.reports_select_kids, Toast.LENGTH_SHORT).show();
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (Kid kid : adapter.selectedKids) {
                JSONObject object = new JSONObject();
                try {
                    // A numeric id is sent as a number, so "42" becomes 42. Any other id, such as
                    // "A7", is sent as the string.
                    object.put("id", Integer.parseInt(kid.getId()));
                } catch (NumberFormatException e) {
                    object.put("id", kid.getId());
                }
                // A null name, last name or photo becomes an empty string, so each object always
                // has all four keys.
                object.put("name", kid.getName() == null ? "" : kid.getName());
                object.put("lastname", kid.getLastName() == null ? "" : kid.getLastName());
                object.put("photo", kid.getPhoto() == null ? "" : kid.getPhoto());
                array.put(object);
            }
        } catch (JSONException e) {
            // A JSONException abandons the report without opening anything; only the stack trace
            // is printed.
            e.printStackTrace();
            return;
        }
        Intent intent = new Intent(this, ReportComposeActivity.class);
        intent.putExtra("is_multiple", true);
        intent.putExtra("id", array.toString());
        // The single-kid photo extra is sent empty in multiple mode.
        intent.putExtra("photo", "");
        startActivityForResult(intent, REQUEST_MULTIPLE_REPORT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of other request codes are ignored here.
        if (requestCode == REQUEST_MULTIPLE_REPORT) {
            if (resultCode == Activity.RESULT_OK) {
                // Sent: the group report is done, back to single mode with fresh icons.
                setMultiple(false);
            } else {
                // Not sent: the selection stays for another try.
                adapter.notifyDataSetChanged();
                updateMultipleViews();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow only finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In multiple mode, back leaves the mode instead of closing the screen. adapter is null
        // only before onCreate has created it.
        if (adapter != null && adapter.isMultiple) {
            setMultiple(false);
        } else {
            super.onBackPressed();
        }
    }
}
