/*
 * Fetches one kid's notes from the notes server on a background thread and keeps the results in
 * public lists that callers read once the callback runs. Both load methods go through request,
 * which builds the query, sends it with OkHttp (timed through Firebase Performance and logged) and
 * turns the JSON array into Note objects. calendarOf then places each note in a year and month.
 * loadNotesDates derives the distinct years and year-month pairs, and loadNotes keeps only the
 * notes of the asked month. A list is replaced whole only on success, and loading is raised before
 * each thread starts and lowered just before its callback.
 */
package profes.notes;

import android.content.Context;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import pencil.logger.Logger;

import profes.database.LocalDatabase;
import profes.model.LoggedUser;
import profes.model.Note;
import profes.model.NoteDate;
import profes.tools.SimpleDate;
import profes.util.DefaultCallback;

/**
 * The notes history of one kid, from the server that the notes are synced to
 * (GET https://core.daycare.example/notes?kid={id}[&year=&month=], answering
 * {"notes":[{id, kid, professor, description, photo, voice, date, created_at, updated_at}]}).
 * loadNotesDates fills the years and months that have notes (newest first); loadNotes fills the
 * notes of one month (oldest first). Callbacks run on a worker thread.
 */
public class NotesAgent {

    private static final String TAG = "NotesAgent";
    private static final String NOTES_URL = "https://core.daycare.example/notes";

    private final String kidId;
    private final LoggedUser me;
    private final Logger logger;
    /**
     * Written by worker threads and read through isLoading from any thread; volatile makes each
     * write visible without locking.
     */
    private volatile boolean loading;

    /**
     * These lists are public and replaced by new lists on success, so a caller holding an older
     * reference keeps the older data.
     */
    public List<Integer> noteYears = new ArrayList<>();
    public List<NoteDate> noteDates = new ArrayList<>();
    public List<Note> notes = new ArrayList<>();

