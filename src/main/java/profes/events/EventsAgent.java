/*
 * Loads the logged-in user's appointments from an HTTP API, sorts them into dated sections in the
 * shared `days` list, and handles per-event work: attendance counts, attendee ids, posting an
 * attendance response, marking an event as seen, and opening a prefilled calendar editor. Each
 * network method starts its own thread and builds a fresh OkHttp client with 15-second timeouts.
 * It signs the request with the bearer token of the user read from the local database in the
 * constructor, and logs the request and response through `logger`. Results reach the caller
 * through `DefaultCallback.onFinishProcess`, invoked on that background thread, not on the
 * caller's thread. `days` is replaced by `loadEvents` and edited in place by `updateEvent`, and
 * both synchronize on the list itself.
 */
package profes.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import pencil.logger.Logger;

import profes.database.LocalDatabase;
import profes.messages.helpers.ContactsAgent;
import profes.model.Event;
import profes.model.EventDay;
import profes.model.LoggedUser;
import profes.tools.ColorWheel;
import profes.tools.KSONObject;
import profes.tools.NetConstants;
import profes.tools.SimpleDate;
import profes.tools.Utility;
import profes.util.DefaultCallback;

/**
 * Holds the user `me`, read once at construction. Its id, location and token therefore stay fixed
 * for every request this instance makes, even if the stored user changes later.
 */
public class EventsAgent
{
    private final static String     TAG = "EventsAgent";
    private LocalDatabase           db;
    private ColorWheel              mColorWheel;
    /**
     * Dated sections shown to the user, in the order past, today, this week, upcoming. Only
     * sections with at least one event appear. Each successful `loadEvents` clears and refills
     * this list while holding its lock.
     */
    public ArrayList<EventDay>      days = new ArrayList<>();
    public Logger                   logger;
    private LoggedUser              me;
    /**
     * The event most recently passed to `loadEventDetails`, `addToCalendar`,
     * `loadAttendanceDetails` or `markEventAsSeen`. Only `addToCalendar` reads it back.
     */
    private Event                   actualEvent;
    /**
     * The attendance counters `total`, `yes`, `no`, `perhaps` and `dontcare` are written only by a
     * successful `loadEventDetails`. After a failed call they keep the values from the previous
     * success, or 0 if no call has succeeded.
     */
    public int                      dontcare;
    public int                      no;
    public int                      perhaps;
    public int                      total;
    public int                      yes;

    /**
     * Reads the user once here, so `me` must be present in the local database before any request
     * method runs. Otherwise every request's `me.id`, `me.location` or `me.token` access fails.
     */
    public EventsAgent(Context context)
    {
        db = new LocalDatabase(context);
        me = db.getMe();
        logger = new Logger(context, me, 10);
        mColorWheel = new ColorWheel();
    }

    /**
     * `getDb` and `getDatabase` return the same `LocalDatabase` instance created in the
     * constructor.
     */
    public LocalDatabase getDb()
    {
        return this.db;
    }

    public LocalDatabase getDatabase()
    {
        return this.db;
    }

