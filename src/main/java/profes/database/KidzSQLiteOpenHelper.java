/*
 * Defines the local SQLite schema as column-name constants and {name, type} arrays per table, and
 * builds CREATE TABLE and ALTER TABLE statements from those arrays. The database version handed to
 * SQLiteOpenHelper is the app's versionCode, so a fresh install runs onCreate and an install with
 * a higher versionCode runs onUpgrade. onUpgrade adds columns missing from each table and, if any
 * step throws, reruns onCreate, whose IF NOT EXISTS statements build only tables that are absent.
 * UpdateDB adds columns to three tables and rebuilds Attendances and Drafts, holding selected rows
 * in memory across the drop and writing them back after recreateTables. dropTables removes named
 * tables, which stay absent until onCreate runs again.
 */
package profes.database;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import profes.fotos.KidsManager;
import profes.model.Attendance;
import profes.model.LoggedUser;
import profes.model.Message;

public class KidzSQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * Log tag used by onUpgrade when it falls back to onCreate.
     */
    private static final String TAG = "KidzSQLiteOpenHelper";
    /**
     * Kept from the constructor so UpdateDB can build a KidsManager and recreateTables can reach
     * the database again.
     */
    private Context context;
    /**
     * Returns the installed package's versionCode, which becomes the database version; for
     * example, versionCode 12 stores version 12, and a release with versionCode 13 leads
     * SQLiteOpenHelper to call onUpgrade(db, 12, 13). If the package lookup fails it returns 1. A
     * database already stored at a higher version would then be opened as a downgrade, which
     * SQLiteOpenHelper's default onDowngrade rejects.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    private static final String DATABASE_NAME = "kidz";
    /**
     * Used only after a custom key name and an explicit space, so it carries no leading space.
     */
    private static final String INTEGER_PK = "INTEGER PRIMARY KEY";
    /**
     * Starts with a space because generateCreateTableQuery appends it directly to uid, giving "uid
     * INTEGER PRIMARY KEY AUTOINCREMENT".
     */
    private static final String INTEGER_PK_AUTOINCREMENT = " INTEGER PRIMARY KEY AUTOINCREMENT";
    private static final String INTEGER = "INTEGER";
    /**
     * SQLite's integer affinity stores the quoted '0' default as the integer 0. Rows that already
     * exist when updateTable adds a column of this type read 0 in it.
     */
    private static final String INTEGER_DEFAULT_0 = "INTEGER DEFAULT '0'";
    private static final String INTEGER_DEFAULT_1 = "INTEGER DEFAULT '1'";
    private static final String TEXT = "TEXT";

    /**
     * Opens the file "kidz" with no cursor factory. SQLiteOpenHelper compares the stored version
     * with getAppVersion when the database is first opened and then picks onCreate or onUpgrade.
     */
    public KidzSQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, getAppVersion(context));
        this.context = context;
    }
    //Events
    public static final String EVENT_ID = "id";
    /**
     * Column names are plain strings shared across tables: id, name, start, end and others recur
     * in several tables. A constant is meaningful only together with the table it is used on.
     */
    public static final String EVENT_CREATOR = "creator";
    public static final String EVENT_TITLE = "title";
    public static final String EVENT_DESCRIPTION = "description";
    public static final String EVENT_PLACE = "place";

    public static final String EVENT_TYPE = "type";

    public static final String EVENT_SEEN = "seen";
    public static final String EVENT_RESPONSE = "response";

    public static final String EVENT_DAYCARE = "daycare";
    public static final String EVENT_LOCATION = "location";
    public static final String EVENT_START = "start";
    public static final String EVENT_END = "end";
    public static final String EVENT_NOTIFIED = "notified";
    //H2UM_HOURS
    public static final String H2UM_START_TIME = "start";
    public static final String H2UM_END_TIME = "end";
    //LOCATIONS
    public static final String LOCATION_ID = "id";
    public static final String LOCATION_NAME = "name";
    public static final String LOCATION_AUDIT = "audit";
    //GROUPS
    public static final String GROUP_ID = "id";
    public static final String GROUP_NAME = "name";
    public static final String GROUP_COLOR = "color";
    public static final String GROUP_DIRECTOR = "director";
    //KIDS
    public static final String KID_ID = "id";
    public static final String KID_CC = "cc";
    public static final String KID_GROUP = "groupid";
    public static final String KID_NAME = "name";
    public static final String KID_LASTNAME = "lastname";
    public static final String KID_PHOTO = "photo";
    public static final String KID_LAST_UPDATE = "lastupdate";
    public static final String KID_AFTERNOON = "kid_afternoon";
    //DOCUMENTS AND FOLDERS
    public static final String DOCUMENT_ID = "id";
    public static final String DOCUMENT_FOLDER = "folder";
    public static final String DOCUMENT_TITLE = "title";
    public static final String DOCUMENT_DESCRIPTION = "description";
    public static final String DOCUMENT_DATE = "date";
    public static final String DOCUMENT_CREATED_AT = "createdat";
    public static final String DOCUMENT_UPDATED_AT = "updatedat";
    public static final String DOCUMENT_PATH = "path";
    public static final String DOCUMENT_SIZE = "size";
    public static final String DOCUMENT_SEEN = "seen";

    public static final String FOLDER_ID = "id";
    public static final String FOLDER_NAME = "name";
    public static final String FOLDER_CREATED_AT = "createdat";
    public static final String FOLDER_UPDATED_AT = "updatedat";
    public static final String FOLDER_LOCATION = "location";
    public static final String FOLDER_VISIBLE = "visible";
    public static final String FOLDER_RESOURCES = "resources";

    //PARENTS
    public static final String PARENT_USER = "user";
    public static final String PARENT_KID = "kid";
    public static final String PARENT_NAME = "name";
    public static final String PARENT_LASTNAME = "lastname";
    public static final String PARENT_RELATION = "relation";
    public static final String PARENT_PHONE = "phone";
    public static final String PARENT_EMAIL = "email";
    public static final String PARENT_ROLE = "role";
    public static final String PARENT_ISACTIVE = "active";
    //GENERAL
    public static final String UID = "uid";
    //MEMORIES
    public static final String MEMORIES_TAKER = "memory_taker";
    public static final String MEMORIES_GROUP = "memory_group";
    public static final String MEMORIES_DATE = "memory_date";
    public static final String MEMORIES_ORIENTATION = "memory_orientation";
    public static final String MEMORIES_PATH = "memory_path";
    public static final String MEMORIES_CAPTION = "memory_caption";
    public static final String MEMORIES_KIDS = "memory_kids";
    public static final String MEMORIES_TYPE = "memory_video";
    public static final String MEMORIES_IS_HD = "memory_is_hd";
    public static final String MEMORIES_STATUS = "memory_status";
    public static final String MEMORIES_SYNC = "memory_sync";
    //ATTENDANCES
    public static final String ATTENDANCES_ID_KID = "attendances_id_kid";
    public static final String ATTENDANCES_ID_USER = "attendances_id_user";
    public static final String ATTENDANCES_GROUP = "attendances_id_group";
    public static final String ATTENDANCES_ASSIST = "attendances_assist";
    public static final String ATTENDANCES_DATE = "attendances_date";
    public static final String ATTENDANCES_STATUS = "attendances_status";
    public static final String ATTENDANCES_UPDATE = "attendances_update";
    //KIDS REPORTS
    public static final String KIDS_REPORTS_KID_ID = "kids_reports_kid_id";
    public static final String KIDS_REPORTS_REPORT_ID = "kids_reports_report_id";
    public static final String KIDS_REPORTS_REPORT_AFTERNOON = "kids_reports_afternoon";
    //REPORT STRUCTURE
    public static final String REPORT_ID = "report_id";
    public static final String REPORT_STRUCTURE = "report_structure";
    public static final String REPORT_AFTERNOON = "report_afternoon";
    /**
     * Stored as a TEXT column of Reports through REPORT_COLUMNS.
     */
    public static final String TRY = "TRY";
    //REPORTS DATA
    public static final String REPORTS_DATA_REPORT = "reports_data_report";
    public static final String REPORTS_DATA_SUB_REPORT = "reports_data_subreport";
    public static final String REPORTS_DATA_OPTION = "reports_data_option";
    public static final String REPORTS_DATA_KID_ID = "reports_data_kidid";
    public static final String REPORTS_DATA_VALUE = "reports_data_value";
    public static final String REPORTS_DATA_DATE = "reports_data_date";
    public static final String REPORTS_DATA_USER_ID = "reports_data_userid";
    public static final String REPORTS_DATA_STATUS = "reports_data_status";
    public static final String REPORTS_DATA_VALID = "reports_data_valid";

    //DRAFTS
    public static final String DRAFT_DATE = "date";
    public static final String DRAFT_RECIPIENTS_TO_SEND = "recipients_tosend";
    public static final String DRAFT_RECIPIENTS_TO_SHOW = "recipients_toshow";
    public static final String DRAFT_RECIPIENTS = "recipients";
    public static final String DRAFT_SUBJECT = "subject";
    public static final String DRAFT_MESSAGE = "message";
    public static final String DRAFT_AUDIO = "audio";
    public static final String DRAFT_RESPONSE_ARRANGER = "arranger";
    public static final String DRAFT_RESPONSE_REF = "ref";
    public static final String DRAFT_RESPONSE_ID = "responseid";
    //NOTES DATA
    public static final String NOTES_DATA_KID_ID = "notes_data_kid_id";
    public static final String NOTES_DATA_TAKER_ID = "notes_data_taker_id";
    public static final String NOTES_DATA_DATE = "notes_data_date";
    public static final String NOTES_DATA_NOTE = "notes_data_note";
    public static final String NOTES_DATA_VOICE = "notes_data_voice";
    public static final String NOTES_DATA_FILE = "notes_data_file";
    public static final String NOTES_DATA_STATUS = "notes_data_status";
    //PP DATA
    public static final String PP_DATA_KID_ID = "pp_data_kid_id";
    public static final String PP_DATA_TAKER_ID = "pp_data_taker_id";
    public static final String PP_DATA_DATE = "pp_data_date";
    public static final String PP_DATA_NEW_PHOTO = "pp_data_new_photo";
    public static final String PP_DATA_STATUS = "pp_data_status";
    //TABLES
    public static final String TABLE_LOCATIONS = "Locations";
    public static final String TABLE_GROUPS = "Groups";
    public static final String TABLE_KIDS = "Kids";
    public static final String TABLE_PARENTS = "Parents";
    public static final String TABLE_MEMORIES = "Memories";
    public static final String TABLE_ATTENDANCES = "Attendances";
    public static final String TABLE_REPORTS = "Reports";
    public static final String TABLE_REPORTS_DATA = "ReportsData";
    public static final String TABLE_KIDS_REPORTS = "KidsReports";
    public static final String TABLE_DRAFTS = "Drafts";
    public static final String TABLE_NOTES_DATA = "NotesData";
    public static final String TABLE_PP_DATA = "ProfilePicsData";
    public static final String TABLE_HOURS_TO_USE_MESSAGES = "HoursM";
    public static final String TABLE_EVENTS = "EventAlarms";
    public static final String TABLE_FOLDERS = "Folders";
    public static final String TABLE_DOCUMENTS = "Documents";

    private static final String BOOLEAN = "BOOLEAN";
    private static final String BOOLEAN_DEFAULT_FALSE = "BOOLEAN DEFAULT false";

    /**
     * Lists nine of the sixteen tables. Locations, Memories, Attendances, ReportsData, NotesData,
     * ProfilePicsData and EventAlarms are left out, so passing this array to dropTables keeps
     * those seven tables and their rows.
     */
    public static final String[] REMOVABLE_TABLES = {
            KidzSQLiteOpenHelper.TABLE_KIDS,
            KidzSQLiteOpenHelper.TABLE_GROUPS,
            KidzSQLiteOpenHelper.TABLE_PARENTS,
            KidzSQLiteOpenHelper.TABLE_KIDS_REPORTS,
            KidzSQLiteOpenHelper.TABLE_REPORTS,
            KidzSQLiteOpenHelper.TABLE_DRAFTS,
            KidzSQLiteOpenHelper.TABLE_FOLDERS,
            KidzSQLiteOpenHelper.TABLE_DOCUMENTS,
            KidzSQLiteOpenHelper.TABLE_HOURS_TO_USE_MESSAGES

    };

    /**
     * Each row is {column name, SQL type}. Tables built by the two-argument
     * generateCreateTableQuery also get a leading uid key column that is not listed here, so id in
     * Locations is an ordinary INTEGER column, not the key.
     */
    private static final String[][] LOCATIONS_COLUMNS = {
            {KidzSQLiteOpenHelper.LOCATION_ID, INTEGER},
            {KidzSQLiteOpenHelper.LOCATION_NAME, TEXT},
            {KidzSQLiteOpenHelper.LOCATION_AUDIT, INTEGER}
    };

    private static final String[][] GROUPS_COLUMNS = {
            {KidzSQLiteOpenHelper.GROUP_ID, INTEGER},
            {KidzSQLiteOpenHelper.GROUP_NAME, TEXT},
            {KidzSQLiteOpenHelper.GROUP_COLOR, INTEGER},
            {KidzSQLiteOpenHelper.GROUP_DIRECTOR, INTEGER}
    };

    private static final String[][] KIDS_COLUMNS = {
            {KidzSQLiteOpenHelper.KID_ID, INTEGER},
            {KidzSQLiteOpenHelper.KID_CC, TEXT},
            {KidzSQLiteOpenHelper.KID_GROUP, INTEGER},
            {KidzSQLiteOpenHelper.KID_NAME, INTEGER},
            {KidzSQLiteOpenHelper.KID_LASTNAME, INTEGER},
            {KidzSQLiteOpenHelper.KID_PHOTO, INTEGER},
            {KidzSQLiteOpenHelper.KID_LAST_UPDATE, INTEGER},
            {KidzSQLiteOpenHelper.KID_AFTERNOON, INTEGER}
    };

    private static final String[][] PARENT_COLUMNS = {
            {KidzSQLiteOpenHelper.PARENT_USER, INTEGER},
            {KidzSQLiteOpenHelper.PARENT_KID, INTEGER},
            {KidzSQLiteOpenHelper.PARENT_NAME, TEXT},
            {KidzSQLiteOpenHelper.PARENT_LASTNAME, TEXT},
            {KidzSQLiteOpenHelper.PARENT_RELATION, TEXT},
            {KidzSQLiteOpenHelper.PARENT_PHONE, TEXT},
            {KidzSQLiteOpenHelper.PARENT_EMAIL, TEXT},
            {KidzSQLiteOpenHelper.PARENT_ROLE, INTEGER},
            {KidzSQLiteOpenHelper.PARENT_ISACTIVE, INTEGER}
    };

    /**
     * memory_is_hd is the only column in any of these arrays with a default. Every other column is
     * NULL when an insert omits it or when updateTable adds it to existing rows.
     */
    private static final String[][] MEMORIES_COLUMNS = {
            {KidzSQLiteOpenHelper.MEMORIES_TAKER, INTEGER},
            {KidzSQLiteOpenHelper.MEMORIES_GROUP, INTEGER},
            {KidzSQLiteOpenHelper.MEMORIES_DATE, TEXT},
            {KidzSQLiteOpenHelper.MEMORIES_ORIENTATION, TEXT},
            {KidzSQLiteOpenHelper.MEMORIES_PATH, TEXT},
            {KidzSQLiteOpenHelper.MEMORIES_CAPTION, TEXT},
            {KidzSQLiteOpenHelper.MEMORIES_TYPE, INTEGER},
            {KidzSQLiteOpenHelper.MEMORIES_KIDS, TEXT},
            {KidzSQLiteOpenHelper.MEMORIES_IS_HD, INTEGER_DEFAULT_0},
            {KidzSQLiteOpenHelper.MEMORIES_STATUS, INTEGER},
            {KidzSQLiteOpenHelper.MEMORIES_SYNC, INTEGER}
    };

    /**
     * Attendances is created by onCreate and extended by onUpgrade, and UpdateDB also drops and
     * rebuilds it.
     */
    private static final String[][] ATTENDANCES_COLUMNS = {
            {KidzSQLiteOpenHelper.ATTENDANCES_ID_KID, INTEGER},
            {KidzSQLiteOpenHelper.ATTENDANCES_ID_USER, INTEGER},
            {KidzSQLiteOpenHelper.ATTENDANCES_GROUP, INTEGER},
            {KidzSQLiteOpenHelper.ATTENDANCES_ASSIST, INTEGER},
            {KidzSQLiteOpenHelper.ATTENDANCES_DATE, TEXT},
            {KidzSQLiteOpenHelper.ATTENDANCES_STATUS, INTEGER},
            {KidzSQLiteOpenHelper.ATTENDANCES_UPDATE, INTEGER}
    };

    private static final String[][] REPORT_COLUMNS = {
            {KidzSQLiteOpenHelper.REPORT_ID, INTEGER},
            {KidzSQLiteOpenHelper.REPORT_STRUCTURE, TEXT},
            {KidzSQLiteOpenHelper.REPORT_AFTERNOON, TEXT},
            {KidzSQLiteOpenHelper.TRY, TEXT}
    };

    private static final String[][] REPORTS_DATA_COLUMNS = {
            {KidzSQLiteOpenHelper.REPORTS_DATA_REPORT, INTEGER},
            {KidzSQLiteOpenHelper.REPORTS_DATA_SUB_REPORT, INTEGER},
            {KidzSQLiteOpenHelper.REPORTS_DATA_OPTION, INTEGER},
            {KidzSQLiteOpenHelper.REPORTS_DATA_KID_ID, INTEGER},
            {KidzSQLiteOpenHelper.REPORTS_DATA_VALUE, TEXT},
            {KidzSQLiteOpenHelper.REPORTS_DATA_DATE, TEXT},
            {KidzSQLiteOpenHelper.REPORTS_DATA_USER_ID, INTEGER},
            {KidzSQLiteOpenHelper.REPORTS_DATA_STATUS, INTEGER},
            {KidzSQLiteOpenHelper.REPORTS_DATA_VALID, INTEGER}
    };

    private static final String[][] KIDS_REPORTS_COLUMNS = {
            {KidzSQLiteOpenHelper.KIDS_REPORTS_KID_ID, INTEGER},
            {KidzSQLiteOpenHelper.KIDS_REPORTS_REPORT_ID, INTEGER},
            {KidzSQLiteOpenHelper.KIDS_REPORTS_REPORT_AFTERNOON, TEXT}
    };

    private static final String[][] DRAFTS_COLUMNS = {
            {KidzSQLiteOpenHelper.DRAFT_RECIPIENTS_TO_SEND, TEXT},
            {KidzSQLiteOpenHelper.DRAFT_RECIPIENTS_TO_SHOW, TEXT},
            {KidzSQLiteOpenHelper.DRAFT_RECIPIENTS, TEXT},
            {KidzSQLiteOpenHelper.DRAFT_RESPONSE_ARRANGER, TEXT},
            {KidzSQLiteOpenHelper.DRAFT_RESPONSE_REF, TEXT},
            {KidzSQLiteOpenHelper.DRAFT_RESPONSE_ID, INTEGER},
            {KidzSQLiteOpenHelper.DRAFT_SUBJECT, TEXT},
            {KidzSQLiteOpenHelper.DRAFT_MESSAGE, TEXT},
            {KidzSQLiteOpenHelper.DRAFT_AUDIO, TEXT},
            {KidzSQLiteOpenHelper.DRAFT_DATE, TEXT}
    };

    /**
     * EVENT_ID is not listed because onCreate passes it as the custom key. id becomes the first
     * column, declared INTEGER PRIMARY KEY, and inserts can supply their own id values.
     */
    private static final String[][] EVENTS_COLUMNS = {
        {KidzSQLiteOpenHelper.EVENT_CREATOR, INTEGER},
        {KidzSQLiteOpenHelper.EVENT_TITLE, TEXT},
        {KidzSQLiteOpenHelper.EVENT_DESCRIPTION, TEXT},
        {KidzSQLiteOpenHelper.EVENT_PLACE, TEXT},
        {KidzSQLiteOpenHelper.EVENT_TYPE, INTEGER},
        {KidzSQLiteOpenHelper.EVENT_SEEN, INTEGER},
        {KidzSQLiteOpenHelper.EVENT_RESPONSE, INTEGER},
        {KidzSQLiteOpenHelper.EVENT_START, TEXT},
        {KidzSQLiteOpenHelper.EVENT_END, TEXT},
        {KidzSQLiteOpenHelper.EVENT_DAYCARE, INTEGER},
        {KidzSQLiteOpenHelper.EVENT_LOCATION, INTEGER},
        {KidzSQLiteOpenHelper.EVENT_NOTIFIED, INTEGER}
    };

    private static final String[][] NOTES_DATA_COLUMNS = {
            {KidzSQLiteOpenHelper.NOTES_DATA_KID_ID, INTEGER},
            {KidzSQLiteOpenHelper.NOTES_DATA_TAKER_ID, INTEGER},
            {KidzSQLiteOpenHelper.NOTES_DATA_DATE, TEXT},
            {KidzSQLiteOpenHelper.NOTES_DATA_NOTE, TEXT},
            {KidzSQLiteOpenHelper.NOTES_DATA_VOICE, TEXT},
            {KidzSQLiteOpenHelper.NOTES_DATA_FILE, TEXT},
            {KidzSQLiteOpenHelper.NOTES_DATA_STATUS, INTEGER}
    };

    /**
     * PP_DATA_KID_ID is not listed because onCreate makes it the table's INTEGER PRIMARY KEY. The
     * table therefore holds at most one row per kid id.
     */
    private static final String[][] PP_DATA_COLUMNS = {
            {KidzSQLiteOpenHelper.PP_DATA_TAKER_ID, INTEGER},
            {KidzSQLiteOpenHelper.PP_DATA_DATE, TEXT},
            {KidzSQLiteOpenHelper.PP_DATA_NEW_PHOTO, TEXT},
            {KidzSQLiteOpenHelper.PP_DATA_STATUS, INTEGER}
    };

    /**
     * FOLDER_ID is not listed; onCreate supplies it as the key column id.
     */
    private static final String[][] FOLDER_COLUMNS = {
            {KidzSQLiteOpenHelper.FOLDER_NAME, TEXT},
            {KidzSQLiteOpenHelper.FOLDER_CREATED_AT, TEXT},
            {KidzSQLiteOpenHelper.FOLDER_UPDATED_AT, TEXT},
            {KidzSQLiteOpenHelper.FOLDER_LOCATION, INTEGER},
            {KidzSQLiteOpenHelper.FOLDER_VISIBLE, INTEGER},
            {KidzSQLiteOpenHelper.FOLDER_RESOURCES, INTEGER}
    };

    /**
     * DOCUMENT_ID is not listed; onCreate supplies it as the key column id, and folder is an
     * ordinary INTEGER column.
     */
    private static final String[][] DOCUMENT_COLUMNS = {
            {KidzSQLiteOpenHelper.DOCUMENT_FOLDER, INTEGER},
            {KidzSQLiteOpenHelper.DOCUMENT_TITLE, TEXT},
            {KidzSQLiteOpenHelper.DOCUMENT_DESCRIPTION, TEXT},
            {KidzSQLiteOpenHelper.DOCUMENT_DATE, TEXT},
            {KidzSQLiteOpenHelper.DOCUMENT_CREATED_AT, TEXT},
            {KidzSQLiteOpenHelper.DOCUMENT_UPDATED_AT, TEXT},
            {KidzSQLiteOpenHelper.DOCUMENT_PATH, TEXT},
            {KidzSQLiteOpenHelper.DOCUMENT_SIZE, TEXT},
            {KidzSQLiteOpenHelper.DOCUMENT_SEEN, INTEGER}
    };

    /**
     * Two TEXT columns. Together with the uid key the created table is HoursM(uid, start, end).
     */
    private static final String[][] H2UM_COLUMNS = {
        {H2UM_START_TIME, TEXT},
        {H2UM_END_TIME, TEXT}
    };

    /**
     * Runs on first open, and onUpgrade and recreateTables run it again. CREATE TABLE IF NOT
     * EXISTS leaves existing tables and their rows untouched, so only absent tables are built.
     * Each statement has its own try, so one failure does not stop the others; failures are only
     * printed.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(generateCreateTableQuery(TABLE_LOCATIONS, LOCATIONS_COLUMNS));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL(generateCreateTableQuery(TABLE_GROUPS, GROUPS_COLUMNS));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL(generateCreateTableQuery(TABLE_KIDS, KIDS_COLUMNS));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL(generateCreateTableQuery(TABLE_PARENTS, PARENT_COLUMNS));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL(generateCreateTableQuery(TABLE_MEMORIES, MEMORIES_COLUMNS));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL(generateCreateTableQuery(TABLE_ATTENDANCES, ATTENDANCES_COLUMNS));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL(generateCreateTableQuery(TABLE_KIDS_REPORTS, KIDS_REPORTS_COLUMNS));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL(generateCreateTableQuery(TABLE_REPORTS, REPORT_COLUMNS));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL(generateCreateTableQuery(TABLE_REPORTS_DATA, REPORTS_DATA_COLUMNS));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL(generateCreateTableQuery(TABLE_NOTES_DATA, NOTES_DATA_COLUMNS));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL(generateCreateTableQuery(TABLE_DRAFTS, DRAFTS_COLUMNS));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // ProfilePicsData is keyed by pp_data_kid_id instead of an autoincrement uid.
        try {
            db.execSQL(generateCreateTableQuery(TABLE_PP_DATA, PP_DATA_COLUMNS, PP_DATA_KID_ID));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // EventAlarms, Folders and Documents use an integer id column as their key instead of uid.
        try {
            db.execSQL(generateCreateTableQuery(TABLE_EVENTS, EVENTS_COLUMNS, EVENT_ID));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL(generateCreateTableQuery(TABLE_FOLDERS, FOLDER_COLUMNS, FOLDER_ID));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL(generateCreateTableQuery(TABLE_DOCUMENTS, DOCUMENT_COLUMNS, DOCUMENT_ID));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL(generateCreateTableQuery(TABLE_HOURS_TO_USE_MESSAGES, H2UM_COLUMNS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * UpdateDB assigns a new KidsManager here in each rebuild step, and it is read only within
     * that step.
     */
    private KidsManager kidsManager;

    /**
     * Returns false as soon as any step throws, and later steps are then skipped; true means every
     * step ran. The first three steps only add missing columns, and the last two rebuild whole
     * tables.
     */
    public boolean UpdateDB(SQLiteDatabase db){
        try {
            Log.e("BASE DE DATOS: ","UpdateDB");
            updateTable(db, KidzSQLiteOpenHelper.TABLE_PARENTS, PARENT_COLUMNS);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        try {
            updateTable(db, KidzSQLiteOpenHelper.TABLE_REPORTS, REPORT_COLUMNS);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        try {
            updateTable(db, KidzSQLiteOpenHelper.TABLE_MEMORIES, MEMORIES_COLUMNS);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        try {
            // Rows are read before the DROP because the drop removes them. Only what
            // getAttendanceOfToday returns for kidsManager.me.id is carried over; every other
            // attendance row goes with the table.
            String table = KidzSQLiteOpenHelper.TABLE_ATTENDANCES;
            kidsManager = new KidsManager(context);
            ArrayList<Attendance> attendances = kidsManager.db.getAttendanceOfToday(kidsManager.me.id);
            db.execSQL("DROP TABLE IF EXISTS '" + table + "'");

            // Reruns onCreate through getWritableDatabase, which builds the dropped table with the
            // current ATTENDANCES_COLUMNS layout and leaves the other tables as they are.
            recreateTables();

            // Rows go back through kidsManager.db.insert, not the db parameter. If an insert
            // throws, the rows not yet written exist only in the local list and are lost when
            // UpdateDB returns false.
            for (Attendance attendance : attendances)
                kidsManager.db.insert(attendance);
        }
        catch (Exception e) {
            Log.e("ERROR BASE", "ERROR ASISTENCIA");
            e.printStackTrace();
            return false;
        }

        // Uses the same read, drop, recreate, reinsert order as the attendance step. Every draft
        // returned by getDrafts is written back with saveDraftForNewCompose(msg, true).
        try {
            String table = KidzSQLiteOpenHelper.TABLE_DRAFTS;
            kidsManager = new KidsManager(context);
            LoggedUser me = kidsManager.me;
            ArrayList<Message> draftMessages = null;
            draftMessages = kidsManager.db.getDrafts();
            db.execSQL("DROP TABLE IF EXISTS '" + table + "'");

            recreateTables();
            for (Message msg : draftMessages)
                kidsManager.db.saveDraftForNewCompose(msg, true);

        }
        catch (Exception e) {
            Log.e("ERROR BASE", "ERROR DRAFTS");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * SQLiteOpenHelper calls this when the stored version is below the current versionCode, with
     * the two versions as arguments.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            boolean recreate = false;

            // Each table is brought up to date in its own try, so a failure only sets recreate and
            // the remaining tables are still processed. For example, if Folders was dropped
            // earlier, existsColumnInTable returns false for name and ALTER TABLE Folders throws.
            // recreate then becomes true, and the onCreate call below rebuilds Folders with every
            // current column.
            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_LOCATIONS, LOCATIONS_COLUMNS);
            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }

            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_GROUPS, GROUPS_COLUMNS);
            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }

            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_KIDS, KIDS_COLUMNS);
            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }

            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_PARENTS, PARENT_COLUMNS);
            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }

            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_MEMORIES, MEMORIES_COLUMNS);
            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }

            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_ATTENDANCES, ATTENDANCES_COLUMNS);
            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }

            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_KIDS_REPORTS, KIDS_REPORTS_COLUMNS);
            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }

            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_REPORTS, REPORT_COLUMNS);
            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }

            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_REPORTS_DATA, REPORTS_DATA_COLUMNS);
            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }

            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_NOTES_DATA, NOTES_DATA_COLUMNS);
            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }

            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_DRAFTS, DRAFTS_COLUMNS);
            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }

            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_PP_DATA, PP_DATA_COLUMNS);
            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }

            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_EVENTS, EVENTS_COLUMNS);
            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }

            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_FOLDERS, FOLDER_COLUMNS);
            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }

            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_DOCUMENTS, DOCUMENT_COLUMNS);
            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }

            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_HOURS_TO_USE_MESSAGES, H2UM_COLUMNS);
            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }
            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_HOURS_TO_USE_MESSAGES, H2UM_COLUMNS);
            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }
            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_PARENTS, PARENT_COLUMNS);
            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }

            try {
                updateTable(db, KidzSQLiteOpenHelper.TABLE_REPORTS, REPORT_COLUMNS);

            } catch (Exception e) {
                e.printStackTrace();
                recreate = true;
            }


            // onCreate runs once, after all column additions, and builds only absent tables. A
            // table that exists but failed an ALTER TABLE keeps its old columns until a later
            // upgrade adds them.
            if (recreate) {
                Log.i(TAG, "Has to recreate some tables...");
                onCreate(db);
            }
        }
    }

    /**
     * Works through getWritableDatabase instead of a database passed in. It then runs every CREATE
     * TABLE IF NOT EXISTS, so a table removed by dropTables or UpdateDB comes back empty.
     */
    public void recreateTables() {
        onCreate(getWritableDatabase());
    }

    /**
     * Prepends an autoincrement uid key to the listed columns. For H2UM_COLUMNS it yields "CREATE
     * TABLE IF NOT EXISTS HoursM(uid INTEGER PRIMARY KEY AUTOINCREMENT, `start` TEXT, `end`
     * TEXT)".
     */
    private String generateCreateTableQuery(String table, String[][] fields) {
        String query = "CREATE TABLE IF NOT EXISTS " + table + "(";
        query += KidzSQLiteOpenHelper.UID + KidzSQLiteOpenHelper.INTEGER_PK_AUTOINCREMENT;
        for (String[] field : fields) {
            // Backticks quote each column name, which lets names such as start and end be used as
            // columns.
            query += ", `" + field[0] + "` " + field[1];
        }
        query += ")";

        return query;
    }

    /**
     * Uses the given name as an INTEGER PRIMARY KEY instead of uid. For Folders it yields "CREATE
     * TABLE IF NOT EXISTS Folders(id INTEGER PRIMARY KEY, `name` TEXT, ...)" followed by the
     * remaining FOLDER_COLUMNS entries.
     */
    private String generateCreateTableQuery(String table, String[][] fields, String customPK) {
        String query = "CREATE TABLE IF NOT EXISTS " + table + "(";
        query += customPK + " " + KidzSQLiteOpenHelper.INTEGER_PK;
        for (String[] field : fields) {
            query += ", `" + field[0] + "` " + field[1];
        }
        query += ")";

        return query;
    }

    /**
     * Issues one ALTER TABLE per column that existsColumnInTable reports missing. Existing rows
     * get NULL in the new column unless its type carries a default, as memory_is_hd does with 0.
     * Columns already present are never altered, so changing a type in an array does not reach an
     * existing table, and columns dropped from an array stay in the table. The first failing ALTER
     * throws to the caller and stops the remaining columns of that table.
     */
    private static void updateTable(SQLiteDatabase database, String table, String[][] fields) {
        for (String[] field : fields) {
            if (!KidzSQLiteOpenHelper.existsColumnInTable(database, table, field[0])) {
                String query = "ALTER TABLE " + table;
                query += " ADD COLUMN " + field[0] + " " + field[1] + ";";
                database.execSQL(query);
            }
        }
    }

    /**
     * Reads only the column layout: LIMIT 0 returns no rows, but the cursor still carries the
     * table's column names.
     */
    private static boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
        Cursor cursor = null;
        try {
            // Query no rows, only the column names
            cursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

            // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
            int columnIndex = cursor.getColumnIndex(columnToCheck);
            // Index 0 counts as missing, the same as -1. In tables built by
            // generateCreateTableQuery, index 0 holds uid or the custom key, and neither is listed
            // in any column array.
            return (columnIndex > 0);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as querying a table that does not exist, reports the column as
            // absent. updateTable then attempts an ALTER TABLE that throws to its caller.
            return false;
        } finally {
            // Closes the cursor on every path, including both early returns.
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Opens the writable database and drops each named table in its own try, so one failing name
     * does not stop the rest. Nothing is recreated here: SQLiteOpenHelper will not call onCreate
     * again for an existing database, so dropped tables stay absent until recreateTables runs or
     * an upgrade sets recreate.
     */
    public void dropTables(String[] tables) {
        SQLiteDatabase db = getWritableDatabase();
        for (String table : tables) {
            try {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
