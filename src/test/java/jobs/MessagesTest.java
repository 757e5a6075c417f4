/*
 * Robolectric tests, run with a paused main looper, that drive the messaging screens the way a
 * user would and check both what the screens show and what StubServer then holds. Each test gets a
 * fresh AppHost with seed data, logs in through host.home() or directorHome(), then taps, swipes,
 * types and clicks menu items. Nothing runs until host.advance or host.waitFor moves the clock, so
 * every step that starts async work is followed by one of them. The helpers walk the view tree
 * recursively and hand back what they find through one-element arrays, which lambdas and recursion
 * can both write to. Server state is read back as JSON from StubServer.firestore and
 * StubServer.dump.
 */
package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import com.pekiz.gsk.pekizprofes.R;

import profes.home.HomeActivity;
import profes.messages.MailTabsActivity;
import profes.messages.reader.MReaderActivity;
import profes.messages.reader.MessageRow;
import testsupport.AppHost;
import testsupport.StubServer;

/** The mailbox, staff mailboxes, reading, composing, audit and read statistics. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MessagesTest {
    /**
     * One host per test: setUp creates it and tearDown closes it, and every helper advances the
     * paused clock through it.
     */
    private AppHost host;

    /**
     * Runs before each test, so each test starts from the seeded users, locations and messages
     * plus whatever it adds to StubServer itself.
     */
    @Before
    public void setUp() {
        host = AppHost.withSeedData();
    }

    /**
     * Closes the host after each test, whether it passed or failed.
     */
    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Opens the signed-in user's own mailbox from the Home button and fails with "mailbox opened"
     * if MailTabsActivity is not reached within 10 s.
     */
    private MailTabsActivity openMailbox(HomeActivity home) {
        home.findViewById(R.id.button_messages).performClick();
        MailTabsActivity mail = host.waitForScreen(MailTabsActivity.class, 10_000);
        assertNotNull("mailbox opened", mail);
        return mail;
    }

    /**
     * Polls for up to 10 s until some visible text contains the given text as a substring, so
     * "Bienvenida" also matches "Bienvenida al ciclo escolar". It returns the poll result rather
     * than asserting, so callers choose the failure message.
     */
    private boolean shows(Activity a, String text) {
        return host.waitFor(() -> AppHost.visibleTexts(a).stream().anyMatch(t -> t.contains(text)), 10_000);
    }

    /** Taps row pos of the list the user sees (a RecyclerView with that id inside the activity's current page). */
    private void tapRow(RecyclerView rv, int pos) {
        // Waits until at least pos + 1 rows are laid out, so pos 0 needs one child. The result is
        // not checked here; the assertNotNull below reports a row that never appeared, because
        // getChildAt returns null past the end.
        host.waitFor(() -> rv.getChildCount() > pos, 5_000);
        View row = rv.getChildAt(pos);
        assertNotNull("row " + pos + " shown", row);
        // getLeft and getTop are relative to the list, and the events are sent to the list, so
        // this is the row's centre in the list's own coordinates. A row at top 120 with height 80
        // gives y = 160.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The tap goes through the list's touch dispatch as a real down and up 50 ms apart, so any
        // touch-based item handling sees it, not only a click listener.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        rv.dispatchTouchEvent(down);
        rv.dispatchTouchEvent(up);
        // Lets the tap's handlers, and any screen they start, run on the paused looper.
        host.advance(300);
    }

    /**
     * Drags the row to the right, then taps elsewhere in the list. The drag starts 10 px inside
     * the row and moves in five steps of 16% of the list's width, 40 ms apart. With left 0 and
     * width 1000 the moves land at 170, 330, 490, 650 and 810, and the up comes at 810 after 240
     * ms.
     */
    private void swipeAway(RecyclerView rv, int pos) {
        host.waitFor(() -> rv.getChildCount() > pos, 5_000);
        View row = rv.getChildAt(pos);
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 5; k++)
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40L * k, MotionEvent.ACTION_MOVE, x + rv.getWidth() * 0.16f * k, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x + rv.getWidth() * 0.8f, y, 0));
        // One second for the swipe's animation and its handlers before the second touch.
        host.advance(1000);
        // 5 px above the list's bottom edge and 20 px from its left, a point inside the list that
        // receives the follow-up tap.
        float below = rv.getHeight() - 5;
        long t2 = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t2, t2, MotionEvent.ACTION_DOWN, 20, below, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t2, t2 + 50, MotionEvent.ACTION_UP, 20, below, 0));
        host.advance(500);
    }

    /** The message list (of any page) that shows a row with the text. */
    private RecyclerView listShowing(Activity a, String text) {
        // The array lets the polling lambda keep the match, since a lambda can only capture
        // effectively final locals. It searches the whole window for up to 15 s, so the list is
        // found on whichever pager page holds the row.
        RecyclerView[] found = new RecyclerView[1];
        host.waitFor(() -> (found[0] = listWith(a.getWindow().getDecorView(), text)) != null, 15_000);
        assertNotNull("a list shows " + text, found[0]);
        return found[0];
    }

    /**
     * Depth-first: returns the first recycle_message list that has a laid-out row containing the
     * text, otherwise keeps descending. Unlike find, it does not check visibility, so a list on a
     * page out of view can match.
     */
    private RecyclerView listWith(View v, String text) {
        if (v instanceof RecyclerView && v.getId() == R.id.recycle_message && rowWith((RecyclerView) v, text) != null) return (RecyclerView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int k = 0; k < g.getChildCount(); k++) {
                RecyclerView r = listWith(g.getChildAt(k), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * With the mail pager present, it first advances 300 ms so a tab change settles, then takes
     * the fragment at the current page from the adapter and returns that fragment's message list.
     * Screens without the pager, such as search results, fall back to find.
     */
    private RecyclerView visibleList(Activity a) {
        androidx.viewpager.widget.ViewPager pager = a.findViewById(R.id.pager_messages);
        if (pager != null) {
            host.advance(300);
            androidx.fragment.app.FragmentPagerAdapter ad = (androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter();
            return ad.getItem(pager.getCurrentItem()).getView().findViewById(R.id.recycle_message);
        }
        // find writes its result into this array; it stays null when no shown message list exists.
        RecyclerView[] found = new RecyclerView[1];
        find(a.getWindow().getDecorView(), found);
        return found[0];
    }

    /**
     * Stops as soon as a list is found, and skips any view that is not VISIBLE or not shown,
     * pruning hidden subtrees. Of the shown message lists, only one whose left edge sits at screen
     * x 0 counts, which passes over lists laid out beside it.
     */
    private void find(View v, RecyclerView[] out) {
        if (out[0] != null || v.getVisibility() != View.VISIBLE || !v.isShown()) return;
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        if (v instanceof RecyclerView && v.getId() == R.id.recycle_message && at[0] == 0) { out[0] = (RecyclerView) v; return; }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int k = 0; k < g.getChildCount(); k++) find(g.getChildAt(k), out);
        }
    }


    /** The message body the reader's first row shows (a WebView). */
    private String body(Activity a) {
        // Finds the first WebView in the window and reads what Robolectric's shadow recorded as
        // its last loaded data. It returns an empty string when there is no WebView or nothing has
        // loaded yet, so callers can poll it with contains. Base64 data is decoded as UTF-8 (flag
        // 0 is Base64.DEFAULT); any other encoding is returned as given.
        android.webkit.WebView[] w = new android.webkit.WebView[1];
        findType(a.getWindow().getDecorView(), android.webkit.WebView.class, w);
        if (w[0] == null) return "";
        org.robolectric.shadows.ShadowWebView.LoadData d = shadowOf(w[0]).getLastLoadData();
        if (d == null) return "";
        return "base64".equals(d.encoding) ? new String(android.util.Base64.decode(d.data, 0), java.nio.charset.StandardCharsets.UTF_8) : d.data;
    }

    /**
     * Generic pre-order search for the first view of type c. The unchecked cast rests on the
     * isInstance check, and out[0] != null stops the search once a match is found.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> void findType(View v, Class<T> c, T[] out) {
        if (out[0] != null) return;
        if (c.isInstance(v)) { out[0] = (T) v; return; }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int k = 0; k < g.getChildCount(); k++) findType(g.getChildAt(k), c, out);
        }
    }

    /** Logs in as the director and picks "Plantel Centro" (licensed) on the location chooser. */
    private HomeActivity directorHome() {
        // Changes user 10's row on the stub server before she logs in, so the login reads the row
        // without the survey page.
        noModalFor(10);
        Activity a = host.loginAs("directora@pequenospasos.example", "Directora2026");
        // The director has two locations and gets the chooser first; tapping the row's contentCell
        // opens Home for the chosen one.
        if (a instanceof profes.login.ChooseLocationActivity) {
            RecyclerView rv = a.findViewById(R.id.recycler);
            host.waitFor(() -> rv.getChildCount() > 0, 5_000);
            clickRowWithText(rv, "Plantel Centro", R.id.contentCell);
        }
        // the survey page and the daily health test open over Home: she leaves them (back, then "Aceptar"/"Luego")
        int calm = 0;
        // Up to 80 rounds of 500 ms, at most 40 s of clock. It ends early after 6 rounds in a row
        // with Home on top, about 3 s of quiet. Each modal found resets that count, and screens
        // that are neither Home nor a modal leave it unchanged.
        for (int k = 0; k < 80 && calm < 6; k++) {
            Activity top = host.advance(500);
            if (top instanceof profes.util.ModalWebview || top instanceof profes.util.ModalWebview2) {
                calm = 0;
                // The two modal screens are left in different ways: ModalWebview through its fab,
                // ModalWebview2 through the back key.
                if (top instanceof profes.util.ModalWebview) top.findViewById(R.id.fab).performClick();
                else top.onBackPressed();
                host.advance(300);
                // Whatever confirmation follows is accepted with its positive button. The androidx
                // and the platform AlertDialog are unrelated classes, so each needs its own
                // branch.
                android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (d instanceof androidx.appcompat.app.AlertDialog && d.isShowing())
                    ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                else if (d instanceof android.app.AlertDialog && d.isShowing())
                    ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (top instanceof HomeActivity) calm++;
        }
        // The failure message names the screen that was on top when the loop gave up.
        assertTrue("Home reached, at " + host.top(), host.top() instanceof HomeActivity);
        return (HomeActivity) host.top();
    }

    /** The seed gives the director a survey page (modal) at login; these tests use her without it. */
    private void noModalFor(int userId) {
        // Reads the users table from the stub, removes the "modal" key from the row with the given
        // id and stores that row again. An unknown id changes nothing and raises no error.
        // JSONException becomes an AssertionError, so callers need no throws clause.
        try {
            org.json.JSONArray users = new org.json.JSONArray(StubServer.dump("users"));
            for (int i = 0; i < users.length(); i++) {
                org.json.JSONObject u = users.getJSONObject(i);
                if (u.getInt("id") != userId) continue;
                u.remove("modal");
                StubServer.put("users", u.toString());
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits up to 10 s for a row with the text, then clicks the view viewId inside it. viewId 0
     * clicks the whole row, and so does an id the row lacks. The 500 ms advance lets the click's
     * screen or dialog open.
     */
    private void clickRowWithText(RecyclerView rv, String text, int viewId) {
        assertTrue("row " + text, host.waitFor(() -> rowWith(rv, text) != null, 10_000));
        View row = rowWith(rv, text);
        View target = viewId == 0 ? row : row.findViewById(viewId);
        (target == null ? row : target).performClick();
        host.advance(500);
    }

    /**
     * Returns the first laid-out row with any TextView text containing the text as a substring, or
     * null. Only rows currently laid out are checked, so callers scroll a long list first.
     */
    private View rowWith(RecyclerView rv, String text) {
        for (int k = 0; k < rv.getChildCount(); k++) {
            List<String> t = new java.util.ArrayList<>();
            View c = rv.getChildAt(k);
            texts(c, t);
            if (t.stream().anyMatch(x -> x.contains(text))) return c;
        }
        return null;
    }

    /**
     * Collects every TextView's text depth-first, in order. Buttons and EditTexts are included
     * because they extend TextView.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof android.widget.TextView) out.add(String.valueOf(((android.widget.TextView) v).getText()));
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int k = 0; k < g.getChildCount(); k++) texts(g.getChildAt(k), out);
        }
    }

    /**
     * Tab positions used in these tests: 1 lists sent messages, 2 drafts and 3 the archive. The
     * one-second advance lets the page's queries load.
     */
    private void selectTab(MailTabsActivity mail, int pos) {
        com.google.android.material.tabs.TabLayout tabs = mail.findViewById(R.id.tabs);
        tabs.getTabAt(pos).select();
        host.advance(1000);
    }

    /** The user opens the search bar from the toolbar, types the text and presses the keyboard's search key. */
    private void search(MailTabsActivity mail, String text) {
        // Opens the search view through the toolbar menu, as tapping the search icon would.
        androidx.appcompat.widget.Toolbar tb = mail.findViewById(R.id.toolbar);
        tb.getMenu().performIdentifierAction(R.id.search_menu, 0);
        host.advance(200);
        com.miguelcatalan.materialsearchview.MaterialSearchView box = mail.findViewById(R.id.searchBox);
        android.widget.EditText[] e = new android.widget.EditText[1];
        // The search view wraps its EditText, so the first EditText under it is the input field.
        findType(box, android.widget.EditText.class, e);
        e[0].setText(text);
        // onEditorAction calls the field's editor-action listener, just as the keyboard's search
        // key does.
        e[0].onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        host.advance(500);
    }

    /**
     * Wall-clock seconds for the "seconds" part of the stub's timestamps, so seeded messages are
     * dated relative to the run. One hour ago is nowSeconds() - 3600.
     */
    private static long nowSeconds() { return System.currentTimeMillis() / 1000; }

    /** A message waiting for audit at Plantel Centro (as a teacher's send leaves it when audit is on). */
    private void messageWaitingForAudit() {
        // Ten minutes ago (600 s), in the stub's typed timestamp form with separate seconds and
        // nanos.
        String ts = "{\"__type\":\"timestamp\",\"seconds\":" + (nowSeconds() - 600) + ",\"nanos\":0}";
        // The message at revision1 is from user 11 to user 20 at location 1, with status 0 and
        // hasAudit true. Later tests expect this status to become 1 when approved or 3 when
        // removed, and an Inbox document for idReceiver 20 once it is delivered.
        StubServer.putDocument("Messages/v1/dataBeta/revision1", "{\"idSender\":11,\"idToSend\":[\"20\"],"
                + "\"fullName\":\"Ana Torres Vega\",\"title\":\"Paseo al parque\",\"body\":\"Saldremos al parque el viernes.\","
                + "\"description\":\"Saldremos al parque el viernes.\",\"attachments\":[],\"location_id\":1,\"seen\":false,"
                + "\"status\":0,\"hasAttach\":false,\"hasAudit\":true,\"created\":" + ts + ",\"updated\":" + ts
                + ",\"createdFrom\":\"Android\",\"autoInbox\":true,\"nameSingleUser\":\"Lucía López Ríos\"}", false);
    }

    // ---- the own mailbox
    @Test
    public void inboxListsTheMessagesSentToMe() {
        MailTabsActivity mail = openMailbox(host.home());
        // The failure message lists every visible text, to show what the mailbox held instead.
        assertTrue(AppHost.visibleTexts(mail).toString(), shows(mail, "Bienvenida al ciclo escolar"));
    }

    // ---- reading marks the message seen, the badge drops
    @Test
    public void openingAMessageShowsItAndMarksItSeen() {
        MailTabsActivity mail = openMailbox(host.home());
        assertTrue(shows(mail, "Bienvenida al ciclo escolar"));
        // Checked before the tap, so the drop from 1 to 0 below can only come from opening the
        // message.
        assertTrue(StubServer.firestore("Badges/11").contains("\"messagesUnseen\":1"));
        tapRow(listShowing(mail, "Bienvenida"), 0);
        MReaderActivity reader = host.waitForScreen(MReaderActivity.class, 10_000);
        assertNotNull(reader);
        assertTrue(shows(reader, "Bienvenida al ciclo escolar"));
        // The body loads into a WebView after the screen opens, so the test polls body() rather
        // than checking once.
        assertTrue(host.waitFor(() -> body(reader).contains("les damos la bienvenida"), 10_000));
        assertTrue(host.waitFor(() -> StubServer.firestore("Badges/11").contains("\"messagesUnseen\":0"), 10_000));
    }

    // ---- search (box 4) finds messages by the whole text typed; back from it, the inbox is still there
    @Test
    public void searchFindsMessagesByText() {
        MailTabsActivity mail = openMailbox(host.home());
        assertTrue(shows(mail, "Bienvenida al ciclo escolar"));
        androidx.appcompat.widget.Toolbar tb = mail.findViewById(R.id.toolbar);
        // The search item must be visible before search() clicks it through the menu.
        assertTrue(tb.getMenu().findItem(R.id.search_menu).isVisible());
        search(mail, "escolar");
        host.advance(500);
        // Results open as a separate screen on top; the test waits for the top to change rather
        // than naming its class.
        assertTrue(host.waitFor(() -> host.top() != mail, 5_000));
        Activity results = host.top();
        RecyclerView list = visibleList(results);
        assertTrue(host.waitFor(() -> rowWith(list, "Bienvenida al ciclo escolar") != null, 10_000));
        // Exact match against a whole text: the results screen shows this title.
        assertTrue(AppHost.visibleTexts(results).contains("Búsqueda"));
        results.onBackPressed();
        host.advance(1000);
        // The back key returns to the same mailbox instance, not a new one.
        assertEquals(mail, host.top());
        RecyclerView inbox = visibleList(mail);
        // The inbox adapter still holds exactly its one seeded message, so the search did not
        // replace the inbox's list.
        assertEquals(1, inbox.getAdapter().getItemCount());
        assertNotNull(rowWith(inbox, "Bienvenida al ciclo escolar"));
    }

    @Test
    public void searchWithoutMatchShowsTheEmptyState() {
        MailTabsActivity mail = openMailbox(host.home());
        assertTrue(shows(mail, "Bienvenida al ciclo escolar"));
        // A one-letter query that no seeded message text contains.
        search(mail, "k");
        assertTrue(host.top() + " " + AppHost.visibleTexts(host.top()), host.waitFor(() -> host.top() != mail, 5_000));
        Activity results = host.top();
        // Three seconds for the search query to finish before the empty state is checked.
        host.advance(3000);
        assertTrue(shows(results, "No hay mensajes"));
        // visibleList falls back to the shown message list here, since the results screen has no
        // pager.
        assertNull(rowWith(visibleList(results), "Bienvenida"));
    }

    // ---- archive tab, unread tab
    @Test
    public void archivedMessagesLeaveTheInboxForTheArchive() {
        MailTabsActivity mail = openMailbox(host.home());
        assertTrue(shows(mail, "Bienvenida al ciclo escolar"));
        host.advance(1500);   // the tabs' queries settle (a reload empties the list the swipe indexes)
        // the user swipes the row away, then touches the list elsewhere: the app archives it (status 2)
        swipeAway(listShowing(mail, "Bienvenida"), 0);
        // Any Inbox document with status 2 counts, which is the archived state the swipe should
        // produce.
        assertTrue(host.waitFor(() -> StubServer.firestore("Inbox/v1/dataBeta").contains("\"status\":2"), 10_000));
        selectTab(mail, 3);
        RecyclerView archive = visibleList(mail);
        assertNotNull(archive);
        assertTrue(host.waitFor(() -> rowWith(archive, "Bienvenida") != null, 10_000));
    }

    // ---- message hours close the module outside them, directors exempt
    @Test
    public void outsideMessageHoursTheMailboxStaysClosedForTeachers() {
        // A one-minute window just after midnight, so the clock at most run times is outside the
        // allowed hours.
        setHoursOfLocation1("00:00:00", "00:01:00");
        HomeActivity home = host.home();
        home.findViewById(R.id.button_messages).performClick();
        host.advance(1000);
        // After a second the top screen must still not be the mailbox: the tap was refused.
        assertFalse(host.top() instanceof MailTabsActivity);
        assertTrue(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).length() > 0);
    }

    @Test
    public void outsideMessageHoursDirectorsStillOpenTheMailbox() {
        // The same closed hours as the teacher test; here the director must still get in.
        setHoursOfLocation1("00:00:00", "00:01:00");
        HomeActivity home = directorHome();
        home.findViewById(R.id.button_messages).performClick();
        assertNotNull(host.waitForScreen(MailTabsActivity.class, 10_000));
        host.advance(1000);
        assertTrue(host.top() instanceof MailTabsActivity);
    }

    /**
     * Sets one field on location 1 and writes the row back. JSONObject.put returns the same
     * object, so the changed row can be serialized in one chain, for example setLocation1("audit",
     * 1).
     */
    private void setLocation1(String field, Object value) {
        try {
            org.json.JSONArray locs = new org.json.JSONArray(StubServer.dump("locations"));
            for (int i = 0; i < locs.length(); i++)
                if (locs.getJSONObject(i).getInt("id") == 1) StubServer.put("locations", locs.getJSONObject(i).put(field, value).toString());
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Replaces location 1's "hours" with a single window of start and end times given as
     * "HH:mm:ss" strings.
     */
    private void setHoursOfLocation1(String start, String end) {
        try {
            org.json.JSONArray locs = new org.json.JSONArray(StubServer.dump("locations"));
            for (int i = 0; i < locs.length(); i++) {
                org.json.JSONObject l = locs.getJSONObject(i);
                if (l.getInt("id") != 1) continue;
                l.put("hours", new org.json.JSONArray().put(new org.json.JSONObject().put("start", start).put("end", end)));
                StubServer.put("locations", l.toString());
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    // ---- directors see the staff mailboxes, read-only
    @Test
    public void directorOpensAStaffMailboxReadOnly() {
        // layout_button_messages, not button_messages, leads to the menu of mailboxes a director
        // can open.
        HomeActivity home = directorHome();
        home.findViewById(R.id.layout_button_messages).performClick();
        Activity menu = host.waitForScreen(profes.messages.MenuMessagesActivity.class, 10_000);
        assertNotNull(menu);
        RecyclerView rv = menu.findViewById(R.id.recycler_view);
        // Substring match on the row of the staff member whose mailbox is opened next.
        assertTrue(host.waitFor(() -> rowWith(rv, "Ana") != null, 15_000));
        // each staff member's unread count (from their Badges)
        assertTrue(AppHost.visibleTexts(menu).toString(), AppHost.visibleTexts(menu).toString().contains("Ana Torres Vega, 1"));
        // viewId 0 clicks the whole row.
        clickRowWithText(rv, "Ana", 0);
        MailTabsActivity mail = host.waitForScreen(MailTabsActivity.class, 10_000);
        assertNotNull(mail);
        assertTrue(shows(mail, "Bienvenida al ciclo escolar"));
        // No compose button, since this mailbox is opened only for reading.
        assertFalse(mail.findViewById(R.id.composeButton).isShown());
        // The staff mailbox shows 3 tabs, while the user's own mailbox has at least 4, as the
        // archive test selects index 3.
        assertEquals(3, ((com.google.android.material.tabs.TabLayout) mail.findViewById(R.id.tabs)).getTabCount());
    }

    // ---- the director approves a message waiting for audit; it reaches the recipient
    @Test
    public void directorApprovesAMessageWaitingForAudit() {
        // Auditing turned on for location 1, plus the seeded message waiting at status 0.
        setLocation1("audit", 1);
        messageWaitingForAudit();
        HomeActivity home = directorHome();
        home.findViewById(R.id.layout_button_messages).performClick();
        Activity menu = host.waitForScreen(profes.messages.MenuMessagesActivity.class, 10_000);
        RecyclerView rv = menu.findViewById(R.id.recycler_view);
        // The menu's audit row opens the mailbox of messages waiting for approval.
        clickRowWithText(rv, "Auditoría", 0);
        MailTabsActivity mail = host.waitForScreen(MailTabsActivity.class, 10_000);
        assertNotNull(mail);
        assertTrue(AppHost.visibleTexts(mail).toString(), shows(mail, "Paseo al parque"));
        tapRow(visibleList(mail), 0);
        MReaderActivity reader = host.waitForScreen(MReaderActivity.class, 10_000);
        assertNotNull(reader);
        assertTrue(shows(reader, "Paseo al parque"));
        View send = reader.findViewById(R.id.auditSend);
        // The approve button appears only after the reader has loaded the message, hence the wait.
        assertTrue(host.waitFor(() -> reader.findViewById(R.id.auditSend).isShown(), 10_000));
        reader.findViewById(R.id.auditSend).performClick();
        host.advance(300);
        // The confirmation is a platform AlertDialog, so Robolectric's latest-alert lookup finds
        // it.
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("confirmation asked", d);
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Approval moves the message to status 1 and creates an Inbox document for recipient 20,
        // the "20" in its idToSend.
        assertTrue(host.waitFor(() -> StubServer.firestore("Messages/v1/dataBeta/revision1").contains("\"status\":1"), 10_000));
        assertTrue(host.waitFor(() -> StubServer.firestore("Inbox/v1/dataBeta").contains("\"idReceiver\":20"), 10_000));
    }

    // ---- read statistics of a sent message
    @Test
    public void senderSeesWhoReadTheMessage() {
        HomeActivity home = directorHome();
        MailTabsActivity mail = openMailbox(home);
        // Tab 1 holds sent messages; the seeded welcome was sent by the director.
        selectTab(mail, 1);
        RecyclerView out = visibleList(mail);
        assertNotNull(out);
        assertTrue(host.waitFor(() -> rowWith(out, "Bienvenida") != null, 10_000));
        tapRow(out, 0);
        MReaderActivity reader = host.waitForScreen(MReaderActivity.class, 10_000);
        assertNotNull(reader);
        assertTrue(host.waitFor(() -> reader.findViewById(R.id.openStatisticsButton).isShown(), 10_000));
        // Two seconds for the reader to finish loading before the statistics button is clicked.
        host.advance(2000);
        reader.findViewById(R.id.openStatisticsButton).performClick();
        Activity stats = host.waitForScreen(profes.statistics.SentStatisticsActivity.class, 10_000);
        assertNotNull(stats);
        // Three seconds for the statistics screen to load its recipients.
        host.advance(3000);
        // Three recipients and none has read it, matching the three names checked next.
        assertTrue(AppHost.visibleTexts(stats).toString(), shows(stats, "Total destinatarios: 3 · Lo leyeron: 0"));
        // The list's toString joins texts with ", ", so this requires one of the three names to be
        // followed by a single text, without a comma, ending in " · No leído".
        assertTrue(AppHost.visibleTexts(stats).toString(), host.waitFor(() -> AppHost.visibleTexts(stats).toString().matches(".*(Ana Torres Vega|Carlos Ruiz Paredes|Jorge Peña Castillo), [^,]+ · No leído.*"), 15_000));
        // Fails if any shown text contains "null", which is how an unfilled value would show once
        // turned into a string.
        assertFalse(AppHost.visibleTexts(stats).toString(), AppHost.visibleTexts(stats).toString().contains("null"));
        // the search box keeps the rows whose kid or reader matches
        ((android.widget.EditText) stats.findViewById(R.id.searchBox)).setText("torres");
        // Half a second for the filter to apply after the text changes.
        host.advance(500);
        String filtered = AppHost.visibleTexts(stats).toString();
        // Lowercase "torres" must keep the row with "Torres" and drop the other two, so the filter
        // ignores case.
        assertTrue(filtered, filtered.contains("Ana Torres Vega") && !filtered.contains("Carlos Ruiz Paredes") && !filtered.contains("Jorge Peña Castillo"));
    }

    /** From the mailbox: compose, pick the group Maternal A (its parents), type subject and body. */
    private Activity composeToMaternalA(MailTabsActivity mail, String subject, String body) {
        // Drives the composer to a ready message without sending it. The groups list is scrolled
        // to its end after more than 5 groups have loaded, because rowWith only sees laid-out
        // rows. The group is ticked through its layoutCheck and accepted, which returns to the
        // composer. The composer found after accepting is the one returned, and the subject and
        // body are typed into it.
        mail.findViewById(R.id.composeButton).performClick();
        Activity compose = host.waitForScreen(profes.messages.compose.ComposeActivity.class, 10_000);
        assertNotNull(compose);
        host.advance(1000);
        compose.findViewById(R.id.more_btn).performClick();
        Activity groups = host.waitForScreen(profes.messages.compose.ComposeGroupsActivity.class, 10_000);
        assertNotNull(groups);
        RecyclerView rv = groups.findViewById(R.id.recyclerView);
        // More than 5 items marks the list as loaded far enough to scroll to its end.
        host.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 5, 15_000);
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        host.advance(500);
        assertTrue(AppHost.visibleTexts(groups).toString(), host.waitFor(() -> rowWith(rv, "Maternal A") != null, 15_000));
        // layoutCheck ticks the whole group; layoutOpen, used elsewhere, opens its contacts
        // instead.
        rowWith(rv, "Maternal A").findViewById(R.id.layoutCheck).performClick();
        host.advance(500);
        groups.findViewById(R.id.accept).performClick();
        host.advance(1000);
        Activity compose2 = host.waitForScreen(profes.messages.compose.ComposeActivity.class, 10_000);
        assertNotNull(compose2);
        host.advance(1000);
        ((android.widget.EditText) compose2.findViewById(R.id.subjectEditText)).setText(subject);
        ((android.widget.EditText) compose2.findViewById(R.id.messageEditText)).setText(body);
        return compose2;
    }

    // ---- compose to a group and send; the server puts it in the recipients' inboxes
    @Test
    public void teacherSendsAMessageToAGroup() {
        MailTabsActivity mail = openMailbox(host.home());
        Activity compose = composeToMaternalA(mail, "Junta de padres", "La junta será el lunes a las 9.");
        // clickMenuItem delivers the send item as if tapped in the toolbar menu.
        shadowOf(compose).clickMenuItem(R.id.enviar_menu);
        assertTrue(host.waitFor(() -> StubServer.firestore("Messages/v1/dataBeta").contains("Junta de padres"), 15_000));
        // Delivery shows as the subject turning up in the Inbox collection after it reached
        // Messages.
        assertTrue(host.waitFor(() -> StubServer.firestore("Inbox/v1/dataBeta").contains("Junta de padres"), 10_000));
        assertTrue(host.waitFor(compose::isFinishing, 5_000));
        // it is listed in the sender's outbox
        MailTabsActivity back = host.waitForScreen(MailTabsActivity.class, 5_000);
        // Back in the mailbox, tab 1 lists what the user sent.
        selectTab(back, 1);
        assertNotNull(listShowing(back, "Junta de padres"));
    }

    // ---- rules: where the location audits messages, a sent message waits (status 0) and reaches no inbox
    @Test
    public void withAuditOnASentMessageWaitsAndReachesNoInbox() {
        // With auditing on, a teacher's send must be held back.
        setLocation1("audit", 1);
        MailTabsActivity mail = openMailbox(host.home());
        Activity compose = composeToMaternalA(mail, "Excursión", "Saldremos al museo.");
        shadowOf(compose).clickMenuItem(R.id.enviar_menu);
        assertTrue(host.waitFor(() -> StubServer.firestore("Messages/v1/dataBeta").contains("Excursión"), 15_000));
        // opt returns the stored JSON number, which compares equal to the boxed Integer 0 here.
        assertEquals(0, messageField("Excursión", "status"));
        assertEquals(Boolean.TRUE, messageField("Excursión", "hasAudit"));
        // A check that something did not happen needs time for it to have happened; 1.5 s is given
        // before Inbox is inspected.
        host.advance(1500);
        assertFalse(StubServer.firestore("Inbox/v1/dataBeta").contains("Excursión"));
    }

    /**
     * The stub's collection dump is an object with a "docs" array whose entries carry a "data"
     * object. This returns the field of the first document whose title equals the given one
     * exactly, or null when none matches.
     */
    private Object messageField(String title, String field) {
        try {
            org.json.JSONArray docs = new org.json.JSONObject(StubServer.firestore("Messages/v1/dataBeta")).getJSONArray("docs");
            for (int i = 0; i < docs.length(); i++) {
                org.json.JSONObject d = docs.getJSONObject(i).getJSONObject("data");
                if (title.equals(d.optString("title"))) return d.opt(field);
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return null;
    }

    // ---- rules: the Unread tab lists only unseen messages; reading one takes it off
    @Test
    public void unreadTabDropsAMessageOnceRead() {
        MailTabsActivity mail = openMailbox(host.home());
        // getRootView reaches the window root, so the read/unread tabs are found wherever the page
        // places them.
        com.google.android.material.tabs.TabLayout read = visibleList(mail).getRootView().findViewById(R.id.readTabs);
        // Tab 1 of readTabs lists only unread messages.
        read.getTabAt(1).select();
        host.advance(1000);
        assertNotNull(listShowing(mail, "Bienvenida"));
        tapRow(listShowing(mail, "Bienvenida"), 0);
        MReaderActivity reader = host.waitForScreen(MReaderActivity.class, 10_000);
        assertNotNull(reader);
        assertTrue(host.waitFor(() -> StubServer.firestore("Badges/11").contains("\"messagesUnseen\":0"), 10_000));
        reader.onBackPressed();
        host.advance(1000);
        // The same mailbox instance is back on top after the reader closes.
        assertSame(mail, host.top());
        // Switching to tab 0 and back to 1 makes the unread list load again after the message was
        // read.
        read.getTabAt(0).select();
        host.advance(500);
        read.getTabAt(1).select();
        assertTrue(host.waitFor(() -> rowWith(visibleList(mail), "Bienvenida") == null, 10_000));
        // The unread tab's empty-state text replaces the list.
        assertTrue(AppHost.visibleTexts(mail).toString(), shows(mail, "No hay mensajes sin leer"));
    }

    // ---- rules: leaving the composer keeps the message as a draft, listed in Drafts
    @Test
    public void leavingTheComposerKeepsADraft() {
        MailTabsActivity mail = openMailbox(host.home());
        Activity compose = composeToMaternalA(mail, "Cumpleaños de Sofía", "Traeremos pastel.");
        // Leaving with back instead of sending keeps the filled-in message.
        compose.onBackPressed();
        host.advance(1000);
        MailTabsActivity back = host.waitForScreen(MailTabsActivity.class, 5_000);
        assertNotNull(back);
        // Tab 2 lists drafts.
        selectTab(back, 2);
        assertTrue(host.waitFor(() -> rowWith(visibleList(back), "Cumpleaños de Sofía") != null, 10_000));
        // the draft reopens in the composer as it was left
        RecyclerView drafts = visibleList(back);
        // tapRow takes a child index, so the draft's row is located among the laid-out rows first.
        tapRow(drafts, drafts.indexOfChild(rowWith(drafts, "Cumpleaños de Sofía")));
        Activity reopened = host.waitForScreen(profes.messages.compose.ComposeActivity.class, 10_000);
        assertNotNull(reopened);
        host.advance(1000);
        // Both fields come back exactly as typed.
        assertEquals("Cumpleaños de Sofía", text(reopened, R.id.subjectEditText));
        assertEquals("Traeremos pastel.", text(reopened, R.id.messageEditText));
    }

    // ---- reply and forward, attachments, contacts, audit edit and remove, load more
    /** Opens the maestra's inbox and the welcome message from the director. */
    private MReaderActivity openWelcome() {
        // Shared start for reply and forward: opens the seeded welcome in the reader, waits for
        // its body to load and advances a further second before returning it.
        MailTabsActivity mail = openMailbox(host.home());
        assertTrue(shows(mail, "Bienvenida al ciclo escolar"));
        tapRow(listShowing(mail, "Bienvenida"), 0);
        MReaderActivity reader = host.waitForScreen(MReaderActivity.class, 10_000);
        assertNotNull(reader);
        assertTrue(host.waitFor(() -> body(reader).contains("les damos la bienvenida"), 10_000));
        host.advance(1000);
        return reader;
    }

    /**
     * Text of the TextView with that id on the given screen, via String.valueOf of its
     * CharSequence.
     */
    private static String text(Activity a, int id) {
        return String.valueOf(((android.widget.TextView) a.findViewById(id)).getText());
    }

    // ---- reply from the reader prefills the composer; the reply reaches the sender
    @Test
    public void replyPrefillsTheComposerAndReachesTheSender() {
        MReaderActivity reader = openWelcome();
        // reply_menu prefills the composer from the open message.
        shadowOf(reader).clickMenuItem(R.id.reply_menu);
        Activity compose = host.waitForScreen(profes.messages.compose.ComposeActivity.class, 10_000);
        assertNotNull(compose);
        host.advance(1000);
        // Reply prefixes the subject with "RE: ".
        assertEquals("RE: Bienvenida al ciclo escolar", text(compose, R.id.subjectEditText));
        // The recipients field's objects hold the original sender.
        List<String> to = ((profes.util.ContentTextView) compose.findViewById(R.id.recipients)).getObjects();
        assertTrue(to.toString(), to.toString().contains("Laura"));
        ((android.widget.EditText) compose.findViewById(R.id.messageEditText)).setText("Gracias, directora.");
        shadowOf(compose).clickMenuItem(R.id.enviar_menu);
        assertTrue(host.waitFor(() -> StubServer.firestore("Inbox/v1/dataBeta").contains("Gracias, directora."), 15_000));
        // 10 is the id the seeds give the welcome's sender, so the reply must reach her inbox. The
        // failure message dumps the Inbox collection.
        assertTrue(StubServer.firestore("Inbox/v1/dataBeta"), host.waitFor(() -> inboxOf("Gracias, directora.").contains(10), 5_000));
    }

    // ---- forward prefills subject and the quoted message
    @Test
    public void forwardPrefillsSubjectAndQuotedBody() {
        MReaderActivity reader = openWelcome();
        shadowOf(reader).clickMenuItem(R.id.forward);
        Activity compose = host.waitForScreen(profes.messages.compose.ComposeActivity.class, 10_000);
        assertNotNull(compose);
        host.advance(1000);
        // Forward prefixes the subject with "FWD: ", and the body quotes the sender's name and the
        // original text.
        assertEquals("FWD: Bienvenida al ciclo escolar", text(compose, R.id.subjectEditText));
        String b = text(compose, R.id.messageEditText);
        assertTrue(b, b.contains("Laura Méndez Ruiz") && b.contains("les damos la bienvenida"));
    }

    /** The idReceiver of every Inbox document whose text holds the given string. */
    private List<Integer> inboxOf(String text) {
        // Matches against each document's whole serialized data, so the text may sit in any field.
        // A document without idReceiver contributes 0, since optInt defaults to 0. Documents are
        // listed in the dump's order.
        List<Integer> out = new java.util.ArrayList<>();
        try {
            org.json.JSONArray docs = new org.json.JSONObject(StubServer.firestore("Inbox/v1/dataBeta")).getJSONArray("docs");
            for (int i = 0; i < docs.length(); i++) {
                org.json.JSONObject d = docs.getJSONObject(i).getJSONObject("data");
                if (d.toString().contains(text)) out.add(d.optInt("idReceiver"));
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return out;
    }
    // ---- a document picked through the host's chooser is uploaded and sent; the reader shows it
    @Test
    public void aMessageWithADocumentIsSentAndTheReaderShowsIt() throws Exception {
        // The file is written into external storage's Download folder, where the chooser's answer
        // below points.
        java.io.File dl = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Download");
        dl.mkdirs();
        java.io.File pdf = new java.io.File(dl, "informe.pdf");
        // A few bytes with a PDF header line, enough to be accepted as a document.
        java.nio.file.Files.write(pdf.toPath(), "%PDF-1.4 menú de la semana".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        MailTabsActivity mail = openMailbox(host.home());
        Activity compose = composeToMaternalA(mail, "Menú semanal", "Les comparto el menú.");
        compose.findViewById(R.id.doc).performClick();
        host.advance(300);
        // host.external records intents sent outside the app; the document button's chooser
        // request is the GET_CONTENT one.
        android.content.Intent pick = host.external.stream().filter(i -> android.content.Intent.ACTION_GET_CONTENT.equals(i.getAction())).findFirst().orElse(null);
        assertNotNull("the document chooser asked for " + host.external, pick);
        // the host's file chooser answers with the picked file
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(pdf)));
        assertTrue(host.waitFor(() -> StubServer.dump("blobs").contains("informe.pdf"), 15_000));
        String blobs = StubServer.dump("blobs");
        // The blobs dump must hold an entry keyed by the file name whose "size" equals the file's
        // length, so the whole file was uploaded.
        assertTrue(blobs, blobs.matches("(?s).*informe\\.pdf\"\\s*:\\s*\\{[^}]*\"size\"\\s*:\\s*" + pdf.length() + "\\b.*"));
        host.advance(1000);
        shadowOf(compose).clickMenuItem(R.id.enviar_menu);
        assertTrue(host.waitFor(() -> StubServer.firestore("Messages/v1/dataBeta").contains("Menú semanal"), 15_000));
        // The sent message's attachments field names the file.
        assertTrue(String.valueOf(messageField("Menú semanal", "attachments")), String.valueOf(messageField("Menú semanal", "attachments")).contains("informe.pdf"));
        MailTabsActivity back = host.waitForScreen(MailTabsActivity.class, 10_000);
        selectTab(back, 1);
        RecyclerView out = listShowing(back, "Menú semanal");
        host.advance(1500);
        MReaderActivity reader = null;
        for (int k = 0; k < 3 && reader == null; k++) {   // a tap while the list reloads only stops its spinner
            tapRow(out, out.indexOfChild(rowWith(out, "Menú semanal")));
            reader = host.waitForScreen(MReaderActivity.class, 4_000);
        }
        // An effectively final copy of the reader, since the lambda below cannot capture the
        // reassigned variable.
        MReaderActivity shown = reader;
        assertNotNull(reader);
        assertTrue(AppHost.visibleTexts(shown).toString(), shows(shown, "informe"));
    }
    // ---- rules: a document of 0 bytes, over 10.5 MB or of another type is refused with the code's message; nothing is uploaded
    @Test
    public void documentsOutsideTheRulesAreRefused() throws Exception {
        java.io.File dl = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Download");
        dl.mkdirs();
        // createNewFile makes a file of 0 bytes.
        java.io.File empty = new java.io.File(dl, "vacio.pdf");
        empty.createNewFile();
        java.io.File big = new java.io.File(dl, "grande.pdf");
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(big, "rw")) {
            // A file of exactly 10,500,000 bytes; setLength gives it that size without writing the
            // content.
            f.setLength(10_500_000);
        }
        java.io.File txt = new java.io.File(dl, "notas.txt");
        java.nio.file.Files.write(txt.toPath(), "notas".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        MailTabsActivity mail = openMailbox(host.home());
        mail.findViewById(R.id.composeButton).performClick();
        Activity compose = host.waitForScreen(profes.messages.compose.ComposeActivity.class, 10_000);
        assertNotNull(compose);
        host.advance(1000);
        // files[k] and refusals[k] go together: empty is refused as broken_file, big as max_size
        // and the .txt as invalid_file.
        java.io.File[] files = {empty, big, txt};
        int[] refusals = {R.string.broken_file, R.string.max_size, R.string.invalid_file};
        for (int k = 0; k < files.length; k++) {
            // Cleared each round so the chooser request found below is this round's, not an
            // earlier one.
            host.external.clear();
            compose.findViewById(R.id.doc).performClick();
            host.advance(300);
            android.content.Intent pick = host.external.stream().filter(i -> android.content.Intent.ACTION_GET_CONTENT.equals(i.getAction())).findFirst().orElse(null);
            assertNotNull(pick);
            shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(files[k])));
            host.advance(500);
            // The failure message names the file whose toast was wrong.
            assertEquals(files[k].getName(), compose.getString(refusals[k]), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        // After a further 1.5 s, none of the three refused files may appear among the uploads.
        host.advance(1500);
        String blobs = StubServer.dump("blobs");
        assertFalse(blobs, blobs.contains("vacio") || blobs.contains("grande") || blobs.contains("notas.txt"));
    }

    // ---- a photo from the gallery is uploaded and goes with the message
    @Test
    public void aPhotoFromTheGalleryGoesWithTheMessage() throws Exception {
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        java.io.File photo = new java.io.File(dir, "IMG_patio.jpg");
        // The photo's bytes come from PhotosTest.jpegBytes(64, 48), written under DCIM.
        java.nio.file.Files.write(photo.toPath(), PhotosTest.jpegBytes(64, 48));
        MailTabsActivity mail = openMailbox(host.home());
        Activity compose = composeToMaternalA(mail, "Foto del patio", "Así jugaron hoy.");
        // Cleared so the GET_CONTENT found next comes from the gallery button.
        host.external.clear();
        compose.findViewById(R.id.getimage).performClick();
        assertTrue(host.waitFor(() -> host.external.stream().anyMatch(i -> android.content.Intent.ACTION_GET_CONTENT.equals(i.getAction())), 5_000));
        android.content.Intent pick = host.external.stream().filter(i -> android.content.Intent.ACTION_GET_CONTENT.equals(i.getAction())).findFirst().get();
        // the host's gallery answers with the picked photo
        shadowOf(host.top()).receiveResult(pick, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(photo)));
        // The upload is keyed by the photo's file name.
        assertTrue(host.waitFor(() -> StubServer.dump("blobs").contains("IMG_patio.jpg"), 15_000));
        host.advance(1000);
        shadowOf(compose).clickMenuItem(R.id.enviar_menu);
        assertTrue(host.waitFor(() -> StubServer.firestore("Messages/v1/dataBeta").contains("Foto del patio"), 15_000));
        assertTrue(String.valueOf(messageField("Foto del patio", "attachments")), String.valueOf(messageField("Foto del patio", "attachments")).contains("IMG_patio.jpg"));
    }

    // ---- a voice note recorded in the composer goes with the message; the reader offers it to play
    @Test
    public void aVoiceNoteIsSentAndTheReaderOffersIt() throws Exception {
        MailTabsActivity mail = openMailbox(host.home());
        Activity compose = composeToMaternalA(mail, "Canción del día", "Escuchen la canción.");
        compose.findViewById(R.id.recordaudio).performClick();
        host.advance(500);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof profes.util.RecordAudioDialog);
        // the user holds the record button, speaks and lets go on it
        View range = dialog.findViewById(R.id.cancelRange);
        // The events are sent straight to the range view, so the point is its centre in its own
        // coordinates.
        float x = range.getWidth() / 2f, y = range.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        range.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        host.advance(1000);   // held past the long-press time: recording starts
        // Reads the dialog's private recorder field by reflection; renaming that field breaks this
        // test.
        java.lang.reflect.Field field = profes.util.RecordAudioDialog.class.getDeclaredField("recorder");
        field.setAccessible(true);
        profes.util.MediaRecorder recorder = (profes.util.MediaRecorder) field.get(dialog);
        assertTrue(recorder.isRecording());
        // the microphone: Robolectric's recorder writes no file, the take's bytes are put where it records
        java.nio.file.Files.write(new java.io.File(recorder.mFileName).toPath(), new byte[2048]);
        host.advance(2000);
        // The up event keeps the down's start time t with the current event time, ending the same
        // press.
        range.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.advance(300);
        // useItBtn attaches the take to the message being composed.
        dialog.findViewById(R.id.useItBtn).performClick();
        // The composer's audio layout appears once the note is attached, and an .m4a upload exists
        // by then.
        assertTrue(host.waitFor(() -> compose.findViewById(R.id.audioLayout).isShown(), 15_000));
        assertTrue(StubServer.dump("blobs").contains(".m4a"));
        shadowOf(compose).clickMenuItem(R.id.enviar_menu);
        assertTrue(host.waitFor(() -> StubServer.firestore("Messages/v1/dataBeta").contains("Canción del día"), 15_000));
        // The sent message's "voice" field points at the uploaded .m4a.
        assertTrue(String.valueOf(messageField("Canción del día", "voice")).endsWith(".m4a"));
        MailTabsActivity back = host.waitForScreen(MailTabsActivity.class, 10_000);
        selectTab(back, 1);
        RecyclerView out = listShowing(back, "Canción del día");
        host.advance(1500);
        MReaderActivity reader = null;
        for (int k = 0; k < 3 && reader == null; k++) {
            tapRow(out, out.indexOfChild(rowWith(out, "Canción del día")));
            reader = host.waitForScreen(MReaderActivity.class, 4_000);
        }
        assertNotNull(reader);
        MReaderActivity shown = reader;
        // The reader is polled until some shown audioLayout exists, meaning the voice note is
        // offered for playback.
        assertTrue(host.waitFor(() -> { View[] a = new View[1]; findShownId(shown.getWindow().getDecorView(), R.id.audioLayout, a); return a[0] != null; }, 10_000));
    }

    // ---- two voice notes in one conversation: playing one pauses the other
    @Test
    public void playingAVoiceNotePausesTheOtherOne() throws Exception {
        String[] voices = {"https://media.daycare.example/voz/ronda.m4a", "https://media.daycare.example/voz/cuento.m4a"};
        for (int k = 0; k < 2; k++) {
            // Registers a 60 s duration (60_000 ms) with no preparation delay for each URL, so
            // Robolectric's media players can prepare them.
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(voices[k]),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60_000, 0));
            // k = 0 is dated 300 s ago and k = 1 240 s ago, so the second note is the newer one.
            String ts = "{\"__type\":\"timestamp\",\"seconds\":" + (nowSeconds() - 300 + k * 60) + ",\"nanos\":0}";
            // Both are from user 10 to user 11 with status 1; only the second carries
            // mainReference to the first, which places both in one conversation.
            StubServer.putDocument("Messages/v1/dataBeta/voz" + k, "{\"idSender\":10,\"idToSend\":[\"11\"],"
                    + "\"fullName\":\"Laura Méndez Ruiz\",\"title\":\"Canciones " + k + "\",\"body\":\"Escuchen.\",\"description\":\"Escuchen.\","
                    + "\"attachments\":[],\"location_id\":1,\"seen\":false,\"status\":1,\"hasAttach\":false,\"hasAudit\":false,"
                    + "\"voice\":\"" + voices[k] + "\",\"created\":" + ts + ",\"updated\":" + ts + ",\"createdFrom\":\"Web\",\"autoInbox\":true"
                    + (k == 0 ? "" : ",\"mainReference\":{\"__type\":\"ref\",\"path\":\"Messages/v1/dataBeta/voz0\"}") + "}", false);
        }
        MailTabsActivity mail = openMailbox(host.home());
        RecyclerView inbox = listShowing(mail, "Canciones 0");   // the reply joined its conversation
        tapRow(inbox, inbox.indexOfChild(rowWith(inbox, "Canciones 0")));
        MReaderActivity reader = host.waitForScreen(MReaderActivity.class, 10_000);
        assertNotNull(reader);
        RecyclerView rows = reader.findViewById(R.id.recycler_view);
        List<MessageRow> withVoice = new java.util.ArrayList<>();
        // Rebuilt on each poll from the rows that show an audio layout, until exactly two are
        // found.
        assertTrue(host.waitFor(() -> {
            withVoice.clear();
            for (int k = 0; k < rows.getChildCount(); k++) {
                View audio = rows.getChildAt(k).findViewById(R.id.audioLayout);   // the header row has none
                if (audio != null && audio.isShown())
                    withVoice.add((MessageRow) rows.getChildViewHolder(rows.getChildAt(k)));
            }
            return withVoice.size() == 2;
        }, 10_000));
        // Half a second lets both players finish preparing before play is tapped.
        host.advance(500);   // the players are prepared
        withVoice.get(0).itemView.findViewById(R.id.playButton).performClick();
        host.advance(300);
        withVoice.get(1).itemView.findViewById(R.id.playButton).performClick();
        host.advance(300);
        // After the second play button, the first row's player must have stopped and the second
        // must be playing.
        assertFalse(recorder(withVoice.get(0)).isPlaying());
        assertTrue(recorder(withVoice.get(1)).isPlaying());
    }

    /**
     * Reads the row's private mediaRecorder field by reflection, so callers declare
     * ReflectiveOperationException; renaming the field breaks this.
     */
    private static profes.util.MediaRecorder recorder(MessageRow row) throws ReflectiveOperationException {
        java.lang.reflect.Field field = MessageRow.class.getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        return (profes.util.MediaRecorder) field.get(row);
    }

    /**
     * Pre-order search for a shown view with the id. A matching view ends the search, and a hidden
     * match is passed over while the search goes on into children.
     */
    private static void findShownId(View v, int id, View[] out) {
        if (v.getId() == id && v.isShown()) out[0] = v;
        if (v instanceof android.view.ViewGroup)
            for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount() && out[0] == null; k++)
                findShownId(((android.view.ViewGroup) v).getChildAt(k), id, out);
    }

    // ---- contacts of a group: relation filter, a single exclusion; the recipients reach the server
    @Test
    public void contactsOfAGroupFilteredByRelationWithAnExclusionReachTheServer() {
        MailTabsActivity mail = openMailbox(host.home());
        mail.findViewById(R.id.composeButton).performClick();
        Activity compose = host.waitForScreen(profes.messages.compose.ComposeActivity.class, 10_000);
        host.advance(1000);
        compose.findViewById(R.id.more_btn).performClick();
        Activity groups = host.waitForScreen(profes.messages.compose.ComposeGroupsActivity.class, 10_000);
        RecyclerView rv = groups.findViewById(R.id.recyclerView);
        host.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 5, 15_000);
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        host.advance(500);
        assertTrue(host.waitFor(() -> rowWith(rv, "Maternal A") != null, 15_000));
        rowWith(rv, "Maternal A").findViewById(R.id.layoutCheck).performClick();
        host.advance(500);
        // layoutOpen opens the group's contacts, after layoutCheck ticked the group.
        rowWith(rv, "Maternal A").findViewById(R.id.layoutOpen).performClick();
        Activity contacts = host.waitForScreen(profes.messages.compose.ComposeContactsActivity.class, 10_000);
        assertNotNull(contacts);
        RecyclerView list = contacts.findViewById(R.id.recyclerView);
        assertTrue(host.waitFor(() -> list.getChildCount() > 0, 15_000));
        // Select-all opens a dialog that offers relations to filter by.
        contacts.findViewById(R.id.selectAllLayout).performClick();
        host.advance(1000);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(d);
        RecyclerView rel = d.findViewById(R.id.recycler);
        assertTrue(host.waitFor(() -> rowWith(rel, "Mamá") != null, 5_000));
        rowWith(rel, "Mamá").findViewById(R.id.contentCell).performClick();   // only mothers
        // aceptBtn applies the relation filter and closes the dialog.
        d.findViewById(R.id.aceptBtn).performClick();
        host.advance(500);
        parentRow(list, "Rosa Vidal Campos").performClick();   // and not this one
        host.advance(300);
        // Accepting the contacts returns to the groups screen, and accepting there returns to the
        // composer.
        contacts.findViewById(R.id.accept).performClick();
        Activity groups2 = host.waitForScreen(profes.messages.compose.ComposeGroupsActivity.class, 10_000);
        assertNotNull(groups2);
        host.advance(1000);
        groups2.findViewById(R.id.accept).performClick();
        Activity compose2 = host.waitForScreen(profes.messages.compose.ComposeActivity.class, 10_000);
        host.advance(1000);
        ((android.widget.EditText) compose2.findViewById(R.id.subjectEditText)).setText("Reunión de mamás");
        ((android.widget.EditText) compose2.findViewById(R.id.messageEditText)).setText("Las esperamos el jueves.");
        shadowOf(compose2).clickMenuItem(R.id.enviar_menu);
        assertTrue(host.waitFor(() -> StubServer.firestore("Inbox/v1/dataBeta").contains("Reunión de mamás"), 15_000));
        host.advance(1000);
        // Arrays.asList(20) must equal the whole list, so exactly one Inbox document and only
        // recipient 20. A second receiver or a duplicate would fail.
        assertEquals(java.util.Arrays.asList(20), inboxOf("Reunión de mamás"));
    }

    /** The parent row (inside a kid's row) that shows the name. */
    private View parentRow(RecyclerView list, String name) {
        // Finds the kid's row by substring, then within its rcv_parents the parent row whose texts
        // include the name exactly, since List.contains uses equals. It throws if that parent row
        // is missing.
        View kid = rowWith(list, name);
        assertNotNull(name, kid);
        android.view.ViewGroup parents = kid.findViewById(R.id.rcv_parents);
        for (int k = 0; k < parents.getChildCount(); k++) {
            List<String> t = new java.util.ArrayList<>();
            texts(parents.getChildAt(k), t);
            if (t.contains(name)) return parents.getChildAt(k);
        }
        throw new AssertionError("no parent row " + name);
    }
    /** The director opens the message waiting for audit from the Auditoría mailbox. */
    private MReaderActivity openAuditMessage() {
        // Shared start for the remove and edit tests: the approval test's path as far as the audit
        // buttons being shown.
        setLocation1("audit", 1);
        messageWaitingForAudit();
        HomeActivity home = directorHome();
        home.findViewById(R.id.layout_button_messages).performClick();
        Activity menu = host.waitForScreen(profes.messages.MenuMessagesActivity.class, 10_000);
        clickRowWithText(menu.findViewById(R.id.recycler_view), "Auditoría", 0);
        MailTabsActivity mail = host.waitForScreen(MailTabsActivity.class, 10_000);
        assertNotNull(mail);
        assertTrue(shows(mail, "Paseo al parque"));
        tapRow(visibleList(mail), 0);
        MReaderActivity reader = host.waitForScreen(MReaderActivity.class, 10_000);
        assertNotNull(reader);
        assertTrue(host.waitFor(() -> reader.findViewById(R.id.auditSend).isShown(), 10_000));
        return reader;
    }

    // ---- the director removes a message waiting for audit; it reaches no inbox
    @Test
    public void directorRemovesAMessageWaitingForAudit() {
        MReaderActivity reader = openAuditMessage();
        reader.findViewById(R.id.auditRemove).performClick();
        host.advance(300);
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("confirmation asked", d);
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal sets status 3 on the same document; the failure message shows that document.
        assertTrue(StubServer.firestore("Messages/v1/dataBeta/revision1"),
                host.waitFor(() -> StubServer.firestore("Messages/v1/dataBeta/revision1").contains("\"status\":3"), 10_000));
        // One more second before checking that no Inbox document holds the title.
        host.advance(1000);
        assertFalse(StubServer.firestore("Inbox/v1/dataBeta").contains("Paseo al parque"));
    }

    // ---- the director edits a message waiting for audit, then it is delivered as edited
    @Test
    public void directorEditsAMessageWaitingForAudit() {
        MReaderActivity reader = openAuditMessage();
        reader.findViewById(R.id.auditEdit).performClick();
        Activity edit = host.waitForScreen(profes.messages.compose.ComposeActivity.class, 10_000);
        assertNotNull(edit);
        host.advance(1000);
        // The audit editor opens prefilled with the waiting message's subject and body.
        assertEquals("Paseo al parque", text(edit, R.id.subjectEditText));
        assertTrue(text(edit, R.id.messageEditText).contains("Saldremos al parque el viernes."));
        ((android.widget.EditText) edit.findViewById(R.id.messageEditText)).setText("Saldremos al parque el sábado.");
        shadowOf(edit).clickMenuItem(R.id.enviar_menu);
        // The edit is saved into the same revision1 document, not a new one.
        assertTrue(StubServer.firestore("Messages/v1/dataBeta/revision1"),
                host.waitFor(() -> StubServer.firestore("Messages/v1/dataBeta/revision1").contains("el sábado"), 10_000));
        // The edited text is delivered to recipient 20.
        assertTrue(host.waitFor(() -> inboxOf("el sábado").contains(20), 10_000));
    }
    // ---- the inbox lists 30 messages, scrolling to its end loads more
    @Test
    public void scrollingToTheEndOfTheInboxLoadsMore() {
        // 32 messages from user 10 to user 11, dated now - 4000 + 60k: Aviso 1 is 3940 s old and
        // Aviso 32 2080 s old, the newest of them.
        for (int k = 1; k <= 32; k++) {
            String ts = "{\"__type\":\"timestamp\",\"seconds\":" + (nowSeconds() - 4000 + k * 60) + ",\"nanos\":0}";
            StubServer.putDocument("Messages/v1/dataBeta/aviso" + k, "{\"idSender\":10,\"idToSend\":[\"11\"],"
                    + "\"fullName\":\"Laura Méndez Ruiz\",\"title\":\"Aviso " + k + "\",\"body\":\"Aviso número " + k + "\","
                    + "\"description\":\"Aviso número " + k + "\",\"attachments\":[],\"location_id\":1,\"seen\":false,"
                    + "\"status\":1,\"hasAttach\":false,\"hasAudit\":false,\"created\":" + ts + ",\"updated\":" + ts
                    + ",\"createdFrom\":\"Web\",\"autoInbox\":true}", false);
        }
        MailTabsActivity mail = openMailbox(host.home());
        // The list must show Aviso 32 among its loaded rows.
        RecyclerView list = listShowing(mail, "Aviso 32");
        assertTrue(host.waitFor(() -> list.getAdapter().getItemCount() >= 30, 10_000));
        host.advance(1000);
        // The first load stops at 30 items even though 33 exist.
        assertEquals(30, list.getAdapter().getItemCount());
        // Scrolls 5000 px down up to 10 times, stopping as soon as more than 30 items are loaded.
        for (int k = 0; k < 10 && list.getAdapter().getItemCount() == 30; k++) {
            list.smoothScrollBy(0, 5000);
            host.advance(1000);
        }
        // 33 is the 32 avisos plus the one seeded welcome message in this inbox.
        assertTrue(host.waitFor(() -> list.getAdapter().getItemCount() == 33, 20_000));
    }
}
