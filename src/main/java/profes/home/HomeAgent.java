/*
 * Loads dashboard data for the logged user on background threads and hands the results to the
 * subscribed dashboards. loadDataIfNeeded allows one reload every 5 seconds. A reload first
 * refreshes the user's audit flag in the local database, then fetches the missing kids over HTTP
 * and completes each one from Firestore. reloadStaffData builds the group list from Firestore
 * staff documents, and the user's "audit" entry depends on the flag that checkAudit stores, so an
 * audit check run first decides whether that entry appears. Results are cached with loaded flags,
 * so a late subscriber can pull them through the check methods. loadbadge separately fetches three
 * counters into badge.
 */
package profes.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.pekiz.gsk.pekizprofes.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pencil.logger.Logger;
import pencil.logger.LogsViewerActivity;

import profes.database.LocalDatabase;
import profes.messages.helpers.ContactsAgent;
import profes.model.Event;
import profes.model.KGroup;
import profes.model.Kid;
import profes.model.LoggedUser;
import profes.model.User;
import profes.tools.KSONObject;
import profes.util.DefaultCallback;

public class HomeAgent {

    private static final String TAG = "HomeAgent";

    /**
     * Both intervals are 5000 ms, so the attendance clause in loadDataIfNeeded accepts exactly the
     * gaps the first clause already accepts.
     */
    private static final int MIN_UPDATE_TIME = 5000;  //5 segunditos
    private static final int MIN_REFRESH_ACTION = 5000;  //5 segundotes

    /**
     * Number of quick taps in a row that opens the logs viewer.
     */
    private static final int TOTAL_DEVELOPER_OPEN_TAPS = 6;

    /**
     * Callbacks run on whichever background thread produced the data, so implementations must move
     * to the main thread before touching views.
     */
    public interface UpdatableDashboard{
        void loadedEvents(ArrayList<Event> events);

        void loadedAttendance(ArrayList<Kid> missingKids, boolean everybodyHere);

        void loadedGroups(ArrayList<KGroup> groups);

        void finishLoader();
    }

    private Context context;
    private LocalDatabase db;
    private LoggedUser me;

    public Logger logger;

    /**
     * Volatile so that the list a worker thread swaps in is visible to threads reading it later;
     * each list is built completely before it is assigned.
     */
    private volatile ArrayList<Kid> missingKids;
    private ArrayList<Event> events;
    private volatile ArrayList<KGroup> groups;
    private boolean everybodyHere;

    private ContactsAgent contacts;

    /**
     * Subscribers are never removed; they are notified in subscription order, and one added twice
     * is notified twice.
     */
    private LinkedList<UpdatableDashboard> updatables;


    /**
     * The loaded flags start false, are set true once and never reset.
     */
    private boolean groupsLoaded;
    private boolean attendanceLoaded;
    private boolean eventsLoaded;
    private boolean hasSucceededPreload;
    /**
     * Entries look like "count/Message", "count/Event" and "count/File".
     */
    public ArrayList<String> badge ;

    public HomeAgent(Context context) {

        badge = new ArrayList<>();

        this.missingKids = new ArrayList<>();
        this.events = new ArrayList<>();
        this.groups = new ArrayList<>();
        this.context = context;
        this.db = new LocalDatabase(context);

        this.updatables = new LinkedList<>();

        // The logged user is read once; its id, location and token feed every request made here.
        this.me = db.getMe();
        this.logger = new Logger(context,me, 1);
        this.contacts = ContactsAgent.init(context);

    }

    /**
     * Runs on a new thread and calls the callback there, with true only for a successful HTTP
     * status whose body parses with all three keys; any exception reports false.
     */
    public void loadbadge(DefaultCallback callback) {

     new Thread(new Runnable() {
         @Override
         public void run() {
             Log.i(TAG, "preloading contacts...");

             try {
                 OkHttpClient client = new OkHttpClient();

                 // The values are concatenated into the query without URL encoding.
                 String params = "?userId=" + me.id+"&locationId="+ me.location;

                 logger.logRequest("https://api.daycare.example/get-badge", params);

                 String api = "https://api.daycare.example/get-badge" + params;

                 Log.i(TAG, "loadBadge() url: " + api);

                 Request.Builder req_builder = new Request.Builder().url(api).get();

                 req_builder.header("Authorization", "Bearer " + me.token);

                 long stamp = System.currentTimeMillis();

                 Response response = FirebasePerfOkHttpClient.execute(client.newCall(req_builder.build()));

                 // The body is read before the status is checked, so the response log records its
                 // length for failures too.
                 String json = response.body().string();

                 logger.logResponse(api, response.code(), json.length(), System.currentTimeMillis() - stamp);

                 if (response.isSuccessful()) {

                     JSONObject jsonResponse = new JSONObject(json);
                     hasSucceededPreload = readbadgeFrom(jsonResponse);
                     callback.onFinishProcess(hasSucceededPreload,null);

                 }else{
                     callback.onFinishProcess(false,null);
                 }
             } catch (Exception e) {
                 logger.log(e,"ContactsAgent.preloadContacts()");
                 e.printStackTrace();
                 callback.onFinishProcess(false,null);
             }
         }
     }).start();
}

