package jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.pekiz.gsk.pekizprofes.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import profes.directory.ContactDetailsActivity;
import profes.home.HomeActivity;
import profes.login.ChooseLocationActivity;
import profes.login.SplashActivity;
import profes.model.Memory;
import profes.tools.views.DropItem;
import profes.util.ModalWebview;
import testsupport.AppHost;
import testsupport.StubServer;

/** Home's tiles, groups, badges, the director's dashboard, shift, language, sync icon. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = AppHost.withSeedData();
        host.onScreen = a -> System.out.println("== " + a.getClass().getName() + " " + AppHost.visibleTexts(a));
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void teacherSeesTheTilesOfHerModulesAndHerGroup() {
        HomeActivity home = home("maestra@pequenospasos.example", "Maestra2026");
        // modules 1-8 -> camera, photos, messages, reports, events, files, attendance, directory, notes; COVID always
        for (int id : new int[]{R.id.button_camera, R.id.button_fotos, R.id.button_messages, R.id.button_reports,
                R.id.button_events, R.id.button_files, R.id.button_attendance, R.id.button_directory, R.id.button_notes,
                R.id.button_covid})
            assertTrue(home.getResources().getResourceEntryName(id), home.findViewById(id).isEnabled());
        // no module 35/36
        assertFalse(home.findViewById(R.id.button_activities).isEnabled());
        assertFalse(home.findViewById(R.id.button_classes).isEnabled());
        assertEquals(0.4f, home.findViewById(R.id.layout_btn_activities).getAlpha(), 0.01);
        // her one group (Firestore Groups, staff 11) is taken at once: no spinner, no shift header, no sync icon
        assertEquals("1", prefs().getString("group_select", null));
        assertEquals("Maternal A", prefs().getString("group_name_select", null));
        assertEquals(View.GONE, home.findViewById(R.id.grid_layout_4).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.afternoon_header).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.syncButton).getVisibility());
        // the session is completed in the background: location and role names
        assertTrue(host.waitFor(() -> "Maestra".equals(new profes.database.LocalDatabase(home).getMe().roleName), 10_000));
        assertEquals("Plantel Centro", new profes.database.LocalDatabase(home).getMe().locationName);
        // a tile opens its screen
        home.findViewById(R.id.button_directory).performClick();
        assertNotNull(host.waitForScreen(profes.directory.DirectoryActivity.class, 10_000));
    }

    @Test
    public void tilesFollowTheModulesOfEachUser() {
        // assistant: modules 1, 2, 3, 6, 7 -> no events, files, notes
        HomeActivity home = home("asistente@pequenospasos.example", "Asistente2026");
        for (int id : new int[]{R.id.button_events, R.id.button_files, R.id.button_notes, R.id.button_activities})
            assertFalse(home.getResources().getResourceEntryName(id), home.findViewById(id).isEnabled());
        for (int id : new int[]{R.id.button_camera, R.id.button_reports, R.id.button_attendance, R.id.button_directory, R.id.button_covid})
            assertTrue(home.getResources().getResourceEntryName(id), home.findViewById(id).isEnabled());
        assertEquals(1f, home.findViewById(R.id.layout_btn_reports).getAlpha(), 0.01);
        assertEquals(0.4f, home.findViewById(R.id.layout_btn_notes).getAlpha(), 0.01);
        assertEquals("2", prefs().getString("group_select", null));
    }

    @Test
    public void directorPicksAGroupAndTheTilesAreRebuilt() {
        HomeActivity home = director();
        Spinner spinner = home.findViewById(R.id.dynamic_spinner);
        assertEquals(View.VISIBLE, home.findViewById(R.id.grid_layout_4).getVisibility());
        // roles 1/2: every active group of the location, by position
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Maternal A", ((DropItem) spinner.getAdapter().getItem(0)).getName());
        assertEquals("Preescolar 1", ((DropItem) spinner.getAdapter().getItem(1)).getName());
        // the first group is taken as shown, with its group buttons (ModalsManager/1/groups/1: "Planeación")
        assertEquals("1", prefs().getString("group_select", null));
        ViewGroup groupButtons = home.findViewById(R.id.grid_layout_9);
        assertTrue(host.waitFor(() -> groupButtons.getChildCount() == 1, 10_000));
        spinner.setSelection(1);
        assertTrue(host.waitFor(() -> "2".equals(prefs().getString("group_select", null)), 10_000));
        assertEquals("Preescolar 1", prefs().getString("group_name_select", null));
        // rebuilt for the new group: no group buttons for Preescolar 1; her modules' tiles
        host.advance(1000);
        assertEquals(0, groupButtons.getChildCount());
        assertTrue(home.findViewById(R.id.button_notes).isEnabled());
        assertFalse(home.findViewById(R.id.button_classes).isEnabled());
        assertTrue(home.findViewById(R.id.button_activities).isEnabled());
    }

    @Test
    public void badgesChangeWithTheServersData() {
        HomeActivity home = home("maestra@pequenospasos.example", "Maestra2026");
        // events 501, 503 not seen; three folder documents not seen; one unseen Inbox entry (the welcome message)
        assertEquals("2", text(home, R.id.bgevents));
        assertEquals("3", text(home, R.id.bgfiles));
        assertEquals("1", text(home, R.id.bgmessage));
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_badge_message).getVisibility());

        // the director writes to her: the Inbox entry appears and the badge follows at once
        StubServer.putDocument("Messages/v1/dataBeta/horario", "{\"idSender\":10,\"idToSend\":[\"11\"],\"fullName\":\"Laura\","
                + "\"title\":\"Horario\",\"body\":\"Cambio de horario\",\"attachments\":[],\"location_id\":1,\"seen\":false,\"status\":1}", false);
        assertTrue(host.waitFor(() -> "2".equals(text(home, R.id.bgmessage)), 10_000));
        // she saw event 501 elsewhere: on the next return to Home the events badge drops
        StubServer.put("eventSeen", "{\"event\":501,\"user\":11}");
        leaveAndComeBack(home);
        assertTrue(host.waitFor(() -> "1".equals(text(home, R.id.bgevents)), 10_000));
    }

    @Test
    public void directorSeesTheMissingKidsAndOpensOne() {
        HomeActivity home = director();
        assertEquals(View.VISIBLE, home.findViewById(R.id.grid_layout_1).getVisibility());
        // Sofia (100) came today; Mateo, Valentina, Diego did not
        assertTrue(host.waitFor(() -> "3".equals(text(home, R.id.cant_faltas)), 15_000));
        RecyclerView list = home.findViewById(R.id.recycler_asistencias);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getAdapter().getItemCount());
        List<String> shown = AppHost.visibleTexts(home);
        assertTrue(shown.toString(), shown.contains("Mateo") && shown.contains("Valentina") && shown.contains("Diego"));
        // a tap on a kid opens her contact details
        View row = find(list, "Valentina");
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
        ContactDetailsActivity details = host.waitForScreen(ContactDetailsActivity.class, 10_000);
        assertNotNull(details);
        assertEquals("102", details.getIntent().getStringExtra("id"));
        host.advance(1000);
        assertTrue(AppHost.visibleTexts(details).contains("Valentina Hernández"));
    }

    @Test
    public void dashboardShowsAllHereWhenEveryKidCame() {
        for (int kid = 101; kid <= 103; kid++)
            StubServer.put("attendance", "{\"kid_id\":\"" + kid + "\",\"attendance_date\":\"" + today() + "\",\"attendance_status\":1,"
                    + "\"group_id\":\"1\",\"location_id\":1,\"taken_by\":11}");
        HomeActivity home = director();
        assertTrue(host.waitFor(() -> "0".equals(text(home, R.id.cant_faltas)), 15_000));
        assertEquals(home.getString(R.string.excelente), text(home, R.id.title_attendance_message));
        assertEquals(View.GONE, home.findViewById(R.id.recycler_asistencias).getVisibility());
    }

    @Test
    public void directorsCountersComeFromTheInboxAndTheStaffBadges() {
        HomeActivity home = director();
        // her own unseen Inbox entries; staff: unseen entries of the other staff of the location (11, 12, 14: 1 each)
        assertTrue(host.waitFor(() -> "3".equals(text(home, R.id.bgmessage4)), 15_000));
        assertEquals("0", text(home, R.id.bgmessage2));
        // Plantel Centro has no audit: no audit counter
        assertEquals(View.GONE, home.findViewById(R.id.layout_badge_auditar_2).getVisibility());
        // a new message to the director raises her counter
        StubServer.putDocument("Messages/v1/dataBeta/aviso", "{\"idSender\":11,\"idToSend\":[\"10\"],\"fullName\":\"Ana\","
                + "\"title\":\"Aviso\",\"body\":\"Falta material\",\"attachments\":[],\"location_id\":1,\"seen\":false,\"status\":1}", false);
        assertTrue(host.waitFor(() -> "1".equals(text(home, R.id.bgmessage2)), 10_000));
        // the staff counter opens the staff's mailboxes
        home.findViewById(R.id.layout_badge_staff_2).performClick();
        assertNotNull(host.waitForScreen(profes.messages.MenuMessagesActivity.class, 10_000));
    }

    @Test
    public void afternoonUserSwitchesTheShift() {
        StubServer.put("users", "{\"id\":11,\"user\":\"maestra@pequenospasos.example\",\"password\":\"Maestra2026\",\"role\":3,"
                + "\"name\":\"Ana\",\"lastname\":\"Torres Vega\",\"email\":\"maestra@pequenospasos.example\",\"charge\":\"Maestra titular\","
                + "\"photo\":\"https://media.daycare.example/fotos/personal/11.png\",\"locations\":[1],\"afternoon\":1,\"videotime\":60,"
                + "\"active\":1,\"cellphone\":\"5551002001\",\"modules\":[1,2,3,4,5,6,7,8]}");
        StubServer.put("kids", "{\"id\":101,\"cc\":\"PP-0101\",\"name\":\"Mateo\",\"lastname\":\"Vidal\","
                + "\"photo\":\"https://media.daycare.example/fotos/ninos/101.png\",\"groups\":[1],\"location\":1,\"parents\":[22],"
                + "\"reports\":[{\"report\":1,\"afternoon\":0}],\"afternoon\":1,\"active\":true}");
        HomeActivity home = home("maestra@pequenospasos.example", "Maestra2026");
        assertEquals(View.VISIBLE, home.findViewById(R.id.afternoon_header).getVisibility());
        home.findViewById(R.id.button_afternoon).performClick();
        assertTrue(prefs().getBoolean("afternoon_mode", false));
        assertTrue(new profes.database.LocalDatabase(home).isInAfternoonMode());
        assertEquals(home.getColor(com.soldaro.pencillib.R.color.white), ((Button) home.findViewById(R.id.button_afternoon)).getCurrentTextColor());
        // the reports offer the afternoon kids only (Mateo stays in the afternoon)
        home.findViewById(R.id.button_reports).performClick();
        profes.reports.ReportsActivity reports = host.waitForScreen(profes.reports.ReportsActivity.class, 10_000);
        android.widget.AdapterView<?> grid = reports.findViewById(R.id.grid_reports);
        assertTrue(host.waitFor(() -> reports.findViewById(R.id.loading).getVisibility() != View.VISIBLE, 15_000));
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Mateo", ((net.pelravio.pencilprofes.domain.clazz.Kid) grid.getAdapter().getItem(0)).getName());
        reports.finish();
        host.advance(500);
        home.findViewById(R.id.button_morning).performClick();
        assertFalse(prefs().getBoolean("afternoon_mode", true));
        assertEquals(home.getColor(R.color.gray), ((Button) home.findViewById(R.id.button_afternoon)).getCurrentTextColor());
    }

    // The picker restarts the app through the splash in the chosen language: the login screen and Home show
    // its texts; Español (Chile) brings the Spanish texts back.
    @Test
    public void languageChangeRestartsTheAppInTheNewLanguage() {
        HomeActivity home = home("maestra@pequenospasos.example", "Maestra2026");
        home = restartsIn(home, 5, "English", "en", "Need help? Support", "Log out");
        home = restartsIn(home, 6, "Português (Brasil)", "pt", "Precisa de ajuda? Suporte", "Sair");
        restartsIn(home, 0, "Español (Chile)", "es", "¿Necesitas ayuda? Soporte", "Cerrar sesión");
    }

    /** Picks the language at that row of the drawer's picker and follows the restart back to Home. */
    private HomeActivity restartsIn(HomeActivity home, int item, String language, String code, String loginText, String drawerText) {
        drawer(home, R.id.changeLanguage);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(language, dialog.getListView().getAdapter().getItem(item));
        java.util.List<String> screens = new java.util.ArrayList<>();
        host.onScreen = a -> screens.add(a.getClass().getSimpleName() + " " + a.getResources().getConfiguration().locale.getLanguage()
                + " " + AppHost.visibleTexts(a));
        dialog.getListView().setItemChecked(item, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof HomeActivity && host.top() != home, 20_000));
        HomeActivity again = (HomeActivity) host.top();
        assertEquals(code, prefs().getString("code_language", null));
        assertTrue(screens.toString(), screens.get(0).startsWith("SplashActivity " + code));
        assertTrue(screens.toString(), screens.get(1).startsWith("LoginActivity " + code) && screens.get(1).contains(loginText));
        assertEquals(drawerText, String.valueOf(((com.google.android.material.navigation.NavigationView) again.findViewById(R.id.nav_view)).getMenu().findItem(R.id.logout).getTitle()));
        assertTrue(home.isFinishing() || home.isDestroyed());
        host.advance(1500);
        return again;
    }

    @Test
    public void syncIconShowsWithPendingDataAndOpensSync() {
        HomeActivity home = home("maestra@pequenospasos.example", "Maestra2026");
        assertEquals(View.GONE, home.findViewById(R.id.syncButton).getVisibility());
        // a tagged photo waits for upload (status 1)
        Memory m = new Memory();
        m.taker = 11; m.group = 1; m.orientation = "L"; m.date = today(); m.type = 0; m.path = "/sdcard/x.jpg";
        m.status = 1; m.kids = "100"; m.caption = "";
        assertTrue(new profes.database.LocalDatabase(home).insert(m));
        leaveAndComeBack(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.syncButton).getVisibility());
        home.findViewById(R.id.syncButton).performClick();
        assertNotNull(host.waitForScreen(profes.sync.SyncActivity.class, 10_000));
    }

    @Test
    public void homeOpensWithoutNetworkAndReadsTheInboxWhenItReturns() {
        home("maestra@pequenospasos.example", "Maestra2026");
        host.close();
        StubServer.stop();
        HomeActivity home;
        try {
            // the app is opened again with no network: the stored session leads to Home, without badges
            host = new AppHost();
            host.launch();
            home = host.waitForScreen(HomeActivity.class, 20_000);
            assertNotNull("Home from the stored session, not " + host.top(), home);
            host.advance(2000);
            assertEquals("0", text(home, R.id.bgevents));
            assertEquals("0", text(home, R.id.bgfiles));
            assertEquals("0", text(home, R.id.bgmessage));
        } finally {
            StubServer.start();
        }
        // the network is back: coming back to Home reads the unseen Inbox again (the restarted stand-in forgot the
        // session's token, so get-badge now answers 401 and the events and files badges stay as they were)
        leaveAndComeBack(home);
        assertTrue(host.waitFor(() -> "1".equals(text(home, R.id.bgmessage)), 10_000));
        assertEquals("0", text(home, R.id.bgevents));
    }

    private HomeActivity director() {
        return home("directora@pequenospasos.example", "Directora2026");
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("userprefs", android.content.Context.MODE_PRIVATE);
    }

    private static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** Picks an item of the drawer. */
    private static void drawer(HomeActivity home, int item) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
    }

    /** Opens help from the drawer and comes back with back: Home pauses and resumes. */
    private void leaveAndComeBack(HomeActivity home) {
        drawer(home, R.id.help);
        Activity help = host.waitForScreen(profes.login.HelpActivity.class, 10_000);
        assertNotNull(help);
        help.onBackPressed();
        host.waitFor(() -> host.top() == home, 10_000);
        host.advance(2000);
    }

    /** Logs in from the start; a multi-site user picks "Plantel Centro" (licensed); returns Home once it is on top. */
    private HomeActivity home(String user, String password) {
        Activity a = host.loginAs(user, password);
        if (a instanceof ChooseLocationActivity) tap(a, "Plantel Centro");
        host.waitFor(() -> HomeActivity.INSTANCE != null && !(host.top() instanceof ChooseLocationActivity)
                && !(host.top() instanceof profes.login.LoginActivity), 20_000);
        host.advance(2000);
        closeModals();
        assertTrue("Home after login, not " + host.top(), host.top() instanceof HomeActivity);
        return (HomeActivity) host.top();
    }

    /** Closes what Home puts on top (the news page: its close button, "later"; the daily COVID test: back, "accept"). */
    private void closeModals() {
        for (int round = 0; round < 6 && !(host.top() instanceof HomeActivity); round++) {
            Activity top = host.top();
            if (top instanceof ModalWebview) top.findViewById(R.id.fab).performClick();
            else top.onBackPressed();
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing()) ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            else if (d instanceof android.app.AlertDialog && d.isShowing())
                ((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            host.waitFor(() -> top.isFinishing() || top.isDestroyed(), 5_000);
            host.advance(1000);
        }
    }

    /** Taps the view showing the text (or the nearest clickable view holding it). */
    private static void tap(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) return v;
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                View f = find(((ViewGroup) v).getChildAt(k), text);
                if (f != null) return f;
            }
        return null;
    }
}
