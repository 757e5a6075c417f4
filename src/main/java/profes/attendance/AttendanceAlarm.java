/*
 * A single broadcast PendingIntent keeps at most one reminder programmed.
 * programNextAttendanceAlarm cancels it and sets it again, and onReceive calls it after deciding
 * whether to show the reminder, so the chain continues. Whether to remind depends on the user's
 * role, the shift mode and today's rows in LocalDatabase, plus the module list and selected group
 * in the userprefs preferences.
 */
package profes.attendance;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pekiz.gsk.pekizprofes.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import profes.database.LocalDatabase;
import profes.login.LoginActivity;
import profes.model.Attendance;
import profes.model.LoggedUser;
import profes.tools.Utility;

/**
 * Reminds the teacher to take attendance at the time of the "attendance_popup" preference
 * ({"pop_time":"HH:mm:ss"}), on weekdays: LocalDatabase.getNextAttendanceReminderTime gives the next one (none
 * when that falls on a weekend). Each alarm programs the next one; Home programs it again on every resume. The notification opens the app, whose Home then asks for the attendance.
 */
public class AttendanceAlarm extends BroadcastReceiver {

    private static final String TAG = "AttendanceAlarm";
    private static final String USER_PREFERENCES = "userprefs";
    private static final String CHANNEL_ID = "attendance_reminder";
    /**
     * Shared by the broadcast and the activity PendingIntent; being of different kinds, they do
     * not replace each other.
     */
    private static final int REQUEST_CODE = 6006;
    /**
     * A fixed id, so a new reminder replaces one still shown.
     */
    private static final int NOTIFICATION_ID = 6006;
    /**
     * app_module_id of the attendance module in "user_modules".
     */
    private static final int ATTENDANCE_MODULE = 6;

    /**
     * Replaces any programmed reminder with the next one. Without a reminder time, a session or
     * a weekday next, nothing is programmed.
     */
    public static void programNextAttendanceAlarm(Context context, LocalDatabase db) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The same request code and intent class give back the same PendingIntent, which lets
            // cancel remove the alarm set last time.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE,
                    new Intent(context, AttendanceAlarm.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Cancelling comes before the session check, so after logout the reminder stops and
            // none is set.
            alarmManager.cancel(pendingIntent);

            LoggedUser me = db.getMe();
            if (me.token == null || me.token.isEmpty())
                return;

            // Zero or less means there is no next time, and the alarm stays cancelled.
            long next = db.getNextAttendanceReminderTime();
            if (next > 0) {
                // RTC_WAKEUP wakes the device; set may deliver late, as AlarmManager batches
                // inexact alarms.
                alarmManager.set(AlarmManager.RTC_WAKEUP, next, pendingIntent);
                Log.i(TAG, "Next attendance reminder at " + new Date(next));
            }
        } catch (Exception e) {
            // Any failure leaves no alarm programmed until the next call.
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalDatabase db = new LocalDatabase(context);
        LoggedUser me = db.getMe();
        // Without a session the chain stops here: no reminder and no next alarm.
        if (me.token == null || me.token.isEmpty())
            return;

        if (shouldRemind(context, db, me))
            notifyReminder(context);

        // Programmed whether or not a reminder was shown, so one skipped day does not end the
        // chain.
        programNextAttendanceAlarm(context, db);
    }

    /**
     * Only for the roles that take attendance (not directors nor role 10), on weekdays, in the
     * morning shift, with the attendance module on, and while today's attendance is not taken.
     */
    private boolean shouldRemind(Context context, LocalDatabase db, LoggedUser me) {
        if (Utility.isWeekend(Calendar.getInstance()))
            return false;
        if (me.role == 1 || me.role == 2 || me.role == 10)
            return false;
        if (db.isInAfternoonMode())
            return false;

        SharedPreferences prefs = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        if (!hasAttendanceModule(prefs.getString("user_modules", "")))
            return false;

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // With no group chosen, any row of today counts as taken; otherwise only a row of that
        // group does.
        String group = prefs.getString("group_select", "");
        for (Attendance att : db.getAttendance(me.id, today)) {
            if (group.isEmpty() || group.equals(att.group))
                return false;
        }
        return true;
    }

    private static boolean hasAttendanceModule(String modules) {
        // Empty or malformed JSON, or an entry missing either key, throws and ends in false, even
        // if a later entry would match. For example [{"app_module_id":6,"status":1}] returns true,
        // while status 0 returns false.
        try {
            JSONArray arr = new JSONArray(modules);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject m = arr.getJSONObject(i);
                if (m.getInt("app_module_id") == ATTENDANCE_MODULE && m.getInt("status") == 1)
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void notifyReminder(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; this one is created once and reused afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.hello_teacher), NotificationManager.IMPORTANCE_HIGH));
        }

        // A tap opens LoginActivity in a new task, clearing the activities above it if it is
        // already running.
        Intent open = new Intent(context, LoginActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon2)
                .setContentTitle(context.getString(R.string.hello_teacher))
                .setContentText(context.getString(R.string.today_did_all_kids_come_2))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
