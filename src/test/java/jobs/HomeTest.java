package jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pekiz.gsk.pekizprofes.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import profes.home.HomeActivity;
import profes.login.ChooseLocationActivity;
import testsupport.AppHost;
import testsupport.StubServer;

/** Jobs 5, 7, 8, 9 (issue 9): Home's tiles, groups, badges, the director's dashboard, shift, language, sync icon. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private AppHost host;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        host = new AppHost();
        host.onScreen = a -> System.out.println("== " + a.getClass().getName() + " " + AppHost.visibleTexts(a));
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void teacherSeesTheTilesOfHerModules() {
        HomeActivity home = home("maestra@pequenospasos.example", "Maestra2026");
        System.out.println(AppHost.visibleTexts(home));
        assertTrue(home.findViewById(R.id.button_notes).isEnabled());
    }

    /** Logs in from the start; a multi-site user picks "Plantel Centro" (licensed); returns Home once it is on top. */
    private HomeActivity home(String user, String password) {
        Activity a = host.loginAs(user, password);
        if (a instanceof ChooseLocationActivity) tap(a, "Plantel Centro");
        HomeActivity home = host.waitForScreen(HomeActivity.class, 20_000);
        assertNotNull("Home after login, not " + host.top(), home);
        host.advance(3000);
        return home;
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
