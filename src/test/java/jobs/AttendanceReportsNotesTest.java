/*
 * Robolectric end-to-end tests that drive the app's screens with seeded data and a stub backend.
 * Each test acts as the teacher through the UI: it takes attendance, composes reports or writes a
 * note with a photo and a voice clip. It then checks the local database or the toasts, runs the
 * sync screen and reads the JSON that StubServer holds. Helpers find rows, grid cells, dialog
 * buttons and views by their visible text, so the tests depend on the texts shown rather than on
 * adapter internals.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.pekiz.gsk.pekizprofes.R;

import profes.attendance.AttendanceActivity;
import profes.database.LocalDatabase;
import profes.home.HomeActivity;
import profes.model.ReportData;
import profes.notes.NotesActivity;
import profes.reports.OptionsTypes.ReportObservationActivity;
import profes.reports.ReportComposeActivity;
import profes.reports.ReportsActivity;
import profes.sync.SyncActivity;
import profes.sync.SyncSummaryDialog;
import profes.util.ConfirmationDialog;

import testsupport.AppHost;
import testsupport.StubServer;

/** Attendance, reports, notes and the sync (maestra, user 11, group 1 Maternal A: kids 100, 101). */
@RunWith(RobolectricTestRunner.class)
public class AttendanceReportsNotesTest {
    /**
     * A fresh host is built from seed data for each test and closed in tearDown.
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
    public void attendanceFromTheTileIsSavedPendingAndTheSyncSendsIt() {
        HomeActivity home = host.home();
        home.findViewById(R.id.button_attendance).performClick();
        AttendanceActivity att = host.waitForScreen(AttendanceActivity.class, 10_000);
        assertNotNull(att);
        // The list fills asynchronously, so waitFor retries for up to 15 s before failing.
        assertTrue("kids listed", host.waitFor(() -> AppHost.visibleTexts(att).contains("Mateo Vidal"), 15_000));
        // Both seeded kids start out present.
        assertTrue(AppHost.visibleTexts(att).contains("2 de 2 presentes"));
        // Tapping a row toggles that kid's status. Mateo becomes absent and the count drops to "1
        // de 2".
        rowWithText(att.findViewById(R.id.recycler_attendance), "Mateo").performClick();
        host.advance(200);
        assertTrue(AppHost.visibleTexts(att).toString(), AppHost.visibleTexts(att).contains("1 de 2 presentes"));
        att.findViewById(R.id.attendance_save).performClick();
        host.advance(500);
        // Saving closes the attendance screen, which leaves Home on top.
        assertTrue(host.top() instanceof HomeActivity);
        assertEquals(att.getString(R.string.attendance_saved), ShadowToast.getTextOfLatestToast());

        SyncActivity sync = openSync();
        // Before it runs, the sync screen lists the categories that have pending data.
        assertTrue(AppHost.visibleTexts(sync).toString(), AppHost.visibleTexts(sync).contains("Asistencias"));
        List<String> summary = runSync(sync);
        assertTrue(summary.toString(), summary.contains("Asistencia"));
        String held = StubServer.dump("attendance").replace(" ", "");
        // Spaces are stripped so the substring match does not depend on the server's JSON
        // formatting. Mateo (101) is sent with status 0, along with the group and location ids.
        assertTrue(held, held.contains("\"kid_id\":\"101\",\"attendance_date\":\"" + today() + "\",\"attendance_status\":0,\"group_id\":\"1\",\"location_id\":1"));
        // Sofía (100) was left untouched and is sent as present, status 1.
        assertTrue(held, held.contains("\"kid_id\":\"100\",\"attendance_date\":\"" + today() + "\",\"attendance_status\":1"));
        // A successful sync clears every pending flag.
        assertFalse("nothing pending after the sync", new LocalDatabase(sync).hasPendingDataToSync());
        assertTrue("the sync pushed its logs", StubServer.dump("logs").contains("save-attendance"));
    }

    // ------------------------------------------------------------------

    @Test
    public void reportForOneKidUsesTheLoginTemplatesAndTheSyncPostsEachValue() {
        ReportsActivity reports = openReports();
        ReportComposeActivity compose = openKidReport(reports, "Sofía");
        TabLayout tabs = compose.findViewById(R.id.tabs_report);
        // The report types come from the login's templates; the seed data gives just one tab.
        assertEquals(1, tabs.getTabCount());
        assertEquals("Reporte diario", tabs.getTabAt(0).getText().toString());
        RecyclerView subs = compose.findViewById(R.id.recycler_subreports);
        tap(subs, 0, "Comió todo");
        tap(subs, 2, "Contento");
        writeObservation(compose, "Pintó con acuarelas.");
        send(compose);
        assertEquals(compose.getString(R.string.yay_submit_report), ShadowToast.getTextOfLatestToast());

        // the same kid again: the report is pending, the code warns before editing it
        ReportComposeActivity again = openKidReport(reports, "Sofía");
        // A report still waiting for sync triggers the pending variant of the edit warning.
        assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains(again.getString(R.string.sure_to_edit_report_title_pending)));
        // Declining leaves the kid's report untouched and returns to the list.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        host.advance(300);
        assertTrue(host.top() instanceof ReportsActivity);

        SyncActivity sync = openSync();
        List<String> summary = runSync(sync);
        // "1/1" is the count the summary shows for the report that was sent.
        assertTrue(summary.toString(), summary.contains("1/1"));
        // The server holds one value per option. The chosen answers are "true", option 2 from the
        // same subreport is "false", and option 9 holds the observation text.
        assertEquals("true", result("100", 1));
        assertEquals("false", result("100", 2));
        assertEquals("true", result("100", 6));
        assertEquals("Pintó con acuarelas.", result("100", 9));

        // synced now: the other warning
        finishSync(sync);
        // Once the report is synced, reopening it shows the synced variant of the warning, not the
        // pending one.
        ReportComposeActivity synced = openKidReport(openReports(), "Sofía");
        assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains(synced.getString(R.string.sure_to_edit_report_title_synced_2)));
    }

    @Test
    public void oneReportForSeveralKidsStoresRowsForEach() {
        ReportsActivity reports = openReports();
        // Multiple mode makes each tap on a cell toggle a selection instead of opening the compose
        // screen.
        reports.findViewById(R.id.reports_multiple).performClick();
        cellWithText(reports.findViewById(R.id.grid_reports), "Sofía").performClick();
        cellWithText(reports.findViewById(R.id.grid_reports), "Mateo").performClick();
        host.advance(200);
        // The button label carries the selection count, here 2.
        assertTrue(AppHost.visibleTexts(reports).toString(), AppHost.visibleTexts(reports).contains(reports.getString(R.string.reports_selected_count, 2)));
        reports.findViewById(R.id.reports_send_selected).performClick();
        ReportComposeActivity compose = host.waitForScreen(ReportComposeActivity.class, 10_000);
        assertNotNull(compose);
        host.advance(500);
        // One report is written for the whole selection: "Durmió" in the subreport at position 1.
        tap(compose.findViewById(R.id.recycler_subreports), 1, "Durmió");
        send(compose);
        assertTrue(host.top() instanceof ReportsActivity);

        LocalDatabase db = new LocalDatabase(reports);
        List<String> kids = new ArrayList<>();
        // Every kid in the selection must get its own row for option 4 with the value "true".
        for (ReportData d : db.getReportData(11, 0)) {
            if (d.option_id == 4) {
                assertEquals("true", d.value);
                kids.add(d.kid_id);
            }
        }
        assertTrue(kids.toString(), kids.contains("100") && kids.contains("101"));
    }

    // ------------------------------------------------------------------

    @Test
    public void noteWithTextPhotoAndVoiceIsSyncedWithItsFiles() throws Exception {
        HomeActivity home = host.home();
        home.findViewById(R.id.button_notes).performClick();
        NotesActivity notes = host.waitForScreen(NotesActivity.class, 10_000);
        assertNotNull(notes);
        Spinner kids = notes.findViewById(R.id.notes_kid_spinner);
        // The spinner is filled asynchronously; the seeded group has two kids.
        assertTrue(host.waitFor(() -> kids.getCount() == 2, 15_000));
        // Selection is by name prefix, because the spinner items may carry more than the name.
        for (int k = 0; k < kids.getCount(); k++) if (kids.getItemAtPosition(k).toString().startsWith("Mateo")) kids.setSelection(k);
        ((EditText) notes.findViewById(R.id.notes_text)).setText("Mateo armó un rompecabezas");

        // photo: the camera writes where the app asked
        notes.findViewById(R.id.notes_add_photo).performClick();
        host.advance(200);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        host.advance(200);
        // host.external holds the intents sent outside the app, so the last one is the camera
        // request.
        Intent capture = host.external.get(host.external.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Robolectric has no camera. The test builds the file at the path the app will look for:
        // the notes folder under the external files directory, named by the output URI's last
        // segment.
        File shot = new File(new File(notes.getExternalFilesDir(null), ".notes_pekiz_profes"), out.getLastPathSegment());
        // A real 40×30 JPEG is written so that the app's decoding of the shot succeeds.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", shot);
        // Handing the original intent back as an OK result is what triggers the app to load the
        // shot.
        shadowOf(notes).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, notes.findViewById(R.id.notes_photo_preview).getVisibility());

        // voice: long press records (the microphone fills the file), release inside keeps it, "use it"
        notes.findViewById(R.id.notes_add_voice).performClick();
        host.advance(300);
        Dialog recorder = ShadowDialog.getLatestDialog();
        View range = recorder.findViewById(R.id.cancelRange);
        // Recording starts with touch-down followed by a long click inside the cancel range.
        touch(range, MotionEvent.ACTION_DOWN);
        range.performLongClick();
        File voice = recordingFile(recorder);
        // Robolectric writes no audio, so the test puts a few bytes into the file before release.
        Files.write(voice.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
        // Releasing inside the range keeps the clip instead of discarding it.
        touch(range, MotionEvent.ACTION_UP);
        host.advance(300);
        recorder.findViewById(R.id.useItBtn).performClick();
        // The attached clip is identified by its file name on the note's voice label.
        assertTrue("voice attached", host.waitFor(() -> ((TextView) notes.findViewById(R.id.notes_voice_label)).getText().toString().contains(voice.getName()), 15_000));

        notes.findViewById(R.id.notes_save).performClick();
        host.advance(300);
        assertEquals(notes.getString(R.string.notes_saved, "Mateo Vidal"), ShadowToast.getTextOfLatestToast());

        SyncActivity sync = openSync();
        List<String> summary = runSync(sync);
        // "1/1" is the count the summary shows for the single note.
        assertTrue(summary.toString(), summary.contains("1/1"));
        String held = StubServer.dump("notes");
        assertTrue(held, held.contains("Mateo armó un rompecabezas"));
        JsonObject note = null;
        // The note is picked out by its description, because the stub may hold other notes.
        for (JsonElement e : JsonParser.parseString(held).getAsJsonArray())
            if (e.getAsJsonObject().get("description").getAsString().startsWith("Mateo armó")) note = e.getAsJsonObject();
        // The note is stored under Mateo's id (101) and the teacher's id (11).
        assertEquals("101", note.get("kid").getAsString());
        assertEquals("11", note.get("professor").getAsString());
        // A non-empty photo field and a non-empty voice field show that both files went along with
        // the note.
        assertFalse(note.get("photo").getAsString().isEmpty());
        assertFalse(note.get("voice").getAsString().isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    /** Back to Home (its onResume shows the sync icon), then the sync icon. */
    private SyncActivity openSync() {
        // Finishing whatever is on top until Home resumes is what makes Home show the sync icon.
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

    private ReportsActivity openReports() {
        // Reuses Home when it is already on top, so a second call does not stack another Home.
        HomeActivity home = host.top() instanceof HomeActivity ? (HomeActivity) host.top() : host.home();
        home.findViewById(R.id.button_reports).performClick();
        ReportsActivity reports = host.waitForScreen(ReportsActivity.class, 10_000);
        assertNotNull(reports);
        assertTrue("kids listed", host.waitFor(() -> AppHost.visibleTexts(reports).toString().contains("Mateo"), 15_000));
        return reports;
    }

    private ReportComposeActivity openKidReport(ReportsActivity reports, String kid) {
        cellWithText(reports.findViewById(R.id.grid_reports), kid).performClick();
        ReportComposeActivity compose = host.waitForScreen(ReportComposeActivity.class, 10_000);
        assertNotNull(compose);
        host.advance(500);
        return compose;
    }

    /** Taps the comments field, types in the observation screen, taps OK. */
    private void writeObservation(ReportComposeActivity compose, String text) {
        RecyclerView subs = compose.findViewById(R.id.recycler_subreports);
        // The comments field sits in the last subreport. Scrolling there gets its row bound before
        // the search.
        subs.scrollToPosition(subs.getAdapter().getItemCount() - 1);
        host.advance(300);
        View field = null;
        // The first visible match across the bound rows stops the loop.
        for (int k = 0; k < subs.getChildCount() && field == null; k++) field = findVisible(subs.getChildAt(k), R.id.edittext_report);
        assertNotNull("comments field", field);
        field.performClick();
        ReportObservationActivity obs = host.waitForScreen(ReportObservationActivity.class, 10_000);
        assertNotNull(obs);
        ((EditText) obs.findViewById(R.id.text_observacion)).setText(text);
        obs.findViewById(R.id.text_ok).performClick();
        host.advance(500);
        // Pressing OK on the observation screen must return to this same compose instance.
        assertTrue(host.top() == compose);
    }

    /** The send item, then "send" on the confirmation; waits until the compose screen closed. */
    private void send(ReportComposeActivity compose) {
        // clickMenuItem returns false when no menu item handles the id, and that fails the test.
        assertTrue(shadowOf(compose).clickMenuItem(R.id.enviar_menu));
        // The confirmation is awaited as a screen, in the same way as the activities.
        ConfirmationDialog confirm = host.waitForScreen(ConfirmationDialog.class, 10_000);
        assertNotNull(confirm);
        confirm.findViewById(R.id.btn_yes).performClick();
        // The compose screen must be both finishing and no longer on top; checking only one of
        // them could pass too early.
        assertTrue("compose closed", host.waitFor(() -> compose.isFinishing() && host.top() != compose, 15_000));
        host.advance(300);
    }

    /** Taps Sincronizar and waits for the summary; returns its texts. */
    private List<String> runSync(SyncActivity sync) {
        sync.findViewById(R.id.sinc_button).performClick();
        // A full sync may take a while, so the wait allows 30 s.
        assertTrue("summary shown", host.waitFor(() -> summary(sync) != null, 30_000));
        host.advance(300);
        // The texts are read from the dialog's window, because the summary is shown in a dialog
        // rather than in the activity's views.
        List<String> texts = texts(summary(sync).getDialog().getWindow().getDecorView());
        return texts;
    }

    /**
     * Returns the first SyncSummaryDialog whose dialog is showing, or null while the sync is still
     * running.
     */
    private static SyncSummaryDialog summary(SyncActivity sync) {
        for (androidx.fragment.app.Fragment f : sync.getSupportFragmentManager().getFragments())
            if (f instanceof SyncSummaryDialog && ((SyncSummaryDialog) f).getDialog() != null && ((SyncSummaryDialog) f).getDialog().isShowing())
                return (SyncSummaryDialog) f;
        return null;
    }

    /** "Finalizar" on the summary: back to Home. */
    private void finishSync(SyncActivity sync) {
        summary(sync).getDialog().findViewById(R.id.finish).performClick();
        host.advance(500);
        // Finishing the summary closes the sync screen, and Home comes back on top within 5 s.
        assertTrue(host.waitFor(() -> host.top() instanceof HomeActivity, 5000));
    }

    /** The value the server holds for the kid's option today (user 11), or null. */
    private static String result(String kid, int option) {
        String value = null;
        for (JsonElement e : JsonParser.parseString(StubServer.dump("reportResults")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("kid").getAsString().equals(kid) && o.get("optionn").getAsInt() == option
                    && o.get("date").getAsString().equals(today()) && o.get("professor_id").getAsInt() == 11)
                value = o.get("value").getAsString();
        }
        return value;
    }

    private static String today() {
        // Uses the same yyyy-MM-dd form as the dates the app sends, taken in the default locale
        // and time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    private static void clickDialogButton(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Handles both the AppCompat AlertDialog and the framework AlertDialog. The click is then
        // followed by idling the main looper so that the click's posted work runs.
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        else ((android.app.AlertDialog) d).getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Scrolls the subreports to the one at position and taps the option showing the text. */
    private void tap(RecyclerView subs, int position, String text) {
        subs.scrollToPosition(position);
        host.advance(300);
        viewWithText(subs, text).performClick();
        host.advance(100);
    }

    private void touch(View v, int action) {
        // The event is synthetic, placed at the view's centre, so it counts as a touch inside the
        // range.
        MotionEvent e = MotionEvent.obtain(0, 0, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        host.advance(100);
    }

    /** Where the recorder records (the microphone's output file; the test fills it, Robolectric records nothing). */
    private static File recordingFile(Dialog dialog) throws Exception {
        // Reads the dialog's private "recorder" field by reflection. A null mFileName means
        // recording never started.
        java.lang.reflect.Field f = dialog.getClass().getDeclaredField("recorder");
        f.setAccessible(true);
        String name = ((profes.util.MediaRecorder) f.get(dialog)).mFileName;
        assertNotNull("recording started", name);
        return new File(name);
    }

    private static View findVisible(View v, int id) {
        // Invisible subtrees are skipped entirely, so hidden copies of the field are never
        // returned.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
            View f = findVisible(((ViewGroup) v).getChildAt(k), id);
            if (f != null) return f;
        }
        return null;
    }

    /** The view (a TextView: radio, checkbox...) showing exactly the text, anywhere in the list. */
    private static View viewWithText(View root, String text) {
        // Returns the first visible TextView whose text matches exactly, in depth-first order.
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) root).getChildCount(); k++) {
            try {
                // Each branch that lacks the text throws. Catching the error lets the search move
                // on to the next child, and only a root with no matching branch throws. For
                // example, a leaf TextView with another text throws, and its parent tries its next
                // child.
                return viewWithText(((ViewGroup) root).getChildAt(k), text);
            } catch (AssertionError ignored) {
                // not in this branch
            }
        }
        throw new AssertionError("nothing shows " + text);
    }

    /** The cell of a grid (AdapterView) that shows the text. */
    private static View cellWithText(View grid, String text) {
        ViewGroup g = (ViewGroup) grid;
        // Matches by substring on the cell's joined texts and returns the first cell that matches.
        // Only cells currently laid out are searched.
        for (int k = 0; k < g.getChildCount(); k++)
            if (texts(g.getChildAt(k)).toString().contains(text)) return g.getChildAt(k);
        throw new AssertionError("no cell shows " + text);
    }

    /** The row of the list (a direct child of the RecyclerView) that shows the text. */
    private static View rowWithText(View list, String text) {
        RecyclerView rv = (RecyclerView) list;
        // Only the currently bound rows are searched, so the row must already be on screen.
        for (int k = 0; k < rv.getChildCount(); k++) {
            View row = rv.getChildAt(k);
            if (texts(row).toString().contains(text)) return row;
        }
        throw new AssertionError("no row shows " + text);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        // Texts are collected trimmed and non-empty, in depth-first order. An invisible view
        // contributes nothing, and neither do its children.
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) out.add(((TextView) v).getText().toString().trim());
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) out.addAll(texts(((ViewGroup) v).getChildAt(k)));
        return out;
    }
}
