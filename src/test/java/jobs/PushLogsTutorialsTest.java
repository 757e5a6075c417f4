package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.pekiz.gsk.pekizprofes.R;

import pencil.logger.LogsViewerActivity;
import profes.FCM.FCMMessagingService;
import profes.database.LocalDatabase;
import profes.events.details.EventDetailsActivity;
import profes.files.FilesActivity;
import profes.home.HomeActivity;
import profes.messages.reader.MReaderActivity;
import profes.model.Attendance;
import profes.sync.SyncActivity;
import profes.tutorials.TutorialsDetailsActivity;
import profes.tutorials.TutorialsHelper;
import profes.tutorials.TutorialsHomeActivity;
import profes.tutorials.VideoDataView;

import testsupport.AppHost;
import testsupport.StubServer;

/** Push notifications, device registration, logs viewer and upload, tutorials (maestra, user 11). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class PushLogsTutorialsTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = AppHost.withSeedData();
        // a fresh process: the Firebase app of an earlier test (and its push token store) is gone
        for (com.google.firebase.FirebaseApp a : com.google.firebase.FirebaseApp.getApps(host.app)) a.delete();
        try {
            java.lang.reflect.Field store = com.google.firebase.iid.FirebaseInstanceId.class.getDeclaredField("store");
            store.setAccessible(true);
            store.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    // ------------------------------------------------------------------

    @Test
    public void eventPushOpensTheEventDetails() {
        host.home();
        Notification n = push("{\"type\":\"event\",\"id\":501,\"start\":\"" + day(9) + " 10:00:00\",\"end\":\"" + day(9)
                + " 13:00:00\",\"title\":\"Festival navideño\",\"place\":\"Patio principal\",\"description\":\"Pastorela\"}");
        assertNotNull(n);
        EventDetailsActivity d = (EventDetailsActivity) tap(n, EventDetailsActivity.class);
        assertTrue(AppHost.visibleTexts(d).contains("Festival navideño"));
    }

    @Test
    public void messagePushOpensTheReaderShowingThatMessage() {
        host.home();
        Notification n = push(message("Salida temprana"));
        assertNotNull(n);
        MReaderActivity r = (MReaderActivity) tap(n, MReaderActivity.class);
        assertEquals("Salida temprana", ((TextView) r.findViewById(R.id.subject)).getText().toString());
        host.advance(500);
        RecyclerView list = r.findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount() - 1); // the header and the message
        // a reply goes to the push's sender, with its subject
        shadowOf(r).clickMenuItem(R.id.reply_menu);
        Activity compose = host.waitForScreen(profes.messages.compose.ComposeActivity.class, 10_000);
        assertNotNull(compose);
        host.advance(1000);
        assertEquals("RE: Salida temprana", ((TextView) compose.findViewById(R.id.subjectEditText)).getText().toString());
        List<String> to = ((profes.util.ContentTextView) compose.findViewById(R.id.recipients)).getObjects();
        assertTrue(to.toString(), to.toString().contains("Laura"));
    }

    @Test
    public void filePushOpensTheFolderFiles() {
        host.home();
        Notification n = push("{\"type\":\"file\",\"folder_id\":\"301\",\"title\":\"Menús\"}");
        assertNotNull(n);
        assertTrue(("" + n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(host.app.getString(R.string.new_file)));
        FilesActivity f = (FilesActivity) tap(n, FilesActivity.class);
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(f).contains("Menú semanal"), 15_000));
        assertTrue(AppHost.visibleTexts(f).contains("Menús"));
    }

    @Test
    public void messagePushOutsideTheMessageHoursShowsNothing_andAnUnknownTypeNothing() {
        // location 1's message hours moved to a window that excludes now
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.HOUR_OF_DAY, 2);
        String from = new SimpleDateFormat("HH:00:00", Locale.US).format(c.getTime());
        String to = new SimpleDateFormat("HH:01:00", Locale.US).format(c.getTime());
        String row = StubServer.dump("locations");
        com.google.gson.JsonArray locs = com.google.gson.JsonParser.parseString(row).isJsonArray()
                ? com.google.gson.JsonParser.parseString(row).getAsJsonArray()
                : com.google.gson.JsonParser.parseString(row).getAsJsonObject().getAsJsonArray("locations");
        for (com.google.gson.JsonElement e : locs) {
            com.google.gson.JsonObject l = e.getAsJsonObject();
            if (l.get("id").getAsInt() != 1) continue;
            l.add("hours", com.google.gson.JsonParser.parseString("[{\"start\":\"" + from + "\",\"end\":\"" + to + "\"}]"));
            StubServer.put("locations", l.toString());
        }
        host.home();
        assertEquals(null, push(message("Fuera de horario")));
        assertEquals(null, push("{\"type\":\"report\",\"id\":1}"));
    }

    @Test
    public void aPushForNoLoggedInUserShowsNothing() {
        host.launch();
        host.advance(500);
        assertEquals(null, push("{\"type\":\"file\",\"folder_id\":\"301\",\"title\":\"Menús\"}"));
    }

    @Test
    public void oneSignalPushIsShownInTheColourOfItsGoto() throws Exception {
        host.home();
        assertNotNull("OneSignal started by the app", com.onesignal.OneSignal.getDeviceState());
        // a OneSignal push for messages, as FCM hands it to the SDK's receiver: OneSignal, started by the app,
        // passes it to the manifest's extension, which shows it in the messages colour
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        int before = shadowOf(nm).getAllNotifications().size();
        Intent fcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "gcm")
                .putExtra("alert", "Tienes un mensaje").putExtra("title", "Pequeños Pasos")
                .putExtra("custom", "{\"i\":\"8a1c0b6e-0000-4000-8000-000000000001\",\"a\":{\"goto\":\"messages\"}}");
        host.app.sendOrderedBroadcast(fcm.addCategory(host.app.getPackageName()).setPackage(host.app.getPackageName()), null);
        host.waitFor(() -> shadowOf(nm).getAllNotifications().size() > before, 10_000);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertTrue("shown", all.size() > before);
        assertEquals(androidx.core.content.ContextCompat.getColor(host.app, R.color.green_notification), all.get(all.size() - 1).color);
    }

    // ------------------------------------------------------------------

    @Test
    public void afterLoginHomeRegistersTheDevice() throws Exception {
        // the device holds the push token FCM issued it earlier (Play services, which would renew it, is not on the host)
        new java.io.File(host.app.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        android.content.pm.PackageInfo info = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0);
        host.app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + host.app.getString(R.string.gcm_defaultSenderId) + "|*", new org.json.JSONObject()
                        .put("token", "token-del-equipo").put("appVersion", String.valueOf(info.versionCode))
                        .put("timestamp", System.currentTimeMillis()).toString())
                .commit();
        host.home();
        assertTrue(StubServer.dump("devices"), host.waitFor(() -> StubServer.dump("devices").contains("token-del-equipo"), 15_000));
        assertTrue(StubServer.dump("devices").replace(" ", "").contains("\"userId\":11"));
        assertTrue(host.waitFor(() -> StubServer.firestore("users/11").contains("token-del-equipo"), 15_000));
        assertTrue(host.waitFor(() -> StubServer.firestore("version/Profes-Android/" + info.versionCode + "/11").contains("token-del-equipo"), 15_000));
    }

    @Test
    public void aNewTokenIsRecordedForTheUser() {
        host.home();
        FCMMessagingService s = Robolectric.setupService(FCMMessagingService.class);
        s.onNewToken("token-nuevo");
        assertTrue(StubServer.firestore("users/11"), host.waitFor(() -> StubServer.firestore("users/11").contains("token-nuevo"), 15_000));
        String doc = StubServer.firestore("users/11").replace(" ", "");
        assertTrue(doc, doc.contains("lastLogin") && doc.contains("\"type\":\"profes\""));
    }

    // ------------------------------------------------------------------

    @Test
    public void sixTapsOnTheLogoOpenTheLogsNewestFirst() {
        HomeActivity home = host.home();
        View logo = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.daycarePicture);
        for (int k = 0; k < 6; k++) logo.performClick();
        LogsViewerActivity logs = host.waitForScreen(LogsViewerActivity.class, 5_000);
        assertNotNull(logs);
        host.advance(300);
        List<String> t = AppHost.visibleTexts(logs);
        assertTrue(t.toString(), t.stream().anyMatch(s -> s.contains("api.daycare.example/login")));
        // newest first: the login request comes after the rows of what Home asked later
        int login = -1, later = -1;
        for (int k = 0; k < t.size(); k++) {
            if (login < 0 && t.get(k).contains("api.daycare.example/login")) login = k;
            if (later < 0 && t.get(k).contains("get-badge")) later = k;
        }
        assertTrue(t.toString(), later >= 0 && later < login);
    }

    @Test
    public void theSyncUploadsTheLogs() {
        HomeActivity home = host.home();
        Attendance a = new Attendance();
        a.idUser = 11;
        a.idKid = "100";
        a.group = "1";
        a.assist = 1;
        a.status = Attendance.READY_FOR_SYNC;
        a.date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        new LocalDatabase(home).insert(a);
        home.findViewById(R.id.syncButton).performClick();
        SyncActivity sync = host.waitForScreen(SyncActivity.class, 5_000);
        assertNotNull(sync);
        sync.findViewById(R.id.sinc_button).performClick();
        assertTrue(host.waitFor(() -> StubServer.dump("logs").contains("api.daycare.example/login"), 20_000));
    }

    // ------------------------------------------------------------------

    @Test
    public void tutorialsFromTheDrawerPlayTheChosenVideo() {
        HomeActivity home = host.home();
        MenuItem item = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.tutorials);
        home.onNavigationItemSelected(item);
        TutorialsHomeActivity tutorials = host.waitForScreen(TutorialsHomeActivity.class, 5_000);
        assertNotNull(tutorials);
        tutorials.findViewById(R.id.reports_tuto).performClick();
        TutorialsDetailsActivity details = host.waitForScreen(TutorialsDetailsActivity.class, 5_000);
        assertNotNull(details);
        RecyclerView list = details.findViewById(R.id.recycler_tutos);
        host.advance(200);
        String url = TutorialsHelper.array_tutos.get(0).getUrl_video();
        tapRow(list, 0);
        VideoDataView video = host.waitForScreen(VideoDataView.class, 5_000);
        assertNotNull(video);
        assertEquals(url, shadowOf((VideoView) video.findViewById(R.id.tutorial_video)).getVideoURIString());
    }

    // ------------------------------------------------------------------ helpers

    /** FCM hands the service a data message {x: json}; returns the notification posted, or null. */
    private Notification push(String x) {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        int before = shadowOf(nm).getAllNotifications().size();
        FCMMessagingService s = Robolectric.setupService(FCMMessagingService.class);
        s.onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com").addData("x", x).build());
        host.waitFor(() -> shadowOf(nm).getAllNotifications().size() > before, 5_000);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.size() > before ? all.get(all.size() - 1) : null;
    }

    /** The user taps the notification: its intent starts the screen. */
    private Activity tap(Notification n, Class<? extends Activity> expected) {
        try {
            n.contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        Activity a = host.waitForScreen(expected, 10_000);
        assertNotNull(a);
        return a;
    }

    private static String message(String subject) {
        return "{\"type\":\"message\",\"subject\":\"" + subject + "\",\"summary\":\"<p>Hoy salimos a las 12</p>\",\"created_at\":\""
                + day(0) + " 09:00:00\",\"ref\":\"m1\",\"voice\":\"null\",\"audit\":1,"
                + "\"sender\":{\"id\":10,\"name\":\"Laura\",\"lastname\":\"Ruiz\",\"charge\":\"Directora\",\"photo\":\"fotos/staff/10.png\"},"
                + "\"receiver\":{\"id\":11,\"name\":\"Ana\",\"lastname\":\"Torres\",\"charge\":\"Maestra\"}}";
    }

    private static String day(int plus) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + plus * 86_400_000L));
    }

    private void tapRow(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("row " + position + " laid out", row);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.advance(200);
    }
}
