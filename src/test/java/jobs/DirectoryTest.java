/*
 * Robolectric tests open the directory from the home screen, pick a kid from the group grid and
 * walk the kid's four tabs: parents, photos, reports and notes. They check the lists, the screens
 * each tab opens and what gets sent or saved. Each test starts from a fresh AppHost with seed
 * data, changes that data up front with StubServer.put or putDocument, and reads it back with
 * StubServer.dump. The helpers openDirectory, openKid and tab must run in that order, and tab
 * selects a fragment by its fixed pager position. The dates, field and expected helpers parse the
 * dumps with Gson to work out the headers a history tab must show.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.pekiz.gsk.pekizprofes.R;

import profes.directory.ContactDetailsActivity;
import profes.directory.DirectoryActivity;
import profes.directory.MemoriesActivity;
import profes.directory.NotesDetailsActivity;
import profes.directory.NotesFragment;
import profes.directory.OpenMemoryActivity;
import profes.directory.ParentsFragment;
import profes.directory.PhotosFragment;
import profes.directory.ReportDetailsActivity;
import profes.directory.ReportsFragment;
import profes.messages.compose.ComposeActivity;
import profes.tools.Constants;
import profes.util.BigImageDialog;
import profes.util.ContentTextView;
import profes.util.RecordAudioDialog;

import testsupport.AppHost;
import testsupport.StubServer;

/**
 * The directory tile lists the kids of the teacher's group; a kid's file has the tabs parents (call,
 * message), photos (albums, photos, viewer, download), reports (months, a day's report) and notes (months, notes,
 * photo, voice). Maestra (user 11, group Maternal A, location 1 licensed); kid Sofía (100), parents 20 and 21.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
    /**
     * Rebuilt from seed data before each test and closed after it.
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
    public void directoryListsTheGroupsKidsAndTheParentsTabCallsAndMessages() {
        DirectoryActivity dir = openDirectory();
        List<String> texts = AppHost.visibleTexts(dir);
        assertTrue(texts.toString(), texts.contains("Sofía") && texts.contains("Mateo"));
        assertFalse("other group", texts.contains("Valentina"));

        ContactDetailsActivity kid = openKid(dir, "Sofía");
        // The details header shows the kid's full name, while the grid cell was matched on the
        // first name alone.
        assertEquals("Sofía García López", text(kid, R.id.contact_name));
        View parents = tab(kid, ParentsFragment.class);
        // Both parents' names must appear before the number is checked, so the tab has finished
        // loading.
        assertTrue(host.waitFor(() -> texts(parents).contains("Lucía López") && texts(parents).contains("Pedro García"), 15_000));
        assertTrue(texts(parents).toString(), texts(parents).contains("5552003000"));

        // call: the dialer opens with the number
        rowWithText(list(parents), "Lucía López").findViewById(R.id.callButton).performClick();
        // The dial intent goes out through host.external, and its data is the tel: URI of the
        // number listed for that parent.
        assertTrue(host.waitFor(() -> !host.external.isEmpty(), 5_000));
        Intent dial = host.external.get(0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5552003000", dial.getDataString());

        // message: compose opens with the parent as the recipient; sending goes to that parent only
        rowWithText(list(parents), "Lucía López").findViewById(R.id.messageButton).performClick();
        ComposeActivity compose = host.waitForScreen(ComposeActivity.class, 5_000);
        assertNotNull(compose);
        // The recipients view must hold that parent as its one and only object.
        assertEquals(List.of("Lucía López"), ((ContentTextView) compose.findViewById(R.id.recipients)).getObjects());
        ((EditText) compose.findViewById(R.id.subjectEditText)).setText("Cambio de ropa");
        ((EditText) compose.findViewById(R.id.messageEditText)).setText("Por favor traigan un cambio de ropa.");
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.enviar_menu));
        // The wait ends once the subject reaches the Messages/v1/dataBeta document.
        assertTrue(host.waitFor(() -> StubServer.firestore("Messages/v1/dataBeta").contains("Cambio de ropa"), 15_000));
        String sent = StubServer.firestore("Messages/v1/dataBeta").replace(" ", "");
        // idToSend holds only id 20, so the message is addressed to that parent and not to the
        // kid's other parent.
        assertTrue(sent, sent.contains("\"idToSend\":[\"20\"]"));
    }

    // ------------------------------------------------------------------

    @Test
    public void photosTabShowsAlbumsThePhotosOfOneAndTheViewerSwipesAndDownloads() {
        // a second photo of Sofía in the month of memory 700, an hour earlier
        String date700 = field(StubServer.dump("memories"), 700, "date");
        // The first 11 characters keep the date and the space of yyyy-MM-dd HH:mm:ss, so the added
        // memory lands on the same day at 09:15:00.
        String earlier = date700.substring(0, 11) + "09:15:00";
        // Memory 710 is tagged with kid 100 and location 1 and reuses the image URL of memory 700.
        StubServer.put("memories", "{\"id\":710,\"type\":\"P\",\"taker\":11,\"daycare\":1,\"location\":1,\"kids\":[100],"
                + "\"date\":\"" + earlier + "\",\"caption\":\"Jugando con bloques\",\"orientation\":\"L\","
                + "\"photos\":[{\"photo\":\"https://media.daycare.example/memories/700.png\",\"thumbnail\":\"https://media.daycare.example/memories/700.png\"}]}");
        // Characters 5 and 6 hold the month, for example 12 for December, which then indexes
        // Constants.MONTHS as a 1-based number.
        int month = Integer.parseInt(date700.substring(5, 7));

        ContactDetailsActivity kid = openKid(openDirectory(), "Sofía");
        View photos = tab(kid, PhotosFragment.class);
        String monthName = Constants.MONTHS[month];
        assertTrue(host.waitFor(() -> texts(photos).contains(monthName), 15_000));
        assertTrue(texts(photos).toString(), texts(photos).contains(date700.substring(0, 4)));
        View album = rowWithText(list(photos), monthName);
        // The album row shows 2, the number of photos now in that month: memory 700 and the added
        // 710.
        assertTrue(texts(album).contains("2"));

        album.performClick();
        MemoriesActivity memories = host.waitForScreen(MemoriesActivity.class, 5_000);
        assertNotNull(memories);
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(memories).contains("Jugando con bloques"), 15_000));
        assertTrue(AppHost.visibleTexts(memories).contains("Pintando con los dedos"));
        // a photo of the location's own kids offers its options (download)
        assertEquals(View.VISIBLE, rowWithText(list(memories.findViewById(R.id.recycler_view)), "Pintando con los dedos").findViewById(R.id.moreOptions).getVisibility());

        // the newest first; a tap on the photo opens the viewer there
        rowWithText(list(memories.findViewById(R.id.recycler_view)), "Pintando con los dedos").findViewById(R.id.photo).performClick();
        OpenMemoryActivity viewer = host.waitForScreen(OpenMemoryActivity.class, 5_000);
        assertNotNull(viewer);
        assertEquals("Pintando con los dedos", text(viewer, R.id.description));
        ViewPager pager = viewer.findViewById(R.id.pager);
        // The pager holds both photos of the album, with the tapped one first; moving to index 1
        // must show the other photo's caption.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1); // swipe
        host.advance(300);
        assertEquals("Jugando con bloques", text(viewer, R.id.description));

        // download: the photo is saved and handed to the media scanner
        viewer.findViewById(R.id.donwload).performClick();
        // The expected file is named after memory 710, the photo on screen after the swipe, and
        // sits under the Downloads folder of external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/Fotos Pencil/memory_710.jpg");
        // The save_photo toast marks the end of the write; after it the file must be non-empty and
        // its path must have been handed to the media scanner.
        assertTrue(host.waitFor(() -> ShadowToast.showedToast(viewer.getString(R.string.save_photo)), 15_000));
        assertTrue(saved.length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.toString()));

        // close: back on the album
        viewer.findViewById(R.id.close).performClick();
        host.advance(300);
        assertTrue(host.top() instanceof MemoriesActivity);
    }

    // ------------------------------------------------------------------

    @Test
    public void reportsTabShowsTheMonthsAndADaysReportWithItsValues() {
        // The test expects the seed to hold a report for kid 100 on yesterday's date.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        ContactDetailsActivity kid = openKid(openDirectory(), "Sofía");
        View reports = tab(kid, ReportsFragment.class);
        // Calendar.MONTH is 0-based while Constants.MONTHS is indexed from 1, hence the + 1:
        // January reads MONTHS[1].
        String monthName = Constants.MONTHS[day.get(Calendar.MONTH) + 1];
        assertTrue(host.waitFor(() -> texts(reports).contains(monthName), 15_000));
        assertTrue(texts(reports).contains("" + day.get(Calendar.YEAR)));

        View monthRow = rowWithText(list(reports), monthName);
        // Each month row holds its own recycler of day cells; the cell is found by its day number
        // and opened through its halo view.
        View dayCell = rowWithText(monthRow.findViewById(R.id.recycler_view), "" + day.get(Calendar.DAY_OF_MONTH));
        dayCell.findViewById(R.id.halo).performClick();
        ReportDetailsActivity details = host.waitForScreen(ReportDetailsActivity.class, 5_000);
        assertNotNull(details);
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(details).contains("Reporte diario"), 15_000));
        RecyclerView report = details.findViewById(R.id.recycler_view);
        // Scrolling to the last item lays out the final row with the family comments, which the
        // RecyclerView would not create off screen; the list is then scrolled back so the first
        // rows can be checked.
        report.scrollToPosition(report.getAdapter().getItemCount() - 1);
        host.advance(200);
        assertTrue(AppHost.visibleTexts(details).toString(), String.valueOf(AppHost.visibleTexts(details)).contains("Comentarios para la familia: Hoy pintó con los dedos"));
        report.scrollToPosition(0);
        host.advance(200);
        List<String> shown = AppHost.visibleTexts(details);
        assertTrue(shown.toString(), shown.contains("Comida") && shown.contains("Comió todo")
                && shown.contains("Siesta") && shown.contains("Durmió") && shown.contains("Estado de ánimo"));
        // the day is seen now for this teacher
        assertTrue(StubServer.dump("reportSeen").contains("11|100|"));
    }

    // ------------------------------------------------------------------

    @Test
    public void notesTabShowsTheMonthsAndTheNotesWithPhotoAndVoice() {
        // a note sent with photo and voice, as the server keeps it, the day of note 800
        String voice = "https://media.daycare.example/notes/900_voz.m4a";
        // Note 900 uses note 800's date for date, created_at and updated_at, so it falls in the
        // same month.
        String date800 = field(StubServer.dump("notes"), 800, "date");
        StubServer.put("notes", "{\"id\":900,\"kid\":\"100\",\"professor\":11,\"description\":\"Mira su dibujo\","
                + "\"photo\":\"https://media.daycare.example/memories/700.png\",\"voice\":\"" + voice + "\","
                + "\"date\":\"" + date800 + "\",\"created_at\":\"" + date800 + "\",\"updated_at\":\"" + date800 + "\"}");
        // Registers the voice URL with a duration of 4000 ms, so the shadow player accepts it as a
        // data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The create listener stores the shadow of each new player; the one-element array lets the
        // lambda write to it, and the last player created is the one checked.
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);

        ContactDetailsActivity kid = openKid(openDirectory(), "Sofía");
        View notes = tab(kid, NotesFragment.class);
        // The notes tab names its months with the locale's month names, unlike Constants.MONTHS in
        // the other tabs.
        String monthName = monthName(Integer.parseInt(date800.substring(5, 7)));
        assertTrue(host.waitFor(() -> texts(notes).contains(monthName), 15_000));
        assertTrue(texts(notes).contains(date800.substring(0, 4)));

        rowWithText(list(notes), monthName).performClick();
        NotesDetailsActivity details = host.waitForScreen(NotesDetailsActivity.class, 5_000);
        assertNotNull(details);
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(details).contains("Mira su dibujo"), 15_000));
        assertTrue(AppHost.visibleTexts(details).contains("Sofía comió muy bien y durmió su siesta completa."));

        View row = rowWithText(list(details.findViewById(R.id.recycler_view)), "Mira su dibujo");
        row.findViewById(R.id.image_add).performClick();
        host.advance(300);
        // The photo opens as a BigImageDialog fragment, so it is looked for in the fragment
        // manager and not among the shown dialogs.
        assertTrue(details.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BigImageDialog));

        row.findViewById(R.id.grabar_audio).performClick();
        host.advance(300);
        // The voice button opens a RecordAudioDialog, and its play button must start a player on
        // the note's voice URL.
        assertTrue(ShadowDialog.getLatestDialog() instanceof RecordAudioDialog);
        RecordAudioDialog dialog = (RecordAudioDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.play_audio).performClick();
        host.advance(300);
        assertNotNull(player[0]);
        assertEquals(DataSource.toDataSource(voice), player[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void searchNarrowsTheGridByName_noMatchShowsTheEmptyText() {
        DirectoryActivity dir = openDirectory();
        ((EditText) dir.findViewById(R.id.searchBox)).setText("mat");
        host.advance(200);
        List<String> texts = AppHost.visibleTexts(dir);
        assertTrue(texts.toString(), texts.contains("Mateo") && !texts.contains("Sofía"));
        ((EditText) dir.findViewById(R.id.searchBox)).setText("zz");
        host.advance(200);
        assertEquals(View.VISIBLE, dir.findViewById(R.id.directory_empty).getVisibility());
        assertFalse(AppHost.visibleTexts(dir).contains("Mateo"));
    }

    @Test
    public void parentsTabListsOnlyActiveParentsAndOffersTheCallOnlyWithANumber() {
        // Parent 22 becomes inactive, and parent 21's cellphone is replaced by the text sin.
        StubServer.putDocument("Parents/22", "{\"active\":false}", true);
        StubServer.putDocument("Parents/21", "{\"cellphone\":\"sin\"}", true);
        DirectoryActivity dir = openDirectory();
        ContactDetailsActivity sofia = openKid(dir, "Sofía");
        View parents = tab(sofia, ParentsFragment.class);
        assertTrue(host.waitFor(() -> texts(parents).contains("Pedro García"), 15_000));
        View pedro = rowWithText(list(parents), "Pedro García");
        // Parent 21's row shows no_tiene_celular, and its call button is INVISIBLE rather than
        // GONE, so the button keeps its space in the row.
        assertTrue(texts(pedro).contains(sofia.getString(R.string.no_tiene_celular)));
        assertEquals(View.INVISIBLE, pedro.findViewById(R.id.callButton).getVisibility());
        sofia.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(host.waitFor(() -> host.top() == dir, 5_000));

        // Mateo's only parent is no longer active: nobody is listed
        ContactDetailsActivity mateo = openKid(dir, "Mateo");
        View none = tab(mateo, ParentsFragment.class);
        // There is nothing to wait for, so the clock moves on 2 s and the tab must show no text at
        // all.
        host.advance(2000);
        assertTrue(texts(none).toString(), texts(none).isEmpty());
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void historyTabsGroupByYearNewestFirst() {
        // One report result, one note and one memory are added for kid 100, all dated in November
        // of a fixed year, so each tab must also list that year.
        StubServer.put("reportResults", "{\"id\":9001,\"report\":1,\"subreport\":1,\"optionn\":1,\"kid\":\"100\",\"value\":\"true\",\"date\":\"2025-11-20\",\"professor_id\":11}");
        StubServer.put("notes", "{\"id\":9002,\"kid\":\"100\",\"professor\":11,\"description\":\"Nota antigua\",\"photo\":\"\",\"voice\":\"\","
                + "\"date\":\"2025-11-20 10:00:00\",\"created_at\":\"2025-11-20 10:00:00\",\"updated_at\":\"2025-11-20 10:00:00\"}");
        StubServer.put("memories", "{\"id\":9003,\"type\":\"P\",\"taker\":11,\"daycare\":1,\"location\":1,\"kids\":[100],"
                + "\"date\":\"2025-11-20 10:00:00\",\"caption\":\"Foto antigua\",\"orientation\":\"L\","
                + "\"photos\":[{\"photo\":\"https://media.daycare.example/memories/700.png\",\"thumbnail\":\"https://media.daycare.example/memories/700.png\"}]}");
        // The expected headers are derived from every dumped row of kid 100, seed rows and added
        // rows alike, after the puts.
        List<String> reportDates = new ArrayList<>(), noteDates = new ArrayList<>(), memoryDates = new ArrayList<>();
        for (String d : dates(StubServer.dump("reportResults"), "100")) reportDates.add(d);
        for (String d : dates(StubServer.dump("notes"), "100")) noteDates.add(d);
        for (String d : dates(StubServer.dump("memories"), "100")) memoryDates.add(d);

        ContactDetailsActivity kid = openKid(openDirectory(), "Sofía");
        View reports = tab(kid, ReportsFragment.class);
        assertTrue(host.waitFor(() -> texts(reports).contains("2025"), 15_000));
        // Texts of one or two digits, such as day numbers and counts, are dropped; what remains
        // must match the years and month names exactly and in order.
        assertEquals(expected(reportDates, true), texts(reports).stream().filter(t -> !t.matches("\\d{1,2}")).collect(java.util.stream.Collectors.toList()));

        View notes = tab(kid, NotesFragment.class);
        assertTrue(host.waitFor(() -> texts(notes).contains("2025"), 15_000));
        // The notes tab is compared whole, using locale month names.
        assertEquals(expected(noteDates, false), texts(notes));

        View photos = tab(kid, PhotosFragment.class);
        assertTrue(host.waitFor(() -> texts(photos).contains("2025"), 15_000));
        assertEquals(expected(memoryDates, true), texts(photos).stream().filter(t -> !t.matches("\\d{1,2}")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void aKidWithNothingYetShowsTheEmptyStateOfEachTab() {
        // Kid 105 joins group 1 at location 1 with an empty parents list, and each of its tabs
        // must then show its own empty text.
        StubServer.put("kids", "{\"id\":105,\"cc\":\"PP-0105\",\"name\":\"Lucas\",\"lastname\":\"Nuevo\",\"photo\":\"\",\"groups\":[1],"
                + "\"location\":1,\"parents\":[],\"reports\":[{\"report\":1,\"afternoon\":0}],\"afternoon\":0,\"active\":true}");
        DirectoryActivity dir = openDirectory();
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(dir).contains("Lucas"), 5_000));
        ContactDetailsActivity kid = openKid(dir, "Lucas");
        View photos = tab(kid, PhotosFragment.class);
        assertTrue(host.waitFor(() -> texts(photos).contains(kid.getString(R.string.no_more_photos)), 15_000));
        View reports = tab(kid, ReportsFragment.class);
        assertTrue(host.waitFor(() -> texts(reports).contains(kid.getString(R.string.no_historic_reports)), 15_000));
        View notes = tab(kid, NotesFragment.class);
        assertTrue(host.waitFor(() -> texts(notes).contains(kid.getString(R.string.no_historic_notes)), 15_000));
    }

    @Test
    public void withoutNetworkPhotosSayNoConnectionAndNotesAndReportsShowTheConnectionBox() {
        DirectoryActivity dir = openDirectory();
        // Both the platform's connectivity (no active network) and StubServer are turned off
        // before the kid is opened.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) dir.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        StubServer.stop();
        try {
            ContactDetailsActivity kid = openKid(dir, "Sofía");
            View photos = tab(kid, PhotosFragment.class);
            // The photos tab is checked without waiting: as soon as the tab is selected, its
            // connection box must be VISIBLE and its list GONE.
            assertEquals(View.VISIBLE, photos.findViewById(R.id.noconectionrl).getVisibility());
            assertEquals(View.GONE, photos.findViewById(R.id.recycler_view).getVisibility());
            View notes = tab(kid, NotesFragment.class);
            assertTrue(host.waitFor(() -> texts(notes).contains(kid.getString(R.string.no_connection)), 20_000));
            View reports = tab(kid, ReportsFragment.class);
            assertTrue(host.waitFor(() -> texts(reports).contains(kid.getString(R.string.no_connection)), 20_000));
        } finally {
            StubServer.start();
        }
    }

    // ------------------------------------------------------------------ helpers

    private DirectoryActivity openDirectory() {
        host.home().findViewById(R.id.button_directory).performClick();
        DirectoryActivity dir = host.waitForScreen(DirectoryActivity.class, 10_000);
        assertNotNull(dir);
        // The first-seeded kid's name serves as the sign that the grid has loaded.
        assertTrue("kids listed", host.waitFor(() -> AppHost.visibleTexts(dir).contains("Sofía"), 15_000));
        return dir;
    }

    private ContactDetailsActivity openKid(DirectoryActivity dir, String name) {
        ViewGroup grid = dir.findViewById(R.id.grid_directory);
        // Every grid cell is scanned, and the last cell that shows the name wins; the test fails
        // when none does.
        View cell = null;
        for (int k = 0; k < grid.getChildCount(); k++)
            if (texts(grid.getChildAt(k)).contains(name)) cell = grid.getChildAt(k);
        assertNotNull("no cell shows " + name, cell);
        cell.performClick();
        ContactDetailsActivity kid = host.waitForScreen(ContactDetailsActivity.class, 10_000);
        assertNotNull(kid);
        return kid;
    }

    /** Selects the kid's tab that holds the fragment, as a tap on it does, and returns the fragment's view. */
    private View tab(ContactDetailsActivity kid, Class<? extends Fragment> c) {
        int[] index = {-1};
        // Waits until a fragment of the class exists and has a view, because a ViewPager creates
        // fragments only for pages near the selected one.
        assertTrue(host.waitFor(() -> {
            List<Fragment> all = ((FragmentActivity) kid).getSupportFragmentManager().getFragments();
            for (Fragment f : all) if (c.isInstance(f) && f.getView() != null) return true;
            return false;
        }, 5_000));
        ViewPager pager = kid.findViewById(R.id.contact_pager);
        Fragment found = null;
        for (Fragment f : kid.getSupportFragmentManager().getFragments()) if (c.isInstance(f)) found = f;
        // Tab positions are fixed: parents 0, photos 1, reports 2, and any other class (notes) 3.
        int pos = c == ParentsFragment.class ? 0 : c == PhotosFragment.class ? 1 : c == ReportsFragment.class ? 2 : 3;
        ((TabLayout) kid.findViewById(R.id.contact_tabs)).getTabAt(pos).select();
        host.advance(200);
        // Selecting the tab moves the pager, and this assertion checks that the pager followed it.
        assertEquals(pos, pager.getCurrentItem());
        // When more than one fragment of the class exists, the view of the last one listed is
        // returned.
        return found.getView();
    }

    private static View list(View root) {
        // A RecyclerView counts as its own list; for any other root, its recycler_view child is
        // returned, which may be null.
        if (root instanceof RecyclerView) return root;
        return root.findViewById(R.id.recycler_view);
    }

    private static String monthName(int month) {
        // month is 1-based: 3 reads getMonths()[2], the default locale's third month, and only the
        // first letter is upper-cased.
        String m = new DateFormatSymbols().getMonths()[month - 1];
        return m.substring(0, 1).toUpperCase() + m.substring(1);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The row of the list (a direct child of the RecyclerView) that shows the text. */
    private static View rowWithText(View list, String text) {
        // The cast is to ViewGroup, so any container works, but only direct children count as
        // rows; the failure message lists every text under the list.
        ViewGroup rv = (ViewGroup) list;
        for (int k = 0; k < rv.getChildCount(); k++) {
            View row = rv.getChildAt(k);
            if (texts(row).contains(text)) return row;
        }
        throw new AssertionError("no row shows " + text + " in " + texts(list));
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A null view, such as list returns when a root has no recycler_view, gives an empty list
        // instead of an exception.
        if (v == null || v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) out.add(((TextView) v).getText().toString().trim());
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) out.addAll(texts(((ViewGroup) v).getChildAt(k)));
        return out;
    }

    /** The dates (yyyy-MM-dd...) of the kid's rows in a dumped table (kid as "kid" or in "kids"). */
    private static List<String> dates(String dump, String kid) {
        com.google.gson.JsonElement all = com.google.gson.JsonParser.parseString(dump);
        // A dump is either a bare array or an object whose first entry holds the array, whatever
        // its key.
        com.google.gson.JsonArray a = all.isJsonArray() ? all.getAsJsonArray() : all.getAsJsonObject().entrySet().iterator().next().getValue().getAsJsonArray();
        List<String> out = new ArrayList<>();
        for (com.google.gson.JsonElement e : a) {
            com.google.gson.JsonObject o = e.getAsJsonObject();
            // A row names the kid either as a kid string or inside a kids array; the array's JSON
            // text is matched on word boundaries, so [100] and [100,105] match 100 but [1000] does
            // not.
            boolean mine = o.has("kid") ? kid.equals(o.get("kid").getAsString()) : o.get("kids").toString().matches(".*\\b" + kid + "\\b.*");
            if (mine) out.add(o.get("date").getAsString());
        }
        return out;
    }

    /** Year, then its months, newest first; month names as the screen writes them (Constants or the locale's). */
    private static List<String> expected(List<String> dates, boolean constants) {
        // Years and the months within each year are sorted newest first and kept once each. For
        // example, rows in months 11 and 3 of one year and month 11 of an earlier year give that
        // year, month 11, month 3, then the earlier year and its month 11.
        java.util.TreeMap<Integer, java.util.TreeSet<Integer>> years = new java.util.TreeMap<>(java.util.Collections.reverseOrder());
        for (String d : dates)
            years.computeIfAbsent(Integer.parseInt(d.substring(0, 4)), y -> new java.util.TreeSet<>(java.util.Collections.reverseOrder()))
                    .add(Integer.parseInt(d.substring(5, 7)));
        List<String> out = new ArrayList<>();
        years.forEach((y, months) -> {
            out.add("" + y);
            // When constants is true the names come from Constants.MONTHS, as in reports and
            // photos; when it is false they are the locale names used by notes.
            for (int m : months) out.add(constants ? Constants.MONTHS[m] : monthName(m));
        });
        return out;
    }

    /** A field of the row with the id in a dumped table. */
    private static String field(String dump, int id, String name) {
        com.google.gson.JsonElement all = com.google.gson.JsonParser.parseString(dump);
        com.google.gson.JsonArray a = all.isJsonArray() ? all.getAsJsonArray() : all.getAsJsonObject().entrySet().iterator().next().getValue().getAsJsonArray();
        // The field is returned as a string from the first row whose id matches.
        for (com.google.gson.JsonElement e : a)
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject().get(name).getAsString();
        // A missing row fails the test rather than returning null.
        throw new AssertionError("no row " + id);
    }
}
