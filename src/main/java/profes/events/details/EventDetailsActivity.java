/*
 * Shows one event passed in as JSON and lets the user answer whether they will attend. `onCreate`
 * reads the event, fills the labels, then starts three independent loads: attendance counters from
 * `EventsAgent`, a delayed "seen" mark on a background thread, and read statistics that
 * `StatisticsAgent` computes only after `ContactsAgent` has preloaded contacts. The agent's
 * `yes`/`no`/`dontcare` counters are shared state, read both by the counter labels and by the
 * click handler that opens the attendee lists. Two toggles send the user's answer through
 * `confirmEvent`. The `restoringButtons` flag keeps programmatic toggle changes from sending a
 * confirmation.
 */
package profes.events.details;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.pekiz.gsk.pekizprofes.R;
import com.victor.loading.rotate.RotateLoading;

import java.util.ArrayList;

import pencil.logger.Logger;

import profes.events.EventsAgent;
import profes.events.alarms.EventReminderReceiver;
import profes.messages.helpers.ContactsAgent;
import profes.messages.reader.MReaderActivity;
import profes.model.Event;
import profes.model.ParentContact;
import profes.statistics.SentStatisticsActivity;
import profes.statistics.StatisticsAgent;

/**
 * Serves as the click listener for the statistics button and the three attendance containers;
 * `onClick` dispatches on the view id.
 */
public class EventDetailsActivity extends AppCompatActivity implements View.OnClickListener
{

    /**
     * The same key is used for the incoming event JSON and for the event JSON returned as the
     * activity result.
     */
    public static final String EVENT_BUNDLE = "eventbundle";

    private static final String TAG = "EventDetailsActivity";
    private Logger logger;
    private Event event;
    /**
     * After `loadEventDetails` completes, the agent holds the `yes`, `no`, `dontcare` and `total`
     * counters that this activity reads.
     */
    EventsAgent agent;

    TextView willAttend;
    TextView wontAttend;
    TextView pendingConfirmation;
    TextView totalInvites;
    private View attendanceStatistics;


    private LinearLayout confirmButtons;
    private ToggleButton confirmYes;
    private ToggleButton confirmNo;

    private RotateLoading loading;

    private ContactsAgent contactsAgent;
    private TextView openStatisticsButton;
    private TextView peopleWhoRead;
    private TextView peopleNotRead;
    private TextView familiesReadLabel;
    private TextView familiesUnreadLabel;
    private TextView staffWhoRead;
    private TextView staffWhoNotRead;
    private TextView familiesWhoRead;
    private TextView familiesWhoNotRead;
    private StatisticsAgent statisticsAgent;
    private RotateLoading loadingReadStatistics;
    private View statisticsLoaderView;
    private View statisticsInformationView;
    private View translucent;
    /**
     * Set on the statistics callback thread before the UI update is posted; `onClick` ignores the
     * statistics button until it is true.
     */
    private boolean hasLoadedStatistics;
    private TextView totalPeople;
    /**
     * Set to true only after the server accepts a confirmation.
     */
    private boolean hasModifications;
    /**
     * True while `setConfirmationButtons` changes the toggles, so their listeners do not treat
     * those changes as user answers.
     */
    private boolean restoringButtons;

    /**
     * Attendance list kinds accepted by `openAttendanceModal`.
     */
    private static final int WILL_ATTEND = 1;
    private static final int NOT_ATTEND = 2;
    private static final int PENDING = 3;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The long literals keep the product in long arithmetic.
     */
    private static final long ONE_DAY = 24l * 60l * 60l * 1000l;

