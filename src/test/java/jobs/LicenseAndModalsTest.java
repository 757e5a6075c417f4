/*
 * Drives the whole app under Robolectric through login, Home and the screens Home opens, and
 * checks what each user sees against server data. Each test starts from a seeded AppHost whose
 * onScreen hook appends every activity that reaches the top to the shown list. The tests find
 * screens and their intent extras through that list, since later screens may already cover them.
 * Server documents are changed mid-test with StubServer, and the test then waits for the app's
 * listeners to react. Shared static state in NavigatorUtil is cleared before each test so that one
 * test's licence screen or Home does not leak into the next.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.pekiz.gsk.pekizprofes.R;

import java.security.Permission;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import profes.database.LocalDatabase;
import profes.home.HomeActivity;
import profes.home.LicenseAlertActivity;
import profes.login.ChooseLocationActivity;
import profes.login.HelpActivity;
import profes.login.LoginActivity;
import profes.util.ModalWebview;
import profes.util.ModalWebview2;
import profes.util.NavigatorUtil;
import testsupport.AppHost;
import testsupport.StubServer;

/**
 * The licence gate, the remote alert, announcements and polls, auto-enrolment, the daily
 * COVID test and the web modules, from the app's start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseAndModalsTest {
    /**
     * Built fresh in setUp and closed in tearDown, so every test gets its own seeded server data
     * and app state.
     */
    private AppHost host;
    /** Every screen that reached the top, in order. */
    private final List<Activity> shown = new ArrayList<>();

    /**
     * Runs before each test, so the static screen references are cleared before AppHost starts the
     * app.
     */
    @Before
    public void setUp() {
        // a new app process: nothing is remembered of a licence screen of an earlier run
        NavigatorUtil.INSTANCE.setLicenseAlertActivity(null);
        // Both static references are reset because the app's navigation reads them and would
        // otherwise see screens from a previous test.
        NavigatorUtil.INSTANCE.setHomeActivity(null);
        host = AppHost.withSeedData();
        // The recorder must be set before any screen opens, or early screens such as the login
        // would be missing from shown.
        host.onScreen = shown::add;
    }

    /**
     * Runs even when a test fails, so the next test does not inherit a running host.
     */
    @After
    public void tearDown() {
        host.close();
    }

    // ------------------------------------------------------------------ the licence gate

    @Test
    public void teacherOfAnUnlicensedLocationIsHeldOnTheLicenceScreen() {
        // User of location 2, whose licence is not active in the seed data.
        LicenseAlertActivity alert = blockedAfterLogin("tarde@pequenospasos.example", "Tarde2026");
        // Home stays alive underneath the licence screen rather than being replaced by it.
        assertTrue(HomeActivity.INSTANCE != null && !HomeActivity.INSTANCE.isFinishing());
        assertEquals(View.VISIBLE, alert.findViewById(R.id.layout_profesor).getVisibility());
        assertEquals(View.GONE, alert.findViewById(R.id.layout_director).getVisibility());
        assertEquals(View.GONE, alert.findViewById(R.id.btn_location).getVisibility());
        assertTrue(AppHost.visibleTexts(alert).contains("Tu institución no tiene una licencia activa. Contacta a tu director."));

        // Back must not leave the gate: after 300 ms the licence screen is still on top.
        alert.onBackPressed();
        host.advance(300);
        assertSame(alert, host.top());

        alert.findViewById(R.id.btn_contact).performClick();
        // The contact button leads to the help screen within 3 s.
        assertNotNull(host.waitForScreen(HelpActivity.class, 3000));
    }

    @Test
    public void exitOnTheLicenceScreenLogsOut() {
        LicenseAlertActivity alert = blockedAfterLogin("tarde@pequenospasos.example", "Tarde2026");
        alert.findViewById(R.id.btn_exit_profe).performClick();
        host.advance(200);
        // The newest dialog is the logout confirmation opened by the exit button.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.dialogTexts().contains("¿Deseas cerrar sesión?"));
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming returns to the login within 10 s and finishes the licence screen.
        assertNotNull(host.waitForScreen(LoginActivity.class, 10_000));
        assertTrue(alert.isFinishing());
    }

    @Test
    public void subdirectorGetsTheDirectorLayoutWithoutTheLocationButton() {
        // The subdirector gets the director layout, but the location button stays hidden for her.
        LicenseAlertActivity alert = blockedAfterLogin("subdirectora@pequenospasos.example", "Subdirectora2026");
        assertEquals(View.VISIBLE, alert.findViewById(R.id.layout_director).getVisibility());
        assertEquals(View.GONE, alert.findViewById(R.id.layout_profesor).getVisibility());
        assertEquals(View.GONE, alert.findViewById(R.id.btn_location).getVisibility());
        assertTrue(AppHost.visibleTexts(alert).contains("La licencia de tu institución no está activa. Contacta a soporte para renovarla."));
    }

    @Test
    public void directorMovesFromTheLicenceScreenToHerLicensedLocation() {
        // Plantel Norte is unlicensed in the seed data, so Home opens and is covered by the
        // licence screen.
        directoraAt("Plantel Norte");
        // opened, not host.top(), because announcements may already cover the licence screen.
        LicenseAlertActivity alert = opened(LicenseAlertActivity.class);
        assertEquals(View.VISIBLE, alert.findViewById(R.id.layout_director).getVisibility());
        View location = alert.findViewById(R.id.btn_location);
        assertEquals(View.VISIBLE, location.getVisibility());

        // Kept so the new Home can be told apart from the blocked one.
        HomeActivity blockedHome = HomeActivity.INSTANCE;
        location.performClick();
        // The location picker fills its list asynchronously, so the test waits until the Plantel
        // Centro row exists before tapping it.
        host.waitFor(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Plantel Centro") != null, 5000);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Plantel Centro");
        // Switching location may reload the app, hence the long 40 s limit.
        assertTrue(host.waitFor(() -> shown.stream().anyMatch(a -> a instanceof HomeActivity && a != blockedHome), 40_000));
        assertTrue(alert.isFinishing() && blockedHome.isFinishing());
        // Waits 2 s more to prove the licensed location does not reopen the licence screen: shown
        // must hold exactly one.
        settle(2000);
        assertEquals(1, shown.stream().filter(a -> a instanceof LicenseAlertActivity).count());
        // The stored user now points at location 1, the one picked.
        assertEquals(1, new LocalDatabase(host.top()).getMe().location);
    }

    @Test
    public void activatingTheLicenceOnTheServerClosesTheLicenceScreen() {
        LicenseAlertActivity alert = blockedAfterLogin("tarde@pequenospasos.example", "Tarde2026");
        // An active licence from ten days ago to ten days ahead covers today, so the location's
        // listener should lift the gate.
        StubServer.putDocument("Locations/2", licences(true, LocalDate.now().minusDays(10), LocalDate.now().plusDays(10)), true);
        assertTrue(host.waitFor(alert::isFinishing, 5000));
        // Home, not the licence screen, is what remains.
        assertFalse(HomeActivity.INSTANCE.isFinishing());
        // a valid licence runs the follow-up checks: she has not answered today's COVID test
        assertNotNull(waitFor(ModalWebview2.class, "test"));
    }

    /** Both end days are licensed; the day before the start and the day after the end are not. */
    @Test
    public void licenceDaysAtTheEdges() {
        // Opens Home for a user of location 1; each call below rewrites that location's licence.
        host.home();
        LocalDate today = LocalDate.now();

        // A range starting and ending today must license today whatever the current hour, although
        // the timestamps run 08:00 to 18:00.
        assertFalse(licenceScreenAfter(licences(true, today, today), false));
        // A range that ended yesterday blocks; the next call proves the gate lifts again once
        // today is back in range.
        assertTrue(licenceScreenAfter(licences(true, today.minusDays(30), today.minusDays(1)), true));
        assertFalse(licenceScreenAfter(licences(true, today, today), false));
        // A range starting tomorrow blocks as well.
        assertTrue(licenceScreenAfter(licences(true, today.plusDays(1), today.plusDays(30)), true));
    }

    // ------------------------------------------------------------------ the remote alert

    @Test
    public void remoteAlertForTheUserShowsItsTextsAndOpensItsUrl() {
        // Home of user 11, the id named in SHOW_byUserID.
        HomeActivity home = host.home();
        // Writing the alertMsg document with its listener flag fires the app's listener.
        StubServer.putDocument("alertMsg/android_profes", "{\"SHOW_byUserID\":[\"11\"],\"title\":\"Actualiza\","
                + "\"msg\":\"Hay una versión nueva.\",\"hasURL\":true,\"gotoURL\":\"https://app.school.example/descarga\","
                + "\"positiveTxtBtn\":\"Descargar\",\"negativeTxtBtn\":\"Luego\",\"continue\":true}", true);
        AlertDialog alert = waitForAlert("Actualiza");
        // Texts in dialog order: title, message, negative button, positive button.
        assertEquals(List.of("Actualiza", "Hay una versión nueva.", "Luego", "Descargar"), AppHost.dialogTexts());

        // Cleared so index 0 below is the intent sent by this click alone.
        host.external.clear();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.advance(300);
        assertEquals(Intent.ACTION_VIEW, host.external.get(0).getAction());
        assertEquals("https://app.school.example/descarga", host.external.get(0).getDataString());
        // The dialog closes after the link opens, and the app stays on Home.
        assertFalse(alert.isShowing());
        assertSame(home, host.top());
    }

    @Test
    public void remoteAlertWithoutContinueClosesTheApp() {
        HomeActivity home = host.home();
        // continue false makes the dialog's button close the whole app.
        StubServer.putDocument("alertMsg/android_profes", "{\"SHOW_all\":true,\"title\":\"Versión retirada\","
                + "\"continue\":false,\"cancelable\":false}", true);
        AlertDialog alert = waitForAlert("Versión retirada");
        // The click is run inside the exit trap because the app calls System.exit, which would
        // otherwise end the test JVM.
        Integer status = exitStatusOf(() -> {
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            host.advance(300);
        });
        // Status 0 is what the app passed to System.exit.
        assertEquals(Integer.valueOf(0), status);
        assertTrue(home.isFinishing());
    }

    /** Who gets the alert: the location, the exact versions, the minimum version; a change hides it again. */
    @Test
    public void remoteAlertTargeting() {
        // Each call flips the expected state, so every document change is seen as a visible change
        // rather than a state left over.
        host.home();   // location 1, versionCode 1
        // With location 1, a SHOW_byInstitute list holding only 2 keeps the alert hidden; a list
        // holding 1 shows it.
        assertFalse(alertAfter("{\"SHOW_byInstitute\":[\"2\"]}", false));
        assertTrue(alertAfter("{\"SHOW_byInstitute\":[\"1\"]}", true));
        // A non-empty SHOW_byVersions without 1 keeps the alert hidden even with SHOW_byVersion 5.
        assertFalse(alertAfter("{\"SHOW_byInstitute\":[],\"SHOW_byVersions\":[\"2\",\"3\"],\"SHOW_byVersion\":\"5\"}", false));
        assertTrue(alertAfter("{\"SHOW_byVersions\":[\"1\"]}", true));
        // For versionCode 1, SHOW_byVersion 1 hides the alert while SHOW_byVersion 2 shows it.
        assertFalse(alertAfter("{\"SHOW_byVersions\":[],\"SHOW_byVersion\":\"1\"}", false));
        assertTrue(alertAfter("{\"SHOW_byVersion\":\"2\"}", true));
    }

    // ------------------------------------------------------------------ announcements and polls

    @Test
    public void announcementsOpenForTheTargetedDirectorAndSeenIsRecorded() {
        // The director is user 10; in the seed data the announcement and the poll target her.
        directoraAt("Plantel Centro");
        // EXTERNAL 2 marks the announcement page and EXTERNAL 1 the poll, in the order they open.
        ModalWebview page = waitForModal("2");
        // The URL carries the user id, URL-encoded name parts, the location and the role; spaces
        // become %20 and accented letters their UTF-8 escapes.
        assertEquals("https://app.school.example/novedades?id=10&userid=10&staff=Laura%20M%C3%A9ndez%20Ruiz"
                        + "&nombre=Laura&apellido=M%C3%A9ndez%20Ruiz&location=Plantel%20Centro&colegio=Plantel%20Centro&rol=Director",
                page.getIntent().getStringExtra("URL"));
        assertEquals("novedades-2026", page.getIntent().getStringExtra("MODAL_VERSION"));
        // Seeing the page writes a usersSeen entry for user 10 under the modal's version.
        assertTrue(host.waitFor(() -> StubServer.firestore("ModalVersions/novedades-2026/usersSeen/10").contains("\"exists\":true"), 5000));

        // The poll opens after the announcement.
        ModalWebview poll = waitForModal("1");
        assertEquals("https://app.school.example/encuestas/satisfaccion-2026", poll.getIntent().getStringExtra("URL"));
    }

    @Test
    public void aUserWhoSaidNeverIsNotAskedAgain() {
        directoraAt("Plantel Centro");
        ModalWebview page = waitForModal("2");
        // The floating button offers the close choices in a dialog.
        page.findViewById(R.id.fab).performClick();
        host.advance(200);
        answer("No mostrar más");
        assertTrue(host.waitFor(page::isFinishing, 5000));
        // Choosing never writes a usersDismiss entry for user 10.
        assertTrue(StubServer.firestore("ModalVersions/novedades-2026/usersDismiss/10").contains("\"exists\":true"));

        ModalWebview poll = waitForModal("1");
        poll.findViewById(R.id.fab).performClick();
        host.advance(200);
        answer("No mostrar más");
        assertTrue(host.waitFor(poll::isFinishing, 5000));

        // the licence snapshot comes again (any change of the location): neither is offered again
        shown.clear();
        // Rewriting the location document makes the listener run the follow-up checks again; a
        // dismissed modal must not come back.
        StubServer.putDocument("Locations/1", licences(true, LocalDate.now().minusDays(5), LocalDate.now().plusDays(50)), true);
        // 2.5 s covers several 300 ms server polls.
        settle(2500);
        assertTrue(shown.stream().noneMatch(a -> a instanceof ModalWebview));
    }

    /** "Never" on a poll needs the server: without network the poll stays. */
    @Test
    public void pollStaysWhenNeverCannotReachTheServer() {
        directoraAt("Plantel Centro");
        ModalWebview poll = waitForModal("1");
        // With the server down the dismiss write cannot succeed.
        StubServer.stop();
        try {
            poll.findViewById(R.id.fab).performClick();
            host.advance(200);
            answer("No mostrar más");
            settle(1500);
            assertFalse(poll.isFinishing());
        } finally {
            StubServer.start();
        }
    }

    // ------------------------------------------------------------------ auto-enrolment

    @Test
    public void newKidFromTheDrawerOpensTheEnrolmentPage() {
        HomeActivity home = host.home();
        // Cleared so that only pages opened by the drawer action are found.
        shown.clear();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.newKid, 0);
        // TYPE auto marks the enrolment page; its URL holds daycare 1, location 1 and user 11.
        ModalWebview page = waitFor(ModalWebview.class, "auto");
        assertEquals("https://helper.school.example/inscripcion?d=1&l=1&u=11", page.getIntent().getStringExtra("URL"));
    }

    @Test
    public void aLocationWithoutKidsOpensTheEnrolmentPageByItself() {
        // Location 3 is licensed from yesterday on but has no kids.
        StubServer.put("locations", "{\"id\":3,\"daycare\":1,\"name\":\"Plantel Sur\",\"audit\":0,\"color\":\"#009688\","
                + "\"licenses\":[{\"idModule\":\"145\",\"active\":true,\"startDate\":\"" + LocalDate.now().minusDays(1)
                + "\",\"endDate\":\"" + LocalDate.now().plusDays(100) + "\"}],\"hours\":[]}");
        // A teacher, role 3, whose only location is 3.
        StubServer.put("users", "{\"id\":20,\"user\":\"sur@pequenospasos.example\",\"password\":\"Sur2026\",\"role\":3,"
                + "\"name\":\"Rosa\",\"lastname\":\"Lima\",\"email\":\"sur@pequenospasos.example\",\"charge\":\"Maestra\","
                + "\"photo\":\"\",\"locations\":[3],\"afternoon\":0,\"videotime\":60,\"active\":1,\"modules\":[1]}");
        host.loginAs("sur@pequenospasos.example", "Sur2026");
        ModalWebview page = waitFor(ModalWebview.class, "auto");
        // The page gets the kid count, which is 0 here.
        assertEquals("0", page.getIntent().getStringExtra("COUNTKIDS"));
        assertTrue(page.getIntent().getStringExtra("URL").contains("l=3&u=20"));

        // done with the form, the button reloads the app's data (the app starts again from the login)
        shown.clear();
        page.findViewById(R.id.fab).performClick();
        // The button restarts from the login, hence the 20 s wait.
        assertTrue(host.waitFor(() -> shown.stream().anyMatch(a -> a instanceof LoginActivity), 20_000));
        assertTrue(page.isFinishing());
    }

    // ------------------------------------------------------------------ the daily COVID test

    @Test
    public void covidTestOpensByItselfUntilItIsAnsweredToday() {
        // the assistant has no test today
        host.loginAs("asistente@pequenospasos.example", "Asistente2026");
        // User 12, role 4, has not answered today's test, so it opens without a tap; SCREEN test
        // marks it.
        ModalWebview2 test = waitFor(ModalWebview2.class, "test");
        String url = test.getIntent().getStringExtra("URL");
        // The token is read back from the app because the server issues it at login.
        assertEquals("https://testcovid.school-app.example/#/home?currentDaycare=1&location=1&loggedUserId=12&loggedUserRole=4&token="
                + token(test), url);

        // the page stores her answer; the next licence snapshot asks no more today
        StubServer.putDocument("TestCovid/t-12", "{\"idStaff\":\"12\",\"create\":{\"__type\":\"timestamp\",\"date\":\""
                + LocalDate.now() + " 00:00:01\"},\"result\":\"negativo\"}", false);
        shown.clear();
        // A location write triggers the follow-up checks again, now without the test.
        StubServer.putDocument("Locations/1", licences(true, LocalDate.now().minusDays(5), LocalDate.now().plusDays(50)), true);
        settle(2500);
        assertTrue(shown.stream().noneMatch(a -> a instanceof ModalWebview2));
    }

    @Test
    public void covidTileOpensTheTest() {
        HomeActivity home = host.home();
        // In the seed data user 11 has already answered today, so only the tile opens the test.
        assertTrue(shown.stream().noneMatch(a -> a instanceof ModalWebview2));   // she answered it this morning
        assertTrue(shown.stream().noneMatch(a -> a instanceof ModalWebview));    // no announcement or poll is meant for her
        home.findViewById(R.id.button_covid).performClick();
        ModalWebview2 test = host.waitForScreen(ModalWebview2.class, 3000);
        assertEquals("Test COVID", test.getIntent().getStringExtra("TITLE"));
        assertEquals("https://testcovid.school-app.example/#/home?currentDaycare=1&location=1&loggedUserId=11&loggedUserRole=3&token="
                + token(test), test.getIntent().getStringExtra("URL"));
    }

    // ------------------------------------------------------------------ web modules

    @Test
    public void groupModuleTileOpensItsPageWithTheSessionParameters() {
        HomeActivity home = host.home();
        // The tiles come from a server document, so the test waits for Planeación to appear.
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(home).contains("Planeación"), 5000));
        assertFalse(AppHost.visibleTexts(home).contains("Evaluación"));   // btnStaff2 is not active
        // Searched inside the module grid so a text elsewhere on Home cannot match.
        clickText(home.findViewById(R.id.grid_layout_9), "Planeación");
        ModalWebview2 page = host.waitForScreen(ModalWebview2.class, 3000);
        // The page title is the group's name, not the tile's.
        assertEquals("Maternal A", page.getIntent().getStringExtra("TITLE"));
        assertEquals("https://activities.school-app.example/#/planeacion"
                + "?currentDaycare=1&location=1&loggedUserId=11&loggedUserRole=3&device=Android&token=" + token(page),
                page.getIntent().getStringExtra("URL"));
        // Defaults to true, so false proves the page was opened with VIDEO set to false.
        assertFalse(page.getIntent().getBooleanExtra("VIDEO", true));

        // a video of the page goes full screen; back closes it and the page is told
        boolean[] told = {false};
        // Simulates a page video going full screen; the lambda is the callback the page must call
        // on leaving it.
        org.robolectric.Shadows.shadowOf((android.webkit.WebView) page.findViewById(R.id.modal2_webview))
                .getWebChromeClient().onShowCustomView(new View(page), () -> told[0] = true);
        // Back while full screen must end the video rather than close the page.
        page.onBackPressed();
        assertTrue(told[0]);
        // The page's own layout is shown again.
        assertEquals(View.VISIBLE, page.findViewById(R.id.modal2_main).getVisibility());
    }

    /** An entry without withParams opens its bare address. */
    @Test
    public void groupModuleWithoutParamsOpensTheBareUrl() {
        // Written before Home opens so the tile is active when Home builds its grid.
        StubServer.putDocument("ModalsManager/1/groups/1", "{\"btnStaff2\":{\"active\":true,\"url\":\"https://activities.school-app.example/#/evaluacion\","
                + "\"withParams\":false,\"colorStart\":\"\",\"colorEnd\":\"\",\"icon\":\"3\",\"name\":\"Evaluación\"}}", true);
        HomeActivity home = host.home();
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(home).contains("Evaluación"), 5000));
        clickText(home.findViewById(R.id.grid_layout_9), "Evaluación");
        ModalWebview2 page = host.waitForScreen(ModalWebview2.class, 3000);
        // No session parameters are appended.
        assertEquals("https://activities.school-app.example/#/evaluacion", page.getIntent().getStringExtra("URL"));
    }

    @Test
    public void activitiesTileOpensTheActivitiesPageWithVideo() {
        // User 10, role 1, at location 1.
        directoraAt("Plantel Centro");
        HomeActivity home = HomeActivity.INSTANCE;
        home.findViewById(R.id.button_activities).performClick();
        // null kind matches a page opened without a SCREEN extra.
        ModalWebview2 page = waitFor(ModalWebview2.class, null);
        // Defaults to false, so true proves video was enabled.
        assertTrue(page.getIntent().getBooleanExtra("VIDEO", false));
        assertEquals("https://activities.school-app.example/#/home"
                + "?currentDaycare=1&location=1&loggedUserId=10&loggedUserRole=1&device=Android&token=" + token(page),
                page.getIntent().getStringExtra("URL"));
    }

    // ------------------------------------------------------------------ helpers

    private LicenseAlertActivity blockedAfterLogin(String user, String password) {
        // Logs in and expects the gate to appear within 10 s; the failure message names whatever
        // screen is on top instead.
        host.loginAs(user, password);
        LicenseAlertActivity alert = host.waitForScreen(LicenseAlertActivity.class, 10_000);
        assertNotNull("the licence screen, not " + host.top(), alert);
        return alert;
    }

    /** The director logs in and picks one of her locations. */
    private void directoraAt(String location) {
        // Set again before logging in so every screen from the login on is recorded.
        host.onScreen = shown::add;
        Activity chooser = host.loginAs("directora@pequenospasos.example", "Directora2026");
        // A user with several locations gets the location chooser first.
        assertTrue(chooser instanceof ChooseLocationActivity);
        // Tapping a row picks that location, which opens Home.
        clickText(chooser.getWindow().getDecorView(), location);
        // Home may at once be covered by what it opens (licence screen, announcements)
        assertTrue(host.waitFor(() -> shown.stream().anyMatch(a -> a instanceof HomeActivity), 20_000));
    }

    /** Sets the location's module-145 licence on the server and tells whether the licence screen then covers Home. */
    /** Whether the licence screen is up after the listener's time (1.2 s), or the expected state (5 s at most). */
    private boolean licenceScreenAfter(String licences, boolean expected) {
        // Each call overwrites the whole licence list, so earlier calls leave nothing behind.
        StubServer.putDocument("Locations/1", licences, true);
        // Waits at least the full 1.2 s first, so an early answer cannot be taken before the
        // listener has run.
        settle(1200);
        // The wait's result is ignored; the real state is returned so the caller's assertion
        // reports it.
        host.waitFor(() -> host.top() instanceof LicenseAlertActivity == expected, 4000);
        return host.top() instanceof LicenseAlertActivity;
    }

    /** Lets the app run for ms of real time (the listeners ask the server every 300 ms). */
    private void settle(long ms) {
        // A predicate that never holds makes the wait run the full ms.
        host.waitFor(() -> false, ms);
    }

    /**
     * For example licences(true, today, today) gives one module-145 licence active from today
     * 08:00 to today 18:00 as timestamp objects.
     */
    private static String licences(boolean active, LocalDate start, LocalDate end) {
        return "{\"licenses\":[{\"idModule\":\"145\",\"active\":" + active
                + ",\"startDate\":{\"__type\":\"timestamp\",\"date\":\"" + start + " 08:00:00\"}"
                + ",\"endDate\":{\"__type\":\"timestamp\",\"date\":\"" + end + " 18:00:00\"}}]}";
    }

    /** Whether the alert shows after the listener's time (1.2 s), or the expected state (5 s at most). */
    private boolean alertAfter(String targeting, boolean expected) {
        // Overwrites the document so the targeting keys of the previous call do not carry over.
        StubServer.putDocument("alertMsg/android_profes", targeting, true);
        settle(1200);
        // Same pattern as licenceScreenAfter: at least 1.2 s, then up to 4 s more for the expected
        // state.
        host.waitFor(() -> alertShowing() == expected, 4000);
        return alertShowing();
    }

    /**
     * Counts only a showing AlertDialog whose texts include Aviso, so other dialogs are not
     * mistaken for the remote alert.
     */
    private static boolean alertShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() && AppHost.dialogTexts().contains("Aviso");
    }

    private AlertDialog waitForAlert(String title) {
        // Fails after 5 s if no dialog shows the title.
        assertTrue(host.waitFor(() -> AppHost.dialogTexts().contains(title), 5000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A ModalWebview opened with this EXTERNAL. */
    private ModalWebview waitForModal(String external) {
        // The wait's result is not checked; when nothing matches, orElseThrow below throws
        // NoSuchElementException.
        host.waitFor(() -> shown.stream().anyMatch(a -> a instanceof ModalWebview
                && external.equals(a.getIntent().getStringExtra("EXTERNAL"))), 10_000);
        // The first match wins if the same page was opened twice.
        return (ModalWebview) shown.stream().filter(a -> a instanceof ModalWebview
                && external.equals(a.getIntent().getStringExtra("EXTERNAL"))).findFirst().orElseThrow();
    }

    /** A screen of this class opened, with this TYPE (ModalWebview) or SCREEN (ModalWebview2) extra. */
    private <T extends Activity> T waitFor(Class<T> c, String kind) {
        // Any class other than ModalWebview is matched on SCREEN.
        String key = c == ModalWebview.class ? "TYPE" : "SCREEN";
        // Objects.equals lets a null kind match an intent without the extra.
        java.util.function.Predicate<Activity> p = a -> c.isInstance(a)
                && java.util.Objects.equals(kind, a.getIntent().getStringExtra(key));
        host.waitFor(() -> shown.stream().anyMatch(p), 10_000);
        // Fails with the whole shown list, which tells which screens did open.
        return c.cast(shown.stream().filter(p).findFirst().orElseThrow(() -> new AssertionError("no " + c.getSimpleName() + " " + kind + " in " + shown)));
    }

    /** The screen of this class that was opened (it may since be covered by another). */
    private <T extends Activity> T opened(Class<T> c) {
        // After up to 10 s, returns the earliest matching screen even if it has since been
        // covered.
        host.waitFor(() -> shown.stream().anyMatch(c::isInstance), 10_000);
        return c.cast(shown.stream().filter(c::isInstance).findFirst().orElseThrow(() -> new AssertionError("no " + c.getSimpleName() + " in " + shown)));
    }

    /** Taps the button of the dialog on top that reads text. */
    private void answer(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        clickText(d.getWindow().getDecorView(), text);
        // Gives the app half a second to act on the choice.
        host.advance(500);
    }

    /** The session token the app holds (the server issued it at login). */
    private static String token(Activity a) {
        // Read from the local database of the given activity; it must be non-empty.
        String token = new LocalDatabase(a).getMe().token;
        assertTrue(token != null && !token.isEmpty());
        return token;
    }

    /** Taps the view showing text: the text view itself when it takes taps, else its nearest tappable parent. */
    private static void clickText(View root, String text) {
        // Depth-first search; the loop below climbs to the nearest clickable ancestor, stopping at
        // the root view if none is clickable.
        View v = find(root, text);
        assertNotNull("no view reads " + text, v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /**
     * Pre-order walk that returns the first TextView whose trimmed text equals text, or null; a
     * null text reads as the string null.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) return v;
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                View f = find(((ViewGroup) v).getChildAt(k), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Runs the action and returns the status the app passed to System.exit (null: it did not exit). */
    private static Integer exitStatusOf(Runnable action) {
        // A local SecurityManager that turns System.exit into an exception the test can catch.
        class ExitTrap extends SecurityManager {
            Integer status;

            /**
             * Both checkPermission overrides allow everything, so installing the manager does not
             * block other operations of the test or app.
             */
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            /**
             * Records the status, then throws so System.exit returns to the caller instead of
             * ending the JVM.
             */
            @Override
            public void checkExit(int s) {
                status = s;
                throw new SecurityException("exit " + s);
            }
        }
        ExitTrap trap = new ExitTrap();
        // Installed only for the action's duration.
        System.setSecurityManager(trap);
        try {
            // The exception thrown by checkExit unwinds out of the app's code to here.
            action.run();
        } catch (SecurityException e) {
            // the app ended its process here
        } finally {
            // Removed in finally so later tests run without the trap.
            System.setSecurityManager(null);
        }
        // null when the action never called System.exit.
        return trap.status;
    }
}
