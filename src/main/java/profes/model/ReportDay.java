/*
 * Stores a day as day, month and year numbers with a seen flag, and builds a Date from them on
 * demand.
 */
package profes.model;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;

public class ReportDay implements Comparable<ReportDay> {
    public int day;
    public int month;
    public int year;
    public boolean seen;
    private Date date;

    public Date getDate() {
        try {
            if (date == null) {
                Calendar calendar = Calendar.getInstance();
                // month is 1-based here while Calendar months are 0-based, hence month - 1. Hour
                // and minute are set to 0, and the result is cached after the first call.
                calendar.set(year, month - 1, day, 0, 0);
                date = calendar.getTime();
            }
        } catch (Exception exc) {

        }
        return date;
    }

    @Override
    public int compareTo(ReportDay reportDay) {
        // Orders by day of month alone, larger day first: day 20 against day 5 gives 5 - 20 = -15.
        // Month and year are ignored.
        return reportDay.day - this.day;
    }

    @NonNull
    @Override
    public String toString() {
        return "" + year + "-" + month + "-" + day + " (" + seen + ")";
    }

}
