/*
 * Collects per-recipient read statistics for a message, event or document from the school API,
 * then groups the recipients by the kids they are linked to and by those kids' groups, read from
 * Firestore. Each load fills the shared readers list with ParentReader entries. buildGroups then
 * rebuilds groups and groupsMap from those readers on a background thread. getMessageStats (when a
 * local database exists) and loadDocumentStatistics pass their callback to buildGroups, so it
 * fires once groups is ready. The synchronous message and event loaders call back as soon as
 * readers is filled. The count methods classify whatever readers currently holds.
 */
package profes.statistics;

import android.graphics.Color;
import android.util.Log;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pencil.logger.Logger;

import profes.database.LocalDatabase;
import profes.messages.helpers.ContactsAgent;
import profes.model.Document;
import profes.model.Event;
import profes.model.KGroup;
import profes.model.KGroupWithKids;
import profes.model.Kid;
import profes.model.KidWithParents;
import profes.model.LoggedUser;
import profes.model.Message;
import profes.model.ParentContact;
import profes.model.ParentReader;
import profes.tools.KSONObject;
import profes.tools.NetConstants;
import profes.util.DefaultCallback;

public class StatisticsAgent {

    private static final String TAG = "StatisticsAgent";

    public Logger logger;
    /**
     * One entry per recipient of the last loaded item, replaced by each load and read by the
     * counters and by buildGroups; null until the first load starts.
     */
    public ArrayList<ParentReader> readers;
    /**
     * Result of buildGroups: one entry per group holding the kids whose parents are among readers,
     * plus a synthetic "Staff" group; reassigned on the background thread.
     */
    public ArrayList<KGroupWithKids> groups;
    /**
     * Index of groups by group id, so that while buildGroups runs each group id maps to a single
     * KGroupWithKids instance.
     */
    private HashMap<String, KGroupWithKids> groupsMap;

    public StatisticsAgent(Logger l) {
        logger = l;
    }

