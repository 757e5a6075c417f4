/*
 * Stores the signed-in user's profile and settings in the private SharedPreferences file
 * "userprefs". It also keeps school data in SQLite tables opened through KidzSQLiteOpenHelper:
 * groups, locations, kids, parents, events, attendance, reports, notes, memories, profile
 * pictures, folders, documents, message drafts and allowed messaging hours. Most writers try an
 * insert first. When the insert gives no positive row id, they fall back to an update keyed on the
 * row's identifying column. Read methods map cursor columns by position into model objects. The
 * private count helpers feed hasPendingDataToSync. The cached LoggedUser is shared state: saveMe
 * sets it, and getMe returns it once set, otherwise rebuilding it from preferences.
 */
package profes.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import profes.model.Attendance;
import profes.model.Document;
import profes.model.Event;
import profes.model.Folder;
import profes.model.KGroup;
import profes.model.Kid;
import profes.model.Location;
import profes.model.LoggedUser;
import profes.model.Memory;
import profes.model.Message;
import profes.model.NotesData;
import profes.model.ParentContact;
import profes.model.ProfilePic;
import profes.model.ReportData;
import profes.model.User;
import profes.tools.SimpleDate;
import profes.tools.Utility;

public class LocalDatabase implements Serializable
{
    /**
     * Cached profile of the signed-in user. Both saveMe overloads assign it, and getMe fills it
     * lazily from preferences. removeMyUserInformation clears the preferences file but leaves this
     * field as it is, so getMe keeps returning the cached object on this instance.
     */
    private LoggedUser me;
    private static final String TAG = "LocalDB";
    /**
     * Context used for every SharedPreferences lookup and for building the SQLite helper.
     */
    private Context c;
    /**
     * Name of the preferences file that every preference-based method in this class reads and
     * writes.
     */
    private static final String USER_PREFERENCES = "userprefs";
    /**
     * Key holding the messaging token cached by updateFirebaseToken and read first by
     * getFirebaseToken.
     */
    private static final String FIREBASE_TOKEN = "firebasetoken";
    /**
     * Keys from here on are used by saveMe(owner, email, password) to write LoggedUser fields and
     * by getMe to read them back. Changing a key's string value means getMe no longer finds data
     * stored under the old key.
     */
    private static final String USER_ID = "id";
    private static final String USER_NAME = "name";
    private static final String USER_LASTNAME = "lastname";
    private static final String USER_EMAIL = "email";
    private static final String USER_PHOTO = "photo";
    private static final String USER_ROLE = "role";
    private static final String USER_ROLE_NAME = "rname";
    private static final String USER_CHARGE = "charge";
    private static final String USER_TOKEN = "token";
    private static final String USER_GROUP = "group";
    private static final String USER_GROUP_NAME = "gname";
    private static final String USER_GROUP_COLOR = "gcolor";
    private static final String USER_GROUP_STATUS = "gstatus";
    private static final String USER_HAS_AUDIT = "audit";
    private static final String USER_DAYCARE = "daycar";
    private static final String USER_DAYCARE_PHOTO = "daycarepic";
    private static final String USER_LOCATION = "location";
    private static final String USER_LOCATION_NAME ="lname";

    //New Data for afternoon
    private static final String USER_IS_ACTIVE ="active";
    /**
     * Despite the boolean-sounding name, this key holds an int: it is written with putInt from
     * owner.afternoon and read with getInt.
     */
    private static final String USER_IS_AFTERNOON ="afternoon";

    // Stored login credentials
    private static final String USER_USERNAME = "uemail";
    private static final String USER_PASSWORD = "upwd";

    /**
     * Staff count taken from owner.cantidadstaft. It is the only key written by the
     * single-argument saveMe.
     */
    private static final String STAFF = "cantidadstaff";
    /**
     * Written only by the three-argument saveMe and read back into me.videotime by getMe.
     */
    private static final String VIDEOTIME = "videotime";

    /**
     * Helper that hands out the SQLite database for every table method here and runs the
     * table-level maintenance calls.
     */
    private KidzSQLiteOpenHelper helper;

    /**
     * Each instance creates its own helper around the given context. Nothing is opened until a
     * method asks for a database.
     */
    public LocalDatabase(Context c)
    {
        this.c = c;
        helper = new KidzSQLiteOpenHelper(c);
    }

    /**
     * Passes the helper's REMOVABLE_TABLES list to dropTables, so only the tables named there are
     * affected.
     */
    public void dropTables(){
        helper.dropTables(KidzSQLiteOpenHelper.REMOVABLE_TABLES);
    }

    /**
     * Opens the writable database through the field helper, then passes it to UpdateDB on a
     * second, newly built helper instance.
     */
    public void updatedb(){
        Log.e("BASE DE DATOS: ", "UPDATE");
        SQLiteDatabase db = helper.getWritableDatabase();
        new KidzSQLiteOpenHelper(c).UpdateDB(db);
    }

    public void recreateTables(){
        helper.recreateTables();
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails. It returns
     * 0 if an exception is thrown before the insert completes. Callers test for a value above 0,
     * so both -1 and 0 lead them to their update fallback. The database is closed after each call.
     */
    private long insert(String table, ContentValues values)
    {
        long rF = 0;
        try{
            SQLiteDatabase db = helper.getWritableDatabase();
            rF = db.insert(table, null, values);
            db.close();
        }catch(Exception e) {
            e.printStackTrace();
        }
        return rF;
    }

    /**
     * Delegates to the single-argument saveMe, so only the cached user and the staff count are
     * refreshed. The other stored profile keys stay as they were.
     */
    public void updateMe(LoggedUser owner){

        saveMe(owner);
    }

    /**
     * Each "?" in whereClause is bound from whereArgs in order. Returns true only when at least
     * one row changed, so an update that matches nothing reports false.
     */
    public boolean update(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        long rF = db.update(table, values, whereClause, whereArgs);
        db.close();
        if(rF > 0)
            return true;
        return false;
    }

    /**
     * Same contract as update: true only when at least one row was removed. A where clause
     * matching nothing yields false.
     */
    public boolean delete(String table, String whereClause, String[] whereArgs)
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        long rF = db.delete(table, whereClause, whereArgs);
        db.close();
        if(rF > 0)
            return true;
        return false;
    }

