/*
 * Opens the "pekizlogs" SQLite database and keeps its Logs table in shape. The database version is
 * the app's versionCode, so running an install with a higher versionCode triggers onUpgrade, which
 * adds any column from LOGS_COLUMNS that the table lacks. onCreate builds the table with an
 * autoincrement uid key followed by those columns, and Logger reads and writes through the public
 * column constants.
 */
package pencil.logger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelperForLogger extends SQLiteOpenHelper
{
    public static final String UID = "uid";

    // Logs table
    public static final String TABLE_LOGS = "Logs";

    // Logs columns
    public static final String LOG_TIMESTAMP = "id";
    public static final String LOG_MODULE = "module";
    public static final String LOG_USER = "user";
    public static final String LOG_HTTPCODE = "httpcode";
    public static final String LOG_TYPE = "type";
    public static final String LOG_URL = "url";
    public static final String LOG_BODY = "body";
    public static final String LOG_TTL = "ttl";

    private static final String DATABASE_NAME = "pekizlogs";
    private static final String TEXT = "TEXT", INTEGER = "INTEGER";

    /**
     * This order sets the column order of a fresh table; on upgrade, missing entries are appended
     * after the existing columns.
     */
    private static final String[][] LOGS_COLUMNS = new String[][]{
            {LOG_TIMESTAMP, INTEGER},
            {LOG_MODULE, INTEGER},
            {LOG_USER, INTEGER},
            {LOG_HTTPCODE, INTEGER},
            {LOG_TYPE, INTEGER},
            {LOG_URL, TEXT},
            {LOG_BODY, TEXT},
            {LOG_TTL, INTEGER}
    };

    public static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            int version = pInfo.versionCode;

            return version;
        } catch (PackageManager.NameNotFoundException e)
        {
            // Without package info the version falls back to 1.
            return 1;
        }
    }

    public SQLiteHelperForLogger(Context context)
    {
        super(context, SQLiteHelperForLogger.DATABASE_NAME, null, SQLiteHelperForLogger.getAppVersion(context));
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try
        {
            db.execSQL(generateCreateTableQuery(TABLE_LOGS, LOGS_COLUMNS));
        } catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (newVersion > oldVersion)
        {
            updateTable(db, TABLE_LOGS, LOGS_COLUMNS);
        }
    }

    /**
     * Pair with recreateTables to empty the Logs table; between the two calls inserts fail and
     * Logger reports false.
     */
    public void dropTables()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGS);
    }

    public void recreateTables()
    {
        this.onCreate(this.getWritableDatabase());
    }

    private String generateCreateTableQuery(String table, String columnsAndType[][])
    {
        // For LOGS_COLUMNS this yields "CREATE TABLE IF NOT EXISTS Logs(uid INTEGER PRIMARY KEY
        // AUTOINCREMENT, `id` INTEGER, `module` INTEGER, ...)"; IF NOT EXISTS lets recreateTables
        // run when the table already exists.
        String query = "CREATE TABLE IF NOT EXISTS " + table + "(" + UID + " INTEGER PRIMARY KEY AUTOINCREMENT";

        for(String[] col : columnsAndType)
        {
            query += ", `" + col[0] + "` " + col[1];
        }

        query += ")";
        return query;
    }

    private String generateCreateTableQueryWithPrimary(String table, String columnsAndType[][], String primary)
    {
        // Unlike the method above, the key column is named by the caller and has no AUTOINCREMENT.
        String query = "CREATE TABLE IF NOT EXISTS " + table + "(" + primary + " INTEGER PRIMARY KEY";

        for(String[] col : columnsAndType)
        {
            query += ", `" + col[0] + "` " + col[1];
        }

        query += ")";
        return query;
    }

    private void updateTable(SQLiteDatabase db, String table, String columnsAndType[][])
    {
        for(String[] col : columnsAndType)
        {
            if(! this.existsColumnInTable(db, table, col[0]))
            {
                // Rows that already exist read null in a column added this way.
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + col[0] + " " + col[1] + ";");
            }
        }
    }

    /**
     * Checks for an index above 0 because uid sits at index 0 in tables built here, so each listed
     * column lies at index 1 or higher when present.
     */
    private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck)
    {
        Cursor mCursor = null;
        try
        {
            // Query no rows, only the column layout
            mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

            // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
            return mCursor.getColumnIndex(columnToCheck) > 0;
        } catch (Exception Exp)
        {
            // Something went wrong. Missing the database? The table?
            Exp.printStackTrace();
            return false;
        } finally
        {
            if (mCursor != null) mCursor.close();
        }
    }
}