    public NotesAgent(Context context, String kidId) {
        this.kidId = kidId;
        // Read once at construction: the user's location and token go into every request this
        // agent makes.
        this.me = new LocalDatabase(context).getMe();
        this.logger = new Logger(context, me, 8);
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * On failure the lists keep what an earlier load left.
     */
    public void loadNotesDates(final DefaultCallback callback) {
        // Set before the thread starts, so isLoading already reports true when this method
        // returns.
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    // A null noteDate asks for the whole history, with no year or month
                    // parameters.
                    List<Note> all = request(null);
                    if (all != null) {
                        List<Integer> years = new ArrayList<>();
                        List<NoteDate> dates = new ArrayList<>();
                        for (Note note : all) {
                            Calendar cal = calendarOf(note);
                            if (cal == null)
                                continue;
                            int year = cal.get(Calendar.YEAR);
                            // Calendar.MONTH counts from 0, so a note dated in March gives 2 and
                            // is stored as month 3.
                            int month = cal.get(Calendar.MONTH) + 1;
                            // Duplicates are skipped by linear scans, so two notes of the same
                            // year add that year once and two notes of the same month add one
                            // NoteDate.
                            if (!years.contains(year))
                                years.add(year);
                            if (!contains(dates, year, month))
                                dates.add(new NoteDate(year, month));
                        }
                        // Both lists end newest first, by the reverse of their natural order.
                        Collections.sort(years, Collections.reverseOrder());
                        Collections.sort(dates, Collections.reverseOrder());
                        // The lists are assigned only after both are built, so an exception
                        // partway through leaves the earlier lists as they were.
                        noteYears = years;
                        noteDates = dates;
                        success = true;
                    }
                } catch (Exception e) {
                    logger.log(e, "NotesAgent.loadNotesDates()");
                    e.printStackTrace();
                }
                // Cleared before the callback, so the callback already sees isLoading as false. On
                // failure the callback gets the earlier noteDates.
                loading = false;
                callback.onFinishProcess(success, noteDates);
            }
        }).start();
    }

    public void loadNotes(final NoteDate noteDate, final DefaultCallback callback) {
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    // The server is asked for one month, but each note's own date is still checked
                    // against that month before the note is kept.
                    List<Note> all = request(noteDate);
                    if (all != null) {
                        List<Note> ofMonth = new ArrayList<>();
                        for (Note note : all) {
                            Calendar cal = calendarOf(note);
                            if (cal != null && cal.get(Calendar.YEAR) == noteDate.year
                                    && cal.get(Calendar.MONTH) + 1 == noteDate.month)
                                ofMonth.add(note);
                        }
                        // Sorted by Note's natural order.
                        Collections.sort(ofMonth);
                        notes = ofMonth;
                        success = true;
                    }
                } catch (Exception e) {
                    logger.log(e, "NotesAgent.loadNotes()");
                    e.printStackTrace();
                }
                loading = false;
                callback.onFinishProcess(success, notes);
            }
        }).start();
    }

    /**
     * The kid's notes, of one month when noteDate is given; null when the server could not answer.
     */
    private List<Note> request(NoteDate noteDate) throws Exception {
        // The builder encodes each query parameter. Year and month are added only for a month
        // request.
        HttpUrl.Builder url = HttpUrl.get(NOTES_URL).newBuilder()
                .addQueryParameter("kid", kidId)
                .addQueryParameter("location-id", String.valueOf(me.location));
        if (noteDate != null) {
            url.addQueryParameter("year", String.valueOf(noteDate.year));
            url.addQueryParameter("month", String.valueOf(noteDate.month));
        }
        String api = url.build().toString();
        logger.logRequest(api, "");

        Request request = new Request.Builder().url(api).get()
                .header("Authorization", "Bearer " + me.token)
                .build();
        long stamp = System.currentTimeMillis();
        Response response = FirebasePerfOkHttpClient.execute(new OkHttpClient().newCall(request));
        // The body is read in full before the status check, so the logged length covers error
        // answers too.
        String output = response.body().string();
        logger.logResponse(api, response.code(), output.length(), System.currentTimeMillis() - stamp);
        // A non-2xx status returns null, which the load methods treat as failure and leave their
        // lists untouched.
        if (!response.isSuccessful()) {
            Log.e(TAG, "notes answered " + response.code());
            return null;
        }

        // A body without a "notes" array throws JSONException, which reaches the catch block in
        // the load method.
        JSONArray array = new JSONObject(output).getJSONArray("notes");
        List<Note> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject n = array.getJSONObject(i);
            Note note = new Note();
            // optLong gives 0 for a missing or non-numeric field.
            note.id = n.optLong("id");
            note.kid = n.optLong("kid");
            note.professor = n.optLong("professor");
            note.description = text(n, "description");
            note.photo = text(n, "photo");
            note.voice = text(n, "voice");
            // Missing, null, empty or unparsable date text becomes null rather than an error.
            note.date = date(text(n, "date"));
            note.created_at = date(text(n, "created_at"));
            note.updated_at = date(text(n, "updated_at"));
            // The list shows and orders notes by creation time.
            if (note.created_at == null || note.created_at.getDate() == null)
                note.created_at = note.date;
            // Each side fills in from the other. With created_at unusable, it takes date's value;
            // with date unusable, date takes created_at's. Every note that passes the next check
            // therefore also has a usable date, so calendarOf finds a month for it.
            if (note.date == null || note.date.getDate() == null)
                note.date = note.created_at;
            // Notes where neither date is usable are dropped without any log.
            if (note.created_at != null && note.created_at.getDate() != null)
                result.add(note);
        }
        return result;
    }

    /**
     * Null means no usable date, and both loads skip such a note. The calendar uses the device's
     * default time zone.
     */
    private static Calendar calendarOf(Note note) {
        if (note.date == null)
            return null;
        Date date = note.date.getDate();
        if (date == null)
            return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    private static boolean contains(List<NoteDate> dates, int year, int month) {
        for (NoteDate d : dates)
            if (d.year == year && d.month == month)
                return true;
        return false;
    }

    /**
     * A SimpleDate constructor that throws for the given text yields null.
     */
    private static SimpleDate date(String value) {
        if (value == null || value.isEmpty())
            return null;
        try {
            return new SimpleDate(value);
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(JSONObject o, String key) {
        // has and isNull are checked first because optString would turn a JSON null into the text
        // "null".
        return !o.has(key) || o.isNull(key) ? null : o.optString(key);
    }
}
