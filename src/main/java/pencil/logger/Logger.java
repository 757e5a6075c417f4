/*
 * Records app events as rows in a local SQLite table and later uploads them in one batch. Each
 * public log method fills a PekizLog with the module fixed at construction and a type code, then
 * the private insert stamps user and time, turns null text into empty strings and writes the row
 * through SQLiteHelperForLogger. pushLogs reads all rows oldest first, posts them as a JSON array
 * and, only on a successful HTTP status, deletes that many oldest rows. Database methods are
 * synchronized on the instance, and most methods swallow exceptions, returning false, 0 or an
 * empty list.
 */
package pencil.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import profes.model.LoggedUser;
import profes.tools.NetConstants;

public class Logger implements Serializable
{
    private static final String TAG = "PekizLogger";
    /**
     * Source of the user id stamped on each row; when null, the user column keeps the int default
     * of 0.
     */
    private LoggedUser me;
    private Context context;
    private SQLiteHelperForLogger helper;
    /**
     * Module code copied into every log this instance writes; 0 matches none of the PekizLog
     * module constants.
     */
    private int actualModule;

    /**
     * If a step here throws, the later fields stay unset and subsequent calls end in their own
     * catch blocks, giving 0, false or an empty list.
     */
    public Logger(Context context, LoggedUser user, int module)
    {
        try
        {
            this.me = user;
            this.context = context;
            this.helper = new SQLiteHelperForLogger(context);
            this.actualModule = module;
        }catch(Exception e)
        {

        }
    }

    private synchronized long insert(String table, ContentValues values)
    {
        try
        {
            // The database is opened for each insert and closed afterwards, so every insert
            // reopens it; the method lock keeps other synchronized calls from using it mid-close.
            SQLiteDatabase database = helper.getWritableDatabase();

            // SQLiteDatabase.insert returns the new row id or -1 on failure, so only positive
            // values count as success in the caller; a thrown exception gives 0.
            long uid = database.insert(table, null, values);

            database.close();

            return uid;
        }catch(Exception e)
        {
            return 0;
        }
    }

    private boolean insert(PekizLog l)
    {
        boolean success = false;

        try
        {
            if(this.me != null)
            {
                l.user = this.me.id;
            }

            // Time is set here, overriding any timestamp the caller placed on the log.
            l.timestamp = System.currentTimeMillis();

            // Null url or body become empty strings before storage, so a verbose log reads back
            // with url "" rather than null.
            l.fillNulls();

            ContentValues values = new ContentValues();

            // The timestamp goes into the column LOG_TIMESTAMP names, which is "id"; row order
            // comes from the separate uid column instead.
            values.put(SQLiteHelperForLogger.LOG_TIMESTAMP, l.timestamp);
            values.put(SQLiteHelperForLogger.LOG_MODULE, l.module);
            values.put(SQLiteHelperForLogger.LOG_USER, l.user);
            values.put(SQLiteHelperForLogger.LOG_HTTPCODE, l.httpcode);
            values.put(SQLiteHelperForLogger.LOG_TYPE, l.type);
            values.put(SQLiteHelperForLogger.LOG_URL, l.url);
            values.put(SQLiteHelperForLogger.LOG_BODY, l.body);
            values.put(SQLiteHelperForLogger.LOG_TTL, l.ttl);

            if (this.insert(SQLiteHelperForLogger.TABLE_LOGS, values) > 0)
            {
                success = true;
            }
        }catch (Exception e)
        {
        }

        return success;
    }

    public synchronized ArrayList<PekizLog> getLogs()
    {
        ArrayList<PekizLog> logs = new ArrayList<>();
        Cursor cur = null;

        try
        {
            // Columns are read back by position below, so this projection order must stay in step
            // with the getLong/getInt indexes. Sorting by uid gives insertion order, oldest first.
            cur = helper.getWritableDatabase().query(SQLiteHelperForLogger.TABLE_LOGS
                    , new String[]{ SQLiteHelperForLogger.LOG_TIMESTAMP
                            , SQLiteHelperForLogger.LOG_MODULE
                            , SQLiteHelperForLogger.LOG_USER
                            , SQLiteHelperForLogger.LOG_HTTPCODE
                            , SQLiteHelperForLogger.LOG_TYPE
                            , SQLiteHelperForLogger.LOG_URL
                            , SQLiteHelperForLogger.LOG_BODY
                            , SQLiteHelperForLogger.LOG_TTL
                    }, null, null, null, null, " " + SQLiteHelperForLogger.UID);

            // An exception mid-read returns the rows collected up to that point.
            while(cur.moveToNext())
            {
                PekizLog log = new PekizLog();

                log.timestamp = cur.getLong(0);
                log.module = cur.getInt(1);
                log.user = cur.getInt(2);
                log.httpcode = cur.getInt(3);
                log.type = cur.getInt(4);
                log.url = cur.getString(5);
                log.body = cur.getString(6);
                log.ttl = cur.getLong(7);

                logs.add(log);
            }
        }catch (Exception e)
        {
        }finally
        {
            if (cur != null)
            {
                cur.close();
            }
        }

        return logs;
    }

    public synchronized int clearLogs()
    {
        try
        {
            // uid values start at 1 under AUTOINCREMENT, so uid >= 0 matches every row; the result
            // is the number of rows deleted.
            return helper.getWritableDatabase().delete(SQLiteHelperForLogger.TABLE_LOGS, " " + SQLiteHelperForLogger.UID + " >= ? ", new String[]{"0"});
        }catch (Exception e)
        {
            return 0;
        }

    }

