/*
 * Keeps one shared cache of the logged-in user's contacts and message groups, filled by background
 * HTTP calls and a local database. A static init builds the instance from a Context, which reads
 * the logged user from LocalDatabase, and release clears it and drops it. Each load method starts
 * its own thread and sends a GET request carrying the user's bearer token. It parses the JSON
 * reply into shared fields such as contacts, groups, mUrl, mexternal and countKids. It then
 * reports the outcome through DefaultCallback.onFinishProcess on that worker thread. Contact
 * parsing runs under the instance lock and writes each new contact to both the database and the
 * in-memory map.
 */
package profes.messages.helpers;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pencil.logger.Logger;

import profes.database.LocalDatabase;
import profes.model.KGroup;
import profes.model.Kid;
import profes.model.LoggedUser;
import profes.model.ParentContact;
import profes.model.User;
import profes.tools.KSONArray;
import profes.tools.KSONObject;
import profes.util.DefaultCallback;

public class ContactsAgent {
    /**
     * Negative ids given to the two synthetic groups that loadGroups places before the groups
     * returned by the server.
     */
    public static final int MY_MESSAGES = -100;
    public static final int AUDIT_MESSAGES = -200;
    /**
     * Window in milliseconds during which preloadContacts reuses an earlier successful result
     * instead of calling the server again.
     */
    private static final long MIN_UPDATE_TIME = 30000; // 30 segundos
    private static final String TAG = "ContactsAgent";
    /**
     * Created lazily by init and set back to null by release.
     */
    public static ContactsAgent INSTANCE;
    /**
     * Id of the single user fetched by preloadContact; callers set it before calling that method,
     * and it starts at 0.
     */
    public int userid = 0;
    /**
     * Keyed by user id. readContactsFrom replaces the whole map with the staff contacts read from
     * the database before it adds new ones.
     */
    public HashMap<Integer, ParentContact> contacts; // id, Padre
    public LoggedUser me;
    /**
     * Set by loadModal and loadModalAutoEnrollment from the server reply; it stays empty until one
     * of them succeeds.
     */
    public String mUrl = "";
    public String mexternal = "";
    public String countKids = "";
    /**
     * Set from the parse result of preloadContacts or preloadContact. Together with lastPreload it
     * decides whether preloadContacts can skip the request.
     */
    public boolean hasSucceededPreload;
    /**
     * Ids already returned by addMe during the current readContactsFrom pass; it is replaced with
     * a new list at the start of each pass.
     */
    ArrayList<String> repeat = new ArrayList<>();
    private long lastPreload = 0;
    /**
     * volatile because loadGroups swaps in a fully built list from a worker thread; readers see
     * either the old list or the new one.
     */
    private volatile ArrayList<KGroup> groups;
    private LocalDatabase db;
    private Logger logger;

    //constructor para el contact agent.
    public ContactsAgent (Context context){
        // The database must exist first, because the logged user is read from it and the logger is
        // built with that user.
        db = new LocalDatabase(context);
        me = db.getMe();
        logger = new Logger(context, me, 5);
        contacts = new HashMap<>();
        groups = new ArrayList<>();
    }

    //Se devuelde el contact agent.
    public static ContactsAgent init(Context context) {
        // When an instance already exists, the Context passed in is ignored and the existing
        // instance is returned.
        if (INSTANCE == null)
            INSTANCE = new ContactsAgent(context);
        return INSTANCE;
    }

        //libera las variables de la clase.
    public static void release(){
        // Errors from removeAll are swallowed so that INSTANCE is still set to null.
        try {
            if (INSTANCE != null) {
                try {
                    INSTANCE.removeAll();
                    System.gc();
                } catch (Exception e) { }
                INSTANCE = null;
                System.gc();
            }
        } catch (Exception e) { }
    }

    /**
     * Resetting lastPreload and the success flag makes the next preloadContacts call go to the
     * server even inside the 30-second window.
     */
    public synchronized void removeAll(){
        contacts.clear();
        groups.clear();
        lastPreload = 0;
        hasSucceededPreload = false;
    }