    /**
     * Call intent to show an specific event data
     * @param context from where is called
     * @param event to show
     * @return intent to get from intent.getStringExtra(EVENT_BUNDLE)
     */
    public static Intent init(Context context, Event event) {
        // Gson serializes the event to a string extra; `onCreate` deserializes it back into an
        // `Event` with the same key.
        Intent intent = new Intent(context, EventDetailsActivity.class);
        Gson gson = new Gson();
        String eventJson = gson.toJson(event);
        intent.putExtra(EVENT_BUNDLE, eventJson);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");
        setContentView(R.layout.activity_event_details);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle(getResources().getString(R.string.header_agenda));
        myToolbar.setTitleTextColor(getResources().getColor(R.color.black_text));
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myToolbar.setBackground(new ColorDrawable(getResources().getColor(com.soldaro.pencillib.R.color.white)));
        // A failure loading the back arrow is caught, so the screen still opens with the default
        // navigation icon.
        try {myToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.arrow_back_gray));}catch (Exception e) {e.printStackTrace();}

        //To color the status bar
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(EventDetailsActivity.this, R.color.placeholder_blue));
        }

        TextView title = (TextView) findViewById(butterknife.R.id.title);
        TextView place = (TextView) findViewById(R.id.place);
        TextView description = (TextView) findViewById(R.id.description);
        TextView startTime = (TextView) findViewById(R.id.startTime);
        TextView finishTime = (TextView) findViewById(R.id.endTime);
        TextView startDate = (TextView) findViewById(R.id.startDate);
        TextView finishDate = (TextView) findViewById(R.id.endDate);

        willAttend = (TextView) findViewById(R.id.willAttend);
        wontAttend = (TextView) findViewById(R.id.wontAttend);
        pendingConfirmation = (TextView) findViewById(R.id.pendingConfirmation);
        totalInvites = (TextView) findViewById(R.id.totalInvites);
        // The total is hidden, but `loadExtraInformation` still sets its text.
        totalInvites.setVisibility(View.GONE);
        attendanceStatistics = findViewById(R.id.attendanceStatistics);

        confirmYes = (ToggleButton) findViewById(R.id.confirmYes);
        confirmNo = (ToggleButton) findViewById(R.id.confirmNo);
        confirmButtons = (LinearLayout) findViewById(R.id.confirmButtons);
        LinearLayout color = (LinearLayout) findViewById(R.id.eventColor);

        willAttend = (TextView) findViewById(R.id.willAttend);
        wontAttend = (TextView) findViewById(R.id.wontAttend);
        pendingConfirmation = (TextView) findViewById(R.id.pendingConfirmation);
        totalInvites = (TextView) findViewById(R.id.totalInvites);
        totalInvites.setVisibility(View.GONE);
        attendanceStatistics = findViewById(R.id.attendanceStatistics);

        loading = findViewById(R.id.loading);
        loadingReadStatistics = findViewById(R.id.loadingYellowStatistics);
        statisticsLoaderView = findViewById(R.id.statisticsLoaderView);
        statisticsInformationView = findViewById(R.id.statisticsInformationView);
        openStatisticsButton = findViewById(R.id.openStatisticsButton);
        // Stays hidden until statistics load successfully; `loadStatistics` then reveals it.
        openStatisticsButton.setVisibility(View.GONE);

        peopleWhoRead = findViewById(R.id.peopleWhoRead);
        peopleNotRead = findViewById(R.id.peopleNotRead);
        familiesReadLabel = findViewById(R.id.families_read_label);
        familiesUnreadLabel = findViewById(R.id.families_unread_label);
        
        totalPeople = findViewById(R.id.totalPeople);
        translucent = findViewById(R.id.translucent);

        familiesReadLabel.setText(R.string.personas_que_leyeron_el_evento);
        familiesUnreadLabel.setText(R.string.personas_que_no_leyeron_el_evento);

        openStatisticsButton.setOnClickListener(this);

        findViewById(R.id.willAttendContainer).setOnClickListener(this);
        findViewById(R.id.wontAttendContainer).setOnClickListener(this);
        findViewById(R.id.pendingConfirmationContainer).setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();

        Gson gson = new Gson();
        // `event` must be set here, before the helper calls below, because all of them read it.
        event = gson.fromJson(bundle.getString(EVENT_BUNDLE), Event.class);

        agent = new EventsAgent(this);
        // The agent's logger is reused for `StatisticsAgent` and for errors in `confirmEvent`.
        logger = agent.logger;

        title.setText(event.title);
        place.setText(event.place);
        description.setText(event.description);
        startTime.setText(event.start.getSimpleTimeFormat());
        finishTime.setText(event.end.getSimpleTimeFormat());

        // Dates show as day of month and month name, for example "12 March".
        startDate.setText(event.start.getDayOfTheMonth() + " " + event.start.getMonthName());
        finishDate.setText(event.end.getDayOfTheMonth() + " " + event.end.getMonthName());

        color.setBackground(event.getColor());

        // `setConfirmationButtons` runs before the toggle listeners are attached, so restoring a
        // saved answer cannot trigger a confirmation.
        loadExtraInformation();
        markEventAsSeen();
        setConfirmationButtons();

        // Acts only when this toggle becomes checked by the user. Unchecking the other toggle
        // fires that toggle's listener with it unchecked, so it does nothing and only one
        // confirmation is sent.
        confirmNo.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if(confirmNo.isChecked() && !restoringButtons){
                confirmYes.setChecked(false);
                confirmEvent(false);
            }
        });

        confirmYes.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if(confirmYes.isChecked() && !restoringButtons){
                confirmNo.setChecked(false);
                confirmEvent(true);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        // The shared main menu is reused; only the add-to-calendar item is made visible here.
        menu.findItem(R.id.addToCalendar).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.addToCalendar:
                // A false result from `addToCalendar` is treated as "no calendar app", and the
                // user is offered the Play Store.
                if(!agent.addToCalendar(event, this))
                {
                    downloadCalendarApp();
                }
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    /**
     * If the event is opened, mark it as already seen
     */
    private void markEventAsSeen(){

        //If the event is available
        if(event != null)
        {
            // Waits 1000 ms on a separate thread before marking the event seen. An interrupt only
            // cuts the wait short; the event is still marked.
            new Thread(() -> {

                try
                {
                    //Wait 1 second before marking the event
                    Thread.sleep(1000);
                } catch (InterruptedException e)
                {
                }

                if(event != null)
                {
                    agent.markEventAsSeen(event);
                }

            }).start();
        }
    }

    /**
     * Requests the event details to show the attendance counters,
     * preloads the contacts to load the read statistics
     * and shows the confirmation buttons for confirmable events
     */
    private void loadExtraInformation()
    {
        // The callback ignores `hasSucceeded` and shows whatever counters the agent holds,
        // switching to the UI thread because the views may only be touched there.
        agent.loadEventDetails(event, (hasSucceeded, contact) -> runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                willAttend.setText(agent.yes+"");
                wontAttend.setText(agent.no+"");
                pendingConfirmation.setText(agent.dontcare+"");
                totalInvites.setText(getString(R.string.total_invites) + ": " + agent.total);
            }
        }));

        // The loader stays visible until `loadStatistics` succeeds. With no network, or if the
        // contact preload fails, it keeps spinning and the statistics button stays hidden.
        loadingReadStatistics.start();
        statisticsLoaderView.setVisibility(View.VISIBLE);
        statisticsInformationView.setVisibility(View.GONE);


        contactsAgent = ContactsAgent.init(getApplicationContext());
        // Contacts are preloaded only when a network is available. `openAttendanceModal` relies on
        // this preload to turn ids into names.
        if(MReaderActivity.Companion.hasNetworkConnection(this))
        {
            contactsAgent.preloadContacts((hasSucceeded, contact) -> {
                if(hasSucceeded)
                {
                    loadStatistics(contactsAgent);
                }
                else
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            Log.i(TAG, "Fail to load contacts");
                        }
                    });
                }
            });
        }

        // Type 0 events hide the yes/no toggles; every other type shows them.
        if(event.type == 0)
        {
            confirmButtons.setVisibility(View.GONE);
        }
        else
        {
            confirmButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the given contacts, it determines how many people have read the event and shows that on screen
     *
     * @param contactsAgent with all Contact objects prepare for this operation
     */
    private void loadStatistics(ContactsAgent contactsAgent)
    {
        Log.i(TAG, "Loading statistics");
        // A new `StatisticsAgent` is created each time; the button later passes this instance to
        // the statistics screen.
        statisticsAgent = new StatisticsAgent(logger);
        if(MReaderActivity.Companion.hasNetworkConnection(this)) {

            statisticsAgent.loadEventStatistics(event, contactsAgent, (hasSucceeded, contact) -> {
                if (hasSucceeded) {

                    // Set before switching threads, so a click arriving before the UI update can
                    // already open the statistics screen.
                    hasLoadedStatistics = true;

                    runOnUiThread(() -> {

                        loadingReadStatistics.stop();
                        openStatisticsButton.setVisibility(View.VISIBLE);
                        statisticsLoaderView.setVisibility(View.GONE);
                        statisticsInformationView.setVisibility(View.VISIBLE);

                        // Read = staff opens + family opens; not read = the remainders. For
                        // example, with 10 staff (4 opened) and 20 families (15 opened): read 19,
                        // not read 6 + 5 = 11, total 30.
                        int totalStaff = statisticsAgent.countStaff();
                        int totalStaffOpens = statisticsAgent.countStaff(true);

                        int totalFamilies = statisticsAgent.countFamilies();
                        int totalFamiliesOpens = statisticsAgent.countFamilies(true);

                        peopleWhoRead.setText(String.valueOf(totalStaffOpens + totalFamiliesOpens));
                        peopleNotRead.setText(String.valueOf((totalStaff - totalStaffOpens) + (totalFamilies - totalFamiliesOpens)));

                        totalPeople.setText(String.valueOf(totalFamilies + totalStaff));

                    });
                } else {
                    runOnUiThread(() -> {
                        Log.i(TAG, "Statistics fail to load");
                        Toast.makeText(getApplicationContext(), getString(R.string.error_al_cargar_estadísticas), Toast.LENGTH_SHORT).show();
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.openStatisticsButton:
                // Clicks before statistics finish loading are ignored.
                if(hasLoadedStatistics)
                {
                    startActivity(SentStatisticsActivity.init(this, event, contactsAgent, statisticsAgent));
                }
                break;

            case R.id.willAttendContainer:
                // A counter of zero makes its container ignore clicks, so no empty list is
                // requested.
                if(agent.yes>0){
                    openAttendanceModal(WILL_ATTEND);
                }
                break;

            case R.id.wontAttendContainer:
                if(agent.no>0){
                    openAttendanceModal(NOT_ATTEND);
                }
                break;

            case R.id.pendingConfirmationContainer:
                if(agent.dontcare>0){
                    openAttendanceModal(PENDING);
                }
                break;
        }

    }

    /**
     * Checks whether the attendance details can be shown, otherwise notifies that there is no connection
     * @param attendanceType one of WILL_ATTEND, NOT_ATTEND or PENDING
     */
    private void openAttendanceModal(int attendanceType)
    {
        // Each list kind maps to the string filter passed to `loadAttendanceDetails`. An unknown
        // kind leaves the title null and falls through to the no-connection toast.
        String title;
        switch (attendanceType)
        {
            case WILL_ATTEND:
                title = "3";
                break;
            case NOT_ATTEND:
                title = "1";
                break;
            case PENDING:
                title = "0";
                break;
            default:
                title = null;
        }

        // Names can only be resolved from preloaded contacts. Without a finished preload, the user
        // gets the no-connection toast instead of a request.
        if(title!=null && contactsAgent!=null && contactsAgent.hasSucceededPreload) {
            int label = attendanceType == WILL_ATTEND ? R.string.i_will_attend : attendanceType == NOT_ATTEND ? R.string.i_will_not_attend : R.string.no_response;
            agent.loadAttendanceDetails(event, title, contactsAgent, (hasSucceeded, ids) -> runOnUiThread(() -> {
                if (!hasSucceeded) {
                    Toast.makeText(getApplicationContext(), R.string.no_connection_short, Toast.LENGTH_SHORT).show();
                    return;
                }
                ArrayList<String> names = new ArrayList<>();
                // The ids are cast to integers. Ids with no matching contact are skipped; if none
                // match, the dialog shows the "no people" message instead of a list.
                for (int id : (ArrayList<Integer>) ids) {
                    ParentContact contact = contactsAgent.getContact(id);
                    if (contact != null) names.add(contact.name + " " + contact.lastname);
                }
                // The OK button has no listener, so pressing it only dismisses the dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(label).setPositiveButton(R.string.ok, null);
                if (names.isEmpty()) dialog.setMessage(R.string.no_people);
                else dialog.setItems(names.toArray(new String[0]), null);
                dialog.show();
            }));
        }
        else{

            Toast.makeText(getApplicationContext(), R.string.no_connection_short, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Notifies the server whether the end user will attend the event.
     * In case of failure, notify to end user. If the user will attend, stores the event and schedules a reminder one day before the event
     *
     * @param willAttendToTheEvent if the user will attend or not
     */
    private void confirmEvent(boolean willAttendToTheEvent) {


        // Only a "yes" stores the event locally and schedules the reminder. This happens before
        // the server request and regardless of its result. Any exception is logged, and the
        // confirmation is still sent.
        if(willAttendToTheEvent)
        {
            try
            {
                //Keep offline
                agent.getDatabase().insert(event);

                Log.i(TAG, "Program alarm to the event: "+event.id);

                //Prepare intent for the event
                Intent intent = new Intent(this, EventReminderReceiver.class);
                intent.putExtra("eventid", event.id);

                AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // The event id, cast to int, is the request code, so each event has its own
                // pending broadcast. `AlarmManager.set` with the same `PendingIntent` replaces any
                // earlier alarm for that event.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) event.id, intent, 0);

                // For example, an event starting at 1,000,000,000 ms triggers at 1,000,000,000 −
                // 86,400,000 = 913,600,000 ms. `RTC_WAKEUP` wakes the device at that wall-clock
                // time.
                long triggerTime = event.start.getDate().getTime() - ONE_DAY;
                manager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            } catch (Exception e)
            {
                logger.log(e, "EventDetailsActivity.confirmEvent()");
                e.printStackTrace();
            }
        }

        // The server request is sent for both answers; the callback switches to the UI thread
        // before touching views.
        agent.confirmEvent(event, willAttendToTheEvent, (hasSucceeded, resultAsString) -> {

            runOnUiThread(() -> {
                if (hasSucceeded) {
                    hasModifications = true;
                    // The result intent carries the event JSON under the same key `init` uses, so
                    // the caller can read it back with Gson.
                    setResult(RESULT_OK, new Intent().putExtra(EVENT_BUNDLE, new Gson().toJson(event)));
                    Toast.makeText(getApplicationContext(), getString(R.string.confirmation_sent), Toast.LENGTH_SHORT).show();
                    setConfirmationButtons();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_connection_short), Toast.LENGTH_SHORT).show();
                    // On failure, the toggles are reset from `event.response`, undoing the user's
                    // tap in the display.
                    setConfirmationButtons();
                }
            });

        });
    }

    private void downloadCalendarApp()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.no_app_available)
                .setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> dialog.cancel())
                .setPositiveButton(getResources().getString(R.string.open_play_store), (dialog, id) -> {
                    try {
                        // Tries the Play Store app through the `market` scheme. If no activity
                        // handles it, the web URL opens instead.
                        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.calendar"));
                        startActivity(appIntent);
                    } catch (ActivityNotFoundException anfe) {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.calendar"));
                        startActivity(webIntent);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Check in the end to set up buttons when user has already confirmed
     */
    public void setConfirmationButtons(){
        // The flag is raised around the `setChecked` calls so the toggle listeners skip
        // `confirmEvent`, then cleared at the end.
        restoringButtons = true;
        // A response of 0 leaves the toggles unchanged. Response 3 checks and highlights yes,
        // response 1 checks and highlights no, and any other value changes nothing.
        if(event.response != 0){
            switch (event.response){
                case 3:
                    confirmNo.setChecked(false);
                    confirmYes.setChecked(true);

                    confirmYes.setTextColor(getResources().getColor(com.soldaro.pencillib.R.color.white));
                    confirmYes.setBackgroundDrawable(getResources().getDrawable(R.drawable.drawable_pill));

                    confirmNo.setTextColor(getResources().getColor(R.color.gray));
                    confirmNo.setBackgroundDrawable(getResources().getDrawable(R.drawable.drawable_pill_off));

                    break;

                case 1:
                    confirmYes.setChecked(false);
                    confirmNo.setChecked(true);

                    confirmNo.setTextColor(getResources().getColor(com.soldaro.pencillib.R.color.white));
                    confirmNo.setBackgroundDrawable(getResources().getDrawable(R.drawable.drawable_pill_red));

                    confirmYes.setTextColor(getResources().getColor(R.color.gray));
                    confirmYes.setBackgroundDrawable(getResources().getDrawable(R.drawable.drawable_pill_off));

                    break;
            }
        }
        restoringButtons = false;
    }
}
