package start;

import android.app.Activity;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pekiz.gsk.pekizprofes.R;

import testsupport.AppHost;

/**
 * The app's start (not a test: surefire runs it only when named, see the README): starts the stand-in server,
 * then the app in Robolectric from the manifest's launcher intent, and prints each screen it reaches with its
 * visible texts as the main looper advances. With -Dstart.user and -Dstart.password it types them on the login
 * screen and taps the login button, as a user would. -Dstart.seconds sets how long it runs (default 12).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private Activity shown;
    private List<String> shownTexts;

    @Test
    public void start() {
        AppHost host = AppHost.withSeedData();
        host.onScreen = a -> { };
        host.launch();
        String user = System.getProperty("start.user"), password = System.getProperty("start.password");
        boolean typed = false;
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 12);
        while (System.currentTimeMillis() < end) {
            host.advance(500);
            Activity top = host.top();
            print(top);
            if (user != null && !typed && top instanceof profes.login.LoginActivity) {
                ((EditText) top.findViewById(R.id.user)).setText(user);
                ((EditText) top.findViewById(R.id.password)).setText(password);
                top.findViewById(R.id.buttom_login).performClick();
                typed = true;
                System.out.println("   (typed the user and password, tapped the login button)");
            }
        }
        for (android.content.Intent i : host.external)
            System.out.println("== intent for another app: " + i);
    }

    private void print(Activity top) {
        if (top == null) return;
        List<String> texts = AppHost.visibleTexts(top);
        List<String> dialog = AppHost.dialogTexts();
        if (!dialog.isEmpty()) texts.add("dialog: " + dialog);
        if (top == shown && texts.equals(shownTexts)) return;
        shown = top;
        shownTexts = texts;
        System.out.println("== " + top.getClass().getName() + ": " + texts);
    }
}