    /**
     * Finds the cached event with the same id by a linear scan over every section, and copies only
     * title, description, place, response, start and end into it. Type, creator, seen and colors
     * are left as they were. Only the first match is updated. Returns false when no section holds
     * that id, for example before any `loadEvents` has succeeded. The event is not moved to
     * another section even if its start changes.
     */
    public boolean updateEvent(Event event)
    {
        synchronized (this.days)
        {
            for (EventDay day : this.days)
            {
                for (Event e : day.events)
                {
                    if (e.id == event.id)
                    {
                        e.title = event.title;
                        e.description = event.description;
                        e.place = event.place;
                        e.response = event.response;
                        e.start = event.start;
                        e.end = event.end;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public void loadEvents (final DefaultCallback callback)
    {
        // Each call starts a new thread. Two overlapping calls both run, and whichever finishes
        // last decides the contents of `days`.
        new Thread (new Runnable ()
        {
            @Override
            public void run()
            {
                try
                {
                    OkHttpClient client = new OkHttpClient.Builder ()
                        .connectTimeout (15L, TimeUnit.SECONDS)
                        .readTimeout (15L, TimeUnit.SECONDS)
                        .build ();

                    // Values are concatenated into the query without URL encoding. This works here
                    // because the user id and location are appended as they are.
                    String params = "?user_id=" + me.id + "&location-id=" + me.location;
                    logger.logRequest ("https://api.agenda.example/appointments-per-user", params);
                    String url = "https://api.agenda.example/appointments-per-user" + params;
                    Log.i (TAG, "loadEvents() url: " + url);

                    long startTs = System.currentTimeMillis ();
                    Request request = new Request.Builder ()
                        .url (url)
                        .get ()
                        .addHeader ("content-type", "application/json")
                        .header ("Authorization", "Bearer " + me.token)
                        .build ();
                    // A blocking call on this background thread. The Firebase Performance wrapper
                    // times the call and otherwise runs it as `client.newCall(request).execute()`.
                    Response response = FirebasePerfOkHttpClient.execute (client.newCall (request));
                    // Reads the whole body as a string. The length passed to `logger.logResponse`
                    // is the character count of that string, not a byte count.
                    String responseBody = response.body ().string ();
                    logger.logResponse (url, response.code (), responseBody.length (), System.currentTimeMillis () - startTs);

                    if (response.isSuccessful ())
                    {
                        Log.i (TAG, "Response: " + responseBody);
                        KSONObject object = new KSONObject (responseBody);
                        // The response holds an array of arrays. The inner grouping is flattened
                        // into `events` below and then regrouped by date on this side, so the
                        // server's grouping is not kept. If this array is null, `days` is left
                        // untouched, yet the callback still reports success with the old list.
                        JSONArray appointments = object.getJSONArray ("appointments");
                        if (appointments != null)
                        {
                            // create an event for each item in array
                            ArrayList<EventDay> newDays = new ArrayList<>();
                            ArrayList<Event> events = new ArrayList<>();
                            for (int k=0; k<appointments.length(); k++)
                            {
                                JSONArray dayEvents = appointments.getJSONArray (k);
                                for (int t=0; t<dayEvents.length(); t++)
                                {
                                    JSONObject eo = dayEvents.getJSONObject (t);

                                    // Every key below is read with a throwing getter. One event
                                    // missing, say, "place" raises a JSONException that the catch
                                    // turns into a failed load, and `days` keeps its earlier
                                    // contents.
                                    Event event = new Event();
                                    SimpleDate start = new SimpleDate (eo.getString ("start"));
                                    SimpleDate end = new SimpleDate (eo.getString ("end"));
                                    event.start = start;
                                    event.end = end;
                                    event.id = eo.getLong ("id");
                                    event.title = eo.getString ("title");
                                    event.description = eo.getString ("description");
                                    event.place = eo.getString ("place");
                                    event.type = eo.getInt ("type");
                                    event.creator = eo.getInt ("creator");
                                    event.daycare = eo.getLong ("daycare");
                                    event.location = eo.getLong ("location");
                                    event.seen = eo.getInt ("seen");
                                    event.response = eo.getInt ("response");

                                    // add colors for icons to be like on the app
                                    int[] gcolors = mColorWheel.getGcolors ();
                                    event.gradient1 = gcolors[0];
                                    event.gradient2 = gcolors[1];

                                    events.add (event);
                                }
                            }

                            // split events into sections by date
                            SimpleDate limitDate = null;
                            // The four passes run in a fixed order, and each removes the events it
                            // claims from `events`, so an event lands in the first section whose
                            // limit it does not pass. Example on Wednesday at 10:00: pass 0 uses a
                            // limit 24 hours back (Tuesday at 10:00), so a Monday event goes to
                            // "Anteriores". A Thursday event fails passes 0 and 1 and is claimed
                            // by pass 2, whose limit `moveToNextDayOfTheWeek(SUNDAY)` moves ahead.
                            // Anything still left goes to "Próximos" in pass 3.
                            for (int t=0; t<4; t++)
                            {
                                EventDay day = new EventDay ();
                                switch (t)
                                {
                                    case 0:
                                        // 86400000 ms is 24 × 60 × 60 × 1000, exactly one day
                                        // before now.
                                        limitDate = new SimpleDate (System.currentTimeMillis () - 86400000L);
                                        day.name = "Anteriores";
                                        break;
                                    case 1:
                                        limitDate = new SimpleDate (System.currentTimeMillis ());
                                        day.name = "Hoy";
                                        break;
                                    case 2:
                                        limitDate = new SimpleDate (System.currentTimeMillis ());
                                        limitDate.moveToNextDayOfTheWeek (Calendar.SUNDAY);
                                        day.name = "Esta semana";
                                        break;
                                    case 3:
                                        limitDate = null;
                                        day.name = "Próximos";
                                        break;
                                }

                                if (limitDate != null)
                                {
                                    // `k` advances only when nothing is removed, because
                                    // `remove(k)` shifts the next event into index `k`. Without
                                    // this rule every event that follows a claimed one would be
                                    // skipped.
                                    for (int k=0; k<events.size ();)
                                    {
                                        Event event = events.get (k);
                                        if (event.start.isBeforeOrSameDateAs (limitDate))
                                        {
                                            day.events.add (event);
                                            events.remove (k);
                                        }
                                        else
                                        {
                                            k++;
                                        }
                                    }
                                }
                                else
                                {
                                    // get remaining events
                                    day.events.addAll (events);
                                }

                                // Empty sections are dropped, so `newDays` holds between zero and
                                // four sections, always in pass order.
                                if (day.events.size () > 0)
                                {
                                    newDays.add (day);
                                }
                            }

                            // Sections are built in the local `newDays` first and swapped in under
                            // the lock, so `updateEvent` never sees a half-built list.
                            synchronized (days)
                            {
                                days.clear();
                                days.addAll (newDays);
                            }
                        }

                        // Passes the shared `days` list itself, not a copy. A callback that reads
                        // it while another load is running should lock on it.
                        callback.onFinishProcess (true, days);
                    }
                    else
                    {
                        callback.onFinishProcess (false, null);
                    }
                }
                catch (Exception e)
                {
                    logger.log (e, "EventsAgent.loadEvents()");
                    Log.e (TAG, "ERROR!!!!");
                    e.printStackTrace ();
                    // Any failure ends here with false and null, including a timeout, an
                    // unparseable date or JSON, or a missing body. In every such case the earlier
                    // `days` is kept.
                    callback.onFinishProcess (false, null);
                }
            }
        }).start ();
    }

    public void loadEventDetails (final Event event, final DefaultCallback callback)
    {
        // `actualEvent` is set on the caller's thread before the request thread starts.
        actualEvent = event;
        new Thread (new Runnable ()
        {
            @Override
            public void run()
            {
                try
                {
                    OkHttpClient client = new OkHttpClient.Builder ()
                        .connectTimeout (15L, TimeUnit.SECONDS)
                        .readTimeout (15L, TimeUnit.SECONDS)
                        .build ();

                    // The event id goes into the path, while the location is sent as a query
                    // parameter.
                    String params = "/" + event.id + "?location-id=" + me.location;
                    logger.logRequest ("https://api.agenda.example/appointments", params);
                    String url = "https://api.agenda.example/appointments" + params;
                    Log.i (TAG, "loadEventDetails url:" + url);

                    long startTs = System.currentTimeMillis ();
                    Request request = new Request.Builder ()
                        .url (url)
                        .get ()
                        .addHeader ("content-type", "application/json")
                        .header ("Authorization", "Bearer " + me.token)
                        .build ();
                    Response response = FirebasePerfOkHttpClient.execute (client.newCall (request));
                    String responseBody = response.body ().string ();
                    logger.logResponse (url, response.code (), responseBody.length (), System.currentTimeMillis () - startTs);

                    if (response.isSuccessful ())
                    {
                        KSONObject ko = new KSONObject (responseBody);
                        Log.i (TAG, "Response: " + ko.toString ());
                        // The counts are stored in the public fields first, so they can also be
                        // read later without the callback's array.
                        total = ko.getInt ("total");
                        yes = ko.getInt ("yes");
                        no = ko.getInt ("no");
                        perhaps = ko.getInt ("perhaps");
                        dontcare = ko.getInt ("dontcare");

                        // The callback receives the counts in the fixed order total, yes, no,
                        // perhaps, dontcare. Callers must index the array by that order.
                        int[] data = new int[] {total, yes, no, perhaps, dontcare};

                        callback.onFinishProcess (true, data);
                    }
                    else
                    {
                        callback.onFinishProcess (false, null);
                    }
                }
                catch (Exception e)
                {
                    logger.log (e, "EventsAgent.loadEventDetails()");
                    Log.e (TAG, "ERROR!!!!");
                    e.printStackTrace ();
                    callback.onFinishProcess (false, null);
                }
            }
        }).start ();
    }

    /**
     * Runs on the caller's thread with no network call. The start and end `SimpleDate`s go through
     * `Calendar` only to get epoch milliseconds for the intent extras. Returns false without
     * starting anything when `Utility.canHandleIntent` reports no handler for the intent.
     */
    public boolean addToCalendar (Event event, Activity context)
    {
        actualEvent = event;

        Calendar startTime = Calendar.getInstance();
        startTime.setTime (actualEvent.start.getDate ());

        Calendar endTime = Calendar.getInstance();
        endTime.setTime (actualEvent.end.getDate ());

        // `ACTION_INSERT` on the Events content URI opens the calendar app's editor prefilled with
        // these extras. The event is saved only if the user confirms there, so a true result does
        // not mean an entry was created.
        Intent intent = new Intent(Intent.ACTION_INSERT)
            .setData (CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime.getTimeInMillis ())
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis ())
            .putExtra("title", actualEvent.title)
            .putExtra("description", actualEvent.description)
            .putExtra("eventLocation", actualEvent.place)
            .putExtra("availability", CalendarContract.Events.AVAILABILITY_BUSY);

        if (Utility.canHandleIntent (context, intent))
        {
            context.startActivity (intent);
            return true;
        }

        return false;
    }

    public void loadAttendanceDetails (final Event event, final String type, ContactsAgent agent, final DefaultCallback callback)
    {
        actualEvent = event;
        new Thread (new Runnable ()
        {
            @Override
            public void run()
            {
                try
                {
                    OkHttpClient client = new OkHttpClient.Builder ()
                        .connectTimeout (15L, TimeUnit.SECONDS)
                        .readTimeout (15L, TimeUnit.SECONDS)
                        .build ();

                    // `type` is inserted into the query unencoded, so it must already be a valid
                    // query value.
                    String params = "?type=" + type + "&eventId=" + event.id + "&location-id=" + me.location;
                    logger.logRequest ("https://api.agenda.example/event-assistance", params);
                    String url = "https://api.agenda.example/event-assistance" + params;
                    Log.i (TAG, "loadAttendanceDetails url: " + url);

                    long startTs = System.currentTimeMillis ();
                    Request request = new Request.Builder ()
                        .url (url)
                        .get ()
                        .addHeader ("content-type", "application/json")
                        .header ("Authorization", "Bearer " + me.token)
                        .build ();
                    Response response = FirebasePerfOkHttpClient.execute (client.newCall (request));
                    String responseBody = response.body ().string ();
                    logger.logResponse (url, response.code (), responseBody.length (), System.currentTimeMillis () - startTs);

                    if (response.isSuccessful ())
                    {
                        ArrayList<Integer> ids = new ArrayList<>();
                        KSONObject object = new KSONObject (responseBody);
                        Log.i (TAG, "response: " + responseBody);

                        JSONArray people = object.getJSONArray ("people");
                        // The response must contain a "people" array, or the JSONException fails
                        // the whole call. Entries with an id of 0 or less are skipped, so the
                        // resulting list may be empty even on success.
                        for (int k=0; k<people.length (); k++)
                        {
                            JSONObject p = people.getJSONObject (k);
                            int id = p.getInt ("id");
                            if (id > 0)
                            {
                                ids.add (id);
                            }
                        }

                        callback.onFinishProcess (true, ids);
                    }
                    else
                    {
                        callback.onFinishProcess (false, null);
                    }
                }
                catch (Exception e)
                {
                    logger.log (e, "EventsAgent.loadAttendanceDetails()");
                    Log.e (TAG, "ERROR!!!!");
                    e.printStackTrace ();
                    callback.onFinishProcess (false, null);
                }
            }
        }).start ();
    }

    public void confirmEvent (final Event event, final boolean willAttend, final DefaultCallback callback)
    {
        new Thread (new Runnable ()
        {
            @Override
            public void run()
            {
                // Attending maps to response code 3, and not attending maps to 1. No other code
                // can be sent from here.
                int responseType = willAttend ? 3 : 1;
                try
                {
                    OkHttpClient client = new OkHttpClient.Builder ()
                        .connectTimeout (15L, TimeUnit.SECONDS)
                        .readTimeout (15L, TimeUnit.SECONDS)
                        .build ();

                    Log.i (TAG, "confirmEvent() url: " + "https://api.agenda.example/appointment-response");
                    JSONObject params = new JSONObject ();
                    // The body identifies the appointment and the user and carries the chosen
                    // response code. It is posted as JSON using the media type from
                    // `NetConstants.JSON`.
                    params.put ("appointment_id", event.id);
                    params.put ("user_id", me.id);
                    params.put ("response_code", responseType);

                    logger.logRequest ("https://api.agenda.example/appointment-response", params.toString ());
                    RequestBody body = RequestBody.create (NetConstants.JSON, params.toString ());

                    long startTs = System.currentTimeMillis ();
                    Request request = new Request.Builder ()
                        .url ("https://api.agenda.example/appointment-response")
                        .post (body)
                        .header ("Authorization", "Bearer " + me.token)
                        .build ();
                    Response response = FirebasePerfOkHttpClient.execute (client.newCall (request));
                    String responseBody = response.body ().string ();
                    Log.i (TAG, "Response: " + responseBody);
                    Log.i (TAG, "Response code: " + response.code ());
                    logger.logResponse ("https://api.agenda.example/appointment-response", response.code (), responseBody.length (), System.currentTimeMillis () - startTs);

                    if (response.isSuccessful ())
                    {
                        // Only after the server accepts the response is the passed-in event's
                        // `response` changed. That object is mutated and returned as the callback
                        // result. The copy in `days` changes only if this is the same object or
                        // the caller passes it to `updateEvent`.
                        event.response = responseType;
                        callback.onFinishProcess (true, event);
                    }
                    else
                    {
                        callback.onFinishProcess (false, null);
                    }
                }
                catch (Exception e)
                {
                    logger.log (e, "EventsAgent.confirmEvent()");
                    e.printStackTrace ();
                    callback.onFinishProcess (false, null);
                }
            }
        }).start ();
    }

    /**
     * Fire-and-forget: there is no callback, and a failed request is only logged. `event.seen` is
     * never updated locally, even on success.
     */
    public void markEventAsSeen (final Event event)
    {
        Log.i (TAG, "markEventAsSeen()");
        actualEvent = event;
        new Thread (new Runnable ()
        {
            @Override
            public void run()
            {
                try
                {
                    OkHttpClient client = new OkHttpClient.Builder ()
                        .connectTimeout (15L, TimeUnit.SECONDS)
                        .readTimeout (15L, TimeUnit.SECONDS)
                        .build ();

                    JSONObject params = new JSONObject ();
                    params.put ("userId", me.id);
                    // The keys here are camelCase ("userId", "eventId"), unlike the snake_case
                    // keys that `confirmEvent` sends.
                    params.put ("eventId", event.id);
                    String data = params.toString ();

                    Log.i (TAG, "Params: " + data);

                    RequestBody body = RequestBody.create (NetConstants.JSON, data);
                    Log.i (TAG, "markEventAsSeen url: " + "https://api.agenda.example/maker-event-as-seen");
                    logger.logRequest ("https://api.agenda.example/maker-event-as-seen", data);

                    long startTs = System.currentTimeMillis ();
                    Request request = new Request.Builder ()
                        .url ("https://api.agenda.example/maker-event-as-seen")
                        .put (body)
                        .addHeader ("content-type", "application/json")
                        .header ("Authorization", "Bearer " + me.token)
                        .build ();
                    Response response = FirebasePerfOkHttpClient.execute (client.newCall (request));
                    String responseBody = response.body ().string ();
                    logger.logResponse ("https://api.agenda.example/maker-event-as-seen", response.code (), responseBody.length (), System.currentTimeMillis () - startTs);

                    if (response.isSuccessful ())
                    {
                        Log.i (TAG, "Response: " + responseBody);
                    }
                }
                catch (Exception e)
                {
                    logger.log (e, "EventsAgent.markEventAsSeen()");
                    Log.e (TAG, "ERROR!!!!");
                    e.printStackTrace ();
                }
            }
        }).start ();
    }
}
