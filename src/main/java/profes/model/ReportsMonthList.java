package profes.model;

import java.util.ArrayList;

/**
 * The days of one month that have reports, inside a ReportsYearGroup.
 */
public class ReportsMonthList implements Comparable<ReportsMonthList> {
    public int year;
    public int month;
    public ArrayList<ReportDay> days;

    public ReportsMonthList(int year, int month) {
        this.year = year;
        this.month = month;
        this.days = new ArrayList<>();
    }

    @Override
    public int compareTo(ReportsMonthList reportsMonthList) {
        // Newest month first, like the years and the days.
        return reportsMonthList.month - this.month;
    }
}
