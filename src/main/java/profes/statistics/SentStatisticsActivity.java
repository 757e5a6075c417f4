/*
 * Shows which recipients have opened a sent message, event or document, as a searchable list with
 * sticky section headers. One of three static init overloads builds the launch Intent. It puts
 * toolbar and status-bar color resources, a module tag and the item as JSON into the extras. It
 * also stores the StatisticsAgent and seen map in static fields, which onCreate reads later, so
 * init must run before the activity starts. onCreate styles the bars, decodes whichever item extra
 * is present and asks StatisticsHelper to load the stats. Only on success does it build the
 * adapter on the UI thread. The search box filters the helper's data, and scrolling hides the
 * keyboard.
 */
package profes.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.GsonUtil;
import com.pekiz.gsk.pekizprofes.R;

import java.util.HashMap;

import org.zakariya.stickyheaders.StickyHeaderLayoutManager;

import pencil.logger.Logger;

import profes.database.LocalDatabase;
import profes.messages.helpers.ContactsAgent;
import profes.model.Document;
import profes.model.Event;
import profes.model.KidWithParents;
import profes.model.LoggedUser;
import profes.model.Message;
import profes.util.DefaultCallback;
import profes.util.OnItemSelectedListener;

/**
 * Acts as the search box's TextWatcher and as the row-selection listener passed to the adapter.
 */