    // obtiene la información del modal para la autoenrollment
    public void loadModalAutoEnrollment(final DefaultCallback callback){
        // Follows the same request flow as loadModal, but uses another host, adds an origin path
        // segment, reads urlReturn and countKids, and sets mexternal to the literal "auto".
        Log.i(TAG, "loadModal AutoEnrollment(" + me.id + ")");
        Thread thread = new Thread(() -> {
            try {
                // Connect and read timeouts are 15 seconds each; a timeout throws and ends in
                // callback(false) through the catch block.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();

                String baseurl ="https://helper.school.example/app-modal-view-url/";

                String origin = "url_origin_prueba";
                // The path is the base, then the user id, then a slash, then the origin text.
                String url = baseurl + me.id + "/" + origin;
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("Authorization", "Bearer " + me.token)
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .addHeader("Cache-Control", "no-cache")
                        .addHeader("Postman-Token", "e268446c-e247-4a2a-98a4-c99c9cd2f167")
                        .build();

                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                // The body is read before the status check, so it is consumed in every branch.
                String res = response.body().string();
                if (response.isSuccessful()) {
                    // A reply of exactly "[]" means there is nothing to show. Any other body must
                    // be a JSON object holding urlReturn and countKids, or the parse throws and
                    // the catch reports false.
                    if(!res.equals("[]")) {
                        JSONObject JSON = new JSONObject(res);
                        mUrl = JSON.get("urlReturn").toString();
                        countKids = JSON.get("countKids").toString();
                        mexternal = "auto";
                        // The callback runs on this worker thread, not on the UI thread, so
                        // receivers must switch threads before they touch views.
                        callback.onFinishProcess(true, null);
                    }else{
                        callback.onFinishProcess(false, null);
                    }
                }else{
                    callback.onFinishProcess(false, null);
                }
            } catch (Exception e) {
                Log.e(TAG, "ERROR!!!!");
                e.printStackTrace();
                callback.onFinishProcess(false, null);
            }
        }); //thread

        thread.start();
    }