    /**
     * For {"messages":"3","events":"0","files":"12"} the list becomes
     * ["3/Message","0/Event","12/File"]. Because the list is cleared first, a missing key thrown
     * partway leaves only the entries added before it.
     */
    private boolean readbadgeFrom(JSONObject jsonResponse) throws JSONException {

        boolean success = false;

        if(jsonResponse != null){

            badge.clear();
            badge.add(jsonResponse.getString("messages") + "/Message");
            badge.add(jsonResponse.getString("events") + "/Event");
            badge.add(jsonResponse.getString("files") + "/File");

            success = true;
        }
        return success;
    }

    public void subscribe(UpdatableDashboard oldie){
        updatables.add(oldie);
    }

    /**
     * Each check method gives a late subscriber the cached data, and does nothing until that data
     * has loaded once.
     */
    public void checkEventsUpdates(UpdatableDashboard oldie){
        if(eventsLoaded)
            oldie.loadedEvents(events);
    }

    public void checkAttendanceUpdates(UpdatableDashboard oldie){
        if(attendanceLoaded)
            oldie.loadedAttendance(missingKids,everybodyHere);
    }

    public void checkGroupsUpdates(UpdatableDashboard oldie){
        if(groupsLoaded)
            oldie.loadedGroups(groups);
    }


    /**
     * Starts at 0, so the first call to either loadDataIfNeeded method always reloads.
     */
    private long lastQuery;
    public boolean loadDataIfNeeded(){

        long now = System.currentTimeMillis();

        long threshold = (now - lastQuery);

        // With lastQuery 10000 and now 16000 the gap is 6000 > 5000, so a reload starts; at now
        // 14000 the gap is 4000 and the call returns false.
        if(threshold > MIN_UPDATE_TIME || (!attendanceLoaded && threshold > MIN_REFRESH_ACTION)){

            Log.i(TAG,"Time to update!!");
            lastQuery = now;

            // The stamp is taken before the work starts, so true means a reload was started, not
            // that it finished or succeeded.
            new Thread(()-> reloadDashboardData()).start();

            return true;
        }

        return false;
    }

