/*
 * Models a subreport whose options are split by type into three lists: radio, checkbox and
 * edittext. Each list is created only when the first option of its type is added. Callers add
 * options and then sort each list by position; subreports themselves are also ordered by position.
 * A list stays null while no option of its type exists, so readers must check for null.
 */
package profes.model;

import java.util.ArrayList;
import java.util.Collections;

public class SubReport2 implements Comparable<SubReport2> {
    public long id;
    public String name;
    public int position;
    public ArrayList<SubReportOption2> radios;
    public ArrayList<SubReportOption2> checkboxes;
    public ArrayList<SubReportOption2> edittexts;


    /**
     * Routes the option to the list that matches its type, creating that list on first use.
     */
    public void add(SubReportOption2 option) {
        switch (option.type) {
            case radio:
                if (radios == null) {
                    radios = new ArrayList<>();
                }
                radios.add(option);
                break;
            case checkbox:
                if (checkboxes == null) {
                    checkboxes = new ArrayList<>();
                }
                checkboxes.add(option);
                break;
            case edittext:
                if (edittexts == null) {
                    edittexts = new ArrayList<>();
                }
                edittexts.add(option);
                break;
        }
    }

    /**
     * Sorts each existing list in place by option position. Null lists are skipped.
     */
    public void sort() {
        if (radios != null) {
            Collections.sort(radios);
        }
        if (checkboxes != null) {
            Collections.sort(checkboxes);
        }
        if (edittexts != null) {
            Collections.sort(edittexts);
        }
    }

    @Override
    public int compareTo(SubReport2 subReport2) {
        // Sorts by ascending position: position 2 against 5 gives -3, so 2 comes first.
        return this.position - subReport2.position;
    }

    /********************* UTILS ****************************/

    public boolean hasRadioOptions() {
        return radios != null && radios.size() > 0;
    }

    /**
     * Returns the first radio option, in list order, whose valueBoolean is true. Returns null when
     * there are no radios or none is set.
     */
    public SubReportOption2 getRadioOptionSelected() {
        if (radios != null) {
            for (SubReportOption2 iter : radios) {
                if (iter.valueBoolean) {
                    return iter;
                }
            }
        }
        return null;
    }
}