    /**
     * Builds the WHERE clause by concatenating the four ids, so a row is removed only when kid,
     * report, subreport and option all match. For kid_id "7", report 2, subreport 3 and option 5
     * the clause reads "reports_data_kidid = 7 AND reports_data_report = 2 AND
     * reports_data_subreport = 3 AND reports_data_option = 5". Returns false on zero deleted rows
     * or on any exception.
     */
    public boolean deletemultireport(ReportData myData) {
        try
        {
            SQLiteDatabase db = helper.getWritableDatabase();
            long rF = db.delete("ReportsData",
                    "reports_data_kidid = " +
                            myData.kid_id + " AND " +
                            "reports_data_report = " +
                            myData.report_id + " AND " +
                            "reports_data_subreport = " +
                            myData.subreport_id + " AND " +
                            "reports_data_option = " +
                            myData.option_id
                    ,
                    null);
            db.close();
            if(rF > 0) {
                    return true;
            }
            else {
                return false;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only if every queried column exists in its table and the null checks on Reports
     * and Parents pass. A query naming a column the table lacks throws, which the catch turns into
     * false. The Memories, Attendances and Drafts loops only confirm that their columns can be
     * queried; their values are not inspected.
     */
    public boolean checkchange(){
        try{
            Log.e("BASE DE DATOS: ", "Checkchange");

            // Any Reports row whose report_afternoon is null makes the whole check return false
            // immediately.
            Cursor cursor = helper.getWritableDatabase().query("Reports",
                    new String[]{"report_id","report_afternoon"}, null, null, null, null, null);
            while(cursor.moveToNext()) {
                String a = cursor.getString(0);
                String b = cursor.getString(1);
                if (b==null){
                    cursor.close();
                    return false;
                }
            }
            cursor.close();
            // A Parents row with a null role or a null active column also ends the check with
            // false.
            Cursor cursor3 = helper.getWritableDatabase().query("Parents",
                    new String[]{"name","role","active"}, null, null, null, null, null);
            while(cursor3.moveToNext()) {
                String a = cursor3.getString(0);
                String b = cursor3.getString(1);
                String c = cursor3.getString(2);
                if (b==null){
                    cursor3.close();
                    return false;
                }
                if (c==null){
                    cursor3.close();
                    return false;
                }
            }
            cursor3.close();
            Cursor cursor4 = helper.getWritableDatabase().query("Memories",
                    new String[]{"memory_path","memory_sync"}, null, null, null, null, null);
            while(cursor4.moveToNext()) {
                String a = cursor4.getString(0);
                String b = cursor4.getString(1);
            }
            cursor4.close();
            Cursor cursor5 = helper.getWritableDatabase().query("Attendances",
                    new String[]{"attendances_id_kid","attendances_update"}, null, null, null, null, null);
            while(cursor5.moveToNext()) {
                String a = cursor5.getString(0);
                String b = cursor5.getString(1);
            }
            cursor5.close();
            Cursor cursor6 = helper.getWritableDatabase().query("Drafts",
                    new String[]{"recipients_tosend","recipients_toshow"}, null, null, null, null, null);
            while(cursor6.moveToNext()) {
                String a = cursor6.getString(0);
                String b = cursor6.getString(1);
            }
            cursor6.close();

                return true;

        }
        catch(Exception e) {
            Log.e("BASE DE DATOS: ",e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Caches owner and writes only the staff count. commit() writes synchronously before the
     * method goes on. The token read afterwards serves only the log call, which does not print its
     * value.
     */
    public void saveMe(LoggedUser owner)
    {
        me = owner;
        SharedPreferences settings = c.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(STAFF, owner.cantidadstaft);
        editor.commit();
        String t = settings.getString(USER_TOKEN, null);
        if(t != null) {
            Log.i("", "Token: ");
        }
    }

    /**
     * Writes the full profile that getMe reads back, plus the credentials and the staff and
     * video-time values. Passing a null email or password throws a NullPointerException at the
     * isEmpty checks.
     */
    public void saveMe(LoggedUser owner, String email, String password)
    {
        me = owner;
        SharedPreferences settings = c.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(USER_ID, owner.id);
        editor.putString(USER_NAME, owner.name);
        editor.putString(USER_LASTNAME, owner.lastname);
        editor.putString(USER_EMAIL, owner.email);
        editor.putString(USER_PHOTO, owner.photo);
        editor.putInt(USER_ROLE, owner.role);
        editor.putString(USER_ROLE_NAME, owner.roleName);
        editor.putString(USER_CHARGE, owner.charge);
        editor.putString(USER_TOKEN, owner.token);
        editor.putInt(USER_GROUP, owner.group);
        editor.putString(USER_GROUP_NAME, owner.groupName);
        editor.putString(USER_GROUP_COLOR, owner.groupColor);
        editor.putInt(USER_GROUP_STATUS, owner.groupStatus);
        editor.putBoolean(USER_HAS_AUDIT, owner.hasAudit);
        editor.putInt(USER_DAYCARE, owner.daycare);
        editor.putString(USER_DAYCARE_PHOTO, owner.daycarePhoto);
        editor.putInt(USER_LOCATION, owner.location);
        editor.putString(USER_LOCATION_NAME, owner.locationName);
        editor.putBoolean(USER_IS_ACTIVE, owner.isActive);
        editor.putInt(USER_IS_AFTERNOON, owner.afternoon);


        // An empty email or password leaves any previously stored credential in place rather than
        // erasing it.
        if(!email.isEmpty()) {
            editor.putString(USER_USERNAME, email);
        }

        if(!password.isEmpty())
            editor.putString(USER_PASSWORD, password);

        editor.putInt(STAFF, owner.cantidadstaft);
        editor.putInt(VIDEOTIME, owner.videotime);
        editor.commit();
        String t = settings.getString(USER_TOKEN, null);
        if(t != null) {
            Log.i("", "Token: ");
        }
    }

    /**
     * Joins msg.recipients with commas: for example ["12","15"] is stored as "12,15", and
     * getDrafts splits it back. With saveNew true, msg.uid takes the new row id and the method
     * returns null when the insert gives -1. If insert hit an exception instead, uid becomes 0 and
     * msg is still returned. With saveNew false, the row matching msg.uid is rewritten and a
     * failed update is only logged.
     */
    public Message saveDraft(Message msg, boolean saveNew)
    {
        String now = Utility.getNow();
        ContentValues values = new ContentValues();
        String recipientsTmp = "";

        for (int i = 0; i < msg.recipients.size(); i++) {

            if(i > 0)
                recipientsTmp += ",";

            recipientsTmp += msg.recipients.get(i);
        }

        values.put("recipients", recipientsTmp);
        values.put("ref", msg.ref);
        // msg.id is stored as text in responseid. getDrafts reads it back with getLong.
        values.put("responseid", msg.id + "");
        values.put("arranger", msg.arranger);
        values.put("subject", msg.subject);
        values.put("message", msg.messageText);
        values.put("audio", msg.voicePath);
        values.put("date", now);


        Log.i(TAG, (saveNew ? "Save new" : "Update previous") + " draft -> " + values.toString());
        if(saveNew)
        {
            msg.uid = insert("Drafts", values);
            if(msg.uid == -1) {
                Log.e(TAG, "Error saving a new draft!");
                return null;
            } else {
                Log.i(TAG, "New draft saved!");
            }
        }
        else
        {
            if(update("Drafts", values, "uid = ? ", new String[]{msg.uid + ""}))
                Log.i(TAG, "Draft updated!");
            else {
                Log.e(TAG, "Error updating a draft!");
            }
        }
        return msg;
    }

    /**
     * Same flow as saveDraft, but it also joins recipientsToshow and recipientsToSend into their
     * own comma-separated columns. getDrafts reads those columns back, and it keeps only numeric
     * entries of the send list.
     */
    public Message saveDraftForNewCompose(Message msg, boolean saveNew)
    {
        String now = Utility.getNow();
        ContentValues values = new ContentValues();
        String recipientsTmp = "";
        String recipientsToshow = "";
        String recipientsToSend = "";

        for (int i = 0; i < msg.recipients.size(); i++) {

            if(i > 0)
                recipientsTmp += ",";

            recipientsTmp += msg.recipients.get(i);
        }

        for (int i = 0; i < msg.recipientsToshow.size(); i++) {

            if(i > 0)
                recipientsToshow += ",";

            recipientsToshow += msg.recipientsToshow.get(i);
        }


        for (int i = 0; i < msg.recipientsToSend.size(); i++) {

            if(i > 0)
                recipientsToSend += ",";

            recipientsToSend += msg.recipientsToSend.get(i);
        }

        values.put("recipients_tosend", recipientsToSend);
        values.put("recipients_toshow", recipientsToshow);


        values.put("recipients", recipientsTmp);
        values.put("ref", msg.ref);
        values.put("responseid", msg.id + "");
        values.put("arranger", msg.arranger);
        values.put("subject", msg.subject);
        values.put("message", msg.messageText);
        values.put("audio", msg.voicePath);
        values.put("date", now);


        Log.i(TAG, (saveNew ? "Save new" : "Update previous") + " draft -> " + values.toString());
        if(saveNew)
        {
            msg.uid = insert("Drafts", values);
            if(msg.uid == -1) {
                Log.e(TAG, "Error saving a new draft!");
                return null;
            } else {
                Log.i(TAG, "New draft saved!");
            }
        }
        else
        {
            if(update("Drafts", values, "uid = ? ", new String[]{msg.uid + ""}))
                Log.i(TAG, "Draft updated!");
            else {
                Log.e(TAG, "Error updating a draft!");
            }
        }
        return msg;
    }

    /**
     * Upserts a group row. director is only tested for null; the stored value is directorid. When
     * director is null the column is left out of both the insert and the update. The update
     * fallback removes id from the values so that only the other columns are rewritten on the row
     * with that id.
     */
    public boolean insert(int id, String name, int color, String director, int directorid) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("color", color);

        helper.getWritableDatabase();
        // Runs before the insert on each call of this overload. The same pairing appears in the
        // Kid, ParentContact, Event, Attendance, KidsReports, Reports, ReportData, NotesData and
        // ProfilePic overloads.
        helper.recreateTables();


        if(director != null)
            values.put("director", directorid);

        if(insert("Groups", values) > 0)
            return true;

        Log.i(TAG, "Has to update Group with id " + id);
        values.remove("id");
        if(update("Groups", values, "id = ? ",  new String[]{id + ""}))
            return true;
        return false;
    }

    /**
     * validateNulls runs first so the model's fields are normalized before they are copied.
     * hasAudit is stored as 1 or 0, and getLocations maps 1 back to true.
     */
    public boolean insert(Location location)
    {
        location.validateNulls();
        ContentValues values = new ContentValues();
        values.put("id", location.id);
        values.put("name", location.name);
        values.put("audit", (location.hasAudit ? 1 : 0));

        if(insert("Locations", values) > 0)
            return true;

        Log.i(TAG, "Has to update Location with id " + location.id);
        values.remove("id");
        if(update("Locations", values, "id = ? ",  new String[]{location.id + ""}))
            return true;
        return false;
    }

    /**
     * Upserts a kid keyed on id. lastupdate and kid_afternoon are stored with the row.
     * getAfternoonKids filters on kid_afternoon = 1.
     */
    public boolean insert(Kid kid)
    {
        ContentValues values = new ContentValues();
        values.put("id", kid.id);
        values.put("name", kid.name);
        values.put("lastname", kid.lastname);
        values.put("cc", kid.cc);
        values.put("photo", kid.photo);
        values.put("groupid", kid.group);
        values.put("lastupdate", kid.lastUpdate);
        values.put("kid_afternoon", kid.afternoon);

        helper.getWritableDatabase();
        helper.recreateTables();

        if(insert("Kids", values) > 0)
            return true;

        Log.i(TAG, "Has to update Kid with id " + kid.id);
        values.remove("id");
        if(update("Kids", values, "id = ? ",  new String[]{kid.id + ""}))
            return true;
        return false;
    }

    /**
     * Upserts a parent contact. The fallback update matches only on user, so every Parents row
     * with that user id is rewritten with this contact's kid and details.
     */
    public boolean insert(ParentContact contact)
    {
        ContentValues values = new ContentValues();
        values.put("user", contact.user);
        values.put("kid", contact.kid);
        values.put("name", contact.name);
        values.put("lastname", contact.lastname);
        values.put("relation", contact.relation);
        values.put("phone", contact.phone);
        values.put("email", contact.email);
        values.put("role", contact.roleId);
        values.put("active", contact.isActive);


        helper.getWritableDatabase();
        helper.recreateTables();

        if(insert("Parents", values) > 0)
            return true;

        Log.i(TAG, "Has to update Parent with id " + contact.user);
        values.remove("user");
        if(update("Parents", values, "user = ? ",  new String[]{contact.user + ""}))
            return true;
        return false;
    }

    /**
     * start and end are stored as strings from toCompleteDateFormat. getEvent rebuilds them by
     * passing those strings to the SimpleDate constructor.
     */
    public boolean insert(Event event)
    {
        ContentValues values = new ContentValues();
        values.put("id", event.id);
        values.put("creator", event.creator);
        values.put("title", event.title);
        values.put("description", event.description);
        values.put("place", event.place);
        values.put("type", event.type);
        values.put("seen", event.seen);
        values.put("response", event.response);
        values.put("start", event.start.toCompleteDateFormat());
        values.put("end", event.end.toCompleteDateFormat());
        values.put("daycare", event.daycare);
        values.put("location", event.location);
        values.put("notified", event.notified);

        helper.getWritableDatabase();
        helper.recreateTables();

        if(insert("EventAlarms", values) > 0)
            return true;

        Log.i(TAG, "Has to update Parent with id " + event.id);
        values.remove("id");
        if(update("EventAlarms", values, "id = ? ",  new String[]{event.id + ""}))
            return true;
        return false;
    }

    /**
     * Memories are identified by file path. When the insert yields no positive id, the existing
     * row with the same memory_path gets the new values. memory_video holds memory.type.
     */
    public boolean insert(Memory memory)
    {
        ContentValues values = new ContentValues();
        values.put("memory_taker", memory.taker);
        values.put("memory_group", memory.group);
        values.put("memory_date", memory.date);
        values.put("memory_orientation", memory.orientation);
        values.put("memory_path", memory.path);
        values.put("memory_caption", memory.caption);
        values.put("memory_video", memory.type);
        values.put("memory_kids", memory.kids);
        values.put("memory_is_hd", memory.isHd);
        values.put("memory_status", memory.status);
        values.put("memory_sync", memory.statussync);

        if(insert("Memories", values) > 0)
            return true;

        Log.i(TAG, "Has to update Memory with path " + memory.path);
        values.remove("memory_path");
        if(update("Memories", values, "memory_path = ? ",  new String[]{memory.path + ""}))
            return true;
        return false;
    }

    /**
     * Decides between insert and update with validateattendance, which returns true when no row
     * exists for this kid, group and date. In that case the row is inserted and true is returned
     * without checking the insert result. Otherwise the three key columns are removed and the
     * matching row's user, assist and status are updated.
     */
    public boolean insert(Attendance att)
    {
        ContentValues values = new ContentValues();
        values.put("attendances_id_user", att.idUser);
        values.put("attendances_id_kid", att.idKid);
        values.put("attendances_assist", att.assist);
        values.put("attendances_date", att.date);
        values.put("attendances_status", att.status);
        values.put("attendances_id_group", att.group);
        helper.getWritableDatabase();
        helper.recreateTables();
        if(validateattendance(att.idKid+"",att.group,att.date)) {
            insert("Attendances", values);
            return true;
        }
        Log.i(TAG, "Has to update Attendance with id " + att.idKid);
        values.remove("attendances_id_kid");
        values.remove("attendances_id_group");
        values.remove("attendances_date");
        if(update("Attendances", values, "attendances_id_kid = ? and attendances_id_group = ? and attendances_date = ?",  new String[]{att.idKid + "",att.group,att.date}))
            return true;
        else
            return false;
    }

    /**
     * Links a kid to a report. The fallback update matches only on kids_reports_kid_id, so it sets
     * the report id and the afternoon flag on every link row of that kid.
     */
    public boolean insert(int kid_id , int report_id, int afternoon)
    {
        ContentValues values = new ContentValues();
        values.put("kids_reports_kid_id", kid_id);
        values.put("kids_reports_report_id", report_id);
        values.put("kids_reports_afternoon", afternoon);

        helper.getWritableDatabase();
        helper.recreateTables();

        if(insert("KidsReports", values) > 0)
            return true;

        Log.i(TAG, "Has to update KidReport with id ");
        values.remove("kids_reports_kid_id");
        if(update("KidsReports", values, "kids_reports_kid_id = ? ",  new String[]{kid_id + ""}))
            return true;
        return false;
    }

    /**
     * Stores a report's structure text. It falls back to updating the structure and afternoon flag
     * of the row with the same report_id.
     */
    public boolean insert(int report_id , String structure, int afternoon)
    {
        ContentValues values = new ContentValues();
        values.put("report_id", report_id);
        values.put("report_structure", structure);
        values.put("report_afternoon", afternoon);


        helper.getWritableDatabase();
        helper.recreateTables();

        if(insert("Reports", values) > 0)
            return true;


        values.remove("report_id");
        if(update("Reports", values, "report_id = ? ",  new String[]{report_id + ""}))
            return true;
        return false;
    }

    /**
     * Insert only: there is no update fallback. False means SQLiteDatabase.insert gave no positive
     * row id. Removing existing answers is left to delete(ReportData) and deletemultireport.
     */
    public boolean insert(ReportData att)
    {
        ContentValues values = new ContentValues();
        values.put("reports_data_report", att.report_id);
        values.put("reports_data_subreport", att.subreport_id);
        values.put("reports_data_option", att.option_id);
        values.put("reports_data_kidid", att.kid_id);
        values.put("reports_data_value", att.value);
        values.put("reports_data_date", att.date);
        values.put("reports_data_userid", att.user_id);
        values.put("reports_data_status", att.status);
        values.put("reports_data_status", att.status);
        values.put("reports_data_valid", att.valid);



        helper.getWritableDatabase();
        helper.recreateTables();

        if(insert("ReportsData", values) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Insert only; the generated uid is not returned. Callers find the row again through getNotes
     * or getNotesForStatus, which read uid.
     */
    public boolean insert(NotesData note)
    {
        ContentValues values = new ContentValues();
        values.put("notes_data_kid_id", note.kidId);
        values.put("notes_data_taker_id", note.taker);
        values.put("notes_data_note", note.content);
        values.put("notes_data_date", note.date);
        values.put("notes_data_file", note.photo);
        values.put("notes_data_voice", note.voice);
        values.put("notes_data_status", note.status);
        helper.getWritableDatabase();
        helper.recreateTables();

        if(insert("NotesData", values) > 0)
            return true;

        return false;
    }
    /**
     * Matches on note.uid. The note must come from a query that selected uid, such as
     * getNotes(int, int, String, int) or getNotesForStatus.
     */
    public boolean update(NotesData note)
    {
        ContentValues values = new ContentValues();
        values.put("notes_data_kid_id", note.kidId);
        values.put("notes_data_taker_id", note.taker);
        values.put("notes_data_note", note.content);
        values.put("notes_data_date", note.date);
        values.put("notes_data_file", note.photo);
        values.put("notes_data_voice", note.voice);
        values.put("notes_data_status", note.status);

        if(update("NotesData", values, "uid = ? ",  new String[]{note.uid + ""}))
            return true;
        return false;
    }

    /**
     * Upserts the pending profile picture of a kid. The fallback update matches only
     * pp_data_kid_id, so the taker, date, photo and status of every row for that kid are replaced.
     */
    public boolean insert(ProfilePic pp)
    {
        Log.i(TAG, "insert(ProfilePic) -> " + pp.toString());
        ContentValues values = new ContentValues();
        values.put("pp_data_kid_id", pp.kidId);
        values.put("pp_data_taker_id", pp.taker);
        values.put("pp_data_date", pp.date);
        values.put("pp_data_new_photo", pp.photo);
        values.put("pp_data_status", pp.status);
        helper.getWritableDatabase();
        helper.recreateTables();

        if(insert("ProfilePicsData", values) > 0)
        {
            Log.i(TAG, "Inserted ProfilePic for kid with id " + pp.kidId);
            return true;
        }
        else
        {
            Log.i(TAG, "Has to update ProfilePic with id " + pp.kidId);
            values.remove("pp_data_kid_id");
            if(update("ProfilePicsData", values, "pp_data_kid_id = ? ",  new String[]{pp.kidId + ""}))
                return true;
        }

        return false;
    }

    /**
     * Upserts a folder keyed on id. validateNulls runs before the values are copied, and
     * getFolders calls it again on read.
     */
    public boolean insert(Folder folder)
    {
        folder.validateNulls();
        ContentValues values = new ContentValues();
        values.put("id", folder.id);
        values.put("name", folder.name);
        values.put("createdat", folder.created_at);
        values.put("updatedat", folder.updated_at);
        values.put("location", folder.location);
        values.put("visible", folder.visible);
        values.put("resources", folder.resources);

        if(insert("Folders", values) > 0)
            return true;

        Log.i(TAG, "Has to update Parent with id " + folder.id);
        values.remove("id");
        if(update("Folders", values, "id = ? ",  new String[]{folder.id + ""}))
            return true;
        return false;
    }

    /**
     * Upserts a document keyed on id. The path comes from getPath(), and getDocuments restores it
     * through setPath. seen is stored as 1 or 0.
     */
    public boolean insert(Document document)
    {
        document.validateNulls();
        ContentValues values = new ContentValues();
        values.put("id", document.id);
        values.put("folder", document.folder_id);
        values.put("title", document.title);
        values.put("description", document.description);
        values.put("date", document.date);
        values.put("createdat", document.created_at);
        values.put("updatedat", document.updated_at);
        values.put("path", document.getPath());
        values.put("size", document.size);
        values.put("seen", (document.seen ? 1 : 0));
        if(insert("Documents", values) > 0)
            return true;

        Log.i(TAG, "Has to update Document with id " + document.id);
        values.remove("id");
        if(update("Documents", values, "id = ? ",  new String[]{document.id + ""}))
            return true;
        return false;
    }

    /**
     * Appends one allowed messaging window as start and end strings. Rows are never merged, so
     * canUseMessagesModule checks every stored window.
     */
    public boolean insertHourToSendMessage(String start, String end){
        ContentValues values = new ContentValues();
        values.put("start", start);
        values.put("end", end);

        if(insert("HoursM", values) > 0)
            return true;

        return false;
    }

    /**
     * Returns true when no Attendances row matches the kid, group and date, meaning a new row can
     * be inserted. It returns false when such a row already exists. insert(Attendance) relies on
     * this inverted sense.
     */
    public boolean validateattendance(String kid,String group,String date){
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor resp = db.rawQuery("SELECT attendances_id_kid,attendances_date FROM Attendances WHERE attendances_id_kid = ? and attendances_id_group = ? and  attendances_date = ?",
                new String[]{String.valueOf(kid), String.valueOf(group), String.valueOf(date)});
        boolean found = resp.moveToNext();
        resp.close();
        return !found;
    }

    /**
     * Sorts by uid descending and returns the first row's uid, which is the highest. Returns -1
     * for an empty table. The table must have a uid column or the query throws.
     */
    public int getLastDraftUidFromTable(String table){
        Cursor cursor = helper.getWritableDatabase().query(table, new String[]{"uid"}, null, null, null, null, "uid DESC");
        while(cursor.moveToNext()) {
            return cursor.getInt(0);
        }

        return -1;
    }

    /**
     * Deletes by uid, so d.uid must be the value set by saveDraft or read by getDrafts.
     */
    public boolean removeDraft(Message d)
    {
        return delete("Drafts", "uid = ?", new String[]{d.uid + ""});
    }

    /**
     * Returns {email, password}. Either entry is null if it was never saved with a non-empty value
     * or after removeMyUserInformation.
     */
    public String[] getCredentials() {
        SharedPreferences settings = c.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        String uEmail = settings.getString(USER_USERNAME, null);
        String uPwd = settings.getString(USER_PASSWORD, null);
        return new String[]{uEmail, uPwd};
    }

    /**
     * A cached user is returned as is, without rereading preferences. Otherwise each field falls
     * back to the default of a freshly constructed LoggedUser, except name, which falls back to
     * null.
     */
    public LoggedUser getMe() {
        SharedPreferences settings = c.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        if(me != null)
            return me;

        me = new LoggedUser();
        me.id = settings.getInt(USER_ID, me.id);
        me.name = settings.getString(USER_NAME, null);
        me.lastname = settings.getString(USER_LASTNAME, me.lastname);
        me.email = settings.getString(USER_EMAIL, me.email);
        me.photo = settings.getString(USER_PHOTO, me.photo);
        me.role = settings.getInt(USER_ROLE, me.role);
        me.roleName = settings.getString(USER_ROLE_NAME, me.roleName);
        me.charge = settings.getString(USER_CHARGE, me.charge);
        me.token = settings.getString(USER_TOKEN, me.token);
        me.group = settings.getInt(USER_GROUP, me.group);
        me.groupName = settings.getString(USER_GROUP_NAME, me.groupName);
        me.groupColor = settings.getString(USER_GROUP_COLOR, me.groupColor);
        me.groupStatus = settings.getInt(USER_GROUP_STATUS, me.groupStatus);
        me.hasAudit = settings.getBoolean(USER_HAS_AUDIT, me.hasAudit);
        me.daycare = settings.getInt(USER_DAYCARE, me.daycare);
        me.daycarePhoto = settings.getString(USER_DAYCARE_PHOTO, me.daycarePhoto);
        me.location = settings.getInt(USER_LOCATION, me.location);
        me.locationName = settings.getString(USER_LOCATION_NAME, me.locationName);

        me.isActive = settings.getBoolean(USER_IS_ACTIVE, me.isActive);
        me.afternoon = settings.getInt(USER_IS_AFTERNOON, me.afternoon);

        me.cantidadstaft = settings.getInt(STAFF, me.cantidadstaft);
        me.videotime = settings.getInt(VIDEOTIME, me.videotime);

        return me;
    }
    /**
     * Returns the cached user when present. Otherwise it returns a new LoggedUser with only photo
     * loaded from preferences; all other fields keep constructor defaults.
     */
    public LoggedUser getOldphoto()
    {
        SharedPreferences settings = c.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        if(me != null)
            return me;

        LoggedUser old = new LoggedUser();
        old.photo = settings.getString(USER_PHOTO, old.photo);

        return old;
    }

    /**
     * Reads the JSON stored under "attendance_popup" and its "pop_time" as HH:mm:ss. On a weekday,
     * "08:30:00" gives today at 08:30:00 in millis, with the millisecond field kept from the
     * current time. Weekends return 0. A missing preference, bad JSON or a malformed time ends in
     * the catch and also returns 0.
     */
    public long getAttendanceReminderTimeForToday()
    {
        try
        {
            SharedPreferences sp = c.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
            JSONObject json = new JSONObject(sp.getString("attendance_popup", null));
            String timeStr = json.getString("pop_time");
            // pop_time => HH:mm:ss
            String[] timeParts = timeStr.split(":");

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());

            if(!Utility.isWeekend(cal))
            {
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
                cal.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));
                cal.set(Calendar.SECOND, Integer.parseInt(timeParts[2]));

                return cal.getTimeInMillis();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return 0;
    }
    /**
     * Maps each Locations row into a Location, treating an audit value of exactly 1 as true and
     * anything else as false.
     */
    public ArrayList<Location> getLocations() {
        ArrayList<Location> locations = new ArrayList<>();

        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.query("Locations", new String[]{"id", "name", "audit"}, null, null, null, null, null);

        while(cursor.moveToNext()) {
            Location l = new Location();
            l.id = cursor.getInt(0);
            l.name = cursor.getString(1);
            l.hasAudit = (cursor.getInt(2) == 1 ? true : false);
            locations.add(l);
        }

        return locations;
    }

    /**
     * Sets today's date to pop_time. If that moment is still ahead, it is returned; otherwise one
     * day is added. Either way, a result that falls on a weekend gives 0. For example, at 10:00 on
     * a Friday with pop_time 08:30:00, the next day is Saturday, so 0 is returned. Only one day
     * ahead is considered.
     */
    public long getNextAttendanceReminderTime()
    {
        try
        {
            SharedPreferences sp = c.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
            JSONObject json = new JSONObject(sp.getString("attendance_popup", null));
            String timeStr = json.getString("pop_time");
            // pop_time => HH:mm:ss
            String[] timeParts = timeStr.split(":");

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
            cal.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));
            cal.set(Calendar.SECOND, Integer.parseInt(timeParts[2]));

            if(cal.getTimeInMillis() > System.currentTimeMillis())
            {
                Log.i(TAG, "La hora de notificar aun no ha pasado!");

                // La hora de hoy todavia no ha pasado
                return ((!Utility.isWeekend(cal)) ? cal.getTimeInMillis() : 0);
            }
            else
            {
                Log.i(TAG, "La hora de notificar ya paso, toca tomorrow!");

                // Ya paso la hora, toca agendar la de mañana
                cal.add(Calendar.DATE, 1);
                return ((!Utility.isWeekend(cal)) ? cal.getTimeInMillis() : 0);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Converts the current time to minutes since midnight and compares it with each stored window,
     * inclusive at both ends and ignoring seconds. At 09:15, 555 minutes falls inside
     * 08:00:00–12:00:00, which is 480 to 720, so the method returns true. A window whose start is
     * later than its end, such as 22:00–06:00, matches nothing. A parse failure ends in the catch
     * and returns false.
     */
    public boolean canUseMessagesModule() {
        try
        {
            Calendar cal = Calendar.getInstance();
            int minutosAritmeticos = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
            String timeStar;
            String timeStop;
            SQLiteDatabase db = helper.getWritableDatabase();
            String[] projection = {
                    "start",
                    "end"
            };
            // The format fixes the expected HH:mm:ss text of the start and end columns. Locale.US
            // keeps digit parsing independent of the device locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);


            Cursor cursor = db.query("HoursM", projection, null, null, null, null, null);
            try {
            if(cursor.moveToFirst()){
                // Allowed when the current time falls inside any stored window
                do {
                    timeStar = cursor.getString(0);
                    timeStop = cursor.getString(1);

                    java.util.Date de1 = simpleDateFormat.parse(timeStar);
                    Calendar cal1 = GregorianCalendar.getInstance();
                    cal1.setTime(de1);

                    java.util.Date de2 = simpleDateFormat.parse(timeStop);
                    Calendar cal2 = GregorianCalendar.getInstance();
                    cal2.setTime(de2);

                    int hora = cal1.get(Calendar.HOUR_OF_DAY);
                    int minu = cal1.get(Calendar.MINUTE);

                    int hora2 = cal2.get(Calendar.HOUR_OF_DAY);
                    int minu2 = cal2.get(Calendar.MINUTE);

                    int minutosAritmeticos2 = (hora * 60) + minu;
                    int minutosAritmeticos3 = (hora2 * 60) + minu2;

                    if(minutosAritmeticos >= minutosAritmeticos2 && minutosAritmeticos <= minutosAritmeticos3) {
                        return true;
                    }
                } while(cursor.moveToNext());
            }
            else{
                // An empty HoursM table means no restriction, so messaging is allowed.
                return true;
            }
            } finally {
                cursor.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Caches the token with a synchronous commit so that getFirebaseToken can find it without
     * asking the SDK.
     */
    public void updateFirebaseToken(String token)
    {
        SharedPreferences settings = c.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(FIREBASE_TOKEN, token);
        editor.commit();
    }

    /**
     * Prefers the cached preference, even when it holds an empty string. Otherwise it asks
     * FirebaseInstanceId and caches any non-null token. Returns "" when neither source has one.
     */
    public String getFirebaseToken()
    {
        SharedPreferences settings = c.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        if(settings.contains(FIREBASE_TOKEN)) {
            String token = settings.getString(FIREBASE_TOKEN, "");
            Log.e(TAG, "Firebase token loaded from preferences");
            return token;
        } else if(FirebaseInstanceId.getInstance().getToken() != null) {
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.e(TAG, "Firebase token obtained");
            updateFirebaseToken(token);
            return token;
        } else {
            return "";
        }
    }

    /**
     * Reads the "afternoon_mode" boolean, defaulting to false. No method in this class writes that
     * key.
     */
    public boolean isInAfternoonMode() {
        SharedPreferences settings = c.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("afternoon_mode", false);
    }

    /**
     * Clears every key in the preferences file, including credentials, the cached messaging token
     * and the reminder JSON. Database tables and the in-memory me field are untouched.
     */
    public void removeMyUserInformation() {

        SharedPreferences settings = c.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Reads all folders in query order and runs validateNulls on each before it is added.
     */
    public ArrayList<Folder> getFolders() {
        ArrayList<Folder> folders = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.query("Folders",
                new String[]{  "id",
                        "name",
                        "createdat",
                        "updatedat",
                        "location",
                        "visible",
                        "resources"
                },
                null,
                null,
                null,
                null,
                null
        );
        while(cursor.moveToNext()) {
            Folder f = new Folder();
            f.id = cursor.getInt(0);
            f.name = cursor.getString(1);
            f.created_at = cursor.getString(2);
            f.updated_at = cursor.getString(3);
            f.location = cursor.getInt(4);
            f.visible = cursor.getInt(5);
            f.resources = cursor.getInt(6);
            f.validateNulls();
            folders.add(f);
        }

        return folders;
    }

    /**
     * Returns the documents of one folder. seen is true for any non-zero stored value.
     */
    public ArrayList<Document> getDocuments(long folderId) {
        ArrayList<Document> documents = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.query("Documents",
                new String[]{  "id",
                        "folder",
                        "title",
                        "description",
                        "date",
                        "createdat",
                        "updatedat",
                        "path",
                        "size",
                        "seen"
                },
                "folder = ? ",
                new String[]{ folderId + ""},
                null,
                null,
                null
        );
        while(cursor.moveToNext()) {
            Document d = new Document();
            d.id = cursor.getLong(0);
            d.folder_id = cursor.getLong(1);
            d.title = cursor.getString(2);
            d.description = cursor.getString(3);
            d.date = cursor.getString(4);
            d.created_at = cursor.getString(5);
            d.updated_at = cursor.getString(6);
            d.setPath(cursor.getString(7));
            d.size = cursor.getInt(8);
            d.seen = (cursor.getInt(9) == 0 ? false : true);
            d.validateNulls();

            documents.add(d);
        }

        return documents;
    }

    /**
     * An empty where clause makes SQLiteDatabase.delete remove every row. Returns false when the
     * table was already empty.
     */
    public boolean deleteAllFolders() {
        int deletedRows = helper.getWritableDatabase().delete("Folders", "", new String[]{});
        return (deletedRows > 0 ? true : false);
    }

    /**
     * Removes only the documents of the given folder. Returns false when that folder had none.
     */
    public boolean deleteAllDocumentsInFolder(long folderId) {
        int deletedRows = helper.getWritableDatabase().delete("Documents", "folder = ? ", new String[]{folderId + ""});
        return (deletedRows > 0 ? true : false);
    }

    /**
     * tipo 0 returns every kid. Any other value returns only kids with a KidsReports link whose
     * afternoon flag is 0. On an exception the helper is closed, the same query runs once more on
     * a fresh database, and null is returned if that retry also fails. The photo column is
     * selected but the path is rebuilt from storage.
     */
    public ArrayList<Kid> getKids(Integer tipo) {


        try {
            ArrayList<Kid> kids = new ArrayList<>();
            SQLiteDatabase db = helper.getWritableDatabase();
            Cursor cursor;

            if (tipo.equals(0)) {
                cursor = db.query("Kids", new String[]{"id", "name", "lastname", "cc", "photo", "groupid", "lastupdate"}, null, null, null, null, null);
            } else {
                // The subquery keeps a kid when at least one of its report links has
                // kids_reports_afternoon = 0.
                cursor = db.rawQuery("SELECT id,name,lastname,cc,photo,groupid,lastupdate FROM Kids k WHERE k.id IN ( SELECT KR.kids_reports_kid_id FROM KidsReports KR WHERE KR.kids_reports_afternoon=0)", null);
            }

            while (cursor.moveToNext()) {
                Kid k = new Kid();
                k.id = "" + cursor.getInt(0);
                k.name = cursor.getString(1);
                k.lastname = cursor.getString(2);
                k.cc = cursor.getString(3);
                // The photo is taken from local storage instead of the stored column
                File file_park = new File("/storage/emulated/0/.pp_pekiz_profes/" + k.id + ".png");
                // Uses the first storage directory when the png exists there. Otherwise it falls
                // back to the second directory without checking that the file exists.
                if(file_park.exists()){
                    k.photo = "/storage/emulated/0/.pp_pekiz_profes/" + k.id + ".png";

                }else {
                    // PATH ANTERIOR
                    k.photo = "/storage/emulated/legacy/.pp_pekiz_profes/" + k.id + ".png";
                }
                k.group = "" + cursor.getInt(5);
                k.lastUpdate = cursor.getString(6);
                kids.add(k);
            }
            return kids;
        }catch (Exception e) {
            try {
                e.printStackTrace();
                // Closing the helper drops its open database, so the following getWritableDatabase
                // call opens a new connection for the retry.
                helper.close();
                ArrayList<Kid> kids = new ArrayList<>();
                SQLiteDatabase db = helper.getWritableDatabase();
                Cursor cursor;

                if (tipo.equals(0)) {
                    cursor = db.query("Kids", new String[]{"id", "name", "lastname", "cc", "photo", "groupid", "lastupdate"}, null, null, null, null, null);
                } else {
                    cursor = db.rawQuery("SELECT id,name,lastname,cc,photo,groupid,lastupdate FROM Kids k WHERE k.id IN ( SELECT KR.kids_reports_kid_id FROM KidsReports KR WHERE KR.kids_reports_afternoon=0)", null);
                }

                while (cursor.moveToNext()) {
                    Kid k = new Kid();
                    k.id = "" + cursor.getInt(0);
                    k.name = cursor.getString(1);
                    k.lastname = cursor.getString(2);
                    k.cc = cursor.getString(3);
                    File file_park = new File("/storage/emulated/0/.pp_pekiz_profes/" + k.id + ".png");
                    if(file_park.exists()){
                        k.photo = "/storage/emulated/0/.pp_pekiz_profes/" + k.id + ".png";

                    }else {
                        // PATH ANTERIOR
                        k.photo = "/storage/emulated/legacy/.pp_pekiz_profes/" + k.id + ".png";
                    }
                    k.group = "" + cursor.getInt(5);
                    k.lastUpdate = cursor.getString(6);
                    kids.add(k);
                }
                return kids;

            } catch (Exception z) {
                z.printStackTrace();
                return null;
            }
        }

    }




    /**
     * tipo 0 returns kids flagged kid_afternoon = 1. Any other value additionally requires a
     * KidsReports link with afternoon 0. Unlike getKids, there is no retry here.
     */
    public ArrayList<Kid> getAfternoonKids(Integer tipo) {
        ArrayList<Kid> kids = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor;

        if(tipo.equals(0)) {
            cursor = db.query("Kids", new String[]{"id", "name", "lastname", "cc", "photo", "groupid", "lastupdate", "kid_afternoon"}, "kid_afternoon == 1", null, null, null, null);
        } else {
            cursor = db.rawQuery("SELECT id,name,lastname,cc,photo,groupid,lastupdate FROM Kids k WHERE k.kid_afternoon=1 AND k.id IN ( SELECT KR.kids_reports_kid_id FROM KidsReports KR WHERE KR.kids_reports_afternoon=0)", null);
        }

        while(cursor.moveToNext()) {
            Kid k = new Kid();
            k.id = "" + cursor.getInt(0);
            k.name = cursor.getString(1);
            k.lastname = cursor.getString(2);
            k.cc = cursor.getString(3);
            File file_park = new File("/storage/emulated/0/.pp_pekiz_profes/" + k.id + ".png");
            if(file_park.exists()){
                k.photo = "/storage/emulated/0/.pp_pekiz_profes/" + k.id + ".png";

            }else {
                // PATH ANTERIOR
                k.photo = "/storage/emulated/legacy/.pp_pekiz_profes/" + k.id + ".png";
            }
            k.group = "" + cursor.getInt(5);
            k.lastUpdate = cursor.getString(6);
            kids.add(k);
        }

        return kids;
    }

    /**
     * Looks up one event by id and rebuilds start and end through SimpleDate. Returns null when no
     * row matches or when anything throws, including date parsing.
     */
    public Event getEvent(long eventId) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();

            Cursor cursor = db.query(  "EventAlarms",
                    new String[]{
                            "id",
                            "creator",
                            "title",
                            "description",
                            "place",
                            "type",
                            "seen",
                            "response",
                            "start",
                            "end",
                            "daycare",
                            "location",
                            "notified"
                    },
                    "id = ? ",
                    new String[]{eventId + ""},
                    null,
                    null,
                    null
            );

            if(cursor.moveToNext()) {
                Event k = new Event();
                k.id = cursor.getInt(0);
                k.creator = cursor.getInt(1);
                k.title = cursor.getString(2);
                k.description = cursor.getString(3);
                k.place = cursor.getString(4);
                k.type = cursor.getInt(5);
                k.seen = cursor.getInt(6);
                k.response = cursor.getInt(7);
                k.start = new SimpleDate(cursor.getString(8));
                k.end = new SimpleDate(cursor.getString(9));
                k.daycare = cursor.getInt(10);
                k.location = cursor.getInt(11);
                k.notified = cursor.getInt(12);

                return k;
            } else
                return null;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * On a hit, the cursor and the database are closed before the kid is returned. On a miss only
     * the cursor is closed and null is returned. The photo path comes from storage, as in getKids.
     */
    public Kid getKid(String id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.query(  "Kids",
                new String[]{   "id",
                        "name",
                        "lastname",
                        "cc",
                        "photo",
                        "groupid",
                        "lastupdate"
                },
                "id = ? ",
                new String[]{id + ""},
                null,
                null,
                null
        );

        if(cursor.moveToNext()) {
            Kid k = new Kid();
            k.id = "" + cursor.getInt(0);
            k.name = cursor.getString(1);
            k.lastname = cursor.getString(2);
            k.cc = cursor.getString(3);

            File file_park = new File("/storage/emulated/0/.pp_pekiz_profes/" + k.id + ".png");
            if(file_park.exists()){
                k.photo = "/storage/emulated/0/.pp_pekiz_profes/" + k.id + ".png";

            }else {
                // PATH ANTERIOR
                k.photo = "/storage/emulated/legacy/.pp_pekiz_profes/" + k.id + ".png";
            }
            k.group = "" + cursor.getInt(5);
            k.lastUpdate = cursor.getString(6);
            cursor.close();
            db.close();

            return k;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * Returns an empty list when the Drafts query itself fails. Each row becomes a Message with
     * seen set to 1.
     */
    public ArrayList<Message> getDrafts()
    {
        ArrayList<Message> result = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = helper.getWritableDatabase().query("Drafts",
                    new String[]{"uid", "recipients", "arranger",
                            "ref", "responseid", "subject",
                            "message", "audio", "date", "recipients_toshow","recipients_tosend"}, null, null, null, null, null);
        } catch(Exception e) {
            e.printStackTrace();
            return result;
        }

        try {
            while(cursor.moveToNext()) {
                Message msg = new Message();
                msg.uid = cursor.getLong(0);

                msg.recipients = new ArrayList<>();
                String[] recipients = null;
                try {
                    // A null recipients, toshow or tosend column throws here. The rest of that
                    // row's recipient parsing is skipped, but the message is still built. An empty
                    // column splits into a single empty string.
                    recipients = cursor.getString(1).split(",");
                    for (String s : recipients) {
                        msg.recipients.add(s);
                    }

                    String[] showRecipients = cursor.getString(9).split(",");
                    for (String s : showRecipients) msg.recipientsToshow.add(s);
                    String[] sendrecipients = cursor.getString(10).split(",");
                    for (String s : sendrecipients) {
                        try{
                            // Keeps only entries that parse as integers. "12,abc,15" yields
                            // ["12","15"], and an empty column yields an empty list.
                            Integer.parseInt(s);
                        } catch(Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                        msg.recipientsToSend.add(s);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }

                msg.arranger = cursor.getString(2);
                msg.ref = cursor.getString(3);
                msg.id = cursor.getLong(4);
                msg.subject = cursor.getString(5);
                msg.messageText = cursor.getString(6);
                msg.voicePath = cursor.getString(7);
                // An empty voice path is turned into null, so a blank value is not treated as an
                // attached audio file.
                if(msg.voicePath != null && msg.voicePath.equals(""))
                    msg.voicePath = null;
                try {
                    // If the stored date cannot be set, the draft is dated with the current time
                    // from Utility.getNow().
                    msg.setDate(cursor.getString(8));
                } catch(Exception e) {
                    msg.setDate(Utility.getNow());
                }
                msg.seen = 1;
                result.add(msg);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        return result;
    }

    /**
     * The director is rebuilt as a User from its stored id only, and the id argument is copied
     * back as the group id. Returns null when no group matches.
     */
    public KGroup getGroup(String id){
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query(  "Groups",
                new String[]{   "name",
                        "director",
                        "color"
                },
                "id = ? ",
                new String[]{id + ""},
                null,
                null,
                null
        );

        if(cursor.moveToNext()) {
            KGroup k = new KGroup();
            k.id = id + "";
            k.name = cursor.getString(0);
            k.director = new User(cursor.getInt(1));
            k.color = cursor.getInt(2);

            return k;
        }

        return null;
    }

    /**
     * Maps every Groups row the same way getGroup does. Returns an empty list on any exception.
     */
    public ArrayList<KGroup> getGroups() {
        try{
            ArrayList<KGroup> groups = new ArrayList<>();
            SQLiteDatabase db = helper.getWritableDatabase();
            Cursor cursor = db.query("Groups", new String[]{   "id",
                    "name",
                    "director",
                    "color" }, null, null, null, null, null);
            while(cursor.moveToNext()) {
                KGroup k = new KGroup();
                k.id = "" + cursor.getInt(0);
                k.name = cursor.getString(1);
                k.director = new User(cursor.getInt(2));
                k.color = cursor.getInt(3);
                groups.add(k);
            }
            return groups;
        }catch (Exception e){
            e.printStackTrace();
        }
        return new ArrayList<KGroup>();
    }

    /**
     * Reads the contacts linked to one kid, including active but not role. Returns an empty list
     * on error.
     */
    public ArrayList<ParentContact> getParentsFromKid(String kidId) {
        try {
        ArrayList<ParentContact> parents = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query(  "Parents",
                new String[]{   "user",
                        "kid",
                        "name",
                        "lastname",
                        "relation",
                        "phone",
                        "email",
                        "active"
                },

                "kid = ? ",
                new String[]{kidId + ""},
                null,
                null,
                null
        );

        while(cursor.moveToNext()) {
            ParentContact c = new ParentContact();
            c.user = cursor.getInt(0);
            c.kid = "" + cursor.getInt(1);
            c.name = cursor.getString(2);
            c.lastname = cursor.getString(3);
            c.relation = cursor.getString(4);
            c.phone = cursor.getString(5);
            c.email = cursor.getString(6);
            c.isActive = cursor.getInt(7);
            parents.add(c);
        }

        return parents;
        } catch(Exception e) {
            ArrayList<ParentContact> parents = new ArrayList<>();
            e.printStackTrace();
            return parents;

        }

    }

    /**
     * Reads every Parents row without role or active. Returns null on error, unlike
     * getParentsFromKid, which returns an empty list.
     */
    public ArrayList<ParentContact> getallcontact() {
        try {
            ArrayList<ParentContact> parents = new ArrayList<>();
            SQLiteDatabase db = helper.getWritableDatabase();

            Cursor cursor = db.query("Parents",
                    new String[]{"user",
                            "kid",
                            "name",
                            "lastname",
                            "relation",
                            "phone",
                            "email"
                    },null, null, null, null, null
                    );

            while(cursor.moveToNext()) {
                ParentContact c = new ParentContact();
                c.user = cursor.getInt(0);
                c.kid = "" + cursor.getInt(1);
                c.name = cursor.getString(2);
                c.lastname = cursor.getString(3);
                c.relation = cursor.getString(4);
                c.phone = cursor.getString(5);
                c.email = cursor.getString(6);
                parents.add(c);
            }

            return parents;
        } catch(Exception e) {
            e.printStackTrace();
            return null;

        }

    }


    /**
     * Keys contacts by user id. When one user has several rows, for example one per kid, the row
     * read last replaces the earlier ones. Returns null on error.
     */
    public HashMap<Integer, ParentContact> getcontactstaff() {
        try {
            HashMap<Integer, ParentContact> parents = new HashMap<Integer, ParentContact>();
            SQLiteDatabase db = helper.getWritableDatabase();

            Cursor cursor = db.query("Parents",
                    new String[]{"user",
                            "kid",
                            "name",
                            "lastname",
                            "relation",
                            "phone",
                            "email",
                            "role",
                            "active"
                    },null, null, null, null, null
                    );

            while(cursor.moveToNext()) {
                ParentContact c = new ParentContact();
                c.user = cursor.getInt(0);
                c.kid = "" + cursor.getInt(1);
                c.name = cursor.getString(2);
                c.lastname = cursor.getString(3);
                c.relation = cursor.getString(4);
                c.phone = cursor.getString(5);
                c.email = cursor.getString(6);
                c.roleId = cursor.getInt(7);
                c.isActive = cursor.getInt(8);
                parents.put(c.user, c);
            }

            return parents;
        } catch(Exception e) {
            e.printStackTrace();
            return null;

        }

    }

    /**
     * The taker is bound as an argument while status is concatenated into the clause. Results
     * carry uid in UID for update(Memory) and updateMemoryWithStatusSync.
     */
    public ArrayList<Memory> getMemories(int TakerId, int status) {
        ArrayList<Memory> AttendancesArray = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query("Memories",
                new String[]{   "uid",

                        "memory_taker",
                        "memory_group",
                        "memory_caption",
                        "memory_date",
                        "memory_orientation",
                        "memory_path",
                        "memory_video",
                        "memory_is_hd",
                        "memory_kids",
                        "memory_status",
                        "memory_sync",


                },
                "memory_taker = ?  AND " +
                        "memory_status == " + status,

                new String[]{  TakerId + ""},
                null,
                null,
                null
        );


        while(cursor.moveToNext()) {
            Memory c = new Memory();

            c.UID = cursor.getInt(0);
            c.taker = cursor.getInt(1);
            c.group = cursor.getInt(2);
            c.caption = cursor.getString(3);
            c.date = cursor.getString(4);
            c.orientation = cursor.getString(5);
            c.path = cursor.getString(6);
            c.type = cursor.getInt(7);
            c.isHd = cursor.getInt(8);
            c.kids =  cursor.getString(9);
            c.status = cursor.getInt(10);
            c.statussync = cursor.getInt(11);


            AttendancesArray.add(c);
        }

        return AttendancesArray;
    }

    /**
     * Joins each link in KidsReports with its Reports row and returns the report ids. Links whose
     * report has no Reports row are dropped. kid_id is concatenated into the SQL, so it must be
     * numeric text. Returns null on error.
     */
    public ArrayList<Integer> getReportIds(String kid_id)
    {
        try
        {

            ArrayList<Integer> reports = new ArrayList<>();
            SQLiteDatabase db = helper.getWritableDatabase();
            Cursor cursor = db.rawQuery(" SELECT kr.kids_reports_kid_id,kr.kids_reports_report_id,r.report_afternoon FROM KidsReports kr,Reports r  WHERE r.report_id=kr.kids_reports_report_id and kr.kids_reports_kid_id= " + kid_id ,null);

            while (cursor.moveToNext())
            {
                reports.add(cursor.getInt(1));
            }

            return reports;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;

    }
    /**
     * Same join as the other overload, limited to reports whose report_afternoon is 1 when ka is
     * true and 0 when ka is false.
     */
    public ArrayList<Integer> getReportIds(String kid_id, boolean ka) {
        try {

            ArrayList<Integer> reports = new ArrayList<>();
            SQLiteDatabase db = helper.getWritableDatabase();
            Cursor cursor = db.rawQuery(" SELECT kr.kids_reports_kid_id,kr.kids_reports_report_id,r.report_afternoon FROM KidsReports kr,Reports r  WHERE r.report_id=kr.kids_reports_report_id and kr.kids_reports_kid_id= " + kid_id + " and r.report_afternoon==" + (ka ? 1 : 0), null);

            while (cursor.moveToNext()) {
                reports.add(cursor.getInt(1));
            }

            return reports;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
        /**
         * Returns the structure of the last matching row, or "" when the report id is unknown.
         */
        public String getReport(int report_id)
        {
            SQLiteDatabase db = helper.getWritableDatabase();
            Log.i("LocalDB", "reportId EN GET REPORT OF reportId  -->> " + report_id);
            Cursor cursor = db.query("Reports", new String[]{"report_id", "report_structure", "report_afternoon"},
                    "report_id == ?",
                    new String[]{report_id + ""}, null, null, null);
            String structure = "";
            while (cursor.moveToNext()) {
                structure = cursor.getString(1);

            }
            return structure;

    }


    /**
     * Renames a memory's stored path from path to photo. Later lookups and deletes by path must
     * then use the new value.
     */
    public boolean updateMemory( String photo,String path)
    {
        ContentValues values = new ContentValues();
        Log.i("EL path viejo ES --->",path);
        values.put("memory_path", photo);
        if(update("Memories", values, "memory_path = ? ",  new String[]{path + ""}))
            return true;
        return false;
    }
    /**
     * Matches on memory.UID and rewrites every column except memory_sync, which only
     * updateMemoryWithStatusSync changes.
     */
    public boolean update(Memory memory)
    {
        ContentValues values = new ContentValues();
        values.put("memory_taker" , memory.taker);
        values.put("memory_group" , memory.group);
        values.put("memory_date" , memory.date);
        values.put("memory_orientation" , memory.orientation);
        values.put("memory_path" , memory.path);
        values.put("memory_caption" , memory.caption);
        values.put("memory_video" , memory.type);
        values.put("memory_kids" , memory.kids);
        values.put("memory_is_hd" , memory.isHd);
        values.put("memory_status" , memory.status);
        if(update("Memories", values, "uid = ? ",  new String[]{memory.UID + ""}))
            return true;
        return false;
    }
    /**
     * Sets the kids, caption and status of the memory found by its path.
     */
    public boolean updateMemoryWithStatus(String people, String descrption, String path, int newStatus)
    {
        ContentValues values = new ContentValues();
        values.put("memory_kids", people);
        values.put("memory_caption", descrption);
        values.put("memory_status", newStatus);
        if(update("Memories", values, "memory_path = ? ",  new String[]{path + ""}))
            return true;
        return false;
    }
    /**
     * Stores the sync flag as 1 or 0 on the memory with the given uid.
     */
    public boolean updateMemoryWithStatusSync(int id, boolean statussync)
    {
        ContentValues values = new ContentValues();
        if(statussync) {
            values.put("memory_sync", 1);
        }else{
            values.put("memory_sync", 0);
        }
        if(update("Memories", values, "uid = ? ",  new String[]{id + ""}))
            return true;
        return false;
    }

    /**
     * Changes only value, date and status of the row matching att.UID, so the object must come
     * from a query that read uid.
     */
    public boolean update(ReportData att)
    {
        ContentValues values = new ContentValues();
        values.put("reports_data_value" , att.value);
        values.put("reports_data_date" , att.date);
        values.put("reports_data_status" , att.status);
        if(update("ReportsData", values, "uid = ? ",  new String[]{att.UID + ""}))
            return true;
        return false;
    }

    /**
     * Filters by taker, status and an exact date string, so todayDate must use the same format as
     * the stored attendances_date.
     */
    public ArrayList<Attendance> getAttendance(int TakerId, int status, String todayDate) {
        ArrayList<Attendance> AttendancesArray = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query("Attendances",
                new String[]{   "attendances_id_user",
                        "attendances_id_kid",
                        "attendances_id_group",
                        "attendances_assist",
                        "attendances_date",
                        "attendances_status"
                },
                "attendances_id_user = ?  AND " +
                        "attendances_status == " + status + " AND " +
                        "attendances_date = ? ",
                new String[]{   TakerId + "", todayDate + ""},
                null,
                null,
                null
        );

        while(cursor.moveToNext()) {
            Attendance c = new Attendance();

            c.idUser = cursor.getInt(0);
            c.idKid = "" + cursor.getInt(1);
            c.group = "" + cursor.getInt(2);
            c.assist = cursor.getInt(3);
            c.date = cursor.getString(4);
            c.status = cursor.getInt(5);

            AttendancesArray.add(c);
        }

        return AttendancesArray;
    }
    /**
     * Same mapping as getAttendance, without any date filter.
     */
    public ArrayList<Attendance> getAttendanceoufate(int TakerId, int status) {
        ArrayList<Attendance> AttendancesArray = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query("Attendances",
                new String[]{   "attendances_id_user",
                        "attendances_id_kid",
                        "attendances_id_group",
                        "attendances_assist",
                        "attendances_date",
                        "attendances_status"
                },
                "attendances_id_user = ?  AND " +
                        "attendances_status == " + status,
                new String[]{   TakerId + ""},
                null,
                null,
                null
        );

        while(cursor.moveToNext()) {
            Attendance c = new Attendance();

            c.idUser = cursor.getInt(0);
            c.idKid = "" + cursor.getInt(1);
            c.group = "" + cursor.getInt(2);
            c.assist = cursor.getInt(3);
            c.date = cursor.getString(4);
            c.status = cursor.getInt(5);

            AttendancesArray.add(c);
        }

        return AttendancesArray;
    }
    /**
     * Adds a group filter to the dated lookup. idgroup is bound as text.
     */
    public ArrayList<Attendance> getAttendance(int TakerId, int status, String todayDate,Integer idgroup) {
        ArrayList<Attendance> AttendancesArray = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query("Attendances",
                new String[]{   "attendances_id_user",
                        "attendances_id_kid",
                        "attendances_id_group",
                        "attendances_assist",
                        "attendances_date",
                        "attendances_status"
                },
                "attendances_id_user = ?  AND " +
                        "attendances_status == " + status + " AND " +
                        "attendances_date = ?  AND " +
                        "attendances_id_group = ? ",
                new String[]{   TakerId + "", todayDate + "",idgroup + ""},
                null,
                null,
                null
        );

        while(cursor.moveToNext()) {
            Attendance c = new Attendance();

            c.idUser = cursor.getInt(0);
            c.idKid = "" + cursor.getInt(1);
            c.group = "" + cursor.getInt(2);
            c.assist = cursor.getInt(3);
            c.date = cursor.getString(4);
            c.status = cursor.getInt(5);

            AttendancesArray.add(c);
        }

        return AttendancesArray;
    }


    /**
     * Formats today with Utility.SHORT_DATE_FORMAT. Rows are found only when that text matches the
     * stored date strings exactly.
     */
    public ArrayList<Attendance> getAttendanceOfToday(int TakerId) {

        return getAttendance(TakerId, Utility.getStringFromDate(new Date(System.currentTimeMillis()), Utility.SHORT_DATE_FORMAT));
    }

    /**
     * Returns the taker's rows for one date whatever their status. TakerId is concatenated and the
     * date is bound.
     */
    public ArrayList<Attendance> getAttendance(int TakerId, String forDate) {
        ArrayList<Attendance> AttendancesArray = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query("Attendances",
                new String[]{   "attendances_id_user",
                        "attendances_id_kid",
                        "attendances_id_group",
                        "attendances_assist",
                        "attendances_date",
                        "attendances_status"
                },
                "attendances_id_user =  " + TakerId + " AND " +
                        "attendances_date =  ?",
                new String[]{forDate + ""},
                null,
                null,
                null
        );

        while(cursor.moveToNext()) {
            Attendance c = new Attendance();

            c.idUser = cursor.getInt(0);
            c.idKid = "" + cursor.getInt(1);
            c.group = "" + cursor.getInt(2);
            c.assist = cursor.getInt(3);
            c.date = cursor.getString(4);
            c.status = cursor.getInt(5);

            AttendancesArray.add(c);
        }

            return AttendancesArray;
    }

    /**
     * Returns only rows with reports_data_valid = 1 for the given taker and status.
     * countPendingReports applies the same filter with status 0.
     */
    public ArrayList<ReportData> getReportData(int TakerId, int status)
    {
        ArrayList<ReportData> AttendancesArray = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query("ReportsData",
                new String[]{   "uid",
                        "reports_data_kidid",
                        "reports_data_option",
                        "reports_data_date",
                        "reports_data_report",
                        "reports_data_status",
                        "reports_data_subreport",
                        "reports_data_userid",
                        "reports_data_value",
                        "reports_data_valid",
                },
                "reports_data_userid = ?  AND " +
                        "reports_data_status = ?  AND " +
                        "reports_data_valid = 1 ",
                new String[]{   TakerId + "",status + ""},
                null,
                null,
                null
        );

        while(cursor.moveToNext()) {
            ReportData c = new ReportData();

            c.UID = cursor.getInt(0);
            c.kid_id = "" + cursor.getInt(1);
            c.option_id = cursor.getInt(2);
            c.date = cursor.getString(3);
            c.report_id = cursor.getInt(4);
            c.status = cursor.getInt(5);
            c.subreport_id = cursor.getInt(6);
            c.user_id = cursor.getInt(7);
            c.value = cursor.getString(8);
            c.valid = cursor.getInt(9);


            AttendancesArray.add(c);
        }

        return AttendancesArray;
    }

    /**
     * Returns every row for the taker and kid, without status or validity filters. An exception
     * yields the rows collected so far.
     */
    public ArrayList<ReportData> getReportDataOfKid(int TakerId, String kid_id) {
        ArrayList<ReportData> AttendancesArray = new ArrayList<>();
        try{
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query("ReportsData",
                new String[]{   "uid",
                        "reports_data_kidid",
                        "reports_data_option",
                        "reports_data_date",
                        "reports_data_report",
                        "reports_data_status",
                        "reports_data_subreport",
                        "reports_data_userid",
                        "reports_data_value",
                        "reports_data_valid",
                },
                "reports_data_userid = ?  AND " +
                        "reports_data_kidid = ? ",
                new String[]{   TakerId + "",kid_id + ""},
                null,
                null,
                null
        );

        while(cursor.moveToNext()) {
            ReportData c = new ReportData();

            c.UID = cursor.getInt(0);
            c.kid_id = "" + cursor.getInt(1);
            c.option_id = cursor.getInt(2);
            c.date = cursor.getString(3);
            c.report_id = cursor.getInt(4);
            c.status = cursor.getInt(5);
            c.subreport_id = cursor.getInt(6);
            c.user_id = cursor.getInt(7);
            c.value = cursor.getString(8);
            c.valid = cursor.getInt(9);


            AttendancesArray.add(c);
        }

        }catch (Exception e){e.printStackTrace();}

        return AttendancesArray;
    }

    /**
     * Keeps the kid's answers whose report is linked to that kid with kids_reports_afternoon = 1.
     * kid_id and TakerId are concatenated into the SQL.
     */
    public ArrayList<ReportData> getReportDataOfKidafternoon(int TakerId,String kid_id)
    {
        ArrayList<ReportData> AttendancesArray = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT uid,reports_data_kidid,reports_data_option,reports_data_date,reports_data_report,reports_data_status,reports_data_subreport,reports_data_userid,reports_data_value,reports_data_valid FROM ReportsData where reports_data_kidid= "+ kid_id +" and reports_data_userid="+ TakerId +" and reports_data_report in (SELECT kids_reports_report_id from KidsReports where Kids_reports_kid_id="+ kid_id+" and kids_reports_afternoon=1) ",null);
        while(cursor.moveToNext()) {
            ReportData c = new ReportData();

            c.UID = cursor.getInt(0);
            c.kid_id = "" + cursor.getInt(1);
            c.option_id = cursor.getInt(2);
            c.date = cursor.getString(3);
            c.report_id = cursor.getInt(4);
            c.status = cursor.getInt(5);
            c.subreport_id = cursor.getInt(6);
            c.user_id = cursor.getInt(7);
            c.value = cursor.getString(8);
            c.valid = cursor.getInt(9);


            AttendancesArray.add(c);
        }

        return AttendancesArray;
    }

    /**
     * Filters notes by taker, status, exact date text and kid. uid is read, so the results work
     * with update(NotesData) and delete(NotesData).
     */
    public ArrayList<NotesData> getNotes(int TakerId, int status, String todayDate,int kid_id) {
        ArrayList<NotesData> AttendancesArray = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query("NotesData",
                new String[]{   "uid",
                        "notes_data_kid_id",
                        "notes_data_taker_id",
                        "notes_data_date",
                        "notes_data_file",
                        "notes_data_note",
                        "notes_data_voice",
                        "notes_data_status"
                },
                "notes_data_taker_id = ?  AND " +
                        "notes_data_status == " + status + " AND " +
                        "notes_data_date = ?  AND " +
                        "notes_data_kid_id = ? ",
                new String[]{   TakerId + "", todayDate + "",kid_id + ""},
                null,
                null,
                null
        );

        while(cursor.moveToNext()) {
            // The constructor takes kid id, taker and date in that order. The remaining fields are
            // assigned after it.
            NotesData c = new NotesData("" + cursor.getInt(1), cursor.getInt(2), cursor.getString(3));

            c.uid = cursor.getInt(0);
            c.photo = cursor.getString(4);
            c.content = cursor.getString(5);
            c.voice = cursor.getString(6);
            c.status = cursor.getInt(7);

            AttendancesArray.add(c);
        }

        return AttendancesArray;
    }
    /**
     * Same mapping as getNotes, filtered only by taker and status. countPendingNotes counts status
     * 1 in the same way.
     */
    public ArrayList<NotesData> getNotesForStatus(int TakerId, int status) {
        ArrayList<NotesData> AttendancesArray = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query("NotesData",
                new String[]{   "uid",
                        "notes_data_kid_id",
                        "notes_data_taker_id",
                        "notes_data_date",
                        "notes_data_file",
                        "notes_data_note",
                        "notes_data_voice",
                        "notes_data_status"
                },
                "notes_data_taker_id = ?  AND " +
                        "notes_data_status == " + status + " ",
                new String[]{   TakerId + ""},
                null,
                null,
                null
        );

        while(cursor.moveToNext()) {
            NotesData c = new NotesData("" + cursor.getInt(1), cursor.getInt(2), cursor.getString(3));

            c.uid = cursor.getInt(0);
            c.photo = cursor.getString(4);
            c.content = cursor.getString(5);
            c.voice = cursor.getString(6);
            c.status = cursor.getInt(7);

            AttendancesArray.add(c);
        }

        return AttendancesArray;
    }

    /**
     * uid is not selected here, so these objects do not carry the row id that update(NotesData)
     * and delete(NotesData) match on.
     */
    public ArrayList<NotesData> getNotes(int TakerId, String kidId) {
        ArrayList<NotesData> AttendancesArray = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query("NotesData",
                new String[]{
                        "notes_data_kid_id",
                        "notes_data_taker_id",
                        "notes_data_date",
                        "notes_data_file",
                        "notes_data_note",
                        "notes_data_voice",
                        "notes_data_status"
                },
                "notes_data_taker_id = ?  AND " +
                        "notes_data_kid_id = ? ",
                new String[]{   TakerId + "", kidId + ""},
                null,
                null,
                null
        );

        while(cursor.moveToNext()) {
            NotesData c = new NotesData("" + cursor.getInt(0), cursor.getInt(1), cursor.getString(2));

            c.photo = cursor.getString(3);
            c.content = cursor.getString(4);
            c.voice = cursor.getString(5);
            c.status = cursor.getInt(6);

            AttendancesArray.add(c);
        }

        return AttendancesArray;
    }

    /**
     * Reads the kid ids linked to a parent and resolves each through getKid. Ids without a Kids
     * row are skipped. Returns null if the outer query fails.
     */
    public ArrayList<Kid> getKidsFromParent(int parentId)
    {
        try {
            ArrayList<Kid> parents = new ArrayList<>();
            SQLiteDatabase db = helper.getWritableDatabase();

            Cursor cursor = db.query("Parents",
                    new String[]{"kid"},
                    "user = ? ",
                    new String[]{parentId + ""},
                    null,
                    null,
                    null
            );

            try {
                while (cursor.moveToNext()) {
                    Kid k = getKid(cursor.getInt(0) + "");
                    if (k != null) {
                        k.validateNulls();
                        parents.add(k);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }

            return parents;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Filters getKids(0) in memory by exact string comparison of the group id, for example "3"
     * against the "3" built from the stored integer.
     */
    public ArrayList<Kid> getKidsFromGroup(String groupId)
    {
        ArrayList<Kid> l = getKids(0);
        ArrayList<Kid> r = new ArrayList<>();
        for(int i = 0; i < l.size(); i++)
        {
            Kid k = l.get(i);
            if(k.group.equals(groupId))
                r.add(k);
        }

        return r;
    }

    /**
     * Starts from a ProfilePic for the kid and taker. Each matching row overwrites date, photo and
     * status, so the last row read wins. With no row, the constructor's defaults come back.
     */
    public ProfilePic getProfiePicture(int taker, String kidId)
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        ProfilePic pp = new ProfilePic(kidId + "", taker);

        Cursor cursor = db.query("ProfilePicsData",
                new String[]{   "pp_data_kid_id",
                        "pp_data_taker_id",
                        "pp_data_date",
                        "pp_data_new_photo",
                        "pp_data_status"
                },
                "pp_data_taker_id = ?  AND " +
                        "pp_data_kid_id = ? ",
                new String[]{   taker + "", kidId + ""},
                null,
                null,
                null
        );

        while(cursor.moveToNext()) {
            pp.date = cursor.getString(2);
            pp.photo = cursor.getString(3);
            pp.status = cursor.getInt(4);
        }

        cursor.close();
        return pp;
    }

    /**
     * Runs the same query and mapping as getProfiePicture.
     */
    public ProfilePic getPendingPP(int taker, String kidId)
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        ProfilePic pp = new ProfilePic(kidId + "", taker);

        Cursor cursor = db.query("ProfilePicsData",
                new String[]{   "pp_data_kid_id",
                        "pp_data_taker_id",
                        "pp_data_date",
                        "pp_data_new_photo",
                        "pp_data_status"
                },
                "pp_data_taker_id = ?  AND " +
                        "pp_data_kid_id = ? ",
                new String[]{   taker + "", kidId + ""},
                null,
                null,
                null
        );

        while(cursor.moveToNext()) {
            pp.date = cursor.getString(2);
            pp.photo = cursor.getString(3);
            pp.status = cursor.getInt(4);
        }

        cursor.close();
        return pp;
    }

    /**
     * The empty where clause returns every stored profile picture, whatever its taker or status.
     */
    public ArrayList<ProfilePic> getPendingProfilePictures()
    {
        ArrayList<ProfilePic> list = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query("ProfilePicsData",
                new String[]{   "pp_data_kid_id",
                        "pp_data_taker_id",
                        "pp_data_date",
                        "pp_data_new_photo",
                        "pp_data_status"
                },
                "",
                null,
                null,
                null,
                null
        );

        while(cursor.moveToNext())
        {
            ProfilePic pp = new ProfilePic(cursor.getInt(0)+"", cursor.getInt(1));
            pp.date = cursor.getString(2);
            pp.photo = cursor.getString(3);
            pp.status = cursor.getInt(4);
            list.add(pp);
        }

        cursor.close();
        return list;
    }

    /**
     * Removes every location and returns false only when the table was already empty.
     */
    public boolean deleteLocations() {
        SQLiteDatabase db = helper.getWritableDatabase();
        int i = db.delete("Locations", null, null);
        return (i > 0);
    }

    /**
     * Removes all profile picture rows of the kid, regardless of taker.
     */
    public boolean delete(ProfilePic pp) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int i = db.delete("ProfilePicsData", "pp_data_kid_id = ? ", new String[]{pp.kidId + ""});
        return (i > 0);
    }

    /**
     * Deletes by file path, matching how insert(Memory) identifies a memory.
     */
    public boolean delete(Memory am) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int i = db.delete("Memories", "memory_path = ? ", new String[]{am.path});
        return (i > 0);
    }

    /**
     * Matches on date and kid only, so rows for that kid in any group on that date are removed.
     */
    public boolean delete(Attendance am) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int i = db.delete("Attendances", "attendances_date = ? AND attendances_id_kid = ? ", new String[]{am.date,am.idKid+""});
        return (i > 0);
    }
    /**
     * The empty where clause removes every attendance row.
     */
    public boolean deleteAllAttendances() {
        SQLiteDatabase db = helper.getWritableDatabase();
        int i = db.delete("Attendances","", new String[]{});
        return (i > 0);
    }

    public boolean delete(NotesData am) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int i = db.delete("NotesData", "uid = ? ", new String[]{am.uid + ""});
        return (i > 0);
    }

    /**
     * Matches on date, user, kid and option. Report and subreport are not part of this match,
     * unlike deletemultireport.
     */
    public boolean delete(ReportData am) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int i = db.delete("ReportsData",
                "reports_data_date = ? AND " +
                        "reports_data_userid = ? AND " +
                        "reports_data_kidid = ? AND " +
                        "reports_data_option = ? ",
                 new String[]{am.date, am.user_id + "", am.kid_id + "", am.option_id + ""});
        return (i > 0);
    }

    /**
     * Uses getMe for the taker id. It checks reports, notes, attendance, memories and profile
     * pictures in that order and stops at the first positive count. Any exception gives false.
     */
    public boolean hasPendingDataToSync()
    {
        try
        {
            LoggedUser me = getMe();
            SQLiteDatabase db = helper.getWritableDatabase();

            if(countPendingReports(db, me.id) > 0)
                return true;

            if(countPendingNotes(db, me.id) > 0)
                return true;

            if(countPendingAttendances(db, me.id) > 0)
                return true;

            if(countPendingMemories(db, me.id) > 0)
                return true;

            if(countPendingPP(db, me.id) > 0)
                return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Counts report answers still at status 0 and marked valid. This mirrors getReportData(taker,
     * 0).
     */
    private int countPendingReports(SQLiteDatabase db, int taker)
    {
        try
        {
            Cursor c = db.query("ReportsData",
                    new String[]{   "count(uid)"
                    },
                    "reports_data_userid = ?  AND " +
                            "reports_data_status = ?  AND " +
                            "reports_data_valid = 1 ",
                    new String[]{   taker + "", "0"},
                    null,
                    null,
                    null
            );

            int count = c.moveToNext() ? c.getInt(0) : 0;
            c.close();
            return count;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Counts notes with status 1 as pending for this taker.
     */
    private int countPendingNotes(SQLiteDatabase db, int taker)
    {
        try
        {
            Cursor c = db.query("NotesData",
                    new String[]{   "count(uid)"
                    },
                    "notes_data_taker_id = ?  AND " +
                            "notes_data_status = ? ",
                    new String[]{   taker + "", "1"},
                    null,
                    null,
                    null
            );

            int count = c.moveToNext() ? c.getInt(0) : 0;
            c.close();
            return count;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Counts today's status-0 rows, with today written as yyyy-MM-dd in the default locale. Rows
     * stored in any other date format are not counted.
     */
    private int countPendingAttendances(SQLiteDatabase db, int taker)
    {
        Cursor c = db.query("Attendances",
                new String[]{   "count(attendances_id_kid)"
                },
                "attendances_id_user = ?  AND " +
                        "attendances_status == ? AND " +
                        "attendances_date = ? ",
                new String[]{   taker + "", "0", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date())},
                null,
                null,
                null
        );

        int count = c.moveToNext() ? c.getInt(0) : 0;
        c.close();
        return count;
    }

    /**
     * Counts memories with status 1 for this taker.
     */
    private int countPendingMemories(SQLiteDatabase db, int taker)
    {
        Cursor c = db.query("Memories",
                new String[]{   "count(uid)"
                },
                "memory_taker = ?  AND " +
                        "memory_status = ? ",
                new String[]{   taker + "", "1"},
                null,
                null,
                null
        );

        int count = c.moveToNext() ? c.getInt(0) : 0;
        c.close();
        return count;
    }

    /**
     * The empty where clause counts every profile picture row. The taker argument plays no part in
     * the query.
     */
    private int countPendingPP(SQLiteDatabase db, int taker)
    {
        Cursor c = db.query("ProfilePicsData",
                new String[]{   "count(pp_data_kid_id)"
                },
                "",
                new String[]{},
                null,
                null,
                null
        );

        int count = c.moveToNext() ? c.getInt(0) : 0;
        c.close();
        return count;
    }

    /**
     * Returns the same constant literal on each call. It does not consult getFirebaseToken or
     * preferences.
     */
    public String getDeviceToken()
    {
        return "ABCD1234";
    }
}
