/*
 * Robolectric tests drive the teacher's app from the home screen through the calendar, an event's
 * details, the event reminder alarms and the document folders, and check both what the screens
 * show and what reaches StubServer. Each test gets a fresh AppHost with seed data in setUp, and
 * tearDown closes it. The private helpers open screens in a fixed order: home, then the calendar
 * or the folders, then a row. Each helper waits until a known list text is visible before it
 * returns, so later steps can find their rows. Server state is read back through StubServer.dump
 * and parsed with Gson, and every test that calls StubServer.stop restarts it in a finally block.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.pekiz.gsk.pekizprofes.R;

import profes.database.LocalDatabase;
import profes.events.alarms.EventReminderReceiver;
import profes.events.calendar.CalendarActivity;
import profes.events.details.EventDetailsActivity;
import profes.files.FilesActivity;
import profes.files.FoldersActivity;
import profes.home.HomeActivity;
import profes.statistics.SentStatisticsActivity;

import testsupport.AppHost;
import testsupport.StubServer;

/** Calendar and event details, the event reminder, files and folders (maestra, user 11, location 1). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class CalendarFilesTest {
    /**
     * Rebuilt from seed data before each test and closed after it; waiting, advancing the clock,
     * reading the top screen and reading the outgoing intents in host.external all go through it.
     */
    private AppHost host;

    @Before
    public void setUp() {
        host = AppHost.withSeedData();
    }

    @After
    public void tearDown() {
        host.close();
    }

    // ------------------------------------------------------------------

    @Test
    public void calendarListsTheEventsBySectionAndDetailsShowCountersAndMarkSeen() {
        CalendarActivity cal = openCalendar();
        List<String> texts = AppHost.visibleTexts(cal);
        assertTrue(texts.toString(), texts.contains("Junta de padres") && texts.contains("Simulacro de sismo")
                && texts.contains("Campaña de vacunación") && texts.contains("Festival navideño"));
        assertFalse(texts.toString(), texts.contains("Posada de la tarde")); // location 2, not invited

        EventDetailsActivity details = openEvent(cal, "Junta de padres");
        // seed: 6 invitees of event 500, one yes, one no
        assertTrue(host.waitFor(() -> "4".equals(text(details, R.id.pendingConfirmation)), 10_000));
        // These counters are read only after the pending count has reached 4, which is 6 invitees
        // minus the 1 yes and the 1 no, so all three come from the same loaded data.
        assertEquals("1", text(details, R.id.willAttend));
        assertEquals("1", text(details, R.id.wontAttend));
        assertTrue(AppHost.visibleTexts(details).contains("Salón de usos múltiples"));
        // Spaces are stripped from the dump so that the match does not depend on how the JSON is
        // formatted.
        assertTrue("seen after a second", host.waitFor(() -> StubServer.dump("eventSeen").replace(" ", "").contains("\"event\":500,\"user\":11"), 10_000));
    }

    @Test
    public void yesPostsTheResponseStoresTheAlarmAndTheCalendarShowsIt() {
        CalendarActivity cal = openCalendar();
        EventDetailsActivity details = openEvent(cal, "Junta de padres");
        details.findViewById(R.id.confirmYes).performClick();
        // responseCode returns 0 until a row for event 500 and user 11 exists, so the wait ends
        // only once the yes is stored, as code 3.
        assertTrue(host.waitFor(() -> responseCode(500, 11) == 3, 10_000));
        // Advancing the clock lets the confirmation toast be posted before it is read.
        host.advance(300);
        assertEquals(details.getString(R.string.confirmation_sent), ShadowToast.getTextOfLatestToast());
        // the server's counters now count the yes
        assertTrue(StubServer.dump("eventResponses").replace(" ", "").contains("\"event\":500,\"user\":11,\"code\":3"));

        // stored offline and a reminder 24 h before the start
        assertNotNull(new LocalDatabase(details).getEvent(500));
        AlarmManager am = (AlarmManager) details.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = reminders(am).get(0);
        // The expected start is rebuilt as today plus two days at 17:00:00.000. Subtracting 24 ×
        // 3,600,000 ms gives the trigger, which is tomorrow at 17:00 in the device time zone.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 2);
        start.set(Calendar.HOUR_OF_DAY, 17);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        assertEquals(start.getTimeInMillis() - 24L * 3600_000L, alarm.triggerAtTime);
        // The reminder's PendingIntent carries the event id in the long extra eventid; 0 is the
        // default when the extra is missing, and it fails the comparison.
        assertEquals(500L, shadowOf(alarm.operation).getSavedIntent().getLongExtra("eventid", 0));

        // back on the calendar, the row says the answer (the details hand the event back)
        details.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The home item finishes the details screen, and after the clock moves on the calendar
        // must be on top again.
        host.advance(500);
        assertTrue(host.top() instanceof CalendarActivity);
        // The row shows the yes label only if the answer handed back from the details screen
        // reached the calendar list.
        assertTrue(AppHost.visibleTexts(cal).contains(cal.getString(R.string.i_will_attend)));
        // opened again, the counters count the yes
        EventDetailsActivity again = openEvent(cal, "Junta de padres");
        // With the new yes, 1 + 1 = 2 will attend and 4 − 1 = 3 are still pending.
        assertTrue(host.waitFor(() -> "2".equals(text(again, R.id.willAttend)), 10_000));
        assertEquals("3", text(again, R.id.pendingConfirmation));
    }

    @Test
    public void noPostsCodeOneAndSchedulesNothing_noNetworkPostsNothing() {
        CalendarActivity cal = openCalendar();
        EventDetailsActivity details = openEvent(cal, "Festival navideño");
        details.findViewById(R.id.confirmNo).performClick();
        // Code 1 is the stored no, and unlike a yes it must leave no reminder alarm behind.
        assertTrue(host.waitFor(() -> responseCode(501, 11) == 1, 10_000));
        assertTrue(host.waitFor(() -> details.getString(R.string.confirmation_sent).equals(ShadowToast.getTextOfLatestToast()), 5_000));
        AlarmManager am = (AlarmManager) details.getSystemService(Context.ALARM_SERVICE);
        assertTrue(reminders(am).isEmpty());

        // without network the answer is not sent: the user is told, the server holds the old answer
        StubServer.stop();
        try {
            // The toast count taken before the tap lets the test prove later that the failed send
            // added exactly one toast.
            int toasts = ShadowToast.shownToastCount();
            details.findViewById(R.id.confirmYes).performClick();
            assertTrue(host.waitFor(() -> details.getString(R.string.no_connection_short).equals(ShadowToast.getTextOfLatestToast()), 20_000));
            // the buttons go back to the answer the server holds, without sending that answer again
            host.advance(300);
            // After the failed send, the toggles show the answer the server holds (no), not the
            // yes that was just tapped.
            assertTrue(((android.widget.ToggleButton) details.findViewById(R.id.confirmNo)).isChecked());
            assertFalse(((android.widget.ToggleButton) details.findViewById(R.id.confirmYes)).isChecked());
            // Three more seconds pass and the count has grown by exactly one, the no-connection
            // toast, so nothing was retried in that time.
            host.advance(3000);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void addToCalendarSendsTheInsertIntentOrOffersTheCalendarApp() {
        CalendarActivity cal = openCalendar();
        EventDetailsActivity details = openEvent(cal, "Junta de padres");
        // no calendar app: the store is offered
        details.onOptionsItemSelected(new RoboMenuItem(R.id.addToCalendar));
        // When no activity can take the insert intent, a dialog appears; its positive button sends
        // an intent whose data names the calendar package, read from the last entry of
        // host.external.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.advance(200);
        assertTrue(host.external.get(host.external.size() - 1).getDataString().contains("com.google.android.calendar"));

        // with a calendar app the event goes to it
        ComponentName calendarApp = new ComponentName("com.example.calendar", "com.example.calendar.Edit");
        // An activity registered with an ACTION_INSERT filter on the content scheme and the
        // default category makes the insert intent resolvable, so the second tap sends it to that
        // activity instead of showing the dialog.
        shadowOf(details.getPackageManager()).addActivityIfNotPresent(calendarApp);
        IntentFilter f = new IntentFilter(Intent.ACTION_INSERT);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("content");
        shadowOf(details.getPackageManager()).addIntentFilterForActivity(calendarApp, f);
        details.onOptionsItemSelected(new RoboMenuItem(R.id.addToCalendar));
        host.advance(200);
        // The newest outgoing intent must be the insert, carrying the event's title and location
        // in the title and eventLocation extras.
        Intent insert = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Junta de padres", insert.getStringExtra("title"));
        assertEquals("Salón de usos múltiples", insert.getStringExtra("eventLocation"));
    }

    @Test
    public void eventStatisticsOpenTheSentStatistics() {
        CalendarActivity cal = openCalendar();
        EventDetailsActivity details = openEvent(cal, "Junta de padres");
        View stats = details.findViewById(R.id.openStatisticsButton);
        // The button becomes visible only once the statistics have loaded, so the test waits for
        // that before it clicks.
        assertTrue("statistics loaded", host.waitFor(() -> stats.getVisibility() == View.VISIBLE, 20_000));
        stats.performClick();
        assertNotNull(host.waitForScreen(SentStatisticsActivity.class, 10_000));
    }

    @Test
    public void sectionsFollowTheEventDates() {
        CalendarActivity cal = openCalendar();
        List<String> t = AppHost.visibleTexts(cal);
        // previous (today-5), today, then this week or upcoming (today+2, depending on the weekday), upcoming (today+9)
        assertTrue(t.toString(), t.indexOf("Anteriores") < t.indexOf("Campaña de vacunación"));
        assertTrue(t.toString(), t.indexOf("Campaña de vacunación") < t.indexOf("Hoy"));
        assertTrue(t.toString(), t.indexOf("Hoy") < t.indexOf("Simulacro de sismo"));
        // Próximos must fall between the event held today and the one nine days ahead; whether the
        // event two days ahead sits above or below it depends on the weekday.
        int upcoming = t.indexOf("Próximos");
        assertTrue(t.toString(), upcoming > t.indexOf("Simulacro de sismo") && upcoming < t.indexOf("Festival navideño"));
        Calendar junta = Calendar.getInstance();
        junta.add(Calendar.DAY_OF_MONTH, 2);
        // The do-while adds at least one day, so sunday is the first Sunday after today, which is
        // seven days ahead when today is a Sunday; both calendars keep the current time of day.
        Calendar sunday = Calendar.getInstance();
        do sunday.add(Calendar.DAY_OF_MONTH, 1); while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
        // For example, on a Friday sunday is today + 2, the same day as junta and created a moment
        // later, so junta is not after it and thisWeek is true; on a Saturday sunday is today + 1
        // and thisWeek is false.
        boolean thisWeek = !junta.after(sunday);
        // When thisWeek holds, an Esta semana header must exist above Junta de padres, and Junta
        // must sit above Próximos; otherwise the whole conjunction must be false.
        assertEquals(t.toString(), thisWeek, t.contains("Esta semana") && t.indexOf("Esta semana") < t.indexOf("Junta de padres")
                && t.indexOf("Junta de padres") < upcoming);
    }

    // ------------------------------------------------------------------

    // Two events answered "yes": two reminders, each posting its own event's notification, once.
    @Test
    public void eachEventsReminderPostsItsNotificationOnce() throws Exception {
        CalendarActivity cal = openCalendar();
        for (String title : new String[] {"Junta de padres", "Festival navideño"}) {
            EventDetailsActivity details = openEvent(cal, title);
            details.findViewById(R.id.confirmYes).performClick();
            assertTrue(host.waitFor(() -> details.getString(R.string.confirmation_sent).equals(ShadowToast.getTextOfLatestToast()), 10_000));
            // Resetting the toasts keeps the second event's wait from being satisfied at once by
            // the first event's toast.
            ShadowToast.reset();
            // Returning to the calendar before the next pass lets openEvent find the next title
            // among its rows.
            details.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            host.advance(500);
        }
        List<ShadowAlarmManager.ScheduledAlarm> alarms = reminders((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        // One yes per event must give exactly two reminder alarms.
        assertEquals(2, alarms.size());

        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            long id = shadowOf(alarm.operation).getSavedIntent().getLongExtra("eventid", 0);
            // The count before sending is the baseline for proving that this alarm adds exactly
            // one notification.
            int before = shadowOf(nm).getAllNotifications().size();
            // Sending the PendingIntent directly delivers the broadcast as if the alarm had fired.
            alarm.operation.send();
            host.advance(300);
            assertEquals(before + 1, shadowOf(nm).getAllNotifications().size());
            // Some posted notification must carry the new_event text and open EventDetailsActivity
            // with an event bundle whose JSON holds "id":<this alarm's id>, which ties the
            // notification to the right event.
            assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(n -> {
                Intent open = shadowOf(n.contentIntent).getSavedIntent();
                return cal.getString(R.string.new_event).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                        && EventDetailsActivity.class.getName().equals(open.getComponent().getClassName())
                        && open.getStringExtra(EventDetailsActivity.EVENT_BUNDLE).contains("\"id\":" + id);
            }));
            // the same alarm again: no second notification
            alarm.operation.send();
            host.advance(300);
            assertEquals(before + 1, shadowOf(nm).getAllNotifications().size());
        }
        // Comparing as sets checks that the two alarms carry 500 and 501 in either order.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(500L, 501L)), new java.util.HashSet<>(java.util.Arrays.asList(
                shadowOf(alarms.get(0).operation).getSavedIntent().getLongExtra("eventid", 0),
                shadowOf(alarms.get(1).operation).getSavedIntent().getLongExtra("eventid", 0))));
    }

    // Each counter lists who answered that way; with no one of them left, the list says so;
    // without the server, the no-connection message.
    @Test
    public void countersListThePeopleWhoAnsweredThatWay() {
        EventDetailsActivity details = openEvent(openCalendar(), "Junta de padres");
        assertTrue(host.waitFor(() -> "4".equals(text(details, R.id.pendingConfirmation)), 10_000));
        // the lists name people from the contacts, loaded with the statistics
        assertTrue(host.waitFor(() -> details.findViewById(R.id.openStatisticsButton).getVisibility() == View.VISIBLE, 20_000));
        assertTrue(counter(details, R.id.willAttendContainer, R.string.i_will_attend).contains("Lucía López Ríos"));
        // Each counter's dialog lists the contacts who gave that answer: the no answerer must be
        // absent from the yes list, and the pending list must hold the three who did not answer.
        List<String> no = counter(details, R.id.wontAttendContainer, R.string.i_will_not_attend);
        assertTrue(no.toString(), no.contains("Rosa Vidal Campos") && !no.contains("Lucía López Ríos"));
        List<String> pending = counter(details, R.id.pendingConfirmationContainer, R.string.no_response);
        assertTrue(pending.toString(), pending.containsAll(java.util.Arrays.asList("Ana Torres Vega", "Carlos Ruiz Paredes", "Pedro García Salas")));

        // The no from user 20 is stored after the screen has loaded, and the yes list must then
        // show no_people, so the dialog reflects the server's data at the moment of the tap.
        StubServer.put("eventResponses", "{\"event\":500,\"user\":20,\"code\":1}"); // she changed her answer since
        assertTrue(counter(details, R.id.willAttendContainer, R.string.i_will_attend).contains(details.getString(R.string.no_people)));

        StubServer.stop();
        try {
            // With the server down, a tap on a counter must produce the no-connection toast.
            details.findViewById(R.id.willAttendContainer).performClick();
            assertTrue(host.waitFor(() -> details.getString(R.string.no_connection_short).equals(ShadowToast.getTextOfLatestToast()), 20_000));
        } finally {
            StubServer.start();
        }
    }

    /** Taps a counter and returns the texts and list rows of the dialog it opens (titled with the counter), closed again. */
    private List<String> counter(EventDetailsActivity details, int container, int title) {
        details.findViewById(container).performClick();
        // The wait matches on the dialog's title, so it ends only once the dialog for this counter
        // is showing.
        assertTrue(host.waitFor(() -> AppHost.dialogTexts().contains(details.getString(title)), 10_000));
        // The extra time lets the dialog's list fill before its rows are read.
        host.advance(300);
        List<String> texts = AppHost.dialogTexts();
        android.widget.ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Rows are read from the adapter rather than from views, so rows that are not laid out
        // still count; the null check covers a dialog that has no list.
        for (int k = 0; list != null && k < list.getAdapter().getCount(); k++) texts.add(String.valueOf(list.getAdapter().getItem(k)));
        // Dismissing returns the details screen to its state before the tap, so the next counter
        // can be opened.
        ShadowDialog.getLatestDialog().dismiss();
        return texts;
    }

    // ------------------------------------------------------------------

    @Test
    public void foldersThenFilesThenOpenMarksSeenAndViewsTheFile() {
        FoldersActivity folders = openFolders();
        List<String> t = AppHost.visibleTexts(folders);
        // visible folders of location 1 with their unseen documents
        assertTrue(t.toString(), t.contains("Circulares") && t.get(t.indexOf("Circulares") + 1).equals("1"));
        assertTrue(t.toString(), t.contains("Menús") && t.get(t.indexOf("Menús") + 1).equals("2"));
        assertFalse(t.contains("Borradores de dirección"));

        FilesActivity files = openFolder(folders, "Circulares");
        assertTrue(AppHost.visibleTexts(files).contains("Reglamento interno"));

        // A viewer activity that takes ACTION_VIEW of any MIME type on content URIs makes the
        // file's view intent resolvable.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        shadowOf(files.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // addDataType declares a checked exception, which is turned into an AssertionError so that
        // a malformed type fails the test.
        try { f.addDataType("*/*"); } catch (IntentFilter.MalformedMimeTypeException e) { throw new AssertionError(e); }
        f.addDataScheme("content");
        shadowOf(files.getPackageManager()).addIntentFilterForActivity(viewer, f);

        rowWithText(files.findViewById(R.id.recycler), "Circular de diciembre").performClick();
        // The view intent goes out asynchronously, so the test waits for the first outgoing intent
        // before reading it.
        assertTrue("opened", host.waitFor(() -> !host.external.isEmpty(), 20_000));
        Intent view = host.external.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The data URI must end in .txt, and the dump must record document 400 as seen by user 11.
        assertTrue(view.getDataString(), view.getDataString().endsWith(".txt"));
        assertTrue(StubServer.dump("docSeen").replace(" ", "").contains("\"doc\":400,\"user\":11"));

        // back on the folders Circulares has nothing unseen left (401 was seen before)
        files.onBackPressed();
        // Circulares has no count left when Menús comes right after it, at index + 1, with no
        // number between them; the folders screen must also be back on top.
        assertTrue(host.waitFor(() -> host.top() == folders
                && AppHost.visibleTexts(folders).indexOf("Menús") == AppHost.visibleTexts(folders).indexOf("Circulares") + 1, 10_000));
    }

    @Test
    public void anArchiveGoesToTheShareChooser() {
        FilesActivity files = openFolder(openFolders(), "Menús");
        rowWithText(files.findViewById(R.id.recycler), "Fotos del festival").performClick();
        // The .zip document is not opened for viewing: the first outgoing intent is a chooser that
        // wraps an ACTION_SEND whose EXTRA_STREAM ends in .zip, and document 405 is marked seen.
        assertTrue("shared", host.waitFor(() -> !host.external.isEmpty(), 20_000));
        Intent chooser = host.external.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)).endsWith(".zip"));
        assertTrue(StubServer.dump("docSeen").replace(" ", "").contains("\"doc\":405,\"user\":11"));
    }

    @Test
    public void documentStatisticsOpenTheSentStatistics() {
        FilesActivity files = openFolder(openFolders(), "Menús");
        View row = rowWithText(files.findViewById(R.id.recycler), "Menú semanal");
        // The statistics open from the row's check view, not from a tap on the row itself.
        row.findViewById(R.id.check).performClick();
        assertNotNull(host.waitForScreen(SentStatisticsActivity.class, 15_000));
    }

    @Test
    public void foldersWithoutNetworkShowTheConnectionEmptyState() {
        HomeActivity home = host.home();
        // The server is stopped before the files tile is tapped, so the first load of the folders
        // fails and the screen must show no_connection within 30 s.
        StubServer.stop();
        try {
            home.findViewById(R.id.button_files).performClick();
            FoldersActivity folders = host.waitForScreen(FoldersActivity.class, 10_000);
            assertTrue(host.waitFor(() -> AppHost.visibleTexts(folders).contains(folders.getString(R.string.no_connection)), 30_000));
        } finally {
            StubServer.start();
        }
    }

    // ------------------------------------------------------------------ helpers

    private CalendarActivity openCalendar() {
        host.home().findViewById(R.id.button_events).performClick();
        CalendarActivity cal = host.waitForScreen(CalendarActivity.class, 10_000);
        assertNotNull(cal);
        // Festival navideño serves as the sign that the list has loaded, and the failure message
        // prints what was visible at the time.
        assertTrue("events listed: " + AppHost.visibleTexts(cal), host.waitFor(() -> AppHost.visibleTexts(cal).contains("Festival navideño"), 15_000));
        return cal;
    }

    private EventDetailsActivity openEvent(CalendarActivity cal, String title) {
        // rowWithText fails the test when no laid-out row shows the title.
        rowWithText(cal.findViewById(R.id.recycler_view), title).performClick();
        EventDetailsActivity d = host.waitForScreen(EventDetailsActivity.class, 10_000);
        assertNotNull(d);
        return d;
    }

    private FoldersActivity openFolders() {
        host.home().findViewById(R.id.button_files).performClick();
        FoldersActivity f = host.waitForScreen(FoldersActivity.class, 10_000);
        assertNotNull(f);
        // Circulares serves as the sign that the folder list has loaded.
        assertTrue("folders listed", host.waitFor(() -> AppHost.visibleTexts(f).contains("Circulares"), 15_000));
        return f;
    }

    private FilesActivity openFolder(FoldersActivity folders, String name) {
        rowWithText(folders.findViewById(R.id.recycler_view), name).performClick();
        FilesActivity files = host.waitForScreen(FilesActivity.class, 10_000);
        assertNotNull(files);
        // The list counts as loaded when the screen shows more than three texts and the recycler
        // holds at least one, so a screen with only headers or an empty list keeps waiting.
        assertTrue("documents listed", host.waitFor(() -> AppHost.visibleTexts(files).size() > 3
                && !texts(files.findViewById(R.id.recycler)).isEmpty(), 15_000));
        return files;
    }

    private static String text(Activity a, int id) {
        // The cast requires that the id name a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The row of the list (a direct child of the RecyclerView) that shows the text. */
    private static View rowWithText(View list, String text) {
        RecyclerView rv = (RecyclerView) list;
        // Only direct children are checked, and a RecyclerView keeps only its laid-out rows as
        // children, so a row outside the screen is not found; the tall screen set in @Config
        // leaves room for more rows.
        for (int k = 0; k < rv.getChildCount(); k++) {
            View row = rv.getChildAt(k);
            if (texts(row).contains(text)) return row;
        }
        throw new AssertionError("no row shows " + text);
    }

    private static List<String> texts(View v) {
        List<String> out = new java.util.ArrayList<>();
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden or gone
        // rows and labels never match.
        if (v.getVisibility() != View.VISIBLE) return out;
        // Texts are trimmed and blank ones are dropped; the walk is depth-first, so texts come in
        // layout order, parent before children.
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) out.add(((TextView) v).getText().toString().trim());
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) out.addAll(texts(((ViewGroup) v).getChildAt(k)));
        return out;
    }

    /** The alarms set for event reminders. */
    private static List<ShadowAlarmManager.ScheduledAlarm> reminders(AlarmManager am) {
        List<ShadowAlarmManager.ScheduledAlarm> out = new java.util.ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            // Alarms with no PendingIntent or with a saved intent that has no component are
            // skipped, and the rest are kept only when they target EventReminderReceiver, so
            // alarms set for other purposes are not counted.
            Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(EventReminderReceiver.class.getName())) out.add(a);
        }
        return out;
    }

    private static int responseCode(int event, int user) {
        // The dump may be a bare JSON array or an object that holds the array under
        // eventResponses, and both shapes are read.
        com.google.gson.JsonElement all = com.google.gson.JsonParser.parseString(StubServer.dump("eventResponses"));
        com.google.gson.JsonArray a = all.isJsonArray() ? all.getAsJsonArray() : all.getAsJsonObject().getAsJsonArray("eventResponses");
        for (com.google.gson.JsonElement e : a) {
            com.google.gson.JsonObject o = e.getAsJsonObject();
            if (o.get("event").getAsInt() == event && o.get("user").getAsInt() == user) return o.get("code").getAsInt();
        }
        // 0 means that no answer is stored for the pair; the codes these tests store are 3 for yes
        // and 1 for no.
        return 0;
    }
}
