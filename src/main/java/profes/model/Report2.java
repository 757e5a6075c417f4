/*
 * Describes a report with an id, a name, a position, two parsed colours and its SubReport2 list,
 * and orders reports by name.
 */
package profes.model;

import android.graphics.Color;

import java.util.ArrayList;

public class Report2 implements Comparable<Report2> {

    public long id;
    public String name;
    public int colour;
    public int colourDark;
    public ArrayList<SubReport2> subReports = new ArrayList<>();
    public int position;

    /**
     * Each colour string is parsed on its own. If Color.parseColor rejects one, that field keeps
     * its previous value, which is 0 on a new instance, and the other field is not affected.
     */
    public void parseColors(String colour, String colourDark) {
        try {
            this.colour = Color.parseColor(colour);
        } catch (Exception exc) {
        }
        try {
            this.colourDark = Color.parseColor(colourDark);
        } catch (Exception exc) {
        }
    }

    @Override
    public int compareTo(Report2 report) {
        // Sorts by name. When either name is null the comparison throws and the exception is
        // caught; the report with the larger id then comes first.
        try {
            return this.name.compareTo(report.name);
        } catch (Exception exc) {
            if (this.id < report.id) {
                return 1;
            }
            return -1;
        }
    }
}