    private synchronized int clearLogs(int count)
    {
        try
        {
            // Deletes the count rows with the smallest uid, the oldest ones. If 5 rows were sent
            // and 2 more were logged during the upload, those 2 newer rows survive.
            return helper.getWritableDatabase().delete(SQLiteHelperForLogger.TABLE_LOGS, " " + SQLiteHelperForLogger.UID + " IN (SELECT " + SQLiteHelperForLogger.UID + " FROM " + SQLiteHelperForLogger.TABLE_LOGS + " ORDER BY " + SQLiteHelperForLogger.UID + " LIMIT ?) ", new String[]{String.valueOf(count)});
        }catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Performs a blocking HTTP POST on the calling thread, so it has to run off Android's main
     * thread. On a non-2xx status or an exception nothing is deleted and the rows wait for the
     * next push.
     */
    public void pushLogs()
    {

        try
        {
            ArrayList<PekizLog> logs = this.getLogs();

            if(logs.size() > 0)
            {
                Log.i(this.TAG, "Number of logs to send: " + logs.size());

                OkHttpClient client = new OkHttpClient();
                // Platform text joined with "~", such as "Android~13~brand~model", from the OS
                // release, device brand and model.
                String device =  "Android~" + Build.VERSION.RELEASE + "~" + Build.BRAND + "~" + Build.MODEL;
                String url = "https://logs.example/save-mobile-log";
                // Formats using the device's default time zone and locale.
                SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

                JSONArray arr = new JSONArray();
                JSONObject obj;

                for (PekizLog l : logs)
                {
                    obj = new JSONObject();
                    obj.put("type", l.type);
                    obj.put("body", l.body);
                    obj.put("user", l.user);
                    obj.put("module", l.module);
                    // Epoch milliseconds are sent as readable local time rather than as a number.
                    obj.put("time_stamp", ft.format(new Date(l.timestamp)));
                    obj.put("url", l.url);
                    obj.put("code", l.httpcode);
                    obj.put("platform", device);

                    arr.put(obj);
                }

                Log.i(this.TAG, "send-logs url: " + url);
                Log.i(this.TAG, "Body: " + arr.toString());

                RequestBody body = RequestBody.create(NetConstants.JSON, arr.toString());

                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();

                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                // The body is read in full before the status check so both can be written to
                // logcat.
                String text = response.body().string();

                Log.i(this.TAG, "Response code: " + response.code());
                Log.i(this.TAG, "Response: " + text);

                if (response.isSuccessful())
                {
                    Log.i(this.TAG, "Report of logs sent!");

                    // Deletion counts from the snapshot taken at the start, so rows inserted
                    // during the upload are kept.
                    Log.i(this.TAG, "Number of logs removed: " + this.clearLogs(logs.size()));
                }else
                {
                    Log.i(this.TAG, "Fail to send logs!");
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores an error body of the form "sync -> java.io.IOException: timeout": location, exception
     * class name, then the message, which reads "null" when absent.
     */
    public void log(Exception e, String where)
    {
        try
        {
            this.logError(where + " -> " + e.getClass().getName() + ": " + e.getMessage());
        }catch (Exception ee){}
    }

    /**
     * Same text format as the Exception overload, for Error throwables.
     */
    public void log(Error ee, String where)
    {
        try
        {
            this.logError(where + " -> " + ee.getClass().getName() + ": " + ee.getMessage());
        }catch (Exception e){}
    }

    public void logError(String body)
    {
        try
        {
            PekizLog l = new PekizLog();
            l.module = this.actualModule;
            l.type = PekizLog.TYPE_ERROR;
            l.body = body;

            this.insert(l);
        }catch (Exception e)
        {
        }
    }

    public void logRequest(String url, JSONObject obj)
    {
        try
        {
            // A copy is masked when a password key exists, so the caller's object keeps its real
            // value while the stored body shows "****".
            if(obj.has("password"))
            {
                JSONObject new_obj = new JSONObject(obj.toString());
                new_obj.put("password", "****");
                obj = new_obj;
            }

            PekizLog l = new PekizLog();
            l.module = this.actualModule;
            l.type = PekizLog.TYPE_REQUEST;
            l.url = url;
            l.body = obj.toString();

            this.insert(l);
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void logRequest(String url, String body)
    {
        try
        {
            PekizLog l = new PekizLog();
            l.module = this.actualModule;
            l.type = PekizLog.TYPE_REQUEST;
            l.url = url;
            l.body = body;

            this.insert(l);
        }catch (Exception e)
        {
        }
    }

    /**
     * The body column holds the response size as decimal text, so 2048 is stored as "2048"; ttl is
     * kept as given.
     */
    public void logResponse(String url, int httpcode, int bodySize, long ttl)
    {
        try
        {
            PekizLog l = new PekizLog();
            l.module = this.actualModule;
            l.type = PekizLog.TYPE_RESPONSE;
            l.url = url;
            l.httpcode = httpcode;
            l.body = bodySize + "";
            l.ttl = ttl;

            this.insert(l);
        }catch (Exception e)
        {
        }
    }

    /**
     * Verbose and notification entries carry only text, and their url becomes "" through
     * fillNulls.
     */
    public void logVerbose(String text)
    {
        try
        {
            PekizLog l = new PekizLog();
            l.module = this.actualModule;
            l.type = PekizLog.TYPE_VERBOSE;
            l.body = text;

            this.insert(l);
        }catch (Exception e)
        {
        }
    }

    public void logNotification(String text)
    {
        try
        {
            PekizLog l = new PekizLog();
            l.module = this.actualModule;
            l.type = PekizLog.TYPE_NOTIFICATION;
            l.body = text;

            this.insert(l);
        }catch (Exception e)
        {
        }
    }

}
