/*
 * Groups a list of month entries under one year. The list starts empty in the constructor.
 */
package profes.model;

import java.util.ArrayList;

public class ReportsYearGroup implements Comparable<ReportsYearGroup> {
    public int year;
    public ArrayList<ReportsMonthList> months;

    public ReportsYearGroup(int year) {
        this.year = year;
        this.months = new ArrayList<>();
    }

    @Override
    public int compareTo(ReportsYearGroup reportsYearGroup) {
        // Subtracts in reverse order, so a later year sorts first.
        return reportsYearGroup.year - this.year;
    }

}