    /**
     * Asynchronous variant: posts seensObj to the graph endpoint and turns the "info" array of the
     * reply into readers. The callback receives true and the readers list, either directly or
     * after buildGroups finishes; on network failure, a non-2xx status or unparsable JSON it is
     * never called.
     */
    public void getMessageStats(HashMap<String, Boolean> seensObj, String strToken, String location, ContactsAgent contactsAgent, DefaultCallback defaultCallback) {
        getGraph(seensObj, strToken, location, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failure is only printed; defaultCallback is not notified, so a caller waiting on
                // it gets nothing.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // Clears the previous result before failing, so the counters do not report the
                    // readers of an earlier load.
                    readers = new ArrayList<>();
                    response.close();
                    throw new IOException("Unexpected code " + response);
                } else {
                    JSONObject jsonObject;
                    JSONArray jsonArray;
                    try {
                        jsonObject = new JSONObject(response.body().string());
                        jsonArray = jsonObject.getJSONArray("info");
                        // Every response replaces the previous readers list, even an empty one.
                        readers = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                            int idUser = jsonObject1.getInt("id");

                            // Prefers the locally stored contact; only users unknown locally are
                            // built from the payload fields, with an empty email and marked
                            // active.
                            ParentContact parentContact = contactsAgent.getContact(idUser);
                            if (parentContact == null) {
                                parentContact = new ParentContact();
                                parentContact.user = idUser;
                                parentContact.name = jsonObject1.getString("name");
                                parentContact.lastname = jsonObject1.getString("lastname");
                                parentContact.photo = jsonObject1.getString("photo");
                                parentContact.email = "";
                                parentContact.isActive = 1;
                                parentContact.relation = jsonObject1.getString("relation");
                                parentContact.roleId = jsonObject1.getInt("role");
                            }
                            readers.add(new ParentReader(jsonObject1.getBoolean("seen"), parentContact));
                        }
                        // With a local database the callback is deferred to buildGroups, which
                        // calls it on its worker thread after the groups are built; otherwise
                        // groups is left as it was.
                        if (contactsAgent != null && contactsAgent.getDatabase() != null) {
                            buildGroups(contactsAgent.getDatabase(), defaultCallback);
                        } else {
                            defaultCallback.onFinishProcess(true, readers);
                        }
                    } catch (JSONException e) {
                        // One malformed entry aborts the whole response, and the callback is not
                        // invoked.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The request body has the shape {"users": {seensObj entries}, "location": location},
     * authenticated by the bearer token. Any exception while building the request is only printed,
     * and callback is then never invoked.
     */
    private void getGraph(HashMap<String, Boolean> seensObj, String strToken, String location, Callback callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("users", new JSONObject(seensObj));
            jsonObject.put("location", location);
            RequestBody body = RequestBody.create(NetConstants.JSON, jsonObject.toString());

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("https://api.classnotes.example/graph")
                    .method("POST", body)
                    .header("Authorization", "Bearer " + strToken)
                    .build();
            // enqueue runs the call asynchronously, so the callback methods run on an OkHttp
            // worker thread rather than on the caller's thread.
            FirebasePerfOkHttpClient.enqueue(client.newCall(request), callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Synchronous: blocks the calling thread on the network call, so it has to run off Android's
     * main thread. It reports true with readers on a 2xx reply; a non-2xx status or any exception
     * reports false with null.
     */
    public void loadMessageStatistics(final Message message, final ContactsAgent contactsAgent, final DefaultCallback defaultCallback) {

        readers = new ArrayList<>();
        try{
            OkHttpClient client = new OkHttpClient();
            // Values are appended unencoded; for viewer 7, arranger "abc" and location 3 the query
            // becomes ?viewer_id=7&message_arranger=abc&location-id=3.
            String params = "?viewer_id=" + contactsAgent.getMe().id;
            params += "&message_arranger=" + message.arranger;
            params += "&location-id=" + contactsAgent.getMe().location;

            logger.logRequest("https://api.classnotes.example/outbox-inner-multiple", params);
            final String URL = "https://api.classnotes.example/outbox-inner-multiple" + params;
            Log.i(TAG, "message statistics url: " + URL);

            Request request = new Request.Builder()
                    .url(URL)
                    .get()
                    .header("Authorization", "Bearer " + contactsAgent.getMe().token)
                    .build();

            // tic times the round trip including reading the body; the elapsed milliseconds go to
            // the logger.
            long tic = System.currentTimeMillis();
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            String strResponse = response.body().string();
            logger.logResponse(URL, response.code(), strResponse.length(), (System.currentTimeMillis() - tic));

            if(response.isSuccessful()) {
                JSONObject jsonObject = new JSONObject(strResponse);
                // readMessageStatistics starts buildGroups without a callback and returns at once,
                // so the callback below fires before the worker thread has filled groups.
                readMessageStatistics(jsonObject, contactsAgent);
                defaultCallback.onFinishProcess(true, readers);
            } else {
                Log.e(TAG, "Fail to load statistics");
                defaultCallback.onFinishProcess(false, null);
            }
        } catch (Exception e) {
            logger.log(e, "StatisticsAgent.loadMessageStatistics()");
            e.printStackTrace();
            defaultCallback.onFinishProcess(false, null);
        }
    }
    /**
     * Reads the "users" array into readers, one entry per user that parses; a bad entry is logged
     * and skipped while the rest continue. A missing array leaves readers empty but still triggers
     * buildGroups.
     */
    private void readMessageStatistics(JSONObject jsonObjectParam, final ContactsAgent contactsAgent) {
        JSONArray arrayRead = null;

        try {
            // The `users` is the list of users, it contains some attributes like `seen` that
            // already the server tell us who read this message
            contactsAgent.contacts = contactsAgent.getDatabase().getcontactstaff(); // Get the local contacts
            arrayRead = jsonObjectParam.getJSONArray("users");
        }catch (Exception e) {
            logger.log(e, "StatisticsAgent.readMessageStatistics() -> Could not get 'users' from JSON");
        }

        if(arrayRead != null) {
            Log.i(TAG, "Este mensaje fue enviado a " + arrayRead.length() + " usuarios");
            for(int i = 0; i < arrayRead.length(); i++) {
                try {
                    KSONObject jsonObjectCursor = new KSONObject(arrayRead.getJSONObject(i).toString());
                    int userId = jsonObjectCursor.getInt("id");
                    ParentContact parentContact = contactsAgent.getContact(userId); // Check if the user is in local contacts

                    // If the user is not in my list yet, try to get the data from the payload
                    if(parentContact == null) {

                        parentContact = new ParentContact();
                        parentContact.user = userId;
                        parentContact.name = jsonObjectCursor.getString("name");
                        parentContact.lastname = jsonObjectCursor.getString("lastname");
                        // Photo paths from the payload get the API base URL prefixed; contacts
                        // found locally keep their stored photo.
                        parentContact.photo = "https://api.classnotes.example/" + jsonObjectCursor.getString("photo");
                        parentContact.email = jsonObjectCursor.getString("email");
                        parentContact.isActive = jsonObjectCursor.getInt("active");
                        parentContact.relation = jsonObjectCursor.getString("charge");
                        parentContact.roleId = jsonObjectCursor.getInt("role");
                    }

                    // The server reports seen as an integer; only 1 counts as read, so any other
                    // value means unread.
                    readers.add(new ParentReader(jsonObjectCursor.getInt("seen") == 1, parentContact));

                } catch (Exception e) {
                    logger.log(e, "StatisticsAgent.readMessageStatistics() -> Fail to read user info");
                    e.printStackTrace();
                }
            }
        }

        buildGroups(contactsAgent.getDatabase(), null);
    }

    /**
     * Synchronous like loadMessageStatistics, reading the "persons" array of the appointment-users
     * endpoint for event.id. Unlike the message path, a single malformed person throws out of
     * readEventStatistics and the whole load reports false.
     */
    public void loadEventStatistics(Event event, final ContactsAgent contactsAgent, final DefaultCallback defaultCallback) {

        readers = new ArrayList<>();
        try{
            OkHttpClient client = new OkHttpClient();
            String params = "?event-id=" + event.id;
            params += "&location-id=" + contactsAgent.getMe().location;

            logger.logRequest("https://api.classnotes.example/appointment-users", params);
            final String URL = "https://api.classnotes.example/appointment-users" + params;
            Log.i(TAG, "events statistics url: " + URL);

            Request request = new Request.Builder()
                    .url(URL)
                    .get()
                    .header("Authorization", "Bearer " + contactsAgent.getMe().token)
                    .build();

            long tic = System.currentTimeMillis();
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            String strResponse = response.body().string();
            logger.logResponse(URL, response.code(), strResponse.length(), (System.currentTimeMillis() - tic));

            if(response.isSuccessful()) {
                Log.i(TAG, "statistics response: " + strResponse);
                JSONObject jsonObject = new JSONObject(strResponse);
                readEventStatistics(jsonObject, contactsAgent);
                // The family count is only logged here; the callback still receives the full
                // readers list.
                Log.i(TAG, "There are " + countFamilies() + " families for this event");
                defaultCallback.onFinishProcess(true, readers);
            } else {
                Log.e(TAG, "Fail to load statistics");
                defaultCallback.onFinishProcess(false, null);
            }
        } catch (Exception e) {
            logger.log(e, "StatisticsAgent.loadEventStatistics()");
            e.printStackTrace();
            defaultCallback.onFinishProcess(false, null);
        }
    }
    /**
     * Every reader is built from the payload alone, without consulting local contacts, so email,
     * relation and active are not set here.
     */
    private void readEventStatistics(JSONObject jsonObjectParam, ContactsAgent contactsAgent) throws Exception {

        JSONArray arrayRead = jsonObjectParam.getJSONArray("persons");
        for(int i = 0; i < arrayRead.length(); i++) {
            KSONObject jsonObjectCursor = new KSONObject(arrayRead.getJSONObject(i).toString());
            int userId = jsonObjectCursor.getInt("user_id");
            int seen = jsonObjectCursor.getInt("seen");
            ParentContact parentContact = new ParentContact();
            parentContact.user = userId;
            parentContact.name = jsonObjectCursor.getString("name");
            parentContact.lastname = jsonObjectCursor.getString("lastname");
            parentContact.roleId = jsonObjectCursor.getInt("role");
            parentContact.photo = jsonObjectCursor.getString("photo");
            ParentReader reader = new ParentReader(seen == 1, parentContact);
            readers.add(reader);
        }

        buildGroups(contactsAgent.getDatabase(), null);
    }

    /**
     * Runs in two phases. First, me is read and groups and groupsMap are reset on the calling
     * thread. Then a new thread fetches kids and groups from Firestore, assigns each reader to
     * groups, and calls defaultCallback (if non-null) from that thread. Any exception in the
     * thread, such as a bad colour string, is only printed, and the callback is then never called.
     */
    private void buildGroups(LocalDatabase localDatabase, DefaultCallback defaultCallback) {

        final LoggedUser me = localDatabase.getMe();
        // The reset happens before the thread starts, so until the thread ends other code may see
        // groups empty, partly filled or final.
        groups = new ArrayList<>();
        groupsMap = new HashMap<>();

        Thread thread = new Thread(() -> {
            try {
                FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                // Tasks.await blocks this worker thread until the Firestore query completes; only
                // active kids linked to the user's location are fetched.
                QuerySnapshot qsKids = com.google.android.gms.tasks.Tasks.await(firestore.collection("Kids")
                        .whereArrayContains("location", String.valueOf(me.location))
                        .whereEqualTo("active", true)
                        .get());
                QuerySnapshot qsGroups = null;

                // Roles 1, 2 and 11 see every active group at the location; any other role sees
                // only the groups listing its user id in "staff". Kid groups outside the fetched
                // set are dropped below.
                if(me.role == 1 || me.role == 2 || me.role == 11) {
                    qsGroups = com.google.android.gms.tasks.Tasks.await(firestore.collection("Groups")
                            .whereArrayContains("location", String.valueOf(me.location))
                            .whereEqualTo("active", true)
                            .get());

                } else {
                    qsGroups = com.google.android.gms.tasks.Tasks.await(firestore.collection("Groups")
                            .whereArrayContains("staff", String.valueOf(me.id))
                            .whereEqualTo("active", true)
                            .get());

                }

                ArrayList<Kid> kids = new ArrayList<>();

                for (DocumentSnapshot document : qsKids.getDocuments()) {
                    if (document.exists()) {
                        Kid kid = new Kid();
                        kid.id = document.getId();
                        // Parent ids are compared as strings, which is why each reader's numeric
                        // user id is converted with String.valueOf before matching.
                        kid.idParents = (ArrayList<String>) document.get("parent");
                        kid.idGroups = (ArrayList<String>) document.get("group");
                        kid.name = document.getString("name");
                        kid.lastname = document.getString("lastname");
                        kid.photo = document.getString("photo");
                        kids.add(kid);
                    }
                }

                ArrayList<KGroup> localGroups = new ArrayList<>();

                for (DocumentSnapshot document : qsGroups.getDocuments()) {
                    if (document.exists()) {
                        KGroup localGroup = new KGroup();
                        localGroup.id = document.getId();
                        localGroup.name = document.getString("name");
                        // Color.parseColor throws on a missing or malformed "colour" value, which
                        // aborts the whole build.
                        localGroup.color = Color.parseColor(document.getString("colour"));
                        localGroups.add(localGroup);
                    }
                }

                // Example: reader 12 with kid K1, whose parents hold "12" and whose groups are
                // ["g1","g2"], ends up as a parent of K1 under g1 only if only g1 was fetched. A
                // reader matching no kid goes to the Staff group.
                for (ParentReader reader : readers) {

                    String iUserParent = String.valueOf(reader.parent.user);
                    ArrayList<Kid> kidArrayList = new ArrayList<>();
                    for (Kid kid : kids) {
                        if (kid.idParents != null)
                            if (kid.idParents.contains(iUserParent)) {
                                kidArrayList.add(kid);
                            }
                    }

                    // Readers without kids are listed under a shared "Staff" group
                    if (kidArrayList.size() == 0) {
                        // Readers with no kid share the group with id "-1". Each gets its own
                        // placeholder Kid carrying only the reader's photo, so entries in this
                        // group never merge.
                        KGroupWithKids group = new KGroupWithKids(new KGroup("-1", "Staff"));
                        group.group.color = 0xffb2b1b8;

                        KGroupWithKids agentGroup = groupsMap.get(group.group.id);
                        if (agentGroup == null) {
                            agentGroup = group;
                            agentGroup.kids = new ArrayList<>();

                            groups.add(agentGroup);
                            groupsMap.put(agentGroup.group.id, agentGroup);
                        }
                        Kid kid = new Kid();
                        kid.photo = reader.parent.photo;
                        KidWithParents agentKid = new KidWithParents(kid);
                        agentKid.parents.add(reader);
                        agentGroup.kids.add(agentKid);

                    } else {

                        for (Kid kid : kidArrayList) {
                            if (kid.idGroups != null)
                                for (String iGroup : kid.idGroups) {
                                    // The first time an id is seen, its KGroupWithKids is created
                                    // from the matching fetched group; ids not among the fetched
                                    // groups are skipped.
                                    KGroupWithKids agentGroup = groupsMap.get(iGroup);
                                    if (agentGroup == null) {
                                        for (KGroup group : localGroups) {
                                            if (group.id.equals(iGroup)) {
                                                agentGroup = new KGroupWithKids(group);
                                                break;
                                            }
                                        }
                                    }

                                    if (agentGroup != null) {
                                        // The same group instance is added once per match, so
                                        // groups holds duplicates until the HashSet pass below.
                                        groups.add(agentGroup);
                                        groupsMap.put(iGroup, agentGroup);

                                        // A kid already placed in this group is reused, so several
                                        // readers of the same kid collect under one entry; a kid
                                        // in two groups gets a separate entry in each.
                                        KidWithParents agentKid = agentGroup.findKid(kid.id);
                                        if (agentKid == null) {
                                            agentKid = new KidWithParents(kid);
                                            agentGroup.kids.add(agentKid);
                                        }

                                        agentKid.parents.add(reader);
                                    }
                                }
                        }

                    }
                }

                // Removes duplicates at all three levels; going through HashSet also drops
                // insertion order, which StatisticsHelper.prepareForFilter restores by sorting.
                groups = new ArrayList<>(new HashSet<>(groups));
                for (KGroupWithKids agentGroup : groups) {
                    agentGroup.kids = new ArrayList<>(new HashSet<>(agentGroup.kids));
                    for (KidWithParents agentKid : agentGroup.kids) {
                        agentKid.parents = new ArrayList<>(new HashSet<>(agentKid.parents));
                    }
                }

                // Reached only after all groups are built, and called on this worker thread.
                if (defaultCallback != null) {
                    defaultCallback.onFinishProcess(true, readers);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        thread.start();
    }

    /**
     * Counts readers whose contact reports isStaff. While readers is still null the loop throws
     * inside the try, and the method logs and returns 0.
     */
    public int countStaff() {
        try {
            int count = 0;
            for (ParentReader reader : readers) {
                count += reader.parent != null && reader.parent.isStaff() ? 1 : 0;
            }
            return count;
        } catch (Exception e) {
            logger.log(e, "StatisticsAgent.countStaff()");
            e.printStackTrace();
            return 0;
        }
    }
    /**
     * Counts staff readers whose read state equals seen. With 3 staff (2 read) and 5
     * parents, true gives 2 and false gives 1.
     */
    public int countStaff(boolean seen) {
        try {
            int count = 0;
            for (ParentReader reader : readers) {
                count += (reader.parent != null && reader.parent.isStaff() && reader.hasRead == seen) ? 1 : 0;
            }
            return count;
        } catch (Exception e) {
            logger.log(e, "StatisticsAgent.countStaff(" + ((seen)?"true":"false") + ")");
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same counting as countStaff() but with isParent, including the return of 0 while readers is
     * null.
     */
    public int countFamilies() {
        try {
            int count = 0;
            for (ParentReader reader : readers) {
                count += reader.parent != null && reader.parent.isParent() ? 1 : 0;
            }
            return count;
        } catch (Exception e) {
            logger.log(e, "StatisticsAgent.countFamilies()");
            e.printStackTrace();
            return 0;
        }
    }
    /**
     * Same rule as countStaff(boolean). With 5 parents (4 read) and 3 staff, true gives 4 and
     * false gives 1.
     */
    public int countFamilies(boolean seen) {
        try {
            int count = 0;
            for (ParentReader reader : readers) {
                count += (reader.parent != null && reader.parent.isParent() && reader.hasRead == seen) ? 1 : 0;
            }
            return count;
        } catch (Exception e) {
            logger.log(e, "StatisticsAgent.countFamilies(" + ((seen)?"true":"false") + ")");
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Synchronous fetch for a document, with id and location as path segments; for example,
     * document 45 at location 3 gives /45/3. On success the callback goes to buildGroups and fires
     * from its worker thread once groups is built; failures report false with null right away.
     */
    public void loadDocumentStatistics(Document document, LoggedUser me, LocalDatabase database, DefaultCallback defaultCallback) {

        try{
            OkHttpClient client = new OkHttpClient();
            String params = "/" + document.id + "/" + me.location;

            logger.logRequest("https://api.classnotes.example/document-statistics", params);
            final String URL = "https://api.classnotes.example/document-statistics" + params;
            Log.i(TAG, "file statistics url: " + URL);

            Request request = new Request.Builder()
                    .url(URL)
                    .get()
                    .header("Authorization", "Bearer " + me.token)
                    .build();

            long tic = System.currentTimeMillis();
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            String strResponse = response.body().string();
            logger.logResponse(URL, response.code(), strResponse.length(), (System.currentTimeMillis() - tic));

            if(response.isSuccessful()) {
                Log.i(TAG, "Response: " + strResponse);
                JSONObject jsonObject = new JSONObject(strResponse);
                readDocumentStatistics(jsonObject, database, defaultCallback);
            } else {
                defaultCallback.onFinishProcess(false, null);
            }
        } catch (Exception e) {
            logger.log(e, "StatisticsAgent.loadDocumentStatistics()");
            e.printStackTrace();
            defaultCallback.onFinishProcess(false, null);
        }
    }
    private void readDocumentStatistics(JSONObject jsonObject, LocalDatabase database, DefaultCallback defaultCallback) throws Exception {

        // Unlike the message and event loaders, readers is replaced only after a successful reply,
        // so a failed document load keeps the previous readers.
        readers = new ArrayList<>();
        JSONArray arrayReaders = jsonObject.getJSONArray("statistics");
        for(int i = 0; i < arrayReaders.length(); i++) {
            JSONObject jsonObjectReader = arrayReaders.getJSONObject(i);
            int userId = jsonObjectReader.getInt("user_id");
            int seen = jsonObjectReader.getInt("seen");
            ParentContact parentContact = new ParentContact();
            parentContact.user = userId;
            parentContact.name = jsonObjectReader.getString("name");
            parentContact.lastname = jsonObjectReader.getString("lastname");
            parentContact.photo = jsonObjectReader.getString("photo");
            parentContact.roleId = jsonObjectReader.getInt("role");
            ParentReader reader = new ParentReader(seen == 1, parentContact);
            readers.add(reader);
        }

        buildGroups(database, defaultCallback);
    }

    /**
     * Writes each reader's toString to the log, one line per reader.
     */
    private void printReaders() {
        Log.i(TAG, "--- Lectores ---");
        for(ParentReader reader : readers) {
            Log.i(TAG, reader.toString());
        }
    }

}