public class SentStatisticsActivity extends AppCompatActivity implements
        TextWatcher,
        OnItemSelectedListener {

    /**
     * These fields are filled by ButterKnife and then assigned again by findViewById in onCreate.
     */
    @BindView(R.id.searchBox) EditText searchBox;
    @BindView(R.id.recyclerView) RecyclerView recyclerView;

    private static final String TAG = "SentStatisticsActivity";
    private static final String HEADER_COLOR = "hdrclr";
    private static final String STATUS_BAR_COLOR = "sbclr";
    private static final String FROM_MODULE = "module";
    private static final String OPEN_MESSAGE = "message";
    private static final String OPEN_DOCUMENT = "file";
    private static final String OPEN_EVENT = "event";

    private Logger logger;
    /**
     * Static so the agent given to init survives until onCreate. The most recent init call
     * overwrites it for every instance.
     */
    private static StatisticsAgent STATISTICS;

    /**
     * Passed to getMessageStats. Only the message overload puts the caller's map here; the event
     * and document overloads replace it with an empty map.
     */
    private static HashMap seensMap = new HashMap();

    private StatisticsAdapter adapter;
    private StatisticsHelper helper;
    private TextView
            familiesWhoRead,
            familiesWhoNotRead,
            totalFamilies;

    private Toolbar toolbar;

    /**
     * Message launch: green header drawable, dark-green status bar, module "messages".
     */
    public static Intent init(Context context,
                              Message message,
                              ContactsAgent contacts,
                              StatisticsAgent statistics,
                              HashMap<String, Boolean> seens) {
        Gson gson = new Gson();
        Intent openStatisticsIntent = new Intent(context, SentStatisticsActivity.class);
        openStatisticsIntent.putExtra(HEADER_COLOR, R.drawable.navigation_green);
        openStatisticsIntent.putExtra(STATUS_BAR_COLOR, R.color.green_dark);
        openStatisticsIntent.putExtra(FROM_MODULE, "messages");
        // GsonUtil leaves out the message's Firestore references, which are no plain data.
        openStatisticsIntent.putExtra(OPEN_MESSAGE, GsonUtil.INSTANCE.toJson(message));
        STATISTICS = statistics;
        // Stores the caller's map reference itself, so any changes the caller makes before
        // onCreate runs are seen by the stats load.
        seensMap = seens;
        return openStatisticsIntent;
    }
    /**
     * Event launch: white header color, blue status bar, module "events". The seen map is reset so
     * a previous message's map is not reused.
     */
    public static Intent init(Context context,
                              Event event,
                              ContactsAgent contacts,
                              StatisticsAgent statistics) {
        Gson gson = new Gson();
        Intent openStatisticsIntent = new Intent(context, SentStatisticsActivity.class);
        openStatisticsIntent.putExtra(HEADER_COLOR, com.soldaro.pencillib.R.color.white);
        openStatisticsIntent.putExtra(STATUS_BAR_COLOR, R.color.placeholder_blue);
        openStatisticsIntent.putExtra(FROM_MODULE, "events");
        openStatisticsIntent.putExtra(OPEN_EVENT, gson.toJson(event));
        STATISTICS = statistics;
        seensMap = new HashMap<String, Boolean>();
        return openStatisticsIntent;
    }

    /**
     * Document launch: purple header drawable, dark-purple status bar, module "docs". The seen map
     * is reset as for events.
     */
    public static Intent init(Context context,
                              Document doc,
                              ContactsAgent contacts,
                              StatisticsAgent statistics) {
        Gson gson = new Gson();
        Intent openStatisticsIntent = new Intent(context, SentStatisticsActivity.class);
        openStatisticsIntent.putExtra(HEADER_COLOR, R.drawable.navigation_purple);
        openStatisticsIntent.putExtra(STATUS_BAR_COLOR, R.color.purple_dark);
        openStatisticsIntent.putExtra(FROM_MODULE, "docs");
        openStatisticsIntent.putExtra(OPEN_DOCUMENT, gson.toJson(doc));
        STATISTICS = statistics;
        seensMap = new HashMap<String, Boolean>();
        return openStatisticsIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);
        ButterKnife.bind(this);

        searchBox = (EditText) findViewById(R.id.searchBox);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        Bundle extras = getIntent().getExtras();

        Gson gson = new Gson();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.header_open_details));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Events get a white header, so the title turns gray and the gray back arrow is used.
        // Other modules keep the default title color and the plain arrow_back icon.
        if(extras.get(FROM_MODULE).equals("events"))
        { toolbar.setTitleTextColor(getResources().getColor(R.color.font_gray));
            try {
                toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.arrow_back_gray));
            } catch (Exception e) { }
        }else{
            try {
                toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.arrow_back));
            } catch (Exception e) { }
        }

        // HEADER_COLOR holds either a drawable or a color resource id depending on the overload,
        // and setBackgroundResource accepts both.
        toolbar.setBackgroundResource(extras.getInt(HEADER_COLOR));

        // setStatusBarColor exists only from Lollipop on. The translucent flag must be cleared and
        // the system-bar flag set for the color to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(SentStatisticsActivity.this, extras.getInt(STATUS_BAR_COLOR)));
        }

        Message message = null;
        Event event = null;
        Document doc = null;

        // The logger is taken only when an agent was stored; otherwise it stays null.
        if(STATISTICS!=null)
            this.logger = STATISTICS.logger;

        // Each decode has its own try because a launch carries only one of the three keys. A
        // missing key gives a null string, for which Gson returns null, so after this exactly one
        // of message, event or doc is set.
        try {
            message = gson.fromJson(extras.getString(OPEN_MESSAGE, null), Message.class); } catch(Exception e) {}
        try {
            event = gson.fromJson(extras.getString(OPEN_EVENT, null), Event.class); } catch(Exception e) {}
        try {
        doc = gson.fromJson(extras.getString(OPEN_DOCUMENT, null), Document.class); } catch(Exception e) { }


        this.searchBox.addTextChangedListener(this);

        this.helper = new StatisticsHelper(STATISTICS);
        LoggedUser loggedUser = new LocalDatabase(this).getMe();

        // Final copies so the callback and the Runnable can capture them.
        final Message finalMessage = message;
        final Event finalEvent = event;
        final Document finalDoc = doc;
        // The stats load is asynchronous. The list appears only if it succeeds, and the result is
        // posted with runOnUiThread because views must be touched on the UI thread.
        this.helper.getMessageStats(seensMap, loggedUser.token, String.valueOf(loggedUser.location), ContactsAgent.INSTANCE, extras.getString(FROM_MODULE), new DefaultCallback() {
            @Override
            public void onFinishProcess(boolean hasSucceeded, Object response) {
                if(hasSucceeded) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The label depends on which item was decoded. A message gives "Total
                            // destinatarios: N", an event gives "invitados", and a document gives
                            // "personas", where N comes from helper.getTotalRecipients().
                            String header =
                                    "Total " + (finalMessage != null ? "destinatarios" : (finalEvent != null ? "invitados" : "personas")) + ": " +
                                            String.valueOf(helper.getTotalRecipients());

                            // Tells the adapter the screen is showing a document, which it
                            // receives as its openDocument argument.
                            boolean openDocument = finalDoc != null;

                            adapter = new StatisticsAdapter(helper, SentStatisticsActivity.this,
                                    header,
                                    openDocument,
                                    SentStatisticsActivity.this);
                            recyclerView.setAdapter(adapter);
                            // Keeps each section header pinned at the top while its rows scroll.
                            recyclerView.setLayoutManager(new StickyHeaderLayoutManager());
                            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                }

                                @Override
                                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                    // Fires on every scroll-state change, including the start of a
                                    // drag, so the search keyboard closes as soon as the list
                                    // moves.
                                    dismissKeyboard(SentStatisticsActivity.this);
                                }
                            });
                        }
                    });
                }
            }
        });


    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The filter runs even before the stats have loaded. The adapter is refreshed only once
        // the async callback has created it, which is why it is null-checked.
        this.helper.filter(s.toString());
        if (this.adapter != null)
            this.adapter.notifyAllSectionsDataSetChanged();
    }

    @Override
    public void afterTextChanged(Editable s) { }

    /**
     * Uses the search box's window token, which works whatever view has focus. Any exception is
     * swallowed so that a scroll never fails.
     */
    public void dismissKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        } catch(Exception e) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Handles the up arrow enabled in onCreate. Every item returns true, consumed or not.
        if(id==android.R.id.home)
            finish();
        return true;
    }

    @Override
    public void onItemSelected(int section, int row) {
        Log.i(TAG, "onItemSelected(" + section + "," + row + ")");
        // The adapter reports a section and row, which kidAt maps to that recipient's
        // kid-with-parents entry.
        KidWithParents kidWithParents = this.helper.kidAt(section, row);
        if (kidWithParents != null && kidWithParents.kid != null && kidWithParents.kid.id != null) {
            kidWithParents.kid.id.equals("0");
        }
    }
}
