/*
 * Robolectric tests of the rules attendance and reports rely on. Home's weekday attendance prompt,
 * the reminder alarm and its notification are checked against the wall clock. An absent kid is
 * blocked on the reports screen. The sync is also checked when the stub server is stopped and then
 * restarted without the session. Helpers find dialogs, cells and texts by what they show, just as
 * in the other test class.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.pekiz.gsk.pekizprofes.R;

import profes.attendance.AttendanceActivity;
import profes.attendance.AttendanceAlarm;
import profes.database.LocalDatabase;
import profes.home.HomeActivity;
import profes.notes.NotesActivity;
import profes.reports.ReportComposeActivity;
import profes.reports.ReportsActivity;
import profes.sync.SyncActivity;
import profes.sync.SyncSummaryDialog;

import testsupport.AppHost;
import testsupport.StubServer;

/**
 * The rules that attendance and the reports rest on: the weekday prompt and the reminder, absent kids on the reports screen,
 * and the sync's error paths (no network, a session the server no longer knows). Maestra (user 11, group 1).
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceSyncRulesTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = AppHost.withSeedData();
    }

    @After
    public void tearDown() {
        host.close();
        // One test stops the stub server, so it is started again after every test.
        StubServer.start();
    }

    @Test
    public void homeAsksOnWeekdaysOnceAndTheReminderIsProgrammedForTheNextWeekday() {
        HomeActivity home = host.home();
        boolean weekday = !weekend(Calendar.getInstance());
        // asked on weekdays once the location's attendance_popup time (09:30) has come
        Calendar popup = Calendar.getInstance();
        popup.set(Calendar.HOUR_OF_DAY, 9);
        popup.set(Calendar.MINUTE, 30);
        popup.set(Calendar.SECOND, 0);
        // The prompt is expected only on a weekday at or after 09:30 today. A Tuesday at 08:00
        // expects none, and a Tuesday at 10:00 expects it.
        boolean asks = weekday && System.currentTimeMillis() >= popup.getTimeInMillis();
        // Home knows the attendance module once the group loaded: the question comes on the next resume
        assertNull(dialogShowing(home.getString(R.string.today_did_all_kids_come_2)));
        home.findViewById(R.id.button_reports).performClick();
        host.waitForScreen(ReportsActivity.class, 10_000).finish();
        host.advance(500);
        Dialog prompt = dialogShowing(home.getString(R.string.today_did_all_kids_come_2));
        if (asks) {
            assertNotNull("asked on a weekday after the reminder time", prompt);
            ((androidx.appcompat.app.AlertDialog) prompt).getButton(Dialog.BUTTON_POSITIVE).performClick();
            AttendanceActivity att = host.waitForScreen(AttendanceActivity.class, 10_000);
            assertNotNull(att);
            att.finish();
            host.advance(500);
            assertTrue(host.top() instanceof HomeActivity);
            // After the attendance screen is closed, any prompt still showing must be the earlier
            // one; a second question is not allowed.
            assertFalse("asked once a day", dialogShowing(home.getString(R.string.today_did_all_kids_come_2)) != null
                    && dialogShowing(home.getString(R.string.today_did_all_kids_come_2)) != prompt);
        } else {
            assertNull("not asked at weekends nor before the reminder time", prompt);
        }

        // the reminder: at the location's attendance_popup time (09:30), today's if it is still to come, else
        // tomorrow's; none is programmed for a weekend (other alarms, such as WorkManager's, aside)
        AlarmManager am = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        // Only alarms whose saved intent targets AttendanceAlarm count; other scheduled alarms are
        // ignored.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getScheduledAlarms().stream().filter(a -> a.operation != null
                && new android.content.ComponentName(home, AttendanceAlarm.class).equals(shadowOf(a.operation).getSavedIntent().getComponent()))
                .findFirst().orElse(null);
        Calendar due = Calendar.getInstance();
        due.set(Calendar.HOUR_OF_DAY, 9);
        due.set(Calendar.MINUTE, 30);
        due.set(Calendar.SECOND, 0);
        // If 09:30 today has passed, the due time moves to tomorrow. On a Friday at 10:00 it
        // becomes Saturday, so no alarm is expected.
        if (due.getTimeInMillis() <= System.currentTimeMillis()) due.add(Calendar.DATE, 1);
        if (weekend(due)) {
            assertNull("no reminder programmed for a weekend", alarm);
        } else {
            assertNotNull(alarm);
            assertEquals(AttendanceAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            // The comparison is in whole seconds, because the Calendar keeps the current
            // milliseconds.
            assertEquals(due.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
        }

        // the alarm fires: a reminder while today's attendance is not taken, none once it is
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        fire(home);
        // A reminder is posted only on a weekday, while today's attendance has not been taken.
        assertEquals(weekday ? 1 : 0, shadowOf(nm).getAllNotifications().size());
        nm.cancelAll();
        // Once attendance is saved, firing the alarm again must post nothing.
        takeAttendance(home, null);
        fire(home);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void anAbsentKidCannotBeReportedOn() {
        HomeActivity home = host.home();
        // The prompt, if shown, is answered with no so it is out of the way before the attendance
        // tile is used.
        answerPrompt(false);
        takeAttendance(home, "Mateo");
        home.findViewById(R.id.button_reports).performClick();
        ReportsActivity reports = host.waitForScreen(ReportsActivity.class, 10_000);
        assertNotNull(reports);
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(reports).toString().contains("Mateo"), 15_000));
        cellWithText(reports.findViewById(R.id.grid_reports), "Mateo").performClick();
        host.advance(300);
        // Tapping an absent kid shows only the "ausente" toast and does not leave the list.
        assertEquals(reports.getString(R.string.ausente), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof ReportsActivity);
        cellWithText(reports.findViewById(R.id.grid_reports), "Sofía").performClick();
        // A kid who is present still opens the compose screen.
        assertNotNull(host.waitForScreen(ReportComposeActivity.class, 10_000));
    }

    @Test
    public void withoutNetworkItemsStayPendingAndAnUnknownSessionStopsTheSync() {
        HomeActivity home = host.home();
        answerPrompt(false);
        takeAttendance(home, null);
        home.findViewById(R.id.button_notes).performClick();
        NotesActivity notes = host.waitForScreen(NotesActivity.class, 10_000);
        // Save becomes enabled once the screen has loaded.
        assertTrue(host.waitFor(() -> notes.findViewById(R.id.notes_save).isEnabled(), 15_000));
        ((EditText) notes.findViewById(R.id.notes_text)).setText("Sin red");
        notes.findViewById(R.id.notes_save).performClick();
        host.advance(300);

        // no network: both fail, stay pending, the summary offers a retry
        StubServer.stop();
        SyncActivity sync = openSync();
        // back while it runs asks first; "cancel" stays
        sync.findViewById(R.id.sinc_button).performClick();
        // Pressing back while the sync runs asks for confirmation. The negative button keeps the
        // screen open.
        sync.onBackPressed();
        Dialog leave = dialogShowing(sync.getString(R.string.may_loose_data_if_exit));
        assertNotNull(leave);
        ((androidx.appcompat.app.AlertDialog) leave).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertFalse(sync.isFinishing());
        assertTrue("summary shown", host.waitFor(() -> summary(sync) != null, 60_000));
        Dialog summary = summary(sync);
        List<String> texts = texts(summary.getWindow().getDecorView());
        // Only the note is reported with an error; this test does not assert on the attendance
        // line of the summary.
        assertTrue(texts.toString(), texts.contains("1 Observaciones con error"));
        assertEquals(View.VISIBLE, summary.findViewById(R.id.retry).getVisibility());
        LocalDatabase db = new LocalDatabase(sync);
        // Both attendance rows and the note are still pending locally after the failed sync.
        assertEquals(2, db.getAttendanceoufate(11, 0).size());
        assertEquals(1, db.getNotesForStatus(11, 1).size());

        // the server is back but knows no session (401): the sync stops, nothing is sent, all stays pending
        StubServer.start();
        summary.findViewById(R.id.retry).performClick();
        // The wait is for a newer summary than the failed one, which is still referenced here.
        assertTrue(host.waitFor(() -> summary(sync) != null && summary(sync) != summary, 30_000));
        assertFalse(StubServer.dump("notes").contains("Sin red"));
        // Kid 101's attendance must not have reached the server, because the unknown session stops
        // the sync before it is sent.
        assertFalse(StubServer.dump("attendance").contains("\"101\""));
        assertEquals(2, db.getAttendanceoufate(11, 0).size());
        assertEquals(1, db.getNotesForStatus(11, 1).size());
    }

    // ------------------------------------------------------------------ helpers

    /** The system delivers the reminder's broadcast to the manifest's receiver. */
    private void fire(Context context) {
        // An explicit broadcast to AttendanceAlarm stands in for the alarm going off.
        context.sendBroadcast(new Intent(context, AttendanceAlarm.class));
        host.advance(200);
    }

    private static boolean weekend(Calendar c) {
        return c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    private static Dialog dialogShowing(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) return d;
        return null;
    }

    /** Answers Home's weekday question, when it is asked. */
    private void answerPrompt(boolean yes) {
        // Does nothing when no prompt is showing, so it is safe to call at any time of day.
        Dialog prompt = dialogShowing(host.top().getString(R.string.today_did_all_kids_come_2));
        if (prompt != null) {
            ((androidx.appcompat.app.AlertDialog) prompt).getButton(yes ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
            host.advance(200);
        }
    }

    /** From Home's tile: marks the kid absent (null: all present) and saves; back on Home. */
    private void takeAttendance(HomeActivity home, String absent) {
        home.findViewById(R.id.button_attendance).performClick();
        AttendanceActivity att = host.waitForScreen(AttendanceActivity.class, 10_000);
        assertNotNull(att);
        assertTrue(host.waitFor(() -> att.findViewById(R.id.attendance_save).isEnabled(), 15_000));
        if (absent != null) {
            RecyclerView rv = att.findViewById(R.id.recycler_attendance);
            // Clicks every bound row that mentions the name, which marks that kid absent.
            for (int k = 0; k < rv.getChildCount(); k++)
                if (texts(rv.getChildAt(k)).toString().contains(absent)) rv.getChildAt(k).performClick();
        }
        att.findViewById(R.id.attendance_save).performClick();
        host.advance(500);
        assertTrue(host.top() instanceof HomeActivity);
    }

    private SyncActivity openSync() {
        while (!(host.top() instanceof HomeActivity)) {
            host.top().finish();
            host.advance(300);
        }
        HomeActivity home = (HomeActivity) host.top();
        assertEquals(View.VISIBLE, home.findViewById(R.id.syncButton).getVisibility());
        home.findViewById(R.id.syncButton).performClick();
        SyncActivity sync = host.waitForScreen(SyncActivity.class, 10_000);
        assertNotNull(sync);
        host.advance(300);
        return sync;
    }

    /**
     * Returns the showing summary's Dialog rather than the fragment, or null while the sync is
     * still running.
     */
    private static Dialog summary(SyncActivity sync) {
        for (androidx.fragment.app.Fragment f : sync.getSupportFragmentManager().getFragments())
            if (f instanceof SyncSummaryDialog && ((SyncSummaryDialog) f).getDialog() != null && ((SyncSummaryDialog) f).getDialog().isShowing())
                return ((SyncSummaryDialog) f).getDialog();
        return null;
    }

    private static View cellWithText(View grid, String text) {
        ViewGroup g = (ViewGroup) grid;
        for (int k = 0; k < g.getChildCount(); k++)
            if (texts(g.getChildAt(k)).toString().contains(text)) return g.getChildAt(k);
        throw new AssertionError("no cell shows " + text);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) out.add(((TextView) v).getText().toString().trim());
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) out.addAll(texts(((ViewGroup) v).getChildAt(k)));
        return out;
    }
}
