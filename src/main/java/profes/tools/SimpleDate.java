package profes.tools;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A point in time read from the server or the local database ("yyyy-MM-dd HH:mm:ss", also
 * "yyyy-MM-dd'T'HH:mm:ss" and a bare "yyyy-MM-dd"), with the labels the calendar shows.
 * It is Serializable because events carry it in intents.
 */
public class SimpleDate implements Serializable {

    private static final String[] INPUT_FORMATS = {
            Utility.COMPLETE_DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss", Utility.SHORT_DATE_FORMAT
    };

    private long millis;

    public SimpleDate(String date) {
        Date parsed = null;
        if (date != null) {
            String value = date.trim();
            for (String format : INPUT_FORMATS) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                    sdf.setLenient(false);
                    parsed = sdf.parse(value);
                    break;
                } catch (ParseException ignored) {
                }
            }
        }
        if (parsed == null) {
            throw new IllegalArgumentException("Unparseable date: " + date);
        }
        millis = parsed.getTime();
    }

    public SimpleDate(long millis) {
        this.millis = millis;
    }

    private Calendar calendar() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    public Date getDate() {
        return new Date(millis);
    }

    public int getDayOfTheMonth() {
        return calendar().get(Calendar.DAY_OF_MONTH);
    }

    public String getMonthName() {
        return Constants.MONTHS[calendar().get(Calendar.MONTH) + 1];
    }

    /** The time of day, e.g. "09:30". */
    public String getSimpleTimeFormat() {
        return Utility.getStringFromDate(getDate(), Utility.SIMPLE_TIME_FORMAT);
    }

    /** The form the local database stores: "yyyy-MM-dd HH:mm:ss". */
    public String toCompleteDateFormat() {
        return Utility.getStringFromDate(getDate(), Utility.COMPLETE_DATE_FORMAT);
    }

    /** Compares calendar days only: any time on the same day or an earlier day counts. */
    public boolean isBeforeOrSameDateAs(SimpleDate other) {
        Calendar mine = calendar();
        Calendar theirs = other.calendar();
        int y1 = mine.get(Calendar.YEAR), y2 = theirs.get(Calendar.YEAR);
        if (y1 != y2) return y1 < y2;
        return mine.get(Calendar.DAY_OF_YEAR) <= theirs.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Moves forward to the given Calendar day of the week (Calendar.SUNDAY ...), staying on
     * this day when it already is that day. The time of day is kept.
     */
    public void moveToNextDayOfTheWeek(int calendarDay) {
        Calendar c = calendar();
        while (c.get(Calendar.DAY_OF_WEEK) != calendarDay) {
            c.add(Calendar.DATE, 1);
        }
        millis = c.getTimeInMillis();
    }

    @Override
    public String toString() {
        return toCompleteDateFormat();
    }
}
