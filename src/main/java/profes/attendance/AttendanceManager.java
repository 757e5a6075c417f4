package profes.attendance;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.pelravio.pencilprofes.domain.clazz.Kid;

import profes.database.LocalDatabase;
import profes.model.Attendance;
import profes.model.KidAttendance;
import profes.model.LoggedUser;

/**
 * Today's attendance of the selected group (the "group_select" preference), as stored in the
 * Attendances table by the attendance screen: whether Home still has to ask for it, and which
 * kids came.
 */
public class AttendanceManager {

    private static final String USER_PREFERENCES = "userprefs";
    /**
     * The day ("yyyy-MM-dd") Home last asked whether all kids came.
     */
    private static final String ASKED_FOR_ATTENDANCE = "attendance_asked_date";

    private final LocalDatabase db;
    private final LoggedUser me;
    private final SharedPreferences prefs;
    private final ArrayList<KidAttendance> kidAttendances = new ArrayList<>();

    public AttendanceManager(Activity context) {
        this.db = new LocalDatabase(context);
        this.me = db.getMe();
        this.prefs = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The kids of the current shift, as KidsManager picks them: for role 10 or in the afternoon
     * shift only the afternoon kids (Kids.kid_afternoon).
     */
    public List<Kid> ofShift(List<Kid> kids) {
        if (me.role != 10 && !db.isInAfternoonMode())
            return kids;
        ArrayList<String> afternoon = new ArrayList<>();
        for (profes.model.Kid k : db.getAfternoonKids(0))
            afternoon.add(k.id);
        ArrayList<Kid> shift = new ArrayList<>();
        for (Kid k : kids)
            if (afternoon.contains(k.getId()))
                shift.add(k);
        return shift;
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private String currentGroup() {
        return prefs.getString("group_select", "");
    }

    /**
     * Today's rows of the selected group, by kid id: true when the kid came.
     */
    private HashMap<String, Boolean> todaysAttendance() {
        HashMap<String, Boolean> result = new HashMap<>();
        String group = currentGroup();
        for (Attendance att : db.getAttendance(me.id, today())) {
            if (group.isEmpty() || group.equals(att.group))
                result.put(att.idKid, att.assist == 1);
        }
        return result;
    }

    /**
     * True once today's reminder time ("attendance_popup") has passed, as long as the question
     * was not asked yet today and the attendance of the group was not taken today.
     */
    public boolean needsToAskForAttendance() {
        if (today().equals(prefs.getString(ASKED_FOR_ATTENDANCE, "")))
            return false;
        long reminder = db.getAttendanceReminderTimeForToday();
        if (reminder > 0 && System.currentTimeMillis() < reminder)
            return false;
        return todaysAttendance().isEmpty();
    }

    public void setDidAskForAttendanceToday() {
        prefs.edit().putString(ASKED_FOR_ATTENDANCE, today()).apply();
    }

    /**
     * The kids shown by a screen, in its order, so getKidAttendance(position) answers for the
     * same position. A kid without a row for today counts as present.
     */
    public void setKids(List<Kid> kids) {
        HashMap<String, Boolean> attendance = todaysAttendance();
        kidAttendances.clear();
        for (Kid kid : kids) {
            KidAttendance ka = new KidAttendance();
            ka.kid = kid;
            Boolean came = attendance.get(kid.getId());
            ka.didAttend = came == null || came;
            kidAttendances.add(ka);
        }
    }

    public KidAttendance getKidAttendance(int position) {
        if (position >= 0 && position < kidAttendances.size())
            return kidAttendances.get(position);
        // No kid list given for this position: nothing says the kid is absent.
        KidAttendance ka = new KidAttendance();
        ka.didAttend = true;
        return ka;
    }
}
