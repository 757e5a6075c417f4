/*
 * Shows one month's notes for a single kid: a header with the kid's name and photo, and a
 * pull-to-refresh list whose entries can play a voice recording or enlarge a photo. Callers build
 * the launching Intent with init, which stores the NoteDate and Kid as JSON extras; onCreate
 * parses them back, creates a NotesAgent for that kid and starts the first load. The initial load
 * and each swipe both go through loadNotesLoaded, which asks the agent for the month's notes and
 * then, on the UI thread, chooses between the list, an empty-notes panel and a no-connection
 * panel. The adapter is built over the same agent and is told to refresh only after a successful
 * load that returned notes.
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
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;

import net.pelravio.pencilprofes.domain.clazz.Kid;

import profes.model.Note;
import profes.model.NoteDate;
import profes.notes.NotesAgent;
import profes.util.BigImageDialog;
import profes.util.CallBackMultiple;
import profes.util.DefaultCallback;
import profes.util.RecordAudioDialog;

public class NotesDetailsActivity extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        NotesAdapter.OnNoteListener,
        CallBackMultiple {

    private static final String TAG = NotesFragment.class.getSimpleName();
    private static final String BUNDLE_NOT = "note";
    private static final String BUNDLE_KID = "kid";

    TextView kidName;
    private TextView message2;
    private SwipeRefreshLayout swipe;
    private ProgressBar loading;
    private RecyclerView recycler;
    CircularImageView kidProfile;
    private NotesAdapter adapter;
    private Toolbar toolbar;

    private View emptyState;
    private ImageView emptyStateImage;
    private TextView emptyStateMessage;

    private final SimpleDateFormat DATE_FORMAT_OUTPUT = new SimpleDateFormat("dd MMMM, yyyy");

    private NotesAgent agent;
    private Kid kid;
    private NoteDate noteDate;

    /**
     * Both objects travel as JSON strings under BUNDLE_NOT and BUNDLE_KID, and onCreate reads the
     * same keys back with Gson, so a change to a key or to either model class must hold on both
     * sides.
     */
    public static Intent init(Context context, NoteDate noteDate, Kid kid) {
        Intent intent = new Intent(context, NotesDetailsActivity.class);
        Gson gson = new Gson();
        intent.putExtra(BUNDLE_NOT, gson.toJson(noteDate));
        intent.putExtra(BUNDLE_KID, gson.toJson(kid));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes_details);
        Bundle arguments = getIntent().getExtras();
        Gson gson = new Gson();
        // Any exception while reading the extras, such as absent extras or malformed JSON, closes
        // the screen, and the return keeps the rest of setup from running with unset fields.
        try {
            noteDate = gson.fromJson(arguments.getString(BUNDLE_NOT, null), NoteDate.class);
            kid = gson.fromJson(arguments.getString(BUNDLE_KID, null), Kid.class);
        } catch (Exception e) {
            finish();
            return;
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title joins the capitalized month name with the year; with a Spanish default locale,
        // month 3 gives "Marzo de " followed by the year.
        toolbar.setTitle(getTextMonth(noteDate.month) + " de " + noteDate.year);
        toolbar.setBackgroundResource(R.drawable.gradient_blue);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.blue_4kidz));
        }
        // The agent is keyed by the kid's id and is handed to the adapter below, which works from
        // the agent's notes.
        agent = new NotesAgent(this, kid.getId());
        kidProfile = (CircularImageView) findViewById(R.id.image_head_1);
        kidName = (TextView) findViewById(R.id.name_kid);
        loading = (ProgressBar) findViewById(R.id.loading);
        recycler = (RecyclerView) findViewById(R.id.recycler_view);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipe.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.blue_4kidz));
        swipe.setColorSchemeResources(com.soldaro.pencillib.R.color.white);
        emptyState = findViewById(R.id.emptyState);
        emptyStateImage = (ImageView) findViewById(R.id.emptyStateImage);
        emptyStateMessage = (TextView) findViewById(R.id.emptyStateMessage);
        message2 = (TextView) findViewById(R.id.emptyStateMessage2);
        recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        swipe.setOnRefreshListener(this);
        swipe.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.blue_4kidz));
        swipe.setColorSchemeResources(com.soldaro.pencillib.R.color.white);
        adapter = new NotesAdapter(this, agent, this);
        recycler.setAdapter(adapter);
        loading.setIndeterminate(true);
        loading.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);
        kidName.setText(kid.getName() + " " + kid.getLastName());
        // A photo path under the device's shared storage is loaded as a local File; any other
        // value goes to Picasso as a string. The blank drawable is shown while loading and also
        // when loading fails.
        if (kid.getPhoto().contains("/storage/emulated/0/")) {
            Picasso.with(getApplicationContext())
                    .load(new File(kid.getPhoto()))
                    .placeholder(R.drawable.blank)
                    .error(R.drawable.blank)
                    .into(kidProfile);
        } else {
            Picasso.with(getApplicationContext())
                    .load(kid.getPhoto())
                    .placeholder(R.drawable.blank)
                    .error(R.drawable.blank)
                    .into(kidProfile);
        }

        loadNotesLoaded();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow closes the screen, but true is returned for every item, so each
        // selection counts as handled here.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onRefresh() {
        // A swipe during a load in progress starts no second request; the spinner is stopped so
        // this swipe does not leave it running.
        if (!agent.isLoading()) {
            loadNotesLoaded();
        } else {
            swipe.setRefreshing(false);
        }
    }

    public void loadNotesLoaded() {
        agent.loadNotes(noteDate, new DefaultCallback() {
            @Override
            public void onFinishProcess(final boolean hasSucceeded, Object list) {
                // View changes from the agent's callback are posted to the main thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        swipe.setRefreshing(false);
                        loading.setIndeterminate(false);
                        loading.setVisibility(View.GONE);
                        // A successful empty result shows the no-notes panel with both messages; a
                        // successful non-empty result hides the panel and refreshes the adapter.
                        if (hasSucceeded) {
                            if (agent.notes.isEmpty()) {
                                setEmptyBox(true, R.drawable.emptystate_notes, R.string.no_note_today, R.string.no_note_today2);
                            } else {
                                setEmptyBox(false, 0, 0, 0);
                                adapter.notifyChanges();
                            }
                        } else if (agent.notes.isEmpty()) {
                            Toast.makeText(getApplicationContext(), R.string.no_connection_short, Toast.LENGTH_SHORT).show();
                            setEmptyBox(true, R.drawable.emptystate_connection, R.string.no_connection, 0);
                        } else {
                            setEmptyBox(false, 0, 0, 0);
                        }
                    }
                });
            }
        });
    }

    /**
     * The ids are used only when the panel is shown, and a message2Id of 0 clears the second line.
     * Exceptions from the views are swallowed, so a failure leaves the panel as it was.
     */
    private void setEmptyBox(boolean isVisible, int drawableId, int messageId, int message2Id) {
        try {
            emptyState.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            if (isVisible && emptyState != null) {
                emptyStateImage.setImageResource(drawableId);
                emptyStateMessage.setText(messageId);
                message2.setText(message2Id != 0 ? getString(message2Id) : "");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Expects a 1-based month from 1 to 12: month 1 reads index 0 of the default locale's month
     * names and upper-cases the first letter, so "enero" becomes "Enero". Month 0 throws on the
     * array index, and month 13 reaches the empty thirteenth entry, where substring throws.
     */
    public String getTextMonth(int month) {
        String month1 = new DateFormatSymbols().getMonths()[month - 1];
        return month1.substring(0, 1).toUpperCase() + month1.substring(1);
    }

    @Override
    public void onPlayVoice(Note note) {
        // Opens the recording dialog on the note's voice, passing this activity as both of the
        // first two arguments.
        RecordAudioDialog dialog = new RecordAudioDialog(this, this, note.voice, true);
        dialog.show();
    }

    @Override
    public void onShowPhoto(Note note) {
        // Shows the note's photo in a dialog fragment on this activity's fragment manager, with an
        // empty tag.
        BigImageDialog.newInstance(note.photo).show(getSupportFragmentManager(), "");
    }

    @Override
    public void onFinishProcess(boolean hasSucceeded, Object response, String extraTag) {

    }
}
