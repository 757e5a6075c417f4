/*
 * Runs staff login, change of location, data reload and logout against one login endpoint and
 * mirrors its answer into local preferences and SQLite tables. login, changeLocation and
 * reloadData each start a thread that calls requestSession and hands its integer result to
 * deliver, which posts the callback to the main looper. requestSession sends the request, then
 * either stores only the user and locations (when no location was given and the user has several)
 * or calls saveAll, which rebuilds every table and writes the user last. Any failure while storing
 * calls clearSession, so a half-filled store never counts as a session for hasLoggedIn. The db and
 * logger fields are shared across these threads and are replaced by clearSession and saveUser.
 */
package profes.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import manager.FirebaseManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pencil.logger.Logger;

import profes.database.KidzSQLiteOpenHelper;
import profes.database.LocalDatabase;
import profes.messages.helpers.ContactsAgent;
import profes.model.Kid;
import profes.model.Location;
import profes.model.LoggedUser;
import profes.model.ParentContact;
import profes.tools.NetConstants;
import profes.tools.ProgressListener;
import profes.util.DefaultCallback;

/**
 * Opens, reloads, moves and closes the staff member's session.
 *
 * POST https://api.daycare.example/login with {"user","password","location","version"} answers
 * {"status":0} for wrong credentials, or {"status":1,"token","user","locations","modules",
 * "attendance_popup","groups","kids","parents","reports","kidsreports","hours"} for the location
 * asked (or the user's first one). From that answer this class fills what the rest of the app
 * reads locally: the user, token and credentials in the "userprefs" preferences (through
 * LocalDatabase.saveMe), "user_modules" and "attendance_popup" there too, and the SQLite tables
 * Locations, Groups, Kids, Parents, Reports, KidsReports and HoursM.
 *
 * Results handed to the callbacks (as an Integer): 1 session ready (go to Home), 2 several
 * locations and none chosen yet (go to ChooseLocationActivity), 0 wrong credentials, -1 server not
 * reachable, -3 a role this app is not for (parents). Callbacks run on the main thread.
 */
public class LoginAgent {

    private static final String TAG = "LoginAgent";
    private static final String LOGIN_URL = "https://api.daycare.example/login";
    private static final String USER_PREFERENCES = "userprefs";
    private static final String CODE_LANGUAGE = "code_language";

    public static final int RESULT_NO_CONNECTION = -1;
    public static final int RESULT_WRONG_CREDENTIALS = 0;
    public static final int RESULT_OK = 1;
    public static final int RESULT_CHOOSE_LOCATION = 2;
    public static final int RESULT_WRONG_ROLE = -3;

    /**
     * Directors (1, 2), teachers (3, 4, 5, 10) and other staff (11). Parents (7, 8) use another app.
     */
    private static final int[] STAFF_ROLES = {1, 2, 3, 4, 5, 10, 11};

    private Context context;
    /**
     * Replaced with a new instance at the end of clearSession.
     */
    private LocalDatabase db;
    /**
     * First built from whatever user is stored; saveUser rebuilds it with the new user, so later
     * log entries carry them.
     */
    public Logger logger;

    public LoginAgent(Context context) {
        this.context = context;
        this.db = new LocalDatabase(context);
        this.logger = new Logger(context, db.getMe(), 2);
    }

    public LocalDatabase getDatabase() {
        return db;
    }

    public LoggedUser getMe() {
        return db.getMe();
    }

    /**
     * A session exists once a token was stored for a chosen location.
     */
    public boolean hasLoggedIn() {
        LoggedUser me = db.getMe();
        // The choose-location state stores location 0, so it does not count as logged in until a
        // location is picked through changeLocation.
        return me.token != null && !me.token.isEmpty() && me.id != 0 && me.location != 0;
    }

