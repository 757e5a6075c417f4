package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import com.google.android.material.navigation.NavigationView;
import com.pekiz.gsk.pekizprofes.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import profes.database.LocalDatabase;
import profes.home.HomeActivity;
import profes.home.LicenseAlertActivity;
import profes.login.ChooseLocationActivity;
import profes.login.HelpActivity;
import profes.login.LoginActivity;
import profes.login.LoginAgent;
import profes.login.SplashActivity;
import profes.model.LoggedUser;
import testsupport.AppHost;
import testsupport.StubServer;

/**
 * Start, log in, pick a location, help, log out, refresh data, change location.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String TEACHER = "maestra@pequenospasos.example", TEACHER_PWD = "Maestra2026";
    private static final String DIRECTOR = "directora@pequenospasos.example", DIRECTOR_PWD = "Directora2026";

    private AppHost host;
    /** Every screen that reached the top, in order (Home's own modals may cover it later). */
    private final List<Activity> seen = new java.util.ArrayList<>();

    @Before
    public void setUp() {
        host = AppHost.withSeedData();
        host.onScreen = seen::add;
    }

    @After
    public void tearDown() {
        host.close();
    }

    // The splash, then after 2 s the login screen in the language saved under code_language.
    @Test
    public void splashThenLoginInSavedLanguage() {
        host.app.getSharedPreferences("userprefs", Context.MODE_PRIVATE).edit().putString("code_language", "en").commit();
        host.launch();
        assertTrue(host.top() instanceof SplashActivity);
        host.advance(1500);
        assertTrue(host.top() instanceof SplashActivity);
        Activity login = host.waitForScreen(LoginActivity.class, 5_000);
        assertNotNull(login);
        assertEquals("en", login.getResources().getConfiguration().locale.getLanguage());
        assertTrue(AppHost.visibleTexts(login).contains(login.getString(R.string.lbl_support)));
    }

    // A teacher logs in and Home opens with her modules; login stored the session, so a new
    // start of the app goes straight to Home.
    @Test
    public void teacherLogsInToHomeAndStaysLoggedIn() throws Exception {
        Activity home = host.loginAs(TEACHER, TEACHER_PWD);
        assertTrue(home instanceof HomeActivity);
        assertTrue(AppHost.visibleTexts(home).contains("Agenda"));
        LoggedUser me = new LocalDatabase(host.app).getMe();
        assertEquals(11, me.id);
        assertEquals(1, me.location);
        assertTrue(me.token != null && !me.token.isEmpty());
        JSONArray modules = new JSONArray(host.app.getSharedPreferences("userprefs", Context.MODE_PRIVATE).getString("user_modules", "[]"));
        assertTrue(modules.toString().contains("\"app_module_id\":4"));

        host.close();
        host = new AppHost();
        seen.clear();
        host.onScreen = seen::add;
        host.launch();
        assertNotNull(host.waitForScreen(HomeActivity.class, 10_000));
        host.advance(1500);
        assertTrue(seen.get(0) instanceof SplashActivity && seen.get(1) instanceof LoginActivity);
        assertEquals(1, seen.stream().filter(a -> a instanceof HomeActivity).distinct().count());
    }

    // Refused logins on the same login screen, each with the code's message, the form back
    // and no session: wrong password (0), empty fields (the code has no check of its own: the
    // server refuses them, 0), a parent's role (-3), the server not reachable (-1).
    @Test
    public void refusedLoginsShowTheCodesMessages() {
        host.launch();
        Activity login = host.waitForScreen(LoginActivity.class, 10_000);
        assertEquals(host.app.getString(R.string.wrong_credentials), tapLogin(login, TEACHER, "Equivocada1"));
        assertEquals(host.app.getString(R.string.wrong_credentials), tapLogin(login, "", ""));
        assertEquals(host.app.getString(R.string.wrong_role), tapLogin(login, "mama.sofia@correo.example", "Mama2026"));
        StubServer.stop();
        try {
            assertEquals(host.app.getString(R.string.no_connection_short), tapLogin(login, TEACHER, TEACHER_PWD));
        } finally {
            StubServer.start();
        }
        assertEquals(login, host.top());
        assertFalse(new LoginAgent(host.app).hasLoggedIn());
    }

    // A director of two locations picks one and Home opens for it.
    @Test
    public void directorPicksLocation() {
        Activity chooser = host.loginAs(DIRECTOR, DIRECTOR_PWD);
        assertTrue(chooser instanceof ChooseLocationActivity);
        assertFalse(new LoginAgent(host.app).hasLoggedIn());
        RecyclerView list = chooser.findViewById(R.id.recycler);
        assertEquals(java.util.Arrays.asList("Plantel Centro", "Plantel Norte"), rows(list));
        tapRow(list, "Plantel Centro");
        assertNotNull(reached(HomeActivity.class));
        assertTrue(chooser.isFinishing() || chooser.isDestroyed());
        LoggedUser me = new LocalDatabase(host.app).getMe();
        assertEquals(1, me.location);
        assertEquals("Plantel Centro", me.locationName);
    }

    // Help from the login screen opens the mail app at the support address.
    @Test
    public void helpOpensMailToSupport() {
        host.launch();
        Activity login = host.waitForScreen(LoginActivity.class, 10_000);
        login.findViewById(R.id.linear_soporte).performClick();
        Activity help = host.waitForScreen(HelpActivity.class, 5_000);
        assertNotNull(help);
        help.findViewById(R.id.actionButton).performClick();
        host.advance(200);
        Intent mail = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().toString().startsWith("mailto:support@helpdesk.example"));
    }

    // Log out from the drawer: confirm, back to the login form, session gone.
    @Test
    public void logoutFromDrawer() {
        HomeActivity home = (HomeActivity) host.loginAs(TEACHER, TEACHER_PWD);
        drawer(home, R.id.logout);
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.dialogTexts().contains(home.getString(R.string.deseas_cerrar_sesion)));
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Activity login = host.waitForScreen(LoginActivity.class, 10_000);
        assertNotNull(login);
        host.advance(500);
        assertTrue(host.top() instanceof LoginActivity);
        assertEquals(View.VISIBLE, login.findViewById(R.id.buttom_login).getVisibility());
        assertFalse(new LoginAgent(host.app).hasLoggedIn());
        assertEquals(null, new LocalDatabase(host.app).getMe().token);
    }

    // Refresh from the drawer downloads again; what changed on the server shows on Home.
    @Test
    public void refreshShowsChangedData() throws Exception {
        HomeActivity home = (HomeActivity) host.loginAs(TEACHER, TEACHER_PWD);
        JSONObject row = user(11);
        row.put("name", "Ana Sofía");
        StubServer.put("users", row.toString());
        seen.clear();
        drawer(home, R.id.update);
        assertTrue(host.waitFor(() -> home.isFinishing() || home.isDestroyed(), 20_000));
        HomeActivity again = host.waitForScreen(HomeActivity.class, 20_000);
        assertNotNull(again);
        assertTrue(seen.get(0) instanceof LoginActivity);
        host.advance(500);
        NavigationView nav = again.findViewById(R.id.nav_view);
        assertEquals("Ana Sofía Torres Vega", ((TextView) nav.getHeaderView(0).findViewById(R.id.name)).getText().toString());
    }

    // Without network: online but the server not reachable gives the -1 message; the device
    // offline gives the code's message. Nothing reloads, Home and the session stay, and once the
    // message is accepted the back key acts on Home again.
    @Test
    public void refreshWithoutNetworkKeepsHome() {
        HomeActivity home = (HomeActivity) host.loginAs(TEACHER, TEACHER_PWD);
        StubServer.stop();
        try {
            drawer(home, R.id.update);
            host.waitFor(() -> home.getString(R.string.no_connection_short).equals(ShadowToast.getTextOfLatestToast()), 20_000);
            assertEquals(home.getString(R.string.no_connection_short), ShadowToast.getTextOfLatestToast());
            host.advance(700);
        } finally {
            StubServer.start();
        }

        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        drawer(home, R.id.update);
        assertTrue(AppHost.dialogTexts().contains("Oops! parece que no tienes conexi\u00f3n!"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.advance(300);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(home.isFinishing());
        assertTrue(new LoginAgent(host.app).hasLoggedIn());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    // Stored credentials no longer valid: the session is closed and the login form shows.
    @Test
    public void refreshWithChangedPasswordEndsSession() throws Exception {
        HomeActivity home = (HomeActivity) host.loginAs(TEACHER, TEACHER_PWD);
        JSONObject row = user(11);
        row.put("password", "Cambiada2027");
        StubServer.put("users", row.toString());
        drawer(home, R.id.update);
        Activity login = host.waitForScreen(LoginActivity.class, 20_000);
        assertNotNull(login);
        host.advance(500);
        assertTrue(host.top() instanceof LoginActivity);
        assertEquals(home.getString(R.string.saved_credentials_not_valid), ShadowToast.getTextOfLatestToast());
        assertFalse(new LoginAgent(host.app).hasLoggedIn());
    }

    // A role-1 director changes location from the drawer; Home reopens for the chosen one
    // (Plantel Norte's licence has expired: the licence screen follows, the gate stays in force).
    @Test
    public void directorChangesLocationFromDrawer() {
        Activity chooser = host.loginAs(DIRECTOR, DIRECTOR_PWD);
        tapRow((RecyclerView) chooser.findViewById(R.id.recycler), "Plantel Centro");
        HomeActivity home = reached(HomeActivity.class);
        host.advance(500);
        NavigationView nav = home.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.changeLocation).isVisible());
        // The dialog replaces the stored list with the staff member's locations in Firestore.
        StubServer.putDocument("Locations/2", "{\"name\":\"Plantel Norte II\"}", true);
        drawer(home, R.id.changeLocation);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recycler);
        host.waitFor(() -> rows(list).contains("Plantel Norte II"), 5_000);
        assertEquals(java.util.Arrays.asList("Plantel Centro", "Plantel Norte II"), rows(list));
        seen.clear();
        tapRow(list, "Plantel Norte II");
        assertTrue(host.waitFor(() -> home.isFinishing() || home.isDestroyed(), 20_000));
        assertNotNull(reached(HomeActivity.class));
        assertEquals(2, new LocalDatabase(host.app).getMe().location);
        assertNotNull(reached(LicenseAlertActivity.class));
    }

    // Picking the location already in use closes the dialog; nothing reloads, Home stays.
    @Test
    public void pickingCurrentLocationOnlyClosesDialog() throws Exception {
        Activity chooser = host.loginAs(DIRECTOR, DIRECTOR_PWD);
        tapRow((RecyclerView) chooser.findViewById(R.id.recycler), "Plantel Centro");
        HomeActivity home = reached(HomeActivity.class);
        host.advance(500);
        drawer(home, R.id.changeLocation);
        Dialog dialog = ShadowDialog.getLatestDialog();
        int sessions = new JSONObject(StubServer.dump("tokens")).length();
        tapRow((RecyclerView) dialog.findViewById(R.id.recycler), "Plantel Centro");
        host.advance(3000);
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
        assertEquals(sessions, new JSONObject(StubServer.dump("tokens")).length());
        assertEquals(1, new LocalDatabase(host.app).getMe().location);
    }

    // ---- helpers

    /** Types user and password on the login screen, taps login; returns the message it then shows. */
    private String tapLogin(Activity login, String user, String password) {
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.user)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.buttom_login).performClick();
        host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || host.top() != login, 20_000);
        host.advance(200);
        assertEquals(View.VISIBLE, login.findViewById(R.id.buttom_login).getVisibility());
        return ShadowToast.getTextOfLatestToast();
    }

    private <T extends Activity> T reached(Class<T> screen) {
        host.waitFor(() -> seen.stream().anyMatch(screen::isInstance), 20_000);
        return seen.stream().filter(screen::isInstance).map(screen::cast).findFirst().orElse(null);
    }

    private void drawer(HomeActivity home, int item) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        host.advance(300);
    }

    /** The rows the list shows (as its window last laid it out). */
    private static List<String> rows(RecyclerView list) {
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        return out;
    }

    private void tapRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                row.findViewById(R.id.contentCell).performClick();
                host.advance(300);
                return;
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(list));
    }

    /** The seeded user row (users table), to change and put back. */
    private static JSONObject user(int id) throws Exception {
        JSONArray users = new JSONArray(StubServer.dump("users"));
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).optInt("id") == id) return users.getJSONObject(i);
        throw new AssertionError("no user " + id);
    }
}
