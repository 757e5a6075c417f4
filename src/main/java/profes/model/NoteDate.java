/*
 * Pairs a year with a month and orders these pairs chronologically.
 */
package profes.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NoteDate implements Comparable<NoteDate> {
    public int year;
    public int month;

    public NoteDate() {
    }

    public NoteDate(int year, int month) {
        this.year = year;
        this.month = month;
    }

    @Override
    public int compareTo(NoteDate noteDate) {
        int result = 0;
        try {
            // Builds a date on day 1 of each month and compares the two dates. Month 3 of one year
            // against month 1 of the next gives a negative result. On a parse failure the stack
            // trace is printed and 0 is returned, as if the two were equal.
            SimpleDateFormat formater = new SimpleDateFormat("dd-MM-yyyy");
            Date dateA = formater.parse("01-" + month + "-" + year);
            Date dateB = formater.parse("01-" + noteDate.month + "-" + noteDate.year);
            result = dateA.compareTo(dateB);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return result;
    }
}
