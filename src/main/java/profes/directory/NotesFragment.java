/*
 * Lists the dates that have notes for one kid, with pull-to-refresh and an empty-state panel.
 * onCreateView reads the kid from the "kid" JSON argument, creates a NotesAgent for that kid,
 * connects the list to a NoteDateAdapter over that agent and starts loadNotesDates. Results arrive
 * in a callback that moves to the UI thread and shows the list, an empty panel or a no-connection
 * panel. Tapping a date opens NotesDetailsActivity for that date and the same kid.
 */
package profes.directory;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.pekiz.gsk.pekizprofes.R;

import java.util.Objects;

import net.pelravio.pencilprofes.domain.clazz.Kid;

import profes.model.NoteDate;
import profes.notes.NotesAgent;
import profes.util.DefaultCallback;

public class NotesFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        NoteDateAdapter.OnNoteDateOpenListener {

    private static final String TAG = NotesFragment.class.getSimpleName();

    /**
     * Static, so all instances of this fragment share one agent; each onCreateView replaces it
     * with an agent for its own kid, and onRefresh and the callbacks read whichever agent was set
     * last.
     */
    private static NotesAgent agent;

    private SwipeRefreshLayout swipe;
    private ProgressBar loading;
    private RecyclerView recycler;
    private NoteDateAdapter adapter;

    private Toolbar toolbar;

    private View emptyState;
    private ImageView emptyStateImage;
    private TextView emptyStateMessage;

    private Kid kid;
    private int windowWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_notes_historic, container, false);

        Gson gson = new Gson();
        Bundle args = getArguments();
        // The arguments must hold the kid as a JSON string under "kid"; the "title" argument is
        // only logged.
        kid = gson.fromJson(args.getString("kid", null), Kid.class);
        Log.i("NotesFragment", "Title: " + args.getString("title"));
        agent = new NotesAgent(getContext(), kid.getId());

        // The screen width in pixels is captured once, when the view is built.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        windowWidth = displaymetrics.widthPixels;
        loading = (ProgressBar) view.findViewById(R.id.loading);
        recycler = (RecyclerView) view.findViewById(R.id.recycler_view);
        emptyState = view.findViewById(R.id.emptyState);
        emptyStateImage = (ImageView) view.findViewById(R.id.emptyStateImage);
        emptyStateMessage = (TextView) view.findViewById(R.id.emptyStateMessage);

        swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        swipe.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.blue_4kidz));
        swipe.setColorSchemeResources(com.soldaro.pencillib.R.color.white);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.divider);
        // Fails at once with NullPointerException if the divider drawable cannot be loaded,
        // instead of later inside the decoration.
        Objects.requireNonNull(dividerDrawable);
        dividerItemDecoration.setDrawable(dividerDrawable);


        recycler = view.findViewById(R.id.recycler_view);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.addItemDecoration(dividerItemDecoration);
        adapter = new NoteDateAdapter(getContext(), agent, this);
        recycler.setAdapter(adapter);

        // The indeterminate spinner stays visible until the first callback hides it, and the empty
        // panel stays hidden until then.
        loading.setIndeterminate(true);
        loading.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);
        loadNotesDates(false);
        return view;
    }

    /**
     * Same contract as the detail screen's version, but with a single message line; exceptions
     * from the views are swallowed.
     */
    private void setEmptyBox(boolean isVisible, int drawableId, int messageId) {
        try {
            emptyState.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            if (isVisible && emptyState != null) {
                emptyStateImage.setImageResource(drawableId);
                emptyStateMessage.setText(messageId);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onRefresh() {
        // A swipe during a load in progress starts no second request; the spinner is stopped so
        // this swipe does not leave it running.
        if (!agent.isLoading()) {
            loadNotesDates(false);
        } else {
            swipe.setRefreshing(false);
        }
    }



    /**
     * With isPlaceHolder true, the agent is never called and the reports empty state is shown;
     * with false, the note dates are requested.
     */
    public void loadNotesDates(boolean isPlaceHolder) {
        if (!isPlaceHolder) {
            agent.loadNotesDates(new DefaultCallback() {
                @Override
                public void onFinishProcess(boolean hasSucceeded, Object list) {
                    // The fragment may have been detached while loading
                    if (getActivity() == null) {
                        return;
                    }
                    // All view changes are posted to the activity's main thread.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            swipe.setRefreshing(false);
                            loading.setIndeterminate(false);
                            loading.setVisibility(View.GONE);
                            // A successful empty result shows the no-history panel, and a
                            // successful non-empty one refreshes the adapter. A failure shows the
                            // toast and the no-connection panel only when no dates are held;
                            // otherwise the earlier list stays visible.
                            if (hasSucceeded) {
                                if (agent.noteDates.isEmpty()) {
                                    setEmptyBox(true, R.drawable.emptystate_notes, R.string.no_historic_notes);
                                } else {
                                    setEmptyBox(false, 0, 0);
                                    adapter.notifyChanges();
                                }
                            } else if (agent.noteDates.isEmpty()) {
                                Toast.makeText(getContext(), R.string.no_connection_short, Toast.LENGTH_SHORT).show();
                                setEmptyBox(true, R.drawable.emptystate_connection, R.string.no_connection);
                            } else {
                                setEmptyBox(false, 0, 0);
                            }
                        }
                    });
                }
            });
        } else {
            setEmptyBox(true, R.drawable.emptystate_reports, R.string.no_historic_reports);
        }
    }

    @Override
    public void onNoteDateOpen(NoteDate noteDate) {
        // The kid is passed along so the detail screen can build its own agent and header for the
        // same child.
        startActivity(NotesDetailsActivity.init(getContext(), noteDate, kid));
    }


}
