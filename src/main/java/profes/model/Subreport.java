/*
 * Holds a subreport with its options, and splits them by type into radio and non-radio lists.
 */
package profes.model;

import java.util.ArrayList;

public class Subreport {
    public int id;
    public String name_subreport;
    public int position_subreport;
    public ArrayList<SubreportOption> options = new ArrayList<>();

    /**
     * Returns a new list, in the original order, of the options whose type is not "radio".
     * getRadios returns the rest, so the two lists together hold every option exactly once.
     */
    public ArrayList<SubreportOption> getNoRadios() {
        ArrayList<SubreportOption> noRadios = new ArrayList<>();
        for (SubreportOption option : options) {
            if (!option.type.equals("radio")) {
                noRadios.add(option);
            }
        }
        return noRadios;
    }

    public ArrayList<SubreportOption> getRadios() {
        ArrayList<SubreportOption> noRadios = new ArrayList<>();
        for (SubreportOption option : options) {
            if (option.type.equals("radio")) {
                noRadios.add(option);
            }
        }
        return noRadios;
    }
}