    public void login(final String user, final String password, final ProgressListener progress, final DefaultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null location lets the server pick, so a user with several locations gets
                // RESULT_CHOOSE_LOCATION.
                int result = requestSession(user, password, null, null, progress);
                deliver(callback, result);
            }
        }).start();
    }

    /**
     * Logs in again for the given location with the stored credentials.
     */
    public void changeLocation(final int locationId, final String locationName, final ProgressListener progress, final DefaultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Index 0 is the user name and 1 the password, in the order requestSession takes
                // them.
                String[] credentials = db.getCredentials();
                int result;
                if (credentials[0] == null || credentials[1] == null) {
                    result = RESULT_WRONG_CREDENTIALS;
                } else {
                    result = requestSession(credentials[0], credentials[1], locationId, locationName, progress);
                }
                deliver(callback, result);
            }
        }).start();
    }

    /**
     * Downloads everything again for the current location with the stored credentials. When they
     * are no longer valid the session is closed, so the login form shows again.
     */
    public void reloadData(final ProgressListener progress, final DefaultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] credentials = db.getCredentials();
                LoggedUser me = db.getMe();
                int result;
                if (credentials[0] == null || credentials[1] == null) {
                    result = RESULT_WRONG_CREDENTIALS;
                } else {
                    // A stored location of 0 (none chosen) becomes null, so for a user with
                    // several locations the reload can again end in RESULT_CHOOSE_LOCATION.
                    Integer location = me.location != 0 ? me.location : null;
                    result = requestSession(credentials[0], credentials[1], location, me.locationName, progress);
                }
                // Credentials the server rejects, or a role it no longer grants, close the session
                // on this device.
                if (result == RESULT_WRONG_CREDENTIALS || result == RESULT_WRONG_ROLE) {
                    clearSession();
                } else if (result == RESULT_NO_CONNECTION && !hasLoggedIn()) {
                    // The answer could not be stored and the session was closed: log in again.
                    result = RESULT_WRONG_CREDENTIALS;
                }
                deliver(callback, result);
            }
        }).start();
    }

    /**
     * Closes the session on this device: the push registration of the user, the preferences (the
     * chosen language stays) and the downloaded school data. Data not synced yet stays in its
     * tables.
     */
    public void logout(final DefaultCallback callback) {
        // Each step is caught on its own, so a failure to unregister push or release contacts does
        // not stop the local session from being cleared. Unlike the other entry points, this runs
        // on the caller's thread.
        try {
            new FirebaseManager().logOut();
        } catch (Exception e) {
            logger.log(e, "LoginAgent.logout()");
        }
        try {
            ContactsAgent.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearSession();
        deliver(callback, RESULT_OK);
    }

    private void clearSession() {
        SharedPreferences prefs = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        // Read before the user information is removed and written back afterwards, so the chosen
        // language survives the clearing of the preferences.
        String language = prefs.getString(CODE_LANGUAGE, null);
        db.removeMyUserInformation();
        if (language != null) {
            prefs.edit().putString(CODE_LANGUAGE, language).commit();
        }
        // Tables are dropped and created again empty. Locations are cleared by a separate call, as
        // saveLocations also does after recreateTables.
        db.dropTables();
        db.recreateTables();
        db.deleteLocations();
        db = new LocalDatabase(context);
    }

    private void deliver(final DefaultCallback callback, final int result) {
        // A null callback is allowed; the work still happens and only the notification is skipped.
        if (callback == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The success flag is true for both RESULT_OK and RESULT_CHOOSE_LOCATION; the
                // second argument tells the caller which screen to open.
                callback.onFinishProcess(result == RESULT_OK || result == RESULT_CHOOSE_LOCATION, result);
            }
        });
    }

    /**
     * Both progress helpers accept a null listener, so callers that pass none need no checks.
     */
    private static void progress(ProgressListener progress, double value, String title) {
        if (progress != null)
            progress.setProgress(value, title);
    }

    private static void indeterminate(ProgressListener progress, boolean value) {
        if (progress != null)
            progress.setIndeterminate(value);
    }

    /**
     * One login request, then the local store filled from its answer. location null lets the
     * server pick the user's first location; the answer then counts as "choose a location" when
     * the user has more than one.
     */
    private int requestSession(String user, String password, Integer location, String locationName, ProgressListener progress) {
        // Stays indeterminate until the answer has been read and the user accepted; the store
        // phase then reports fractions from 0.05 to 1.
        indeterminate(progress, true);
        // A new client per request, allowing 30 s to connect and 60 s to read, since the answer
        // carries the whole school data set.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        String output;
        try {
            JSONObject body = new JSONObject();
            body.put("user", user);
            body.put("password", password);
            // JSONObject.NULL keeps the key in the body with a JSON null value instead of dropping
            // it.
            body.put("location", location != null ? location : JSONObject.NULL);
            body.put("version", KidzSQLiteOpenHelper.getAppVersion(context));

            // The password stays out of the log, which is uploaded with the sync.
            JSONObject logged = new JSONObject(body.toString());
            logged.remove("password");
            logger.logRequest(LOGIN_URL, logged);

            Request request = new Request.Builder()
                    .url(LOGIN_URL)
                    .post(RequestBody.create(NetConstants.JSON, body.toString()))
                    .addHeader("content-type", "application/json")
                    .build();

            long stamp = System.currentTimeMillis();
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            // The whole body is read before the status check so the log records its length even
            // for failed replies.
            output = response.body().string();
            logger.logResponse(LOGIN_URL, response.code(), output.length(), System.currentTimeMillis() - stamp);

            // Any non-2xx status is reported like an unreachable server, not as wrong credentials.
            if (!response.isSuccessful()) {
                Log.e(TAG, "login answered " + response.code());
                return RESULT_NO_CONNECTION;
            }
        } catch (Exception e) {
            logger.log(e, "LoginAgent.requestSession()");
            e.printStackTrace();
            return RESULT_NO_CONNECTION;
        }

        try {
            JSONObject json = new JSONObject(output);
            // A missing status reads as 0, so an answer without one counts as wrong credentials.
            if (json.optInt("status", 0) != 1) {
                return RESULT_WRONG_CREDENTIALS;
            }

            LoggedUser me = readUser(json.getJSONObject("user"), str(json, "token"));
            if (!isStaffRole(me.role)) {
                return RESULT_WRONG_ROLE;
            }
            // Keeps the name the caller passed when the server sends none, as changeLocation and
            // reloadData do.
            if (isEmpty(me.locationName) && locationName != null) {
                me.locationName = locationName;
            }

            JSONArray locations = json.optJSONArray("locations");
            if (locations == null)
                locations = new JSONArray();

            indeterminate(progress, false);
            progress(progress, 0.05, "user");

            // Only a login without a location and a user with more than one location stops here.
            // Nothing is stored beyond the user and the locations list, and the previous school
            // data is dropped.
            if (location == null && locations.length() > 1) {
                // The session is open, but the data waits for the chosen location.
                me.location = 0;
                me.locationName = null;
                db.dropTables();
                db.recreateTables();
                saveUser(me, user, password, progress);
                saveLocations(locations);
                progress(progress, 1, "locations");
                return RESULT_CHOOSE_LOCATION;
            }

            try {
                // saveAll rebuilds the tables before writing the user, so an exception partway
                // leaves tables without a matching session. clearSession removes them and the
                // rethrow falls through to the outer catch, returning RESULT_NO_CONNECTION.
                saveAll(json, me, user, password, locations, progress);
            } catch (Exception e) {
                // Half-stored data is no session: it is closed.
                clearSession();
                throw e;
            }
            progress(progress, 1, "done");
            return RESULT_OK;
        } catch (Exception e) {
            // An answer that cannot be read leaves the user where they were; one that cannot be
            // stored closes the session.
            logger.log(e, "LoginAgent.requestSession() answer");
            e.printStackTrace();
            return RESULT_NO_CONNECTION;
        }
    }

    private static boolean isStaffRole(int role) {
        // Linear scan of the seven staff roles; any other value, including a missing role read as
        // 0, is rejected.
        for (int r : STAFF_ROLES)
            if (r == role)
                return true;
        return false;
    }

    /**
     * Missing numeric fields read as 0 and missing text as null. photo starts as the URL and is
     * replaced by a local path only if saveUser's download succeeds.
     */
    private LoggedUser readUser(JSONObject u, String token) {
        LoggedUser me = new LoggedUser();
        me.token = token;
        me.id = u.optInt("id");
        me.role = u.optInt("role");
        me.roleName = str(u, "roleName");
        me.name = str(u, "name");
        me.lastname = str(u, "lastname");
        me.email = str(u, "email");
        me.URLphoto = str(u, "photo");
        me.photo = me.URLphoto;
        me.charge = str(u, "charge");
        me.daycare = u.optInt("daycare");
        me.daycarePhoto = str(u, "daycarePhoto");
        me.location = u.optInt("location");
        me.locationName = str(u, "locationName");
        me.group = u.optInt("group");
        me.groupName = str(u, "groupName");
        me.groupColor = str(u, "groupColor");
        me.groupStatus = u.optInt("groupStatus");
        me.hasAudit = bool(u, "hasAudit");
        me.afternoon = u.optInt("afternoon");
        me.videotime = u.optInt("videotime");
        me.cantidadstaft = u.optInt("cantidadstaft");
        // A missing isActive key counts as active; a present one goes through bool.
        me.isActive = !u.has("isActive") || bool(u, "isActive");
        return me;
    }

    /**
     * Stores the user with local copies of their picture and the daycare logo (the screens decode
     * them from files).
     */
    private void saveUser(LoggedUser me, String user, String password, ProgressListener progress) {
        File folder = profilePicturesFolder();
        if (!isEmpty(me.URLphoto)) {
            File photo = new File(folder, me.id + ".png");
            if (download(me.URLphoto, photo))
                me.photo = photo.getAbsolutePath();
        }
        // Only http(s) values are downloaded, so a logo that is already a local path is kept as it
        // is.
        if (!isEmpty(me.daycarePhoto) && me.daycarePhoto.startsWith("http")) {
            File logo = new File(context.getFilesDir(), "daycare_" + me.daycare + ".png");
            if (download(me.daycarePhoto, logo))
                me.daycarePhoto = logo.getAbsolutePath();
        }
        db.saveMe(me, user, password);
        logger = new Logger(context, me, 2);
    }

    private void saveLocations(JSONArray locations) {
        // Existing locations are deleted first, so the table mirrors the latest list; entries that
        // are not objects are skipped.
        db.deleteLocations();
        for (int i = 0; i < locations.length(); i++) {
            JSONObject l = locations.optJSONObject(i);
            if (l == null)
                continue;
            Location location = new Location();
            location.id = l.optLong(KidzSQLiteOpenHelper.LOCATION_ID);
            location.name = str(l, KidzSQLiteOpenHelper.LOCATION_NAME);
            location.hasAudit = bool(l, KidzSQLiteOpenHelper.LOCATION_AUDIT);
            db.insert(location);
        }
    }

    private void saveAll(JSONObject json, LoggedUser me, String user, String password, JSONArray locations, ProgressListener progress) throws JSONException {
        // The school data of the former session or location is replaced as a whole. The user is
        // stored last, so a session only exists once its data is complete.
        db.dropTables();
        db.recreateTables();
        saveLocations(locations);
        progress(progress, 0.1, "locations");

        JSONArray groups = array(json, "groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            // A director key that is present but JSON null counts as none, so the text field is
            // null; the numeric field then reads as 0.
            boolean hasDirector = g.has(KidzSQLiteOpenHelper.GROUP_DIRECTOR) && !g.isNull(KidzSQLiteOpenHelper.GROUP_DIRECTOR);
            db.insert(g.optInt(KidzSQLiteOpenHelper.GROUP_ID),
                    str(g, KidzSQLiteOpenHelper.GROUP_NAME),
                    color(g.opt(KidzSQLiteOpenHelper.GROUP_COLOR)),
                    hasDirector ? g.optString(KidzSQLiteOpenHelper.GROUP_DIRECTOR) : null,
                    g.optInt(KidzSQLiteOpenHelper.GROUP_DIRECTOR));
        }
        progress(progress, 0.15, "groups");

        JSONArray kids = array(json, "kids");
        for (int i = 0; i < kids.length(); i++) {
            JSONObject k = kids.getJSONObject(i);
            Kid kid = new Kid();
            // str leaves missing fields null, and validateNulls runs before the insert.
            kid.id = str(k, KidzSQLiteOpenHelper.KID_ID);
            kid.cc = str(k, KidzSQLiteOpenHelper.KID_CC);
            kid.group = str(k, KidzSQLiteOpenHelper.KID_GROUP);
            kid.name = str(k, KidzSQLiteOpenHelper.KID_NAME);
            kid.lastname = str(k, KidzSQLiteOpenHelper.KID_LASTNAME);
            kid.photo = str(k, KidzSQLiteOpenHelper.KID_PHOTO);
            kid.lastUpdate = str(k, KidzSQLiteOpenHelper.KID_LAST_UPDATE);
            kid.afternoon = k.optInt(KidzSQLiteOpenHelper.KID_AFTERNOON);
            kid.validateNulls();
            db.insert(kid);
        }
        progress(progress, 0.25, "kids");

        JSONArray parents = array(json, "parents");
        for (int i = 0; i < parents.length(); i++) {
            JSONObject p = parents.getJSONObject(i);
            ParentContact parent = new ParentContact();
            parent.user = p.optInt(KidzSQLiteOpenHelper.PARENT_USER);
            parent.kid = str(p, KidzSQLiteOpenHelper.PARENT_KID);
            parent.name = str(p, KidzSQLiteOpenHelper.PARENT_NAME);
            parent.lastname = str(p, KidzSQLiteOpenHelper.PARENT_LASTNAME);
            parent.relation = str(p, KidzSQLiteOpenHelper.PARENT_RELATION);
            parent.phone = str(p, KidzSQLiteOpenHelper.PARENT_PHONE);
            parent.email = str(p, KidzSQLiteOpenHelper.PARENT_EMAIL);
            parent.roleId = p.optInt(KidzSQLiteOpenHelper.PARENT_ROLE);
            // A missing isActive key stores 1 (active).
            parent.isActive = p.has(KidzSQLiteOpenHelper.PARENT_ISACTIVE) ? p.optInt(KidzSQLiteOpenHelper.PARENT_ISACTIVE) : 1;
            parent.validateNulls();
            db.insert(parent);
        }
        progress(progress, 0.3, "parents");

        JSONArray reports = array(json, "reports");
        for (int i = 0; i < reports.length(); i++) {
            JSONObject r = reports.getJSONObject(i);
            // The structure is stored as its text, so a JSON object or array is kept as JSON text
            // and a missing one as "".
            Object structure = r.opt("structure");
            db.insert(r.optInt("id"), structure == null ? "" : structure.toString(), r.optInt("afternoon"));
        }

        JSONArray kidsReports = array(json, "kidsreports");
        for (int i = 0; i < kidsReports.length(); i++) {
            JSONObject kr = kidsReports.getJSONObject(i);
            db.insert(kr.optInt("kid"), kr.optInt("report"), kr.optInt("afternoon"));
        }
        progress(progress, 0.35, "reports");

        JSONArray hours = array(json, "hours");
        for (int i = 0; i < hours.length(); i++) {
            JSONObject h = hours.getJSONObject(i);
            // Times go through fullTime, so "08:00" is stored as "08:00:00".
            db.insertHourToSendMessage(fullTime(str(h, KidzSQLiteOpenHelper.H2UM_START_TIME)),
                    fullTime(str(h, KidzSQLiteOpenHelper.H2UM_END_TIME)));
        }
        progress(progress, 0.4, "hours");

        // Photos are downloaded after all tables are filled; a failed download is ignored and only
        // that picture is missing.
        downloadKidPhotos(kids, progress);

        SharedPreferences.Editor editor = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString("user_modules", modules(json.optJSONArray("modules")).toString());
        String popTime = attendancePopupTime(json.opt("attendance_popup"));
        if (popTime != null) {
            // Stored as {"pop_time":"HH:mm:ss"}. When the answer has no time, the key is removed
            // so no stale reminder remains from an earlier session.
            editor.putString("attendance_popup", new JSONObject().put("pop_time", popTime).toString());
        } else {
            editor.remove("attendance_popup");
        }
        editor.commit();
        // The user, token and credentials are written last, so hasLoggedIn turns true only after
        // everything before this line succeeded.
        saveUser(me, user, password, progress);
    }

    /**
     * The kid grids show a kid's picture from the profile pictures folder (see
     * LocalDatabase.getKids), so every kid photo is copied there.
     */
    private void downloadKidPhotos(JSONArray kids, ProgressListener progress) {
        File folder = profilePicturesFolder();
        HashSet<String> done = new HashSet<>();
        int total = kids.length();
        for (int i = 0; i < total; i++) {
            JSONObject k = kids.optJSONObject(i);
            if (k == null)
                continue;
            String id = str(k, KidzSQLiteOpenHelper.KID_ID);
            String url = str(k, KidzSQLiteOpenHelper.KID_PHOTO);
            // done.add skips ids already seen, so a kid listed twice is downloaded once. Non-http
            // values and missing ids get no file.
            if (id != null && !isEmpty(url) && url.startsWith("http") && done.add(id)) {
                download(url, new File(folder, id + ".png"));
            }
            // Photos fill the progress from 0.4 to 0.95. For example, with 4 kids, after the
            // second one (i=1) it reports 0.4 + 0.55*2/4 = 0.675. With no kids the loop does not
            // run, so there is no division by zero.
            progress(progress, 0.4 + 0.55 * (i + 1) / total, "photos");
        }
    }

    private File profilePicturesFolder() {
        // A folder on shared external storage whose name starts with a dot, created on first use.
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.pp_pekiz_profes/");
        if (!folder.exists())
            folder.mkdirs();
        return folder;
    }

    /**
     * Short timeouts (10 s connect, 20 s read) and a false result on any failure, so one bad
     * picture cannot stop the login; the caller then keeps the URL.
     */
    private boolean download(String url, File destination) {
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder().url(url).get().build();
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            if (!response.isSuccessful()) {
                response.close();
                return false;
            }
            // The whole body is held in memory and then written, replacing any file already at the
            // destination.
            byte[] bytes = response.body().bytes();
            if (destination.getParentFile() != null)
                destination.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(destination);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Could not download " + url + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * "user_modules" holds [{"app_module_id":id,"status":0|1}], the form Home reads.
     */
    private static JSONArray modules(JSONArray modules) throws JSONException {
        JSONArray result = new JSONArray();
        if (modules == null)
            return result;
        for (int i = 0; i < modules.length(); i++) {
            JSONObject m = modules.optJSONObject(i);
            if (m == null)
                continue;
            // Accepts either "app_module_id" or "id". For example, {"id":5,"status":1} becomes
            // {"app_module_id":5,"status":1}, and a missing status becomes 0.
            int id = m.has("app_module_id") ? m.optInt("app_module_id") : m.optInt("id");
            result.put(new JSONObject().put("app_module_id", id).put("status", m.optInt("status")));
        }
        return result;
    }

    /**
     * The reminder time as "HH:mm:ss" (the form LocalDatabase reads from "attendance_popup"), from
     * "HH:mm", "HH:mm:ss" or {"pop_time": ...}; null when there is none.
     */
    private static String attendancePopupTime(Object value) {
        // Unwraps the {"pop_time": ...} form first. JSON null, a missing value or blank text give
        // null.
        if (value instanceof JSONObject)
            value = ((JSONObject) value).opt("pop_time");
        if (value == null || value == JSONObject.NULL)
            return null;
        String time = value.toString().trim();
        if (time.isEmpty())
            return null;
        return fullTime(time);
    }

    private static String fullTime(String time) {
        if (time == null)
            return null;
        // "08:30" has two parts and becomes "08:30:00"; "08:30:15" is returned unchanged.
        return time.split(":").length == 2 ? time + ":00" : time;
    }

    private static int color(Object value) {
        if (value instanceof Number)
            return ((Number) value).intValue();
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                // "#RRGGBB" style text is parsed as a color and plain digits as an int. Text that
                // cannot be parsed (NumberFormatException is an IllegalArgumentException) gives 0,
                // as does any other type.
                return s.startsWith("#") ? Color.parseColor(s) : Integer.parseInt(s);
            } catch (IllegalArgumentException e) {
                return 0;
            }
        }
        return 0;
    }

    private static JSONArray array(JSONObject json, String key) {
        JSONArray a = json.optJSONArray(key);
        // A missing or non-array value yields an empty array, so the loops in saveAll just skip
        // that section.
        return a != null ? a : new JSONArray();
    }

    /**
     * The text of a key, or null when it is missing or JSON null (optString would give "null").
     */
    private static String str(JSONObject o, String key) {
        if (!o.has(key) || o.isNull(key))
            return null;
        return o.optString(key);
    }

    private static boolean bool(JSONObject o, String key) {
        // true for Boolean true, the number 1, "1" or "true" in any case; anything else, including
        // a missing key, is false.
        Object v = o.opt(key);
        if (v instanceof Boolean)
            return (Boolean) v;
        if (v instanceof Number)
            return ((Number) v).intValue() == 1;
        if (v instanceof String)
            return "1".equals(v) || "true".equalsIgnoreCase((String) v);
        return false;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