    // OBTIENE LA INFORMACION DEL MODAL
    public void loadModal(final DefaultCallback callback){
        Log.i(TAG, "loadModal(" + me.id + ")");
        Thread thread = new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
                String baseurl ="https://app.school.example/app-modal-view-url/";
                // For this variant the path is simply the base followed by the logged user's id.
                String url = baseurl + me.id;
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("Authorization", "Bearer " + me.token)
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .addHeader("Cache-Control", "no-cache")
                        .addHeader("Postman-Token", "e268446c-e247-4a2a-98a4-c99c9cd2f167")
                        .build();
                Response response = FirebasePerfOkHttpClient.execute( client.newCall(request));
                String res = response.body().string();
                if (response.isSuccessful()) {
                    if(!res.equals("[]")) {
                        JSONObject JSON = new JSONObject(res);
                        // A missing url or external key throws JSONException, which the catch
                        // turns into callback(false).
                        mUrl = JSON.get("url").toString();
                        mexternal = JSON.get("external").toString();
                        callback.onFinishProcess(true, null);
                    }else{
                        callback.onFinishProcess(false, null);
                    }
                }else{
                    callback.onFinishProcess(false, null);
                }
            } catch (Exception e) {
                Log.e(TAG, "ERROR!!!!");
                e.printStackTrace();
                callback.onFinishProcess(false, null);
            }
        }); //thread

        thread.start();
    }

    //regresa la base de datos local.
    public LocalDatabase getDatabase() {
        return db;
    }

    //obtiene quien eres tu
    public LoggedUser getMe() {
        return me;
    }

    //obtienes los grupos
    public ArrayList<KGroup> getGroups() {
        return groups;
    }

    public void forcePreloadContacts(final DefaultCallback callback){
        // Clearing the flag makes the 30-second reuse check in preloadContacts fail, so a request
        // is always sent.
        hasSucceededPreload = false;
        preloadContacts(callback);
    }

    //carga los contactos por una url con el daycare y location de el usuaro
    public void preloadContacts(final DefaultCallback callback) {

        Thread thread = new Thread(() -> {
            //si la última carga exitosa es reciente, no se vuelve a cargar
            if(hasSucceededPreload && (System.currentTimeMillis() - lastPreload) <= MIN_UPDATE_TIME) {
                callback.onFinishProcess(hasSucceededPreload, null);
            } else {
                // The timestamp is taken before the request, so the 30-second window counts from
                // the start of the last attempt, not from its end.
                lastPreload = System.currentTimeMillis();
                Log.i(TAG, "preloading contacts...");
                try {
                    OkHttpClient client = new OkHttpClient();
                    String baseurl = "https://app.school.example/";
                    // Daycare and location come from the logged user, and the role list in the
                    // query is fixed.
                    String url = baseurl + "users/all/" + me.daycare + "/" + me.location + "?roles=1,2,3,4,7,10,11";
                    Log.i(TAG, "preload contacts url: " + url);
                    long time = System.currentTimeMillis();
                    // Request and response are logged together with the elapsed time measured from
                    // time.
                    logger.logRequest(url, "");
                    Response response = FirebasePerfOkHttpClient.execute( client.newCall(new Request.Builder()
                            .url(url)
                            .get()
                            .header("Authorization", "Bearer " + me.token)
                            .build()));
                    String res = response.body().string();
                    logger.logResponse(url, response.code(), res.length(), System.currentTimeMillis()-time);
                    if (response.isSuccessful()) {
                        // readContactsFrom returns false for an empty users array, so an empty
                        // list is reported as a failed preload.
                        hasSucceededPreload = readContactsFrom(new JSONObject(res));
                        Log.i(TAG, "hasSucceededPreload: "+hasSucceededPreload);
                        callback.onFinishProcess(hasSucceededPreload, null);
                    }else{
                        callback.onFinishProcess(false, null);
                    }
                    // The duration is measured from lastPreload, so it covers the whole attempt
                    // including parsing.
                    Log.i("4kidztime", "Time to preload contacts: "+(System.currentTimeMillis()-lastPreload));
                } catch (Exception e) {
                    logger.log(e, "ContactsAgent.preloadContacts()");
                    e.printStackTrace();
                    callback.onFinishProcess(false, null);
                }
            }
        });
        thread.start();
    }

    /**
     * Fetches one user by userid and merges it into the cache, with no reuse check.
     */
    public void preloadContact(final DefaultCallback callback) {
        Thread thread = new Thread(() -> {
                // Writes the same lastPreload and hasSucceededPreload fields as preloadContacts. A
                // successful single-user load can therefore make the next preloadContacts call
                // within 30 seconds return the cached result.
                lastPreload = System.currentTimeMillis();
                Log.i(TAG, "preloading contacts...");
                try {
                    OkHttpClient client = new OkHttpClient();
                    String baseurl = "https://app.school.example/";
                    String url = baseurl + "users/" + userid;
                    Log.i(TAG, "preload contacts url: " + url);
                    long time = System.currentTimeMillis();
                    logger.logRequest(url, "");
                    Response response = FirebasePerfOkHttpClient.execute(client.newCall(new Request.Builder()
                            .url(url)
                            .get()
                            .header("Authorization", "Bearer " + me.token)
                            .build()));
                    String res = response.body().string();
                    logger.logResponse(url, response.code(), res.length(), System.currentTimeMillis() - time);
                    if (response.isSuccessful()) {
                        hasSucceededPreload = readContactFrom(new JSONObject(res));
                        Log.i(TAG, "hasSucceededPreload: " + hasSucceededPreload);
                        callback.onFinishProcess(hasSucceededPreload, null);
                    } else {
                        callback.onFinishProcess(false, null);
                    }
                    Log.i("4kidztime", "Time to preload contacts: " + (System.currentTimeMillis() - lastPreload));
                } catch (Exception e) {
                    logger.log(e, "ContactsAgent.preloadContacts()");
                    e.printStackTrace();
                    callback.onFinishProcess(false, null);
                }
        });
        thread.start();
    }

    //Lee el JSON que se obtiene de la llamada a contact preload.
    private synchronized boolean readContactsFrom(JSONObject JSON) throws JSONException {
        // After this, users already stored in the database count as existing, so only users
        // missing from both are inserted below.
        if(contacts != null) contacts.clear();

        contacts = db.getcontactstaff();
        ArrayList<String> listActive = new ArrayList<>();
        ArrayList<String> listInactive = new ArrayList<>();
        ArrayList<String> listContacts = new ArrayList<>();
        ArrayList<String> listMe = new ArrayList<>();
        ArrayList<String> listRoles= new ArrayList<>();
        // A new list per pass means addMe removes duplicates only within one server reply.
        repeat = new ArrayList<>();

        KSONArray users = new KSONArray(JSON.getString("users"));
        me = getMe();
        if(users.length() != 0){

            // The stored count includes inactive users, because it is the raw length of the array;
            // it is saved back to the database.
            me.cantidadstaft = users.length();
            db.saveMe(me);

            KSONObject user;
            for(int i = 0; i < users.length(); i++){
                user = new KSONObject(users.getJSONObject(i).toString());

                if(user.getInt("active") == 1) {
                    listActive.add(String.valueOf(user.getInt("active")));
                }
                if(user.getInt("active") != 1) {
                    listInactive.add(String.valueOf(user.getInt("active")));
                }
                if(contacts.get(user.getInt("id")) == null) {
                    listContacts.add(String.valueOf(contacts.get(user.getInt("id"))));
                }

                KSONObject role = new KSONObject(user.getJSONObject("role").toString());
                // For active users with role id 7, addMe records each id once and returns a name
                // label.
                if(role.getInt("id") == 7 && user.getInt("active") == 1){
                    KSONObject pivot = new KSONObject(user.getJSONObject("pivot").toString());
                    String t = addMe(user);
                    if(t != ""){
                        listMe.add(t);
                    }
                }else {
                    if(user.getInt("active") == 1) {
                        listRoles.add(String.valueOf(role.getInt("id")));
                    }
                }

                // Only active users that are not already in the map become new contacts; existing
                // entries are never updated by this pass.
                if(contacts.get(user.getInt("id")) == null && user.getInt("active") == 1) { //SI NO EXISTE EL USUARIO;

                    //SET DATOS PARA EL CONTACTO
                    ParentContact newContact = new ParentContact();

                    //CHECK PHOTO

                    if(user.getString("photo").startsWith("http")){
                        // Photo values starting with http are kept as they are. Other values are
                        // treated as relative paths and joined to the server base in the else
                        // branch.
                        newContact.photo = user.getString("photo");
                    }else {
                        newContact.photo = "https://app.school.example/" + user.getString("photo");
                    }
                    newContact.email = user.getString("email");
                    newContact.roleId = role.getInt("id");
                    newContact.user = user.getInt("id");
                    newContact.name = user.getString("name");
                    newContact.lastname = user.getString("lastname");

                    // Relation is taken from charge first, then from the role name, and is the
                    // empty string only when both checks fail.
                    if(user.getString("charge") != null) {
                        newContact.relation = user.getString("charge");
                    } else if(role.getString("name") != null) {
                        newContact.relation = role.getString("name");
                    } else {
                        newContact.relation = "";
                    }

                    newContact.isActive = user.getInt("active");

                    boolean canAddChild = true;

                    // Role 7 users are linked to a kid through pivot.kid_id. For them, relation
                    // comes from the user's relation field and roleId from the role's "role"
                    // field, overwriting the values set above.
                    if(role.getInt("id") == 7) {
                        KSONObject pivot = new KSONObject(user.getJSONObject("pivot").toString());
                        Kid kid = getDatabase().getKid(String.valueOf(pivot.getInt("kid_id")));

                        if(kid == null) {
                            //el niño no está en la base local, no se agrega
                            canAddChild = false;
                        }else {
                            newContact.phone = user.getString("cellphone");
                            newContact.relation = user.getString("relation");
                            newContact.kidName = kid.name;
                            newContact.kidLastname = kid.lastname;
                            newContact.roleId = role.getInt("role");
                            newContact.kid = kid.id;
                        }

                    }

                    // The database row and the map entry come from the same ParentContact object.
                    if(canAddChild) {
                        db.insert(newContact);
                        contacts.put(newContact.user, newContact);
                    }

                }
            }

            // Returns true whenever the array has at least one entry, even if no contact was
            // added.
            return true;
        }else{
            return false;
        }

    }

    /**
     * Returns "" for an id already seen in this pass; otherwise it records the id and returns
     * "name - id". For example, name Ana with id 12 gives "Ana - 12".
     */
    private String addMe(KSONObject user) throws JSONException {
        for(int i=0; i<repeat.size(); i++){
            if(Objects.equals(repeat.get(i), user.get("id").toString())){
                return "";
            }
        }
        repeat.add(user.get("id").toString());
        return user.get("name").toString()+ " - " + user.get("id").toString() ;

    }

    //Leer el callback de contactos para un usuario.
    private synchronized boolean readContactFrom(JSONObject JSON) throws JSONException {
        KSONObject user = new KSONObject(JSON.getString("user"));

        // An existing contact is left untouched. Unlike the bulk path, there is no active check
        // and no kid lookup, and roleId comes from the user's "role" field.
        if(contacts.get(user.getInt("id")) == null) { //SI NO EXISTE EL USUARIO

            //SET DATOS PARA EL CONTACTO
            ParentContact newContact = new ParentContact();

            //CHECK PHOTO

            if(user.getString("photo").startsWith("http")){
                newContact.photo = user.getString("photo");
            }else {
                newContact.photo = "https://app.school.example/" + user.getString("photo");
            }
            newContact.email = user.getString("email");
            newContact.roleId = user.getInt("role");
            newContact.user = user.getInt("id");
            newContact.name = user.getString("name");
            newContact.lastname = user.getString("lastname");

            // Same fallback order as the bulk path, except that the second choice is the user's
            // relation instead of the role name.
            if(user.getString("charge") != null) {
                newContact.relation = user.getString("charge");
            } else if(user.getString("relation") != null) {
                newContact.relation = user.getString("relation");
            } else {
                newContact.relation = "";
            }

            newContact.isActive = user.getInt("active");

            db.insert(newContact);
            contacts.put(newContact.user, newContact);
        }

            // Always true; failures reach the caller only as exceptions, which preloadContact
            // turns into callback(false).
            return true;
    }
    //Carga en el arreglo de groups de contactAgent todos los grupos.
    public void loadGroups(final DefaultCallback callback) {
        Thread thread = new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                String baseurl = "https://app.school.example/";
                // The message-counter and user-id parameters make the reply carry unread counts
                // for this user.
                String url1 = baseurl + "all-groups?daycare=" + me.daycare + "&location=" + me.location + "&message-counter=1&user-id=" + me.id;
                Log.i(TAG, url1);
                long time = System.currentTimeMillis();
                logger.logRequest(url1, "");
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(new Request.Builder()
                        .url(url1)
                        .get()
                        .header("Authorization", "Bearer " + me.token)
                        .build()));
                String res = response.body().string();
                logger.logResponse(url1, response.code(), res.length(), System.currentTimeMillis()-time);
                if (response.isSuccessful()) {
                    // Replaced only after a successful response and parse, so a failed request or
                    // a parse error keeps the previous groups.
                    ArrayList<KGroup> groups = new ArrayList<>();
                    KSONObject all = new KSONObject(res);

                    //Añadiendo los unseenmessages
                    KGroup mine = new KGroup();
                    mine.id = String.valueOf(MY_MESSAGES);
                    mine.name = "Mis mensajes";
                    mine.director = new User(me);
                    mine.unread = all.getInt("userUnseenMessages");
                    groups.add(mine);

                    // The audit group is added only for users with hasAudit, and always in second
                    // position.
                    if(me.hasAudit) {
                        KGroup audit = new KGroup();
                        audit.id = String.valueOf(AUDIT_MESSAGES);
                        audit.name = "Auditoría";
                        audit.director = new User(me);
                        audit.unread = all.getInt("userAuditMessages");
                        groups.add(audit);
                    }

                    JSONArray _groups = all.getJSONArray("groups");
                    KSONObject entry;
                    for(int i = 0; i < _groups.length(); i++) {
                        entry = new KSONObject(_groups.getJSONObject(i).toString());
                        KGroup g = new KGroup();
                        g.name = entry.getString("name");
                        try {
                            // An unparseable or missing colour falls back to blue instead of
                            // failing the whole load.
                            g.color = Color.parseColor(entry.getString("colour"));
                        } catch (Exception e) {
                            g.color = Color.BLUE;
                        }
                        g.unread = entry.getInt("unseenMessages");
                        g.id = String.valueOf(entry.getInt("id"));
                        // Every group entry needs a director object. One malformed entry throws
                        // and fails the whole load.
                        KSONObject director = new KSONObject(entry.getJSONObject("director").toString());
                        g.director = new User(director.getInt("id"));
                        g.director.name = director.getString("name");
                        g.director.lastname = director.getString("lastname");
                        g.director.charge = director.getString("charge");
                        groups.add(g);
                    }
                    // The qualified name is needed because the local list shadows the field.
                    ContactsAgent.this.groups = groups;
                    callback.onFinishProcess(true, null);
                }else{
                    callback.onFinishProcess(false, null);
                }
            } catch (Exception e) {
                logger.log(e, "ContactsAgent.loadGroups()");
                e.printStackTrace();
                callback.onFinishProcess(false, null);
            }
        });
        thread.start();
    }

    //Obtiene un contacto por su id.
    public synchronized ParentContact getContact(int userid) {
        try {
            return contacts.get(userid);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Snapshot of the current map, taken when called.
     */
    public synchronized Collection<ParentContact> getContacts(){
        return new ArrayList<>(contacts.values());
    }


}
