/*
 * Kids arrive from KidViewModel, are narrowed by AttendanceManager.ofShift and shown by
 * KidsAttendanceAdapter. The present map, keyed by kid id, holds each answer and is shared by the
 * rows, the counter and saveAttendance. The map outlives list reloads, so a new emission keeps
 * edits while new kids get their stored answer. Row taps and the all-present button write the map,
 * then rebind and recount; save turns the map into Attendance rows for the current group and
 * today.
 */
package profes.attendance;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pekiz.gsk.pekizprofes.R;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import net.pelravio.pencilprofes.AppCore;
import net.pelravio.pencilprofes.domain.clazz.Kid;
import net.pelravio.pencilprofes.viewmodel.KidViewModel;

import profes.database.LocalDatabase;
import profes.model.Attendance;
import profes.model.LoggedUser;

/**
 * Today's attendance of the selected group (pref group_select): every kid is marked present or
 * absent and "save" stores one pending row per kid in the Attendances table (status 0), which
 * SyncManager uploads. Kids already taken today start with their stored answer.
 */
public class AttendanceActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "AttendanceActivity";
    private static final String USER_PREFERENCES = "userprefs";

    @Inject
    ViewModelProvider.Factory viewModelFactory;
    private KidViewModel kidViewModel;

    private LocalDatabase db;
    private LoggedUser me;
    private AttendanceManager attendanceManager;
    private String currentGroup = "";
    private String today;

    private RecyclerView recycler;
    private ProgressBar loading;
    private TextView emptyText;
    private TextView counter;
    private Button saveButton;

    private final List<Kid> kids = new ArrayList<>();
    /**
     * Kid id to present (true) or absent (false). Every shown kid has an entry.
     */
    private final HashMap<String, Boolean> present = new HashMap<>();
    private KidsAttendanceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);
        ((AppCore) getApplication()).getAppComponent().inject(this);
        kidViewModel = ViewModelProviders.of(this, viewModelFactory).get(KidViewModel.class);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.attendance_title);
        setSupportActionBar(toolbar);
        // Not null here, since setSupportActionBar was just given the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.blue_4kidz));
        }

        db = new LocalDatabase(this);
        // The logged-in user whose id goes into every saved row.
        me = db.getMe();
        attendanceManager = new AttendanceManager(this);
        // Date key of the rows saved below, in the yyyy-MM-dd form AttendanceAlarm also uses when
        // it looks for today's attendance.
        today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        SharedPreferences sharedPreferences = getSharedPreferences(USER_PREFERENCES, MODE_PRIVATE);
        // With no group chosen, the empty string is both the search key and the group stored in
        // each row.
        currentGroup = sharedPreferences.getString("group_select", "");
        TextView groupName = findViewById(R.id.attendance_group_name);
        groupName.setText(sharedPreferences.getString("group_name_select", ""));

        recycler = findViewById(R.id.recycler_attendance);
        loading = findViewById(R.id.loading);
        emptyText = findViewById(R.id.attendance_empty);
        counter = findViewById(R.id.attendance_counter);
        saveButton = findViewById(R.id.attendance_save);
        findViewById(R.id.attendance_all_present).setOnClickListener(this);
        saveButton.setOnClickListener(this);

        adapter = new KidsAttendanceAdapter();
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        // Runs on every emission and rebuilds kids from scratch; a null emission leaves an empty
        // list, so the empty text shows.
        kidViewModel.getModels().observe(this, loaded -> {
            loading.setVisibility(View.GONE);
            kids.clear();
            if (loaded != null) {
                kids.addAll(attendanceManager.ofShift(loaded));
            }
            // Must follow the fill above, because loadStoredAttendance looks kids up by their
            // position in this list.
            loadStoredAttendance();
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(kids.isEmpty() ? View.VISIBLE : View.GONE);
            // Saving is only possible with at least one kid shown.
            saveButton.setEnabled(!kids.isEmpty());
            updateCounter();
        });
        // On failure the list keeps whatever it showed before, and saving stays off.
        kidViewModel.getFailure().observe(this, e -> {
            loading.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            saveButton.setEnabled(false);
        });

        // Loading state until the first emission or failure arrives.
        loading.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        saveButton.setEnabled(false);
        kidViewModel.findKids(currentGroup);
    }

    /**
     * Kids with a row for today in this group start with that answer (AttendanceManager); the
     * others start present. Answers already changed on screen are kept.
     */
    private void loadStoredAttendance() {
        // AttendanceManager must hold this same list first, since getKidAttendance takes an index
        // into it.
        attendanceManager.setKids(kids);
        for (int i = 0; i < kids.size(); i++) {
            String kidId = kids.get(i).getId();
            // containsKey rather than get, so an entry that is false is kept too.
            if (!present.containsKey(kidId)) {
                present.put(kidId, attendanceManager.getKidAttendance(i).didAttend);
            }
        }
    }

    /**
     * Kids with no entry or a false one count as absent; with five kids and two toggled off, this
     * returns 3.
     */
    private int countPresent() {
        int count = 0;
        for (Kid kid : kids) {
            if (Boolean.TRUE.equals(present.get(kid.getId()))) {
                count++;
            }
        }
        return count;
    }

    private void updateCounter() {
        // The string gets the present count first, then the total, so the example above passes 3
        // and 5.
        counter.setText(getString(R.string.attendance_counter, countPresent(), kids.size()));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Overwrites every entry, including answers loaded from today's rows, then rebinds all
        // rows.
        if (id == R.id.attendance_all_present) {
            for (Kid kid : kids) {
                present.put(kid.getId(), true);
            }
            adapter.notifyDataSetChanged();
            updateCounter();
        } else if (id == R.id.attendance_save) {
            saveAttendance();
        }
    }

    /**
     * One pending row (status 0) per kid; LocalDatabase.insert updates the kid's row for today and
     * this group when it exists, so saving twice keeps one row per kid.
     */
    private void saveAttendance() {
        // The button is disabled with no kids, but this guard also keeps an empty save from
        // matching 0 == 0 below and finishing with nothing stored.
        if (kids.isEmpty()) {
            return;
        }
        int saved = 0;
        for (Kid kid : kids) {
            Attendance att = new Attendance();
            att.idUser = me.id;
            att.idKid = kid.getId();
            att.group = currentGroup;
            att.date = today;
            // Stored as an int: 1 for present, 0 for absent or no entry.
            att.assist = Boolean.TRUE.equals(present.get(kid.getId())) ? 1 : 0;
            att.status = Attendance.READY_FOR_SYNC;
            // Each successful insert is counted; a failed one does not stop the others.
            if (db.insert(att)) {
                saved++;
            }
        }
        // A partial save keeps the screen open with the marks intact, so pressing save again
        // rewrites the rows that did go through.
        if (saved == kids.size()) {
            // Taking the attendance answers today's question too.
            attendanceManager.setDidAskForAttendanceToday();
            Toast.makeText(this, R.string.attendance_saved, Toast.LENGTH_SHORT).show();
            // Tells the calling screen that the attendance was stored.
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, R.string.attendance_not_saved, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow leaves without saving, so marks not yet saved are lost.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class KidsAttendanceAdapter extends RecyclerView.Adapter<KidRow> {

        @NonNull
        @Override
        public KidRow onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(AttendanceActivity.this)
                    .inflate(R.layout.cell_attendance_kid, parent, false);
            return new KidRow(view);
        }

        @Override
        public void onBindViewHolder(@NonNull KidRow row, int position) {
            // Rows read kids and present at bind time, so the notify calls are what refresh them.
            row.bind(kids.get(position));
        }

        @Override
        public int getItemCount() {
            return kids.size();
        }
    }

    private class KidRow extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final CircularImageView picture;
        private final TextView name;
        private final TextView status;
        private final CheckBox check;
        private Kid kid;

        KidRow(View v) {
            super(v);
            picture = v.findViewById(R.id.picture);
            name = v.findViewById(R.id.attendance_kid_name);
            status = v.findViewById(R.id.attendance_kid_status);
            check = v.findViewById(R.id.attendance_kid_check);
            v.setOnClickListener(this);
            check.setOnClickListener(this);
        }

        void bind(Kid kid) {
            this.kid = kid;
            // A missing last name shows as nothing after the first name.
            name.setText(kid.getName() + " " + (kid.getLastName() == null ? "" : kid.getLastName()));
            boolean isPresent = Boolean.TRUE.equals(present.get(kid.getId()));
            check.setChecked(isPresent);
            status.setText(isPresent ? R.string.attendance_present : R.string.attendance_absent);
            status.setTextColor(ContextCompat.getColor(AttendanceActivity.this,
                    isPresent ? R.color.green_4kidz : R.color.red_4kidz));
            try {
                String photo = kid.getPhoto();
                // Photos taken on the device are local paths and load as files; anything else
                // loads as a URL. An empty photo makes Picasso's load throw, which lands in the
                // catch and shows the blank image.
                if (photo.contains("/storage/emulated/0/")) {
                    Picasso.with(AttendanceActivity.this).load(new File(photo))
                            .placeholder(R.drawable.blank).error(R.drawable.blank).into(picture);
                } else {
                    Picasso.with(AttendanceActivity.this).load(photo)
                            .placeholder(R.drawable.blank).error(R.drawable.blank).into(picture);
                }
            } catch (Exception e) {
                // Cancelling first stops an earlier request for this recycled view from replacing
                // the blank image later.
                Picasso.with(AttendanceActivity.this).cancelRequest(picture);
                picture.setImageResource(R.drawable.blank);
            }
        }

        @Override
        public void onClick(View v) {
            // Ignores taps on a row not yet bound.
            if (kid == null) {
                return;
            }
            // Flips the answer; a kid with no entry counts as absent, so the first tap marks it
            // present.
            present.put(kid.getId(), !Boolean.TRUE.equals(present.get(kid.getId())));
            // Only this row is rebound, then the counter recounts all kids.
            adapter.notifyItemChanged(getAdapterPosition());
            updateCounter();
        }
    }
}
