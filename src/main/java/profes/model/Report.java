/*
 * Holds one report definition with an id, a name, a body, a position, several integer fields and
 * its subreports, which start as an empty list. The class implements Serializable.
 */
package profes.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Report implements Serializable {
    public int afternoon_report;
    public String body;
    public int daycare_report;
    public int id;
    public int location_report;
    public String name_report;
    public int position_report;
    public ArrayList<Subreport> subreports = new ArrayList<>();

}