    /**
     * Same throttle without the attendance clause, and it shares lastQuery, so a call to either
     * method delays the other.
     */
    public boolean loadDataIfNeeded2(){
        long now = System.currentTimeMillis();
        long threshold = (now - lastQuery);
        if(threshold > MIN_UPDATE_TIME){

            Log.i(TAG,"Time to update!!");
            lastQuery = now;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    reloadDashboardData();
                }
            }).start();

            return true;
        }

        return false;
    }

    /**
     * checkAudit runs on the caller's thread and finishes before attendance is fetched on yet
     * another thread.
     */
    private void reloadDashboardData(){

        checkAudit();

        new Thread(()-> loadAttendance()).start();
    }

    /**
     * The callback runs on loadStaff's worker thread. Success marks groups loaded and sends only
     * the groups update; failure sends finish so dashboards can stop their loaders.
     */
    public void reloadStaffData(){

        loadStaff((hasSucceeded, results) -> {

            if(hasSucceeded){

                groupsLoaded = true;

                notifyUpdates(UpdateType.groups);

            }else{
                notifyUpdates(UpdateType.finish);
            }
        });
    }

    /**
     * Expects {"audit":{"audit":1}}; any other integer clears the flag. Any failure leaves
     * me.hasAudit and the stored user untouched, and every error is swallowed.
     */
    private void checkAudit() {
        try {
            OkHttpClient.Builder b = new OkHttpClient.Builder();

            b.connectTimeout(15L, TimeUnit.SECONDS)
                    .readTimeout(15L, TimeUnit.SECONDS);

            OkHttpClient client = b.build();

            String api = "https://api.daycare.example/get-audit-setting?l=" + me.location;

            Request.Builder req_builder =
                    new Request.Builder()
                            .url(api)
                            .get()
                            .addHeader("content-type", "application/json")
                            .header("Authorization","Bearer "+me.token);

            Request request = req_builder.build();

            long stamp = System.currentTimeMillis();

            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

            String res = response.body().string();

            logger.logResponse(api, response.code(), res.length(), System.currentTimeMillis() - stamp);

            if (response.isSuccessful()) {
                try {

                    KSONObject resp = new KSONObject(res);

                    KSONObject hasAudit = resp.getJSONObject("audit");

                    // The stored user is updated too, so a HomeAgent built later reads the new
                    // flag from the database.
                    me.hasAudit = hasAudit.getInt("audit")==1;

                    db.updateMe(me);

                    Log.e("updated", db.getMe().hasAudit+"");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.i("HomeAgent", "Error at HomeAgent.loadAttendance()");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects "missingKids" as an array of objects with an integer "kid_id", plus a boolean
     * "everybody_here". A failed HTTP status or any exception drops the result without notifying
     * anyone.
     */
    private void loadAttendance() {
        try {
            OkHttpClient.Builder b = new OkHttpClient.Builder();

            b.connectTimeout(15L, TimeUnit.SECONDS)
                    .readTimeout(15L, TimeUnit.SECONDS);

            OkHttpClient client = b.build();

            String params = "?location-id=" + me.location;

            logger.logRequest("https://api.daycare.example/dash-attendance", params);

            Request.Builder req_builder =
                    new Request.Builder()
                            .url("https://api.daycare.example/dash-attendance" + params)
                            .get()
                            .addHeader("content-type", "application/json");

            req_builder.header("Authorization","Bearer "+me.token);

            String api = "https://api.daycare.example/dash-attendance" + params;

            Log.i("HomeAgent", api);

            Request request = req_builder.build();

            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

            String res;

            if (response.isSuccessful()) {

                res = response.body().string();

                Log.i("HomeAgent", res);

                try {

                    KSONObject resp = new KSONObject(res);

                    JSONArray arr = resp.getJSONArray("missingKids");

                    // The list is filled apart from the one dashboards may be reading on the main
                    // thread. If one fetch fails midway, the old list stays, nothing is notified,
                    // and attendanceLoaded and everybodyHere keep their old values.
                    ArrayList<Kid> missingKids = new ArrayList<>();

                    FirebaseFirestore firestore = FirebaseFirestore.getInstance();

                    // Each missing kid is completed with its Firestore document
                    for(int i=0;i< arr.length();i++){
                        JSONObject kidObj = arr.getJSONObject(i);
                        String kidId = String.valueOf(kidObj.getInt("kid_id"));


                        // Tasks.await blocks, which is why this runs on a worker thread; the
                        // lookups run one after another, so the time grows with the number of
                        // missing kids.
                        DocumentSnapshot kidDoc = Tasks.await(firestore.collection("Kids").document(kidId).get());

                        // Only the first group id is kept; the adapter uses it to choose the
                        // border colour.
                        ArrayList<String> groups = (ArrayList<String>) kidDoc.get("group");

                        Kid kid = new Kid();
                        kid.id = kidDoc.getId();
                        kid.cc = kidDoc.getString("cc");
                        kid.name = kidDoc.getString("name");
                        kid.lastname = kidDoc.getString("lastname");
                        kid.photo = kidDoc.getString("photo");
                        if (groups != null && !groups.isEmpty()) {
                            kid.group = groups.get(0);
                        }

                        missingKids.add(kid);
                    }
                    this.missingKids = missingKids;

                    // Read only after every lookup has succeeded, so the list and this flag change
                    // together.
                    everybodyHere = resp.getBoolean("everybody_here");

                    attendanceLoaded = true;
                    notifyUpdates(UpdateType.attendance);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Queries active staff whose "location" array contains the user's location as a string, sorted
     * by name and then by last name. The callback runs on the worker thread, with false after any
     * exception.
     */
    public void loadStaff(DefaultCallback defaultCallback) {

        new Thread(()->{

            try {

                FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                QuerySnapshot query = Tasks.await(firestore.collection("Staff")
                        .whereArrayContains("location", String.valueOf(me.location))
                        .whereEqualTo("active", true)
                        .orderBy("name")
                        .orderBy("lastname")
                        .get());

                // Filled apart from the list already handed to dashboards, which may be reading it
                // on the main thread, and put in its place once complete.
                ArrayList<KGroup> groups = new ArrayList<>();

                for (DocumentSnapshot group: query.getDocuments()) {

                    // The logged user gets the special "own messages" and, if allowed, "audit" entries
                    if(group.getId().equals(String.valueOf(me.id))){
                        KGroup g = new KGroup();
                        // Fixed negative ids, used as they stand for the user's own entry and the
                        // audit entry.
                        g.id = String.valueOf(-100);
                        g.name = "Mis mensajes";
                        g.director = new User(me);
                        groups.add(g);

                        if(me.hasAudit){
                            g = new KGroup();
                            g.id = String.valueOf(-200);
                            g.name = "Auditoría";
                            g.director = new User(me);
                            groups.add(g);
                        }
                        continue;
                    }

                    KGroup g = new KGroup();

                    // The first id in the staff document's "group" field is looked up in Groups; a
                    // missing field, an empty list or a colour that Color.parseColor rejects gives
                    // Color.BLUE, while "#FF0000" would give red.
                    ArrayList<String> locs = (ArrayList<String>) group.get("group");

                    if (locs != null && !locs.isEmpty()) {
                        DocumentSnapshot grupitoDoc = Tasks.await(firestore.collection("Groups").document(locs.get(0)).get());
                        try {
                            g.color = Color.parseColor(grupitoDoc.getString("colour"));
                        } catch (Exception e) {
                            g.color = Color.BLUE;
                        }
                    } else {
                        g.color = Color.BLUE;
                    }

                    g.id = group.getId();
                    g.name = group.getString("name") + " " + group.getString("lastname");

                    // A staff document whose id isn't an integer is skipped, and the rest still load.
                    try {
                        // A staff document whose id isn't an integer is dropped after its Groups
                        // lookup has already run.
                        g.director = new User(Integer.parseInt(group.getId()));
                    } catch (NumberFormatException nfe) {
                        continue;
                    }
                    g.director.name = group.getString("name");
                    g.director.lastname = group.getString("lastname");
                    g.director.charge = group.getString("charge");

                    groups.add(g);
                }
                // Assigned only once the loop completes, so an exception keeps the previous list.
                HomeAgent.this.groups = groups;

                // groupsLoaded is set by the callback in reloadStaffData, not here.
                defaultCallback.onFinishProcess(true,null);

            }
            catch (Exception e){
                e.printStackTrace();
                defaultCallback.onFinishProcess(false,null);
            }
        }).start();

    }

    private enum UpdateType{
        events,attendance,groups,finish;
    }

    /**
     * Reads the shared fields at call time and invokes each subscriber on the calling worker
     * thread.
     */
    private void notifyUpdates(UpdateType updateType){

        switch (updateType){

            case events:

                for(UpdatableDashboard dashie : updatables)
                    dashie.loadedEvents(events);

                break;

            case attendance:

                for(UpdatableDashboard dashie : updatables)
                    dashie.loadedAttendance(missingKids,everybodyHere);

                break;

            case groups:
                for(UpdatableDashboard dashie : updatables)
                    dashie.loadedGroups(groups);
                break;

            case finish:
                for(UpdatableDashboard dashie : updatables)
                    dashie.finishLoader();
                break;

        }

    }

    private long lastDevelopersClick = 0;
    private int developersClickCount = 0;

    // Quick consecutive taps open the logs viewer
    public void clickDevelopers(Activity act) {

        long now = System.currentTimeMillis();

        // A tap within 1500 ms of the previous one adds to the count, while a longer pause
        // restarts it at 1.
        if (now - lastDevelopersClick < 1500) {

            developersClickCount++;

        } else {
            developersClickCount = 1;
        }

        lastDevelopersClick = now;

        // With six quick taps the 3rd, 4th and 5th show 3, 2 and 1 taps remaining, and the 6th
        // opens the logs. A quick 7th tap reaches neither branch, so a pause has to reset the
        // count before the logs can open again.
        if (developersClickCount == TOTAL_DEVELOPER_OPEN_TAPS) {
            Log.i("HomeAgent", "Go to logs!");

            Intent logs_activity = new Intent(act, LogsViewerActivity.class);
            act.startActivity(logs_activity);

        } else if(developersClickCount > 2 && developersClickCount < TOTAL_DEVELOPER_OPEN_TAPS) {
            // The message is built from two string resources with the remaining count between
            // them.
            Toast.makeText(act, act.getString(R.string.estas_a) + (TOTAL_DEVELOPER_OPEN_TAPS - developersClickCount) + act.getString(R.string.taps_de_ver_los_logs), Toast.LENGTH_SHORT).show();
        }
    }
}
